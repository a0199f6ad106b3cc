/*
 * Builds the stock copy the VM plans against. It first finds the network simulation state, either
 * directly or as a child state's parent. It then copies either the live snapshot taken when the
 * calculation was constructed or the network state's own list. Applied Enhancements compat adjusts
 * the copy for infinite sources and, for live snapshots only, reservations. Null comes back when
 * no network state is reachable, which the calculation mixin treats as a reason to run native
 * crafting.
 */
package com.jalbeno.addon.crafting;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.inv.ChildCraftingSimulationState;
import appeng.crafting.inv.CraftingSimulationState;
import appeng.crafting.inv.NetworkCraftingSimulationState;

import com.jalbeno.addon.compat.appliedenhancements.AppliedEnhancementsCompat;
import com.jalbeno.addon.mixin.ChildCraftingSimulationStateAccessor;
import com.jalbeno.addon.mixin.NetworkCraftingSimulationStateAccessor;

/** Builds the VM's available-stock snapshot from a network or child simulation state. */
public final class SimulationStock {
    private SimulationStock() {}

    public static KeyCounter copy(CraftingSimulationState inventory, KeyCounter liveStock,
            MEStorage liveInventory) {
        var network = networkOf(inventory);
        if (network == null) {
            return null;
        }
        var copy = new KeyCounter();
        // A non-null live snapshot takes precedence; otherwise the network state's internal list
        // is the source.
        var stock = liveStock != null ? liveStock
                : ((NetworkCraftingSimulationStateAccessor) network).jalbeno$getList();
        // The compat adjustments below operate on this new counter, not on the source it was
        // filled from.
        copy.addAll(stock);
        AppliedEnhancementsCompat.promoteInfiniteSources(copy, network);
        if (liveStock != null) {
            AppliedEnhancementsCompat.subtractReservations(liveInventory, copy);
        }
        return copy;
    }

    /**
     * Only one level of nesting is followed, so a child whose parent is another child yields null.
     */
    private static NetworkCraftingSimulationState networkOf(CraftingSimulationState inventory) {
        if (inventory instanceof NetworkCraftingSimulationState network) {
            return network;
        }
        if (inventory instanceof ChildCraftingSimulationState) {
            var parent = ((ChildCraftingSimulationStateAccessor) inventory).jalbeno$getParent();
            if (parent instanceof NetworkCraftingSimulationState network) {
                return network;
            }
        }
        return null;
    }
}
