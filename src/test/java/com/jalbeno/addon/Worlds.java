package com.jalbeno.addon;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.KeyCounter;

import example.World;

import java.util.Map;
import java.util.TreeMap;

/** Runs example world files through AE2's calculation and reads plans as plain maps. */
public final class Worlds {
    private Worlds() {}

    public static World.Result run(String... lines) throws Exception {
        return World.parse(String.join("\n", lines)).run();
    }

    public static Map<String, Long> counts(KeyCounter counter) {
        var out = new TreeMap<String, Long>();
        counter.forEach(e -> out.put(e.getKey().toString(), e.getLongValue()));
        return out;
    }

    /** Crafts per pattern, the pattern named by its outputs. */
    public static Map<String, Long> crafts(ICraftingPlan plan) {
        var out = new TreeMap<String, Long>();
        plan.patternTimes().forEach((pattern, times) -> out.put(pattern.toString(), times));
        return out;
    }
}
