/*
 * Checks how the VM plans recipe shapes beyond one input per output. These are substitute slots
 * written a|b, a catalyst that the pattern also outputs, recipes whose output is one of their
 * inputs, and rings of patterns that feed each other. Each case asserts used, missing and craft
 * counts from a small world, and several check that nothing is made from nothing.
 */
package com.jalbeno.addon.vm;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.crafts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RecipeShapesTest {
    @Test
    void substituteSlotTakesStockAcrossItsGroup() throws Exception {
        // 4 planks come from 2 oak and 5 birch stored: both oak are taken, then 2 birch.
        var result = run("stock 2 oak_planks", "stock 5 birch_planks",
                "pattern 1 table <- 4 oak_planks|birch_planks", "request 1 table by player");
        assertEquals(Map.of("oak_planks", 2L, "birch_planks", 2L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());
    }

    /** Primary stock first, then substitutes, then crafts for the rest; a substitute is never taken twice. */
    @Test
    void craftableSubstituteSlotIsServedFromStockBeforeCrafting() throws Exception {
        // The 2 oak and 1 birch from stock leave 1 plank, so one log is crafted into 4 oak_planks,
        // of which 1 is used.
        var result = run("stock 2 oak_planks", "stock 1 birch_planks", "stock 1 oak_log",
                "pattern 1 table <- 4 oak_planks|birch_planks", "pattern 4 oak_planks <- 1 oak_log",
                "request 1 table by player");
        assertEquals(Map.of("oak_planks", 2L, "birch_planks", 1L, "oak_log", 1L), counts(result.plan().usedItems()));
        assertEquals(Map.of("1 table", 1L, "4 oak_planks", 1L), crafts(result.plan()));
    }

    @Test
    void catalystIsNeededOnceAndMissingWhenAbsent() throws Exception {
        String pattern = "pattern 1 plate, 1 press <- 1 press, 1 iron";
        // Each craft gives the press back, so 3 crafts use 1 press and 3 iron.
        var result = run("stock 1 press", "stock 5 iron", pattern, "request 3 plate by player");
        assertEquals(Map.of("1 plate, 1 press", 3L), crafts(result.plan()));
        assertEquals(Map.of("iron", 3L, "press", 1L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());

        var without = run("stock 5 iron", pattern, "request 3 plate by player");
        // Without a press in stock, only one press is missing, not three, and the result is
        // simulated.
        assertEquals(Map.of("press", 1L), counts(without.plan().missingItems()));
        assertTrue(without.simulated());
    }

    @Test
    void selfMultiplyingRecipeCountsCraftsFromTheSeed() throws Exception {
        // Each craft turns 1 seed into 2, a net gain of 1, so from the 1 stored seed 4 crafts
        // reach 5 and use 4 water.
        String pattern = "pattern 2 seed <- 1 seed, 1 water";
        var result = run("stock 1 seed", "stock 10 water", pattern, "request 5 seed by player");
        assertEquals(Map.of("2 seed", 4L), crafts(result.plan()));
        assertEquals(Map.of("seed", 1L, "water", 4L), counts(result.plan().usedItems()));

        var unseeded = run("stock 10 water", pattern, "request 5 seed by player");
        // With no seed to start from, nothing is crafted and the first craft's one seed is
        // missing.
        assertEquals(Map.of("seed", 1L), counts(unseeded.plan().missingItems()));
        assertTrue(unseeded.plan().patternTimes().isEmpty());
    }

    /**
     * An input made by a recipe that gains nothing is taken from stock once; what stock lacks is
     * missing, unless a substitute slot's other keys cover it.
     */
    @Test
    void selfLoopInputShortOfStockReportsTheRestMissing() throws Exception {
        String loop = "pattern 1 seed <- 1 seed, 1 water";
        // The cake needs 3 seed and the loop gains nothing, so only the 1 stored seed is used and
        // 2 are missing.
        var result = run("stock 1 seed", "stock 5 water", loop, "pattern 1 cake <- 3 seed", "request 1 cake by player");
        assertEquals(Map.of("seed", 1L), counts(result.plan().usedItems()));
        assertEquals(Map.of("seed", 2L), counts(result.plan().missingItems()));
        assertTrue(result.simulated());

        // The table's slot for 4 takes the 1 stored seed and fills the other 3 from birch.
        var substituted = run("stock 1 seed", "stock 5 birch", "stock 5 water", loop,
                "pattern 1 table <- 4 seed|birch", "request 1 table by player");
        assertTrue(substituted.plan().missingItems().isEmpty());
        assertEquals(Map.of("seed", 1L, "birch", 3L), counts(substituted.plan().usedItems()));
    }

    @Test
    void conversionRingNeverMakesSomethingFromNothing() throws Exception {
        // The two patterns turn 9 ingots into a block and a block into 9 ingots.
        String[] ring = {"pattern 1 iron_block <- 9 iron_ingot", "pattern 9 iron_ingot <- 1 iron_block"};
        var empty = run(ring[0], ring[1], "request 1 iron_block by player");
        // With nothing stored, the ring cannot make a block from itself: 9 ingots are missing,
        // nothing is used, and the plan is simulated.
        assertEquals(Map.of("iron_ingot", 9L), counts(empty.plan().missingItems()));
        assertTrue(empty.plan().usedItems().isEmpty());
        assertTrue(empty.simulated());

        // With 9 ingots stored, one block craft is planned and the ingot pattern is never used.
        var stocked = run("stock 9 iron_ingot", ring[0], ring[1], "request 1 iron_block by player");
        assertEquals(Map.of("iron_ingot", 9L), counts(stocked.plan().usedItems()));
        assertEquals(Map.of("1 iron_block", 1L), crafts(stocked.plan()));
        assertFalse(stocked.simulated());
    }

    @Test
    void lossyFeedbackLoopReportsTheRestMissing() throws Exception {
        // A needs 2 B and each B needs 1 A, so crafting B only spends what it makes: 1 B comes
        // from stock and the second is missing.
        var result = run("stock 1 B", "pattern 1 A <- 2 B", "pattern 1 B <- 1 A", "request 1 A by player");
        assertEquals(Map.of("B", 1L), counts(result.plan().usedItems()));
        assertEquals(Map.of("B", 1L), counts(result.plan().missingItems()));
    }
}
