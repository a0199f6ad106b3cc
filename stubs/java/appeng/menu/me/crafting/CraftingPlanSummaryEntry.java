// Stand-in for AE2's CraftingPlanSummaryEntry.
package appeng.menu.me.crafting;

import appeng.api.stacks.AEKey;

public class CraftingPlanSummaryEntry implements Comparable<CraftingPlanSummaryEntry> {
    private final AEKey what;
    private final long missingAmount, storedAmount, craftAmount;

    public CraftingPlanSummaryEntry(AEKey what, long missingAmount, long storedAmount, long craftAmount) {
        this.what = what;
        this.missingAmount = missingAmount;
        this.storedAmount = storedAmount;
        this.craftAmount = craftAmount;
    }

    public AEKey getWhat() { return what; }
    public long getMissingAmount() { return missingAmount; }
    public long getStoredAmount() { return storedAmount; }
    public long getCraftAmount() { return craftAmount; }
    public int compareTo(CraftingPlanSummaryEntry o) { return what.toString().compareTo(o.what.toString()); }

    public String toString() {
        return what + " (missing " + missingAmount + ", stored " + storedAmount + ", craft " + craftAmount + ")";
    }
}
