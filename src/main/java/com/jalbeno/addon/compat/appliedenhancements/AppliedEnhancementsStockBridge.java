/*
 * Separates the caller from Applied Enhancements classes, so those classes load only when the
 * implementation is created reflectively.
 */
package com.jalbeno.addon.compat.appliedenhancements;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.inv.CraftingSimulationState;

interface AppliedEnhancementsStockBridge {
    boolean bypassEnabled();
    void promote(KeyCounter snapshot, CraftingSimulationState networkState);
    void subtractReservations(MEStorage inventory, KeyCounter snapshot);
}
