/*
 * Checks the plans the VM produces for plain pattern chains, reading crafts per pattern, used
 * items and missing items through the Worlds helpers. The cases cover partial stock, an
 * intermediate partly stored, several outputs per craft, and one intermediate shared by two
 * parents. The last test compares the byte count AE2's calculation reports with the count from a
 * direct call to the VM's API on a snapshot of the same cached inventory.
 */
package com.jalbeno.addon.vm;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.crafts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.api.JALBENOCrafting;

import example.World;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CraftingVmPlanTest {
    @Test
    void partialStockIsUsedAndTheRestMissingForPlayerAndAutomation() throws Exception {
        // Both kinds of requester get the same plan: 2 blocks need 18 ingots, 10 come from stock
        // and 8 are missing, and the result is marked simulated.
        for (String who : new String[] {"player", "automation"}) {
            var result = run("stock 10 iron_ingot", "pattern 1 iron_block <- 9 iron_ingot",
                    "request 2 iron_block by " + who);
            assertEquals(Map.of("1 iron_block", 2L), crafts(result.plan()), who);
            assertEquals(Map.of("iron_ingot", 10L), counts(result.plan().usedItems()), who);
            assertEquals(Map.of("iron_ingot", 8L), counts(result.plan().missingItems()), who);
            assertTrue(result.simulated(), who);
        }
    }

    @Test
    void intermediatePartlyInStockIsCraftedOnlyForTheRest() throws Exception {
        // 18 ingots are needed and 5 are stored, so 13 are crafted from 13 of the 20 ore. Nothing
        // is missing and the result is not simulated.
        var result = run("stock 20 iron_ore", "stock 5 iron_ingot", "pattern 1 iron_block <- 9 iron_ingot",
                "pattern 1 iron_ingot <- 1 iron_ore", "request 2 iron_block by automation");
        assertEquals(Map.of("1 iron_block", 2L, "1 iron_ingot", 13L), crafts(result.plan()));
        assertEquals(Map.of("iron_ingot", 5L, "iron_ore", 13L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());
        assertFalse(result.simulated());
    }

    @Test
    void severalOutputsPerCraftRoundUp() throws Exception {
        // 6 planks at 4 per craft take ceil(6 / 4) = 2 crafts, and so 2 of the 5 logs.
        var result = run("stock 5 log", "pattern 4 planks <- 1 log", "request 6 planks by player");
        assertEquals(Map.of("4 planks", 2L), crafts(result.plan()));
        assertEquals(Map.of("log", 2L), counts(result.plan().usedItems()));
    }

    @Test
    void sharedIntermediateIsCraftedOnceForBothParents() throws Exception {
        // 2 D need 2 A and 2 B. The A take 2 C each and the B take 1 C each, so 6 C: 1 from stock
        // and 5 crafted from 5 raw.
        var result = run("stock 10 raw", "stock 1 C", "pattern 1 D <- 1 A, 1 B", "pattern 1 A <- 2 C",
                "pattern 1 B <- 1 C", "pattern 1 C <- 1 raw", "request 2 D by player");
        assertEquals(Map.of("1 D", 2L, "1 A", 2L, "1 B", 2L, "1 C", 5L), crafts(result.plan()));
        assertEquals(Map.of("C", 1L, "raw", 5L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());
    }

    /** AE2 charged the unexpanded root as one node; the transcript takes it off the VM's bytes. */
    @Test
    void calculationHoldsTheVmPlanBytes() throws Exception {
        String text = "stock 20 iron_ore\npattern 1 iron_block <- 9 iron_ingot\npattern 1 iron_ingot <- 1 iron_ore\n"
                + "request 2 iron_block by player";
        var world = World.parse(text);
        long calculated = world.run().plan().bytes();
        var snapshot = new KeyCounter();
        // addAll copies the counts into a new counter, so the VM plans against a snapshot rather
        // than the grid's own list.
        snapshot.addAll(world.grid.getCachedInventory());
        var vmPlan = JALBENOCrafting.calculateFromSnapshot(world.grid, AEKey.of("iron_block"), 2,
                CalculationStrategy.REPORT_MISSING_ITEMS, snapshot, null);
        // The VM's count must exceed the 8 that the single native root node adds, and must match
        // what the calculation reported.
        assertTrue(vmPlan.bytes() > 8);
        assertEquals(vmPlan.bytes(), calculated);
    }
}
