// Stand-in for NeoForge's mod loading: mod list, @Mod construction, common config files.
package net.neoforged.fml.loading;

import java.nio.file.*;
import java.util.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

public final class StandInLoader {
    public static synchronized void start(Path gameDir, String... extraModIds) {
        if (LoadingModList.get() != null) return;
        try {
            var ids = new LinkedHashSet<>(StandInAgent.modsToml("mods", "modId"));
            Collections.addAll(ids, extraModIds);
            LoadingModList.set(ids);
            for (var toml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                var uri = toml.toURI();
                try (var jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null) {
                    var root = jar != null ? jar.getPath("/") : Path.of(uri).getParent().getParent();
                    for (var file : Files.walk(root).filter(p -> p.toString().endsWith(".class")).toList()) {
                        construct(root.relativize(file).toString(), Files.readAllBytes(file), gameDir);
                    }
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Mod loading failed", failure);
        }
    }

    private static void construct(String file, byte[] bytes, Path gameDir) throws Exception {
        // Only a class whose constant pool names the annotation is loaded to check it.
        if (!new String(bytes, "ISO-8859-1").contains("Lnet/neoforged/fml/common/Mod;")) return;
        var type = Class.forName(file.replace(".class", "").replace('/', '.'), false, StandInLoader.class.getClassLoader());
        if (!type.isAnnotationPresent(Mod.class)) return;
        var container = new ModContainer(type.getAnnotation(Mod.class).value());
        // Only a constructor taking a ModContainer, or none, is tried here; NeoForge can also pass
        // the mod event bus and the dist.
        try {
            type.getConstructor(ModContainer.class).newInstance(container);
        } catch (NoSuchMethodException noContainer) {
            type.getConstructor().newInstance();
        }
        var config = gameDir == null ? null : gameDir.resolve("config/" + container.getModId() + "-common.toml");
        if (config == null || !Files.exists(config)) return;
        for (String line : Files.readAllLines(config)) {
            String[] kv = line.replaceAll("#.*", "").split("=", 2);
            if (kv.length < 2) continue;
            for (var spec : container.getConfigs()) {
                var value = spec.values().get(kv[0].trim());
                // Every value is read as a boolean here, unlike NeoForge, whose config files are
                // full TOML with numbers, strings and lists.
                if (value != null) value.set(Boolean.parseBoolean(kv[1].trim()));
            }
        }
    }
}
