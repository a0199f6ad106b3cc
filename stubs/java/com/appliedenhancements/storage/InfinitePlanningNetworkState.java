// Stand-in for Applied Enhancements' mixin on AE2's network state: the keys infinite sources serve.
package com.appliedenhancements.storage;

import appeng.api.stacks.*;
import appeng.api.storage.MEStorage;
import appeng.crafting.inv.NetworkCraftingSimulationState;
import java.util.*;

public class InfinitePlanningNetworkState extends NetworkCraftingSimulationState implements InfinitePlanningInventory {
    private static final Map<MEStorage, Set<AEKey>> SOURCES = new WeakHashMap<>();
    private final MEStorage storage;

    public InfinitePlanningNetworkState(KeyCounter stock, MEStorage storage) {
        super(stock);
        this.storage = storage;
    }

    public static synchronized void addInfiniteSource(MEStorage storage, AEKey what) {
        SOURCES.computeIfAbsent(storage, s -> new LinkedHashSet<>()).add(what);
    }

    public Collection<AEKey> appliedenhancements$infiniteKeys() {
        synchronized (InfinitePlanningNetworkState.class) {
            return List.copyOf(SOURCES.getOrDefault(storage, Set.of()));
        }
    }
}
