package com.jalbeno.addon.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public registry for other mods' crafting requesters. A requester that is neither AE2's nor this
 * addon's is planned by the VM only once its mod has registered it here.
 */
public final class JALBENOCraftingRegistry {
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private JALBENOCraftingRegistry() {}

    public static void registerRequester(Class<?> requesterClass) {
        REGISTERED.add(requesterClass.getName());
    }

    public static boolean isUnregisteredThirdParty(String className) {
        return !className.startsWith("appeng.") && !className.startsWith("com.jalbeno.addon.")
                && !REGISTERED.contains(className);
    }
}
