// Stand-in for Applied Enhancements' ManualCraftingInventoryLock: reservations per storage.
package com.appliedenhancements.runtime;

import appeng.api.stacks.*;
import appeng.api.storage.MEStorage;
import java.util.*;

public final class ManualCraftingInventoryLock {
    private static final Map<MEStorage, KeyCounter> RESERVED = new WeakHashMap<>();

    public static synchronized void reserve(MEStorage inventory, AEKey what, long amount) {
        RESERVED.computeIfAbsent(inventory, i -> new KeyCounter()).add(what, amount);
    }

    public static synchronized void subtractReservations(MEStorage inventory, KeyCounter snapshot) {
        for (var e : RESERVED.getOrDefault(inventory, new KeyCounter())) {
            snapshot.set(e.getKey(), Math.max(0, snapshot.get(e.getKey()) - e.getLongValue()));
        }
    }
}
