/*
 * Rewrites a crafting plan summary so that an item the plan lists as missing shows that planned
 * amount. This only happens when the summary reported nothing missing for the item and its stored
 * amount exceeds what the network currently advertises. When nothing qualifies, the same list
 * instance comes back, and callers use that identity as the "unchanged" signal.
 */
package com.jalbeno.addon.crafting;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Shows planned missing amounts for summary entries whose stored amount exceeds the advertised stock. */
public final class CraftingPlanMissingDisplay {
    private CraftingPlanMissingDisplay() {}

    public static List<CraftingPlanSummaryEntry> withPlannedMissing(ICraftingPlan job,
            List<CraftingPlanSummaryEntry> entries, Supplier<KeyCounter> advertisedStock) {
        if (job == null || entries == null || entries.isEmpty()) {
            return entries;
        }
        var missing = job.missingItems();
        if (missing == null || missing.isEmpty()) {
            return entries;
        }

        boolean changed = false;
        // Advertised stock is fetched lazily, at most once, and only when the first qualifying
        // entry appears, so the supplier is never called when no entry qualifies.
        KeyCounter advertised = null;
        var out = new ArrayList<CraftingPlanSummaryEntry>(entries.size());
        for (var entry : entries) {
            long planned = missing.get(entry.getWhat());
            if (planned > 0 && entry.getMissingAmount() == 0 && advertised == null) {
                advertised = advertisedStock.get();
            }
            // Example: planned 5, missing 0, stored 10, advertised 4; the entry is replaced by one
            // with missing 5, stored 10 and the same craft amount.
            if (planned > 0 && entry.getMissingAmount() == 0 && advertised != null
                    && entry.getStoredAmount() > advertised.get(entry.getWhat())) {
                out.add(new CraftingPlanSummaryEntry(entry.getWhat(), planned,
                        entry.getStoredAmount(), entry.getCraftAmount()));
                changed = true;
            } else {
                out.add(entry);
            }
        }
        // Returning the untouched input instance lets callers detect "no change" by reference
        // comparison.
        if (!changed) {
            return entries;
        }
        // sort(null) orders entries by their natural ordering, and List.copyOf makes the result
        // unmodifiable.
        out.sort(null);
        return List.copyOf(out);
    }
}
