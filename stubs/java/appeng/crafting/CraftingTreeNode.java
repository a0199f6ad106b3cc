// Stand-in for AE2's CraftingTreeNode: the plain native request (takes stock, reports the rest missing).
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.stacks.*;
import appeng.crafting.inv.CraftingSimulationState;

public class CraftingTreeNode {
    private final CraftingCalculation job;
    private final AEKey what;
    private final CraftingTreeProcess parent;

    public CraftingTreeNode(CraftingCalculation job, AEKey what, CraftingTreeProcess parent) {
        this.job = job;
        this.what = what;
        this.parent = parent;
    }

    public void request(CraftingSimulationState inv, long amount, KeyCounter containerItems)
            throws CraftBranchFailure, InterruptedException {
        job.handlePausing();
        long got = inv.extract(what, amount, Actionable.MODULATE);
        if (got < amount) job.addMissing(what, amount - got);
    }

    /**
     * Always 1 here; AE2 counts this node plus its children.
     */
    public long getNodeCount() { return 1; }
}
