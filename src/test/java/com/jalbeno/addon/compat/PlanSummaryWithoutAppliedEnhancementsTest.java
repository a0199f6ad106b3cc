/*
 * Checks that, without the mod line, infinite and reserve lines leave the plan as plain stock
 * would. Also checks how the player-facing summary reports stored and missing ingots.
 */
package com.jalbeno.addon.compat;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlanSummaryWithoutAppliedEnhancementsTest {
    private static final String BLOCKS = "stock 10 iron_ingot\npattern 1 iron_block <- 9 iron_ingot\n";

    @Test
    void infiniteSourceAndReservationChangeNothingWithoutTheMod() throws Exception {
        // The ingots come out as with plain stock: 10 used and 18 - 10 = 8 missing.
        var plan = run(BLOCKS + "infinite iron_ingot\nreserve 9 iron_ingot\nrequest 2 iron_block by automation").plan();
        assertEquals(Map.of("iron_ingot", 10L), counts(plan.usedItems()));
        assertEquals(Map.of("iron_ingot", 8L), counts(plan.missingItems()));
    }

    /** Stock left the storage after AE2's list was refreshed, so more is stored than advertised. */
    @Test
    void summaryShowsPlannedMissingOnlyWhereStoredExceedsAdvertised() throws Exception {
        var left = run(BLOCKS + "arrive -5 iron_ingot\nrequest 2 iron_block by player").summary();
        // The summary lists 10 stored and the plan's 8 missing ingots.
        assertEquals(8, ingot(left).getMissingAmount());
        assertEquals(10, ingot(left).getStoredAmount());

        // With no stock change, the summary shows 0 missing ingots, although the same plan lacks 8
        // of the 18.
        var kept = run(BLOCKS + "request 2 iron_block by player").summary();
        assertEquals(0, ingot(kept).getMissingAmount());
    }

    private static CraftingPlanSummaryEntry ingot(List<CraftingPlanSummaryEntry> entries) {
        // Picks the iron_ingot row by key id; orElseThrow fails the test if the summary has no
        // such row.
        return entries.stream().filter(e -> e.getWhat().getId().equals("iron_ingot")).findFirst().orElseThrow();
    }
}
