package com.jalbeno.addon.vm;

import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.CraftingSimulationState;

/** The VM's simulation, drawing on a stock snapshot instead of the network's cached list. */
public final class RealtimeNetworkCraftingSimulationState extends CraftingSimulationState {
    private final KeyCounter stock;

    public RealtimeNetworkCraftingSimulationState(KeyCounter stock) {
        this.stock = stock;
    }

    /** A copy of what the network's storage holds right now. */
    public static KeyCounter snapshotOf(IStorageService storage) {
        var snapshot = new KeyCounter();
        snapshot.addAll(storage.getInventory().getAvailableStacks());
        return snapshot;
    }

    @Override
    protected long sourceAmount(AEKey what) {
        return stock.get(what);
    }
}
