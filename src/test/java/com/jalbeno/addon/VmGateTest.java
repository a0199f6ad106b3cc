/*
 * Checks which calculations the VM plans and which go to AE2's path, telling them apart by the
 * plan's missing list: AE2's path reports the whole request missing, while the VM reports only the
 * ingot shortfall. Most tests drive a parsed world through Worlds.run. The automation helper
 * instead builds a CraftingCalculation on a world that has already run, so the test can pick the
 * strategy and set the thread's interrupt flag. Fallback cases capture System.err to check the
 * logged reason.
 */
package com.jalbeno.addon;

import static com.jalbeno.addon.Worlds.counts;
import static com.jalbeno.addon.Worlds.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;
import appeng.me.StandInRequester;

import example.World;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Which calculations the VM plans; AE2's own path shows as a plain take-or-miss of the request. */
class VmGateTest {
    private static final String BLOCKS = "stock 10 iron_ingot\npattern 1 iron_block <- 9 iron_ingot\n";
    /**
     * Two blocks at nine ingots each need 18 ingots against 10 stored. AE2's path has no stored
     * iron_block, so it reports both blocks missing; the VM crafts them and reports 18 - 10 = 8
     * ingots missing.
     */
    private static final Map<String, Long> NATIVE_MISSING = Map.of("iron_block", 2L);
    private static final Map<String, Long> VM_MISSING = Map.of("iron_ingot", 8L);

    @Test
    void craftLessGoesToAe2() throws Exception {
        assertEquals(NATIVE_MISSING, counts(automation(CalculationStrategy.CRAFT_LESS).run().missingItems()));
    }

    @Test
    void thirdPartyRequesterGetsTheVmOnlyOnceRegistered() throws Exception {
        // The same request gives AE2's result for an unregistered third-party requester and the
        // VM's result once the requester is registered.
        assertEquals(NATIVE_MISSING, counts(run(BLOCKS + "request 2 iron_block by thirdparty").plan().missingItems()));
        assertEquals(VM_MISSING, counts(run(BLOCKS + "request 2 iron_block by registered").plan().missingItems()));
    }

    @Test
    void declinedAndFailedPlansFallBackToAe2WithTheirLogLine() throws Exception {
        // Two ingots are wanted and one is stored, with no pattern for ingots: after the logged
        // decline, AE2's path takes the one ingot and reports 1 missing.
        String declined = log(() -> assertEquals(Map.of("iron_ingot", 1L),
                counts(run("stock 1 iron_ingot", "request 2 iron_ingot by automation").plan().missingItems())));
        assertTrue(declined.contains("VM declined 2 x iron_ingot"), declined);

        // At two a per b, the request would need 1.8e19 a, more than a long holds. After the
        // logged failure, AE2's path reports all 9e18 b missing.
        String failed = log(() -> assertEquals(Map.of("b", 9_000_000_000_000_000_000L),
                counts(run("pattern 1 b <- 2 a", "request 9000000000000000000 b by automation").plan().missingItems())));
        assertTrue(failed.contains("VM failed for 9000000000000000000 x b"), failed);
    }

    /** A chain deeper than the VM's 128 call frames is declined rather than planned. */
    @Test
    void chainBeyondTheCallDepthGoesToAe2() throws Exception {
        // Builds a chain of 130 patterns, k0 from k1 down to k129 from k130, with only k130
        // stored, so a full plan would need more than 128 frames.
        var world = new StringBuilder("stock 1 k130\nrequest 1 k0 by automation\n");
        for (int i = 0; i < 130; i++) {
            world.append("pattern 1 k").append(i).append(" <- 1 k").append(i + 1).append('\n');
        }
        // AE2's path only takes stock, and there is no k0 in stock, so the single k0 shows as
        // missing.
        String declined = log(() -> assertEquals(Map.of("k0", 1L), counts(run(world.toString()).plan().missingItems())));
        assertTrue(declined.contains("VM call depth exceeds 128"), declined);
    }

    @Test
    void cancelledCalculationThrowsToAe2sCaller() throws Exception {
        var calculation = automation(CalculationStrategy.REPORT_MISSING_ITEMS);
        // The flag is set before run(), so the calculation must surface InterruptedException to
        // this caller rather than fall back.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, calculation::run);
    }

    @Test
    void automationSeesLiveStockAndPlayerTheNetworkList() throws Exception {
        // The 8 arriving ingots reach live storage but not AE2's list. Automation uses all 18 and
        // misses nothing; a player plans against the listed 10 and misses 8.
        String arrived = BLOCKS + "arrive 8 iron_ingot\nrequest 2 iron_block by ";
        var automation = run(arrived + "automation").plan();
        assertEquals(Map.of("iron_ingot", 18L), counts(automation.usedItems()));
        assertTrue(automation.missingItems().isEmpty());
        assertEquals(VM_MISSING, counts(run(arrived + "player").plan().missingItems()));
    }

    /** An automation calculation of 2 iron_block over a world run once, so the mod has started. */
    private static CraftingCalculation automation(CalculationStrategy strategy) throws Exception {
        // The world's own player request runs only so the mod has started. Its grid is reused, so
        // the new calculation sees the stock and patterns from BLOCKS.
        var world = World.parse(BLOCKS + "request 2 iron_block by player");
        world.run();
        return new CraftingCalculation(new Level(), world.grid, new StandInRequester(null),
                new GenericStack(AEKey.of("iron_block"), 2), strategy);
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * Swaps System.err for an autoflushing buffer while body runs and restores it in finally, so
     * even a failing assertion leaves the real stream in place.
     */
    private static String log(Body body) throws Exception {
        var err = System.err;
        var captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            body.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }
}
