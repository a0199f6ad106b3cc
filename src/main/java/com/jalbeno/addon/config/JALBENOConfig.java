/*
 * Defines the common config: one proxyEnabled flag, true by default, built into the spec that the
 * mod registers at construction.
 */
package com.jalbeno.addon.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The mod's common config. */
public final class JALBENOConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue PROXY_ENABLED = BUILDER
            .comment("Plan AE2 crafting jobs with the JALBENO crafting VM instead of AE2's own calculation.")
            .define("proxyEnabled", true);

    /**
     * Static fields initialise in order, so this build must stay below every define.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private JALBENOConfig() {}

    public static boolean isProxyEnabled() {
        return PROXY_ENABLED.get();
    }
}
