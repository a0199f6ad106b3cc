package com.jalbeno.addon.api;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.vm.CraftingVM;

import java.math.BigInteger;

/** Plans a crafting request with the VM. */
public final class JALBENOCrafting {
    private JALBENOCrafting() {}

    /**
     * Plans amount of what over the stock snapshot with the grid's patterns. Declines with an
     * IllegalStateException when the grid has no pattern for the key; the checkpoint is called
     * as the VM runs and may stop it with CraftingVM.CancelledException.
     */
    public static ICraftingPlan calculateFromSnapshot(IGrid grid, AEKey what, long amount,
            CalculationStrategy strategy, KeyCounter snapshot, CraftingVM.Checkpoint checkpoint) {
        if (strategy == CalculationStrategy.CRAFT_LESS) {
            throw new IllegalArgumentException("The VM does not plan CRAFT_LESS requests");
        }
        IPatternDetails root = firstPattern(grid, what);
        if (root == null) {
            throw new IllegalStateException("No pattern crafts " + what);
        }
        long perCraft = PatternCompiler.outputAmount(root, what);
        long crafts = amount <= 0 ? 0 : 1 + (amount - 1) / perCraft;
        var vm = new CraftingVM(grid, key -> firstPattern(grid, key), snapshot, what,
                BigInteger.valueOf(amount), checkpoint);
        return vm.run(PatternCompiler.compileRequest(root, crafts));
    }

    private static IPatternDetails firstPattern(IGrid grid, AEKey key) {
        var patterns = grid.getCraftingService().getCraftingFor(key);
        return patterns.isEmpty() ? null : patterns.iterator().next();
    }
}
