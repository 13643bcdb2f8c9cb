// Stand-in for fabric-permissions-api's Permissions (no registry here serves it, nor a permissions mod behind it): answers
// from the grants held per player and node, set by the host's `perm` line as a permissions mod's command would.
package me.lucko.fabric.api.permissions.v0;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1297;

public final class Permissions {
    private static final Map<String, Boolean> GRANTS = new ConcurrentHashMap<>();

    private Permissions() {
    }

    public static boolean check(class_1297 entity, String permission, boolean defaultValue) {
        return GRANTS.getOrDefault(entity.method_5667() + "|" + permission, defaultValue);
    }

    /** Grants (true), takes away (false) or unsets (null) a node for a player. */
    public static void standinSet(UUID player, String permission, Boolean value) {
        if (value == null) {
            GRANTS.remove(player + "|" + permission);
        } else {
            GRANTS.put(player + "|" + permission, value);
        }
    }
}
