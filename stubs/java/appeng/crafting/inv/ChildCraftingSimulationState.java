// Stand-in for AE2's ChildCraftingSimulationState.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public class ChildCraftingSimulationState extends CraftingSimulationState {
    private final ICraftingInventory parent;

    public ChildCraftingSimulationState(ICraftingInventory parent) { this.parent = parent; }

    protected long sourceAmount(AEKey what) { return parent.extract(what, Long.MAX_VALUE, Actionable.SIMULATE); }
}
