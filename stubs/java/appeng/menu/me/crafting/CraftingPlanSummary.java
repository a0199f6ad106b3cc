// Stand-in for AE2's CraftingPlanSummary: the rows of the confirmation screen.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.*;
import java.util.*;

public class CraftingPlanSummary {
    private final List<CraftingPlanSummaryEntry> entries;

    private CraftingPlanSummary(List<CraftingPlanSummaryEntry> entries) { this.entries = entries; }

    public static CraftingPlanSummary fromJob(IGrid grid, IActionSource actionSource, ICraftingPlan job) {
        var crafted = new KeyCounter();
        job.patternTimes().forEach((pattern, times) -> {
            for (var out : pattern.getOutputs()) crafted.add(out.what(), out.amount() * times);
        });
        var keys = new LinkedHashSet<>(job.usedItems().keySet());
        keys.addAll(job.missingItems().keySet());
        keys.addAll(crafted.keySet());
        var entries = new ArrayList<CraftingPlanSummaryEntry>();
        for (var what : keys) {
            long stored = job.usedItems().get(what);
            long missing = stored == 0 ? job.missingItems().get(what) : 0;
            entries.add(new CraftingPlanSummaryEntry(what, missing, stored, crafted.get(what)));
        }
        entries.sort(null);
        return new CraftingPlanSummary(List.copyOf(entries));
    }

    public List<CraftingPlanSummaryEntry> getEntries() { return entries; }
}
