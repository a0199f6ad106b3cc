// Stand-in for Applied Enhancements' Config.
package com.appliedenhancements;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue ENABLE_INFINITE_STORAGE_LIMIT_BYPASS =
            BUILDER.define("enableInfiniteStorageLimitBypass", true);
    public static final ModConfigSpec SPEC = BUILDER.build();
}
