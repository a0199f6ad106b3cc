/*
 * Mixin accessor that lets the summary mixin replace CraftingPlanSummary's entries list; @Mutable
 * lets the setter assign the final field.
 */
package com.jalbeno.addon.mixin;

import appeng.menu.me.crafting.CraftingPlanSummary;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = CraftingPlanSummary.class, remap = false)
public interface CraftingPlanSummaryEntriesAccessor {
    @Mutable
    @Accessor("entries")
    void jalbeno$setEntries(List<CraftingPlanSummaryEntry> entries);
}
