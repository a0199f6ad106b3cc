/*
 * Copies a finished VM plan into AE2's simulation counters. Used items are added to required
 * extraction, emitted items to emitted items, and pattern times are summed into craft counts. The
 * byte total grows by the plan's bytes minus the pre-charged root bytes, so a plan of 108 bytes
 * adds 100, and a plan under 8 bytes gives a negative delta that SimulationBytes writes directly.
 * Missing items are then reported through the optional callback. Entries with null keys or
 * non-positive amounts are skipped throughout.
 */
package com.jalbeno.addon.crafting;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.mixin.CraftingSimulationStateCountersAccessor;

import java.util.Objects;
import java.util.function.BiConsumer;

public final class SimulationTranscript {
    /** Bytes already charged for the unexpanded root request. */
    public static final double UNEXPANDED_ROOT_BYTES = 8.0;

    private SimulationTranscript() {}

    /** Writes a VM plan into AE2's simulation counters; returns whether anything is missing. */
    public static boolean write(CraftingSimulationState state, ICraftingPlan plan,
            BiConsumer<AEKey, Long> missing) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(plan, "plan");
        var counters = (CraftingSimulationStateCountersAccessor) state;

        copyCounter(plan.usedItems(), counters.jalbeno$requiredExtract());
        copyCounter(plan.emittedItems(), counters.jalbeno$emittedItems());

        var crafts = counters.jalbeno$crafts();
        for (var entry : plan.patternTimes().entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0) {
                // Merging sums with any count already present; for example, an existing 2 plus a
                // plan's 3 gives 5.
                crafts.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }

        // The root activation's bytes are already charged, so only the remainder is added.
        SimulationBytes.add(state, plan.bytes() - UNEXPANDED_ROOT_BYTES);

        boolean anyMissing = false;
        var missingItems = plan.missingItems();
        // The counters and bytes are already written by this point, so a null missing list only
        // means nothing is reported.
        if (missingItems == null) {
            return false;
        }
        for (var entry : missingItems) {
            long amount = entry.getLongValue();
            if (amount > 0 && entry.getKey() != null) {
                // The result is true even when the callback is null, so callers learn about
                // missing items without receiving them.
                anyMissing = true;
                if (missing != null) {
                    missing.accept(entry.getKey(), amount);
                }
            }
        }
        return anyMissing;
    }

    /**
     * Adds to the target rather than replacing it, so amounts already in the simulation counters
     * accumulate.
     */
    private static void copyCounter(KeyCounter from, KeyCounter to) {
        if (from == null || to == null) {
            return;
        }
        for (var entry : from) {
            long amount = entry.getLongValue();
            if (amount > 0 && entry.getKey() != null) {
                to.add(entry.getKey(), amount);
            }
        }
    }

}
