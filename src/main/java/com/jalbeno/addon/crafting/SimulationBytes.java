/*
 * Adjusts a simulation state's byte total. Non-negative deltas go through the public addBytes.
 * Negative ones are written straight into the private field by reflection, using the accessor
 * mixin's current value as the base.
 */
package com.jalbeno.addon.crafting;

import appeng.crafting.inv.CraftingSimulationState;

import com.jalbeno.addon.mixin.CraftingSimulationStateAccessor;

import java.lang.reflect.Field;

/** Adjusts AE2's private bytes counter, allowing negative deltas. */
public final class SimulationBytes {
    /**
     * Resolved once during class initialisation, so a missing field surfaces as an
     * ExceptionInInitializerError on first use of this class.
     */
    private static final Field BYTES = bytesField();

    private SimulationBytes() {}

    public static void add(CraftingSimulationState state, double delta) {
        if (delta >= 0) {
            state.addBytes(delta);
            return;
        }
        try {
            // Example: bytes 100, delta -20 writes 80.
            BYTES.setDouble(state, ((CraftingSimulationStateAccessor) state).getBytes() + delta);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot adjust crafting bytes", failure);
        }
    }

    private static Field bytesField() {
        try {
            var bytes = CraftingSimulationState.class.getDeclaredField("bytes");
            bytes.setAccessible(true);
            return bytes;
        } catch (NoSuchFieldException failure) {
            throw new IllegalStateException("CraftingSimulationState.bytes is missing", failure);
        }
    }
}
