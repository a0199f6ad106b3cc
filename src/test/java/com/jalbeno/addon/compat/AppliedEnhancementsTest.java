/*
 * Checks planning when the world lists the appliedenhancements mod. An infinite source covers
 * ingots beyond what is stored. Reservations cut what automation may take, but not what a player
 * may take.
 */
package com.jalbeno.addon.compat;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs with Applied Enhancements in the mod list. */
class AppliedEnhancementsTest {
    private static final String BLOCKS = "mod appliedenhancements\npattern 1 iron_block <- 9 iron_ingot\n";

    @Test
    void infiniteSourceCoversWhatStoredStockWouldNot() throws Exception {
        // One ingot is stored and 18 are needed: all 18 show as used and none as missing.
        var plan = run(BLOCKS + "stock 1 iron_ingot\ninfinite iron_ingot\nrequest 2 iron_block by automation").plan();
        assertEquals(Map.of("iron_ingot", 18L), counts(plan.usedItems()));
        assertTrue(plan.missingItems().isEmpty());
    }

    @Test
    void reservationsAreTakenOffLiveStockOnly() throws Exception {
        // With 18 stored and 9 reserved, automation can take 9 and misses 9, while a player's plan
        // still finds all 18.
        String reserved = BLOCKS + "stock 18 iron_ingot\nreserve 9 iron_ingot\nrequest 2 iron_block by ";
        assertEquals(Map.of("iron_ingot", 9L), counts(run(reserved + "automation").plan().missingItems()));
        assertTrue(run(reserved + "player").plan().missingItems().isEmpty());
    }
}
