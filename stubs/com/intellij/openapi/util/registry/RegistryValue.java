/* Stand-in for the IDE's RegistryValue (see README): one registry key's value, changeable in memory. */
package com.intellij.openapi.util.registry;

public final class RegistryValue {
    private final String key;
    private volatile boolean value;

    RegistryValue(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    public boolean asBoolean() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
