// Stand-in for NeoForge's mixin launch: a Java agent applying mod mixin configs.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.*;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.*;

public final class StandInAgent {
    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        for (String config : modsToml("mixins", "config")) Mixins.addConfiguration(config);
        var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        var transformer = StandInMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
                if (loader == null || name == null) return null;
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable failure) {
                    // The JVM would load the class unmixed; like the game, stop instead.
                    System.err.println("Mixin failed on " + name);
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    static List<String> modsToml(String section, String key) throws Exception {
        var values = new ArrayList<String>();
        var line = Pattern.compile("^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
        for (var url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (var in = url.openStream()) {
                for (String part : new String(in.readAllBytes(), "UTF-8").split("(?m)^(?=\\s*\\[)")) {
                    var m = line.matcher(part);
                    while (part.trim().startsWith("[[" + section + "]]") && m.find()) values.add(m.group(1));
                }
            }
        }
        return values;
    }
}
