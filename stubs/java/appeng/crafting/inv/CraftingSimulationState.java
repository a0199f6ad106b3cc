// Stand-in for AE2's CraftingSimulationState: a simulated inventory recording what a plan takes.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.*;
import java.util.*;

public abstract class CraftingSimulationState implements ICraftingInventory {
    private double bytes;
    private final KeyCounter requiredExtract = new KeyCounter(), emittedItems = new KeyCounter();
    private final Map<IPatternDetails, Long> crafts = new LinkedHashMap<>();
    private final KeyCounter inserted = new KeyCounter(), taken = new KeyCounter();

    protected abstract long sourceAmount(AEKey what);

    public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE) inserted.add(what, amount);
    }

    public long extract(AEKey what, long amount, Actionable mode) {
        long own = Math.min(amount, inserted.get(what));
        long source = Math.min(amount - own, Math.max(0, sourceAmount(what) - taken.get(what)));
        if (mode == Actionable.MODULATE) {
            inserted.add(what, -own);
            taken.add(what, source);
            requiredExtract.add(what, source);
        }
        return own + source;
    }

    public void addBytes(double amount) { bytes += amount; }
    public void addStackBytes(AEKey key, long amount, long multiplier) { bytes += (double) amount * multiplier; }
    public void addCrafting(IPatternDetails pattern, long times) { crafts.merge(pattern, times, Long::sum); }

    public ICraftingPlan toPlan(KeyCounter missing) {
        return new Plan(requiredExtract, emittedItems, missing, crafts, (long) bytes);
    }

    private record Plan(KeyCounter usedItems, KeyCounter emittedItems, KeyCounter missingItems,
            Map<IPatternDetails, Long> patternTimes, long bytes) implements ICraftingPlan {}
}
