// Stand-in for AE2's MEStorage.
package appeng.api.storage;

public interface MEStorage {
    appeng.api.stacks.KeyCounter getAvailableStacks();
}
