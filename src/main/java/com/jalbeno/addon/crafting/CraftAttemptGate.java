package com.jalbeno.addon.crafting;

import appeng.api.networking.crafting.CalculationStrategy;

/** Shared mod-owned policy for mixin hooks that must agree on ownership. */
public final class CraftAttemptGate {
    private CraftAttemptGate() {}

    /**
     * True only for top-level, non-CRAFT_LESS requests from registered requesters while the proxy
     * is enabled.
     */
    public static boolean useVm(boolean proxyEnabled, boolean unregisteredThirdParty,
            CalculationStrategy strategy, boolean topLevel) {
        return proxyEnabled && !unregisteredThirdParty && topLevel
                && strategy != CalculationStrategy.CRAFT_LESS;
    }
}
