// Stand-in for Minecraft 1.21.1 class_2487 (NbtCompound), intermediary names; a map of typed values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 {
    private final Map<String, Object> entries = new HashMap<>();

    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof String value ? value : "";
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, value);
    }

    public boolean method_10577(String key) {
        return entries.get(key) instanceof Boolean value && value;
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    // The element type: 8 for a string, 1 for a boolean (a byte), 0 when absent.
    public byte method_10540(String key) {
        Object value = entries.get(key);
        return (byte) (value instanceof String ? 8 : value == null ? 0 : 1);
    }
}
