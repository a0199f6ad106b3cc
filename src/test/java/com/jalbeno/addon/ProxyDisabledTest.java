package com.jalbeno.addon;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ProxyDisabledTest {
    /** The loader reads the config file written for this world before the mod starts. */
    @Test
    void proxyOffInTheConfigFileSendsEveryCalculationToAe2() throws Exception {
        var plan = run("config proxyEnabled false", "stock 10 iron_ingot", "pattern 1 iron_block <- 9 iron_ingot",
                "request 2 iron_block by automation").plan();
        assertEquals(Map.of("iron_block", 2L), counts(plan.missingItems()));
        assertEquals(Map.of(), counts(plan.usedItems()));
    }
}
