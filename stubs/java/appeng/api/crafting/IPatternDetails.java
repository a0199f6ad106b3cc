// Stand-in for AE2's IPatternDetails.
package appeng.api.crafting;

import appeng.api.stacks.*;

public interface IPatternDetails {
    IInput[] getInputs();
    java.util.List<GenericStack> getOutputs();

    interface IInput {
        GenericStack[] getPossibleInputs();
        long getMultiplier();
        AEKey getRemainingKey(AEKey template);
    }
}
