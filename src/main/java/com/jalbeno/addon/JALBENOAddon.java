/*
 * Mod entry point: NeoForge passes the container to the constructor, which registers the common
 * config spec. The logger is named by the mod id.
 */
package com.jalbeno.addon;

import com.jalbeno.addon.config.JALBENOConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry point: NeoForge constructs it and it registers the config. */
@Mod(JALBENOAddon.MOD_ID)
public final class JALBENOAddon {
    public static final String MOD_ID = "jalbeno";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public JALBENOAddon(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, JALBENOConfig.SPEC);
    }

    /**
     * Forwards to SLF4J debug, so the message uses {} placeholders.
     */
    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
