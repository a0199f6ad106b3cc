// Stand-in for NeoForge's mixin global property service: a map.
package net.neoforged.fml.loading;

import java.util.*;
import org.spongepowered.asm.service.*;

@SuppressWarnings("unchecked")
public class StandInGlobalProperties implements IGlobalPropertyService {
    private final Map<IPropertyKey, Object> map = Collections.synchronizedMap(new HashMap<>());

    private record Key(String name) implements IPropertyKey {}

    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public void setProperty(IPropertyKey key, Object value) { map.put(key, value); }
    public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) map.getOrDefault(key, defaultValue); }
    public String getPropertyString(IPropertyKey key, String defaultValue) { return String.valueOf(map.getOrDefault(key, defaultValue)); }
}
