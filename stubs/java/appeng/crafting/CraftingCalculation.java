// Stand-in for AE2's CraftingCalculation: one root request on a child of the network state.
package appeng.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.*;
import appeng.api.stacks.*;
import appeng.crafting.inv.*;
import com.appliedenhancements.storage.InfinitePlanningNetworkState;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.LoadingModList;

public class CraftingCalculation {
    private final Level level;
    private final IGrid grid;
    final ICraftingSimulationRequester simRequester;
    private final CalculationStrategy strategy;
    private final GenericStack output;
    private boolean simulate;
    private final KeyCounter missing = new KeyCounter();

    public CraftingCalculation(Level level, IGrid grid, ICraftingSimulationRequester simRequester,
            GenericStack output, CalculationStrategy strategy) {
        this.level = level;
        this.grid = grid;
        this.simRequester = simRequester;
        this.output = output;
        this.strategy = strategy;
    }

    void addMissing(AEKey what, long amount) { missing.add(what, amount); }

    /**
     * Only checks the interrupt flag; AE2's version also pauses between time slices.
     */
    void handlePausing() throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
    }

    public AEKey getOutput() { return output.what(); }
    public boolean isSimulation() { return simulate; }

    private void runCraftAttempt(CraftingSimulationState inv) throws CraftBranchFailure, InterruptedException {
        var tree = new CraftingTreeNode(this, output.what(), null);
        tree.request(inv, output.amount(), null);
        inv.addBytes(tree.getNodeCount() * 8);
    }

    /**
     * Makes a single attempt and ignores the strategy; AE2 retries a failed attempt in simulation
     * mode.
     */
    public ICraftingPlan run() throws InterruptedException {
        var storage = grid.getStorageService();
        var mods = LoadingModList.get();
        var network = mods != null && mods.getModFileById("appliedenhancements") != null
                ? new InfinitePlanningNetworkState(storage.getCachedInventory(), storage.getInventory())
                : new NetworkCraftingSimulationState(storage.getCachedInventory());
        var child = new ChildCraftingSimulationState(network);
        try {
            runCraftAttempt(child);
        } catch (CraftBranchFailure failure) {
            simulate = true;
        }
        if (!missing.isEmpty()) simulate = true;
        return child.toPlan(missing);
    }
}
