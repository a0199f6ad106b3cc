/*
 * Lets code cast a CraftingSimulationState to read its private bytes counter.
 */
package com.jalbeno.addon.mixin;

import appeng.crafting.inv.CraftingSimulationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes CraftingSimulationState's private bytes counter. */
@Mixin(value = CraftingSimulationState.class, remap = false)
public interface CraftingSimulationStateAccessor {
    @Accessor("bytes")
    double getBytes();
}
