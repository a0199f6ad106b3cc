// Stand-in for AE2's IStorageService: live storage and the list AE2 last refreshed.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();
    KeyCounter getCachedInventory();
}
