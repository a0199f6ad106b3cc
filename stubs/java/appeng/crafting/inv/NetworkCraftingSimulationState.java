// Stand-in for AE2's NetworkCraftingSimulationState: over a copy of the stock list.
package appeng.crafting.inv;

import appeng.api.stacks.*;

public class NetworkCraftingSimulationState extends CraftingSimulationState {
    private final KeyCounter list = new KeyCounter();

    public NetworkCraftingSimulationState(KeyCounter stock) { list.addAll(stock); }

    protected long sourceAmount(AEKey what) { return list.get(what); }
}
