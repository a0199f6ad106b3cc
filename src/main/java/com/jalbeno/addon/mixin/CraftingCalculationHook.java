/*
 * Holds the mixin priority and the bytecode descriptor of
 * CraftingTreeNode.request(CraftingSimulationState, long, KeyCounter), whose call inside
 * runCraftAttempt is wrapped.
 */
package com.jalbeno.addon.mixin;

/**
 * Injection constants shared with CraftingCalculationMixin.
 */
public final class CraftingCalculationHook {
    public static final int PRIORITY = 900;
    public static final String REQUEST_TARGET =
            "Lappeng/crafting/CraftingTreeNode;request(Lappeng/crafting/inv/CraftingSimulationState;"
                    + "JLappeng/api/stacks/KeyCounter;)V";

    private CraftingCalculationHook() {}
}
