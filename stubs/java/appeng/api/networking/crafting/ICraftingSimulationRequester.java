// Stand-in for AE2's ICraftingSimulationRequester.
package appeng.api.networking.crafting;

public interface ICraftingSimulationRequester {
    appeng.api.networking.security.IActionSource getActionSource();
}
