/*
 * After AE2 builds a plan summary from a job, passes its entries through
 * CraftingPlanMissingDisplay. The result is swapped in through the accessor only when a different
 * list instance comes back. Advertised stock is supplied as a lambda, so the grid's storage
 * inventory is queried only if some entry qualifies.
 */
package com.jalbeno.addon.mixin;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.jalbeno.addon.crafting.CraftingPlanMissingDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CraftingPlanSummary.class, remap = false)
public abstract class CraftingPlanSummaryMixin {
    @Inject(method = "fromJob", at = @At("RETURN"))
    private static void jalbeno$keepPlannedMissing(IGrid grid, IActionSource actionSource,
            ICraftingPlan job, CallbackInfoReturnable<CraftingPlanSummary> callback) {
        var summary = callback.getReturnValue();
        if (summary == null || job == null) {
            return;
        }
        var entries = CraftingPlanMissingDisplay.withPlannedMissing(job, summary.getEntries(),
                () -> grid.getStorageService().getInventory().getAvailableStacks());
        // Relies on withPlannedMissing returning the very same list when nothing changed.
        if (entries != summary.getEntries()) {
            ((CraftingPlanSummaryEntriesAccessor) summary).jalbeno$setEntries(entries);
        }
    }
}
