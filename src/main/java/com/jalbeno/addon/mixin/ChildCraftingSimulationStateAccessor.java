/*
 * Mixin accessor exposing a child simulation state's private parent inventory, which
 * SimulationStock follows to reach the network state.
 */
package com.jalbeno.addon.mixin;

import appeng.crafting.inv.ChildCraftingSimulationState;
import appeng.crafting.inv.ICraftingInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ChildCraftingSimulationState.class, remap = false)
public interface ChildCraftingSimulationStateAccessor {
    @Accessor("parent")
    ICraftingInventory jalbeno$getParent();
}
