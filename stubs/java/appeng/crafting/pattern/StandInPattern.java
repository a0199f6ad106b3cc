// Stand-in for AE2's patterns: inputs with substitutes; tools stay and wear per craft.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.*;
import java.util.List;

public record StandInPattern(List<GenericStack> getOutputs, IInput... getInputs) implements IPatternDetails {
    public String toString() {
        return String.join(", ", getOutputs.stream().map(o -> o.amount() + " " + o.what()).toList());
    }

    public record Input(GenericStack[] getPossibleInputs, boolean tool) implements IInput {
        public long getMultiplier() { return 1; }

        public AEKey getRemainingKey(AEKey t) {
            return tool ? AEKey.of(t.getId(), t.getDamage() + 1, t.getMaxDamage()) : null;
        }
    }
}
