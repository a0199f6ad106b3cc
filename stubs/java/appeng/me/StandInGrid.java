// Stand-in for AE2's grid: live storage, stock list as of the last refresh, patterns by output.
package appeng.me;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.*;
import appeng.api.storage.MEStorage;
import java.util.*;

public class StandInGrid implements IGrid, IStorageService, ICraftingService {
    private final KeyCounter live = new KeyCounter();
    private final MEStorage storage = () -> copy(live);
    private KeyCounter cached = new KeyCounter();
    private final Map<AEKey, List<IPatternDetails>> patterns = new HashMap<>();

    public KeyCounter live() { return live; }
    public void refresh() { cached = copy(live); }

    public void addPattern(IPatternDetails pattern) {
        for (var out : pattern.getOutputs()) patterns.computeIfAbsent(out.what(), k -> new ArrayList<>()).add(pattern);
    }

    private static KeyCounter copy(KeyCounter from) {
        var to = new KeyCounter();
        to.addAll(from);
        return to;
    }

    public IStorageService getStorageService() { return this; }
    public ICraftingService getCraftingService() { return this; }
    public MEStorage getInventory() { return storage; }
    public KeyCounter getCachedInventory() { return cached; }
    public Collection<IPatternDetails> getCraftingFor(AEKey what) { return patterns.getOrDefault(what, List.of()); }
}
