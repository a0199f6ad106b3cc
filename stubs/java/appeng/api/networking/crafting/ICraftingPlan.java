// Stand-in for AE2's ICraftingPlan.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

/**
 * AE2's ICraftingPlan also declares finalOutput, simulation and multiplePaths; this stub does not.
 */
public interface ICraftingPlan {
    KeyCounter usedItems();
    KeyCounter emittedItems();
    KeyCounter missingItems();
    java.util.Map<IPatternDetails, Long> patternTimes();
    long bytes();
}
