/*
 * The accessors return the state's own counter objects, so SimulationTranscript and
 * SimulationCrafts mutate its required extraction, emitted items and per-pattern craft counts
 * directly.
 */
package com.jalbeno.addon.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.CraftingSimulationState;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes CraftingSimulationState's private resource counters. */
@Mixin(value = CraftingSimulationState.class, remap = false)
public interface CraftingSimulationStateCountersAccessor {
    @Accessor("requiredExtract")
    KeyCounter jalbeno$requiredExtract();

    @Accessor("emittedItems")
    KeyCounter jalbeno$emittedItems();

    @Accessor("crafts")
    Map<IPatternDetails, Long> jalbeno$crafts();
}
