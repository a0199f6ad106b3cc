// Stand-in for AE2's IGrid.
package appeng.api.networking;

public interface IGrid {
    appeng.api.networking.storage.IStorageService getStorageService();
    appeng.api.networking.crafting.ICraftingService getCraftingService();
}
