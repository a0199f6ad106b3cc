// Stand-in for AE2's ICraftingService.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

public interface ICraftingService {
    java.util.Collection<IPatternDetails> getCraftingFor(AEKey what);
}
