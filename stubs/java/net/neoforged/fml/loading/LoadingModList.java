// Stand-in for NeoForge's LoadingModList (null before the loader ran).
package net.neoforged.fml.loading;

import java.util.Set;

public final class LoadingModList {
    private static volatile LoadingModList instance;
    private final Set<String> ids;

    private LoadingModList(Set<String> ids) { this.ids = Set.copyOf(ids); }

    public static LoadingModList get() { return instance; }
    static void set(Set<String> ids) { instance = new LoadingModList(ids); }
    public ModFileInfo getModFileById(String id) { return ids.contains(id) ? new ModFileInfo(id) : null; }

    public record ModFileInfo(String modId) {}
}
