/*
 * Mixin accessor for a tree node's parent process; the calculation mixin treats a null parent as a
 * root node.
 */
package com.jalbeno.addon.mixin;

import appeng.crafting.CraftingTreeNode;
import appeng.crafting.CraftingTreeProcess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = CraftingTreeNode.class, remap = false)
public interface CraftingTreeNodeAccessor {
    @Accessor("parent")
    CraftingTreeProcess jalbeno$getParent();
}
