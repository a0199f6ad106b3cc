/*
 * Mixin accessor for the network simulation state's stock list, which SimulationStock copies when
 * no live snapshot exists.
 */
package com.jalbeno.addon.mixin;

import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.NetworkCraftingSimulationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = NetworkCraftingSimulationState.class, remap = false)
public interface NetworkCraftingSimulationStateAccessor {
    @Accessor("list")
    KeyCounter jalbeno$getList();
}
