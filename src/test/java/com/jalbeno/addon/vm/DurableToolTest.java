/*
 * Checks planning with durable tools: the tool lines give saw and axe a number, and saw@5 is a saw
 * key carrying damage 5. Each request of 40 planks at 4 per craft needs 10 crafts, and each
 * craft's tool slot is served by stored tools, by crafted saws, or shows as missing.
 */
package com.jalbeno.addon.vm;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.crafts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DurableToolTest {
    private static final String TOOL = "tool saw 8";
    private static final String PLANKS = "pattern 4 planks <- 1 log, 1 saw*";
    private static final String REQUEST = "request 40 planks by player";

    @Test
    void wornToolInStockIsUsedBeforeAFreshOneIsCrafted() throws Exception {
        var result = run(TOOL, "stock 10 log", "stock 2 iron", "stock 1 saw@5", PLANKS,
                "pattern 1 saw <- 2 iron", REQUEST);
        // The worn saw is used and one more saw is crafted from the 2 iron, covering all 10 crafts
        // with nothing missing.
        assertEquals(Map.of("4 planks", 10L, "1 saw", 1L), crafts(result.plan()));
        assertEquals(Map.of("log", 10L, "iron", 2L, "saw@5", 1L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());
    }

    @Test
    void withoutStockToolsFreshOnesAreCraftedOrMissing() throws Exception {
        var crafted = run(TOOL, "stock 10 log", "stock 2 iron", PLANKS, "pattern 1 saw <- 2 iron", REQUEST);
        // Two fresh saws are planned for the 10 crafts, but the 2 stored iron cover only one of
        // them, so 2 iron are missing.
        assertEquals(Map.of("4 planks", 10L, "1 saw", 2L), crafts(crafted.plan()));
        assertEquals(Map.of("iron", 2L), counts(crafted.plan().missingItems()));

        var uncraftable = run(TOOL, "stock 10 log", "stock 1 saw@5", PLANKS, REQUEST);
        // With no saw pattern, the crafts the worn saw cannot serve show up as one saw missing.
        assertEquals(Map.of("saw", 1L), counts(uncraftable.plan().missingItems()));
    }

    @Test
    void slotWithAlternativesUsesTheMostWornAcceptedToolsFirst() throws Exception {
        var result = run(TOOL, "tool axe 4", "stock 10 log", "stock 2 axe", "stock 1 saw",
                "pattern 4 planks <- 1 log, 1 saw|axe*", REQUEST);
        // Both stored axes and the one stored saw are used, and nothing is missing.
        assertEquals(Map.of("log", 10L, "axe", 2L, "saw", 1L), counts(result.plan().usedItems()));
        assertTrue(result.plan().missingItems().isEmpty());
    }
}
