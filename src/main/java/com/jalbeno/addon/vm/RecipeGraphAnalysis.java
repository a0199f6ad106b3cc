package com.jalbeno.addon.vm;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the recipe graph behind the aggregated totals: self-adjacent inputs and cycles. */
final class RecipeGraphAnalysis {
    private final CraftingVM vm;

    RecipeGraphAnalysis(CraftingVM vm) {
        this.vm = vm;
    }

    static long stockOf(KeyCounter stock, AEKey key) {
        return stock == null || key == null ? 0 : stock.get(key);
    }

    /** For each crafted key, the inputs its pattern also makes, with their amounts per craft. */
    Map<AEKey, Map<AEKey, CraftingVM.SelfAdjacency>> computeSelfKeys(Map<AEKey, BigInteger> total) {
        Map<AEKey, Map<AEKey, CraftingVM.SelfAdjacency>> selfKeys = new LinkedHashMap<>();
        for (AEKey key : total.keySet()) {
            IPatternDetails pattern = vm.patternResolver.apply(key);
            if (pattern == null) continue;
            for (var input : pattern.getInputs()) {
                var possible = input.getPossibleInputs()[0];
                long out = PatternCompiler.outputAmount(pattern, possible.what());
                if (out > 0) {
                    selfKeys.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(possible.what(),
                            new CraftingVM.SelfAdjacency(possible.amount() * input.getMultiplier(), out));
                }
            }
        }
        return selfKeys;
    }

    /** Inputs left out of their consumers' bundles because they loop back through other patterns. */
    Map<AEKey, Long> computeFeedbackLoopMissing(Map<AEKey, BigInteger> total, KeyCounter initialStock) {
        return cycleMissing(total, initialStock, false);
    }

    /**
     * Inputs left out because they convert back into their consumer without loss, like 9 ingots
     * to a block and a block to 9 ingots: only stock can supply them, never the ring itself.
     */
    Map<AEKey, Long> computeConversionRingMissing(Map<AEKey, BigInteger> total, KeyCounter initialStock) {
        return cycleMissing(total, initialStock, true);
    }

    /**
     * The cycle marks the input cyclic, so its consumer was planned without it. What the plan
     * needs of it is taken from the initial stock the plan has not used yet; the rest is missing.
     */
    private Map<AEKey, Long> cycleMissing(Map<AEKey, BigInteger> total, KeyCounter initialStock, boolean lossless) {
        Map<AEKey, Long> missing = new LinkedHashMap<>();
        for (Map.Entry<AEKey, BigInteger> e : total.entrySet()) {
            AEKey key = e.getKey();
            IPatternDetails pattern = vm.patternResolver.apply(key);
            CraftingVM.Bundle[] bundle = vm.bundleCache.get(key);
            if (e.getValue().signum() <= 0 || pattern == null || bundle == null || bundle[0] == null) continue;
            for (var input : pattern.getInputs()) {
                AEKey cyclic = input.getPossibleInputs()[0].what();
                long perCraft = input.getPossibleInputs()[0].amount() * input.getMultiplier();
                if (!vm.cyclicCraftKeys.contains(cyclic) || bundle[0].itemNeeds.containsKey(cyclic)
                        || isLossless(pattern, key, cyclic, perCraft) != lossless) {
                    continue;
                }
                long need = CraftingVM.toLongRequired(e.getValue().multiply(BigInteger.valueOf(perCraft)), "cycle:" + cyclic);
                long take = Math.min(need, Math.max(0, stockOf(initialStock, cyclic) - vm.usedItems.get(cyclic)));
                if (take > 0) {
                    CraftingVM.addExact(vm.usedItems, cyclic, take, "used item");
                    vm.simulation.extract(cyclic, take, Actionable.MODULATE);
                }
                if (need > take) missing.merge(cyclic, need - take, Long::sum);
            }
        }
        return missing;
    }

    /** True when the input's own pattern turns the key straight back into the same input amount. */
    private boolean isLossless(IPatternDetails pattern, AEKey key, AEKey input, long perCraft) {
        IPatternDetails back = vm.patternResolver.apply(input);
        if (back == null) return false;
        for (var backInput : back.getInputs()) {
            var possible = backInput.getPossibleInputs()[0];
            if (possible.what().equals(key)) {
                long keyIn = possible.amount() * backInput.getMultiplier();
                return PatternCompiler.outputAmount(pattern, key) * PatternCompiler.outputAmount(back, input)
                        == perCraft * keyIn;
            }
        }
        return false;
    }
}
