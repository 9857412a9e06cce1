/* Stand-in for the IDE's Registry (see README): holds the one key the stand-in knows,
 * terminal.use.ghostty.emulator (from the system property of that name, default true). */
package com.intellij.openapi.util.registry;

import java.util.Map;
import java.util.MissingResourceException;

public final class Registry {
    private static final String GHOSTTY = "terminal.use.ghostty.emulator";
    private static final Map<String, RegistryValue> values =
            Map.of(GHOSTTY, new RegistryValue(GHOSTTY, Boolean.parseBoolean(System.getProperty(GHOSTTY, "true"))));

    private Registry() {
    }

    /** The value of [key]; throws MissingResourceException for a key that is not registered. */
    public static RegistryValue get(String key) {
        RegistryValue value = values.get(key);
        if (value == null) throw new MissingResourceException("Registry key is not registered: " + key, Registry.class.getName(), key);
        return value;
    }
}
