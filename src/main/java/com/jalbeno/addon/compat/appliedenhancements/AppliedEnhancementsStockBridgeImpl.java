/*
 * Implements the bridge directly against Applied Enhancements classes, reading its bypass config,
 * its infinite-key list and its reservation helper.
 */
package com.jalbeno.addon.compat.appliedenhancements;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.inv.CraftingSimulationState;

import com.appliedenhancements.Config;
import com.appliedenhancements.runtime.ManualCraftingInventoryLock;
import com.appliedenhancements.storage.InfinitePlanningInventory;

final class AppliedEnhancementsStockBridgeImpl implements AppliedEnhancementsStockBridge {
    @Override
    public boolean bypassEnabled() {
        try {
            return Config.ENABLE_INFINITE_STORAGE_LIMIT_BYPASS.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void promote(KeyCounter snapshot, CraftingSimulationState networkState) {
        // A network state that is not an InfinitePlanningInventory reports no infinite keys, so
        // the snapshot stays unchanged.
        if (!(networkState instanceof InfinitePlanningInventory infinitePlanningInventory)) {
            return;
        }
        for (AEKey what : infinitePlanningInventory.appliedenhancements$infiniteKeys()) {
            // Null keys are skipped, and keys already at Long.MAX_VALUE are not set again; a key
            // counted at 64 becomes 9223372036854775807.
            if (what != null && snapshot.get(what) != Long.MAX_VALUE) {
                snapshot.set(what, Long.MAX_VALUE);
            }
        }
    }

    @Override
    public void subtractReservations(MEStorage inventory, KeyCounter snapshot) {
        // Exceptions from this call propagate to AppliedEnhancementsCompat, which logs them.
        ManualCraftingInventoryLock.subtractReservations(inventory, snapshot);
    }
}
