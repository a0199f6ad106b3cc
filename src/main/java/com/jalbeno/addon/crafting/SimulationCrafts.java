/*
 * Adjusts a pattern's craft count: non-negative counts go through addCrafting, while negative
 * counts edit the accessor's crafts map directly.
 */
package com.jalbeno.addon.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.mixin.CraftingSimulationStateCountersAccessor;

/** Adds pattern craft counts; negative deltas are applied directly to the counter map. */
public final class SimulationCrafts {
    private SimulationCrafts() {}

    public static void add(CraftingSimulationState state, IPatternDetails pattern, long count) {
        if (count >= 0) {
            state.addCrafting(pattern, count);
            return;
        }
        var crafts = ((CraftingSimulationStateCountersAccessor) state).jalbeno$crafts();
        // addExact throws ArithmeticException on overflow. Example: 5 plus -2 stores 3, while 3
        // plus -3 reaches zero and removes the pattern; an absent pattern with -2 stores -2.
        long updated = Math.addExact(crafts.getOrDefault(pattern, 0L), count);
        if (updated == 0) {
            crafts.remove(pattern);
        } else {
            crafts.put(pattern, updated);
        }
    }
}
