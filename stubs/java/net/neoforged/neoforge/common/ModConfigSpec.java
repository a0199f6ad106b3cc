// Stand-in for NeoForge's ModConfigSpec (boolean values only).
package net.neoforged.neoforge.common;

import java.util.*;

public final class ModConfigSpec {
    private final Map<String, BooleanValue> values;

    private ModConfigSpec(Map<String, BooleanValue> values) { this.values = values; }

    public Map<String, BooleanValue> values() { return values; }

    public static final class Builder {
        private final Map<String, BooleanValue> values = new HashMap<>();

        /**
         * Comments are dropped here; NeoForge's builder attaches them to the next defined value.
         */
        public Builder comment(String... comment) { return this; }
        public ModConfigSpec build() { return new ModConfigSpec(Map.copyOf(values)); }

        public BooleanValue define(String path, boolean defaultValue) {
            var value = new BooleanValue();
            value.set(defaultValue);
            values.put(path, value);
            return value;
        }
    }

    public static final class BooleanValue {
        private volatile boolean value;

        public boolean get() { return value; }
        public void set(boolean value) { this.value = value; }
    }
}
