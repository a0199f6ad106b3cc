/*
 * Adjusts an AE2 stock snapshot for Applied Enhancements: keys it reports as infinite can be
 * raised to Long.MAX_VALUE, and its crafting reservations can be subtracted. Both public entry
 * points change the caller's snapshot in place, and they return without action on null arguments
 * or when the mod is absent. Mod presence is looked up once and cached. The bridge is built
 * reflectively on first use and shared by all callers.
 */
package com.jalbeno.addon.compat.appliedenhancements;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.JALBENOAddon;

import net.neoforged.fml.loading.LoadingModList;

/**
 * Applied Enhancements Infinite Stock compatibility.
 *
 * <p>When the Applied Enhancements bypass is enabled, keys reported as infinite by the
 * network's planning inventory are promoted to {@code Long.MAX_VALUE} in the snapshot.
 * The bridge implementation is loaded reflectively so this class can be used without
 * Applied Enhancements present.
 */
public final class AppliedEnhancementsCompat {
    public static final String MOD_ID = "appliedenhancements";
    private static final String BRIDGE =
            "com.jalbeno.addon.compat.appliedenhancements.AppliedEnhancementsStockBridgeImpl";

    /**
     * Tri-state cache where null means not yet known; true or false is stored only after a
     * mod-list lookup that succeeds.
     */
    private static volatile Boolean loaded;
    private static volatile AppliedEnhancementsStockBridge bridge;
    /**
     * Set once building the bridge fails, so later calls return null at once without retrying or
     * logging again.
     */
    private static volatile boolean bridgeFailed;

    private AppliedEnhancementsCompat() {
    }

    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached != null) return cached;
        try {
            var list = LoadingModList.get();
            // When the mod list is unavailable or the lookup throws, false is returned without
            // caching, so a later call checks again.
            if (list == null) return false;
            boolean present = list.getModFileById(MOD_ID) != null;
            loaded = present;
            return present;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean bridgeLoaded() {
        return bridge != null;
    }

    /**
     * Acts only while the bypass setting is on; exceptions thrown by promote are not caught here
     * and reach the caller.
     */
    public static void promoteInfiniteSources(KeyCounter snapshot, CraftingSimulationState networkState) {
        if (snapshot == null || networkState == null || !isLoaded()) {
            return;
        }
        AppliedEnhancementsStockBridge stockBridge = stockBridge();
        if (stockBridge != null && stockBridge.bypassEnabled()) {
            stockBridge.promote(snapshot, networkState);
        }
    }

    /**
     * Subtracts Applied Enhancements' crafting reservations from the snapshot; failures
     * are logged and otherwise ignored.
     */
    public static void subtractReservations(MEStorage inventory, KeyCounter snapshot) {
        if (inventory == null || snapshot == null || !isLoaded()) {
            return;
        }
        AppliedEnhancementsStockBridge stockBridge = stockBridge();
        if (stockBridge == null) {
            return;
        }
        try {
            stockBridge.subtractReservations(inventory, snapshot);
        } catch (Throwable throwable) {
            // Only the exception's toString is logged, with no stack trace, and the snapshot is
            // left in whatever state the bridge reached.
            JALBENOAddon.LOGGER.warn("[AE2-VM] Could not subtract crafting reservations: {}", throwable.toString());
        }
    }

    private static AppliedEnhancementsStockBridge stockBridge() {
        AppliedEnhancementsStockBridge loadedBridge = bridge;
        // Fast path without locking; because the fields are volatile, a bridge published by
        // another thread is visible here.
        if (loadedBridge != null || bridgeFailed) {
            return loadedBridge;
        }
        synchronized (AppliedEnhancementsCompat.class) {
            // Checked again under the lock so that only one thread constructs the bridge.
            if (bridge != null || bridgeFailed) {
                return bridge;
            }
            try {
                // Loading by name keeps Applied Enhancements types out of this class, so it links
                // even when that mod is absent.
                Class<?> clazz = Class.forName(BRIDGE, true, AppliedEnhancementsCompat.class.getClassLoader());
                bridge = (AppliedEnhancementsStockBridge) clazz.getDeclaredConstructor().newInstance();
            } catch (Throwable throwable) {
                bridgeFailed = true;
                JALBENOAddon.LOGGER.warn("[AE2-VM] Applied Enhancements is loaded but the stock bridge failed: {}",
                        throwable.toString());
            }
            return bridge;
        }
    }
}
