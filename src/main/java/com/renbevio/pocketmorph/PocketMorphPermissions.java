/*
 * Decides whether a player may run each disguise command by asking an installed permissions
 * library through reflection, and falls back to a per-call default when none can be reached. Each
 * public check maps an action to one or more node strings and walks them from the root down, and
 * every level must pass. The library binding is resolved once, on first use, and is then shared by
 * all checks through two volatile fields. Denials are reported to the player and logged at most
 * once per player, action and node within a short window, using a shared timestamp map that is
 * pruned by age.
 */
package com.renbevio.pocketmorph;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class PocketMorphPermissions {
    /**
     * Every command node below starts with this prefix; CRY and ADMIN_DISGUISE_OTHERS do not, yet
     * canUseTransformationCry still requires ROOT to pass first.
     */
    public static final String ROOT = "pocketmorph.command.disguise";
    public static final String TRANSFORM = "pocketmorph.command.disguise.transform";
    public static final String CLEAR = "pocketmorph.command.disguise.clear";
    public static final String DEBUG = "pocketmorph.command.disguise.debug";
    public static final String GUI = "pocketmorph.command.disguise.gui";
    public static final String CRY = "pocketmorph.cry";
    public static final String ADMIN_DISGUISE_OTHERS = "pocketmorph.admin.disguise.others";

    public static final String BATTLER = "pocketmorph.command.disguise.battler";
    public static final String BATTLER_STATUS = "pocketmorph.command.disguise.battler.status";
    public static final String BATTLER_DEBUG = "pocketmorph.command.disguise.battler.debug";
    public static final String BATTLER_ADD = "pocketmorph.command.disguise.battler.add";
    public static final String BATTLER_SYNC = "pocketmorph.command.disguise.battler.sync";
    public static final String BATTLER_REMOVE = "pocketmorph.command.disguise.battler.remove";
    public static final String BATTLER_RESCUE = "pocketmorph.command.disguise.battler.rescue";
    public static final String BATTLER_FORCE_REMOVE = "pocketmorph.command.disguise.battler.forceremove";

    public static final String BATTLER_ITEM = "pocketmorph.command.disguise.battler.item";
    public static final String BATTLER_ITEM_STATUS = "pocketmorph.command.disguise.battler.item.status";
    public static final String BATTLER_ITEM_HELD = "pocketmorph.command.disguise.battler.item.held";
    public static final String BATTLER_ITEM_COSMETIC = "pocketmorph.command.disguise.battler.item.cosmetic";
    public static final String BATTLER_ITEM_CLEAR_HELD = "pocketmorph.command.disguise.battler.item.clearheld";
    public static final String BATTLER_ITEM_CLEAR_COSMETIC = "pocketmorph.command.disguise.battler.item.clearcosmetic";
    public static final String BATTLER_ITEM_USE = "pocketmorph.command.disguise.battler.item.use";

    /**
     * Two denials with the same key less than this many milliseconds apart produce only one
     * message; e.g. at 1000 ms and 2500 ms the second is suppressed, and one at 3100 ms is shown.
     */
    private static final long DENY_LOG_THROTTLE_MS = 2_000L;
    /**
     * Entries older than this are pruned; because it is far longer than the throttle window,
     * pruning never changes whether a message is shown.
     */
    private static final long DENY_LOG_ENTRY_TTL_MS = 30_000L;
    private static final long DENY_LOG_CLEANUP_INTERVAL_MS = 10_000L;
    /**
     * Once the map holds this many keys, cleanup runs on every denial instead of waiting for the
     * interval.
     */
    private static final int DENY_LOG_FORCE_CLEANUP_SIZE = 512;
    /**
     * Keys have the form uuid|action|node, with the UUID first so clearPlayerState can drop a
     * player's entries by prefix; values are the time the last message was shown.
     */
    private static final Map<String, Long> LAST_DENY_LOG_BY_KEY = new ConcurrentHashMap<>();
    /**
     * Starting at zero makes the first denial run a cleanup pass.
     */
    private static volatile long lastDenyLogCleanupMs = 0L;

    /**
     * Null means not resolved yet, true means permissionInvoker holds a binding, false means
     * resolution found nothing and will not be retried.
     */
    private static volatile Boolean fabricPermissionsAvailable;
    private static volatile PermissionInvoker permissionInvoker;

    private PocketMorphPermissions() {
    }

    /**
     * Calling this forces binding resolution, so the cached result is fixed from this point on.
     */
    public static void logAvailability() {
        PermissionInvoker invoker = resolvePermissionInvoker();
        boolean available = invoker != null;
        PocketMorph.LOGGER.info(
                "[{}] command permission bridge: fabric-permissions-api={} checker={} nodesRoot={}",
                "PocketMorph",
                available ? "available" : "not present; preserving default behavior",
                invoker == null ? "<none>" : invoker.description(),
                ROOT
        );
    }

    public static boolean canTransform(class_3222 player) {
        return hasRootAnd(player, TRANSFORM, true);
    }

    public static boolean canClear(class_3222 player) {
        return hasRootAnd(player, CLEAR, true);
    }

    public static boolean canDebug(class_3222 player) {
        return hasRootAnd(player, DEBUG, true);
    }

    public static boolean canUseTransformationCry(class_3222 player) {
        return hasRootAnd(player, CRY, true);
    }

    /**
     * The node default is false, so with no permissions library only a source passing
     * method_9259(2) is allowed; sources whose method_9228() is not a class_3222 never reach a
     * node check.
     */
    public static boolean canAdminDisguiseOthers(class_2168 source) {
        if (source == null) {
            return false;
        }
        if (source.method_9259(2)) {
            return true;
        }
        if (source.method_9228() instanceof class_3222 serverPlayer) {
            return check(serverPlayer, ADMIN_DISGUISE_OTHERS, false);
        }
        return false;
    }

    /**
     * Requires ROOT, then BATTLER, then the action's node, each defaulting to true; actions are
     * normalized first, so "Force_Remove" becomes "force-remove" and maps to BATTLER_FORCE_REMOVE,
     * and unknown actions fall back to the status node.
     */
    public static boolean canSelfBattlerDebug(class_3222 player, String action) {
        String node = switch (normalizeAction(action)) {
            case "add" -> BATTLER_ADD;
            case "sync" -> BATTLER_SYNC;
            case "status", "" -> BATTLER_STATUS;
            case "debug", "battle", "battledebug", "gimmick", "key" -> BATTLER_DEBUG;
            case "remove" -> BATTLER_REMOVE;
            case "rescue" -> BATTLER_RESCUE;
            case "forceremove", "force-remove" -> BATTLER_FORCE_REMOVE;
            default -> BATTLER_STATUS;
        };
        return hasRootAnd(player, BATTLER, true) && check(player, node, true);
    }

    /**
     * Like canSelfBattlerDebug but with BATTLER_ITEM as an extra level between BATTLER and the
     * action node, so four checks must all pass.
     */
    public static boolean canSelfBattlerItem(class_3222 player, String action) {
        String node = switch (normalizeAction(action)) {
            case "status", "" -> BATTLER_ITEM_STATUS;
            case "held" -> BATTLER_ITEM_HELD;
            case "cosmetic" -> BATTLER_ITEM_COSMETIC;
            case "clearheld", "clear-held" -> BATTLER_ITEM_CLEAR_HELD;
            case "clearcosmetic", "clear-cosmetic" -> BATTLER_ITEM_CLEAR_COSMETIC;
            case "use", "useitem", "use-item", "interact" -> BATTLER_ITEM_USE;
            default -> BATTLER_ITEM_STATUS;
        };
        return hasRootAnd(player, BATTLER, true)
                && check(player, BATTLER_ITEM, true)
                && check(player, node, true);
    }

    /**
     * Does nothing for a null player; a blank action or node is replaced before building the key,
     * so all such calls share one throttle entry.
     */
    public static void deny(class_3222 player, String action, String node) {
        if (player == null) {
            return;
        }
        String safeAction = action == null || action.isBlank() ? "this PocketMorph action" : action;
        String safeNode = node == null || node.isBlank() ? ROOT : node;

        String playerName = player.method_7334().getName();
        String key = player.method_5667() + "|" + safeAction + "|" + safeNode;
        long now = System.currentTimeMillis();
        // Cleanup runs before the lookup so an expired entry cannot linger and the size cap is
        // enforced as entries are added.
        cleanupDenyThrottleCache(now);
        Long last = LAST_DENY_LOG_BY_KEY.get(key);
        // The timestamp is stored only when a message is shown, so suppressed calls do not extend
        // the window.
        boolean emit = last == null || now - last >= DENY_LOG_THROTTLE_MS;
        if (emit) {
            LAST_DENY_LOG_BY_KEY.put(key, now);
            player.method_7353(class_2561.method_43470("[PocketMorph] You do not have permission to use that."), false);
            PocketMorph.LOGGER.info(
                    "[{}] permission denied: player={} action={} node={}",
                    "PocketMorph",
                    playerName,
                    safeAction,
                    safeNode
            );
        }
    }

    /**
     * Must map actions exactly as canSelfBattlerDebug does, so the node a caller reports in deny
     * is the one that was checked.
     */
    public static String nodeForSelfBattlerDebug(String action) {
        return switch (normalizeAction(action)) {
            case "add" -> BATTLER_ADD;
            case "sync" -> BATTLER_SYNC;
            case "status", "" -> BATTLER_STATUS;
            case "debug", "battle", "battledebug", "gimmick", "key" -> BATTLER_DEBUG;
            case "remove" -> BATTLER_REMOVE;
            case "rescue" -> BATTLER_RESCUE;
            case "forceremove", "force-remove" -> BATTLER_FORCE_REMOVE;
            default -> BATTLER_STATUS;
        };
    }

    /**
     * Must stay in step with the switch in canSelfBattlerItem for the same reason.
     */
    public static String nodeForSelfBattlerItem(String action) {
        return switch (normalizeAction(action)) {
            case "status", "" -> BATTLER_ITEM_STATUS;
            case "held" -> BATTLER_ITEM_HELD;
            case "cosmetic" -> BATTLER_ITEM_COSMETIC;
            case "clearheld", "clear-held" -> BATTLER_ITEM_CLEAR_HELD;
            case "clearcosmetic", "clear-cosmetic" -> BATTLER_ITEM_CLEAR_COSMETIC;
            case "use", "useitem", "use-item", "interact" -> BATTLER_ITEM_USE;
            default -> BATTLER_ITEM_STATUS;
        };
    }

    /**
     * Drops every throttle entry for one player, matching on the UUID prefix that deny writes at
     * the start of each key.
     */
    public static void clearPlayerState(UUID playerUuid) {
        if (playerUuid == null || LAST_DENY_LOG_BY_KEY.isEmpty()) {
            return;
        }
        String prefix = playerUuid + "|";
        LAST_DENY_LOG_BY_KEY.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static void cleanupDenyThrottleCache(long now) {
        // Skips work unless the interval has passed or the map has reached the forced size; e.g.
        // with 20 keys and the last pass 4000 ms ago, nothing is pruned.
        if (now - lastDenyLogCleanupMs < DENY_LOG_CLEANUP_INTERVAL_MS
                && LAST_DENY_LOG_BY_KEY.size() < DENY_LOG_FORCE_CLEANUP_SIZE) {
            return;
        }
        lastDenyLogCleanupMs = now;
        // The comparison is strict, so an entry exactly 30000 ms old survives until the next pass.
        LAST_DENY_LOG_BY_KEY.entrySet().removeIf(entry -> now - entry.getValue() > DENY_LOG_ENTRY_TTL_MS);
    }

    /**
     * The root is checked first and a failure short-circuits, so a sub-node grant alone never
     * allows a command; passing ROOT itself avoids checking it twice.
     */
    private static boolean hasRootAnd(class_3222 player, String node, boolean defaultValue) {
        if (!check(player, ROOT, defaultValue)) {
            return false;
        }
        if (ROOT.equals(node)) {
            return true;
        }
        return check(player, node, defaultValue);
    }

    /**
     * A null player is denied whatever the default; with no binding the default is returned, and
     * any exception from the binding is logged at debug level and also yields the default.
     */
    private static boolean check(class_3222 player, String node, boolean defaultValue) {
        if (player == null) {
            return false;
        }
        PermissionInvoker invoker = resolvePermissionInvoker();
        if (invoker == null) {
            return defaultValue;
        }
        try {
            return invoker.check(player, node, defaultValue);
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug(
                    "[{}] fabric-permissions-api check failed for node {} through {}; using default={}",
                    "PocketMorph",
                    node,
                    invoker.description(),
                    defaultValue,
                    t
            );
            return defaultValue;
        }
    }

    // Tries LuckPerms first, then each fabric-permissions-api overload; the first match is cached.
    private static PermissionInvoker resolvePermissionInvoker() {
        // A failed resolution is remembered, so later checks return null at once without repeating
        // reflection.
        if (Boolean.FALSE.equals(fabricPermissionsAvailable)) {
            return null;
        }
        PermissionInvoker cached = permissionInvoker;
        if (cached != null) {
            return cached;
        }
        // A usable LuckPerms API wins even when the fabric permissions class is also present.
        PermissionInvoker luckPermsInvoker = tryLuckPermsApiInvoker();
        if (luckPermsInvoker != null) {
            return cache(luckPermsInvoker);
        }
        try {
            // If this class is missing the exception jumps to the catch below and resolution is
            // recorded as failed; the candidate lookups after it catch their own errors and return
            // null instead.
            Class<?> permissionsClass = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            // The value-returning overloads are tried before the boolean check overloads, and
            // player-based forms before GameProfile and UUID forms; the first one found is kept
            // for good.
            PermissionInvoker entityValueInvoker = tryPermissionValueMethod(permissionsClass,
                    "getPermissionValue(Entity,String)",
                    class_1297.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player, node),
                    true);
            if (entityValueInvoker != null) {
                return cache(entityValueInvoker);
            }
            PermissionInvoker sourceValueInvoker = tryPermissionValueMethod(permissionsClass,
                    "getPermissionValue(CommandSource,String)",
                    class_2172.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_5671(), node),
                    true);
            if (sourceValueInvoker != null) {
                return cache(sourceValueInvoker);
            }
            PermissionInvoker entityInvoker = tryMethod(permissionsClass,
                    "check(Entity,String,boolean)",
                    class_1297.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player, node, defaultValue));
            if (entityInvoker != null) {
                return cache(entityInvoker);
            }
            PermissionInvoker sourceInvoker = tryMethod(permissionsClass,
                    "check(CommandSource,String,boolean)",
                    class_2172.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_5671(), node, defaultValue));
            if (sourceInvoker != null) {
                return cache(sourceInvoker);
            }
            PermissionInvoker gameProfileValueInvoker = tryPermissionValueMethod(permissionsClass,
                    "getPermissionValue(GameProfile,String)",
                    GameProfile.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_7334(), node),
                    false);
            if (gameProfileValueInvoker != null) {
                return cache(gameProfileValueInvoker);
            }
            PermissionInvoker uuidValueInvoker = tryPermissionValueMethod(permissionsClass,
                    "getPermissionValue(UUID,String)",
                    UUID.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_5667(), node),
                    false);
            if (uuidValueInvoker != null) {
                return cache(uuidValueInvoker);
            }
            PermissionInvoker gameProfileInvoker = tryMethod(permissionsClass,
                    "check(GameProfile,String,boolean)",
                    GameProfile.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_7334(), node, defaultValue));
            if (gameProfileInvoker != null) {
                return cache(gameProfileInvoker);
            }
            PermissionInvoker uuidInvoker = tryMethod(permissionsClass,
                    "check(UUID,String,boolean)",
                    UUID.class,
                    (method, player, node, defaultValue) -> method.invoke(null, player.method_5667(), node, defaultValue));
            if (uuidInvoker != null) {
                return cache(uuidInvoker);
            }
        } catch (Throwable ignored) {
        }
        fabricPermissionsAvailable = false;
        return null;
    }

    /**
     * Sets the invoker before the flag, and both are volatile, so a thread that sees the flag as
     * true also sees the binding.
     */
    private static PermissionInvoker cache(PermissionInvoker invoker) {
        permissionInvoker = invoker;
        fabricPermissionsAvailable = true;
        return invoker;
    }

    /**
     * One resolved binding that turns a player and node into a decision; description is used only
     * in log text.
     */
    private interface PermissionInvoker {
        boolean check(class_3222 player, String node, boolean defaultValue) throws Throwable;

        String description();
    }

    /**
     * Adapts the player into whatever first argument the reflected method takes; defaultValue is
     * forwarded only by the check overloads.
     */
    private interface MethodCaller {
        Object invoke(Method method, class_3222 player, String node, boolean defaultValue) throws Throwable;
    }

    /**
     * Used for the check overloads; any result that is not a Boolean, null included, yields the
     * default.
     */
    private record ReflectivePermissionInvoker(String description, Method method, MethodCaller caller)
            implements PermissionInvoker {
        @Override
        public boolean check(class_3222 player, String node, boolean defaultValue) throws Throwable {
            Object result = caller.invoke(method, player, node, defaultValue);
            return result instanceof Boolean value ? value : defaultValue;
        }
    }

    /**
     * The description is only a label: the method looked up is always named check and takes the
     * given first type, a String and a boolean.
     */
    private static PermissionInvoker tryMethod(Class<?> permissionsClass,
                                               String description,
                                               Class<?> firstParameter,
                                               MethodCaller caller) {
        try {
            Method method = permissionsClass.getMethod("check", firstParameter, String.class, boolean.class);
            return new ReflectivePermissionInvoker(description, method, caller);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves the provider and user manager once; a failure here, such as the API not being
     * loaded yet, returns null so resolution moves on to the fabric candidates.
     */
    private static PermissionInvoker tryLuckPermsApiInvoker() {
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
            Object luckPerms = providerClass.getMethod("get").invoke(null);
            Object userManager = apiClass.getMethod("getUserManager").invoke(luckPerms);
            Method getUserMethod = userManager.getClass().getMethod("getUser", UUID.class);
            return new PermissionInvoker() {
                @Override
                public boolean check(class_3222 player, String node, boolean defaultValue) throws Throwable {
                    // The user is looked up on every check; a user that is not loaded yields the
                    // default rather than a denial.
                    Object user = getUserMethod.invoke(userManager, player.method_5667());
                    if (user == null) {
                        return defaultValue;
                    }
                    Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                    Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                    Object checkResult = permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, node);
                    // Methods are found on each object's runtime class at every call, and a null
                    // check result becomes a null tri-state and so the default.
                    Object triState = checkResult == null ? null : checkResult.getClass().getMethod("result").invoke(checkResult);
                    Boolean explicit = triStateToBoolean(triState);
                    return explicit == null ? defaultValue : explicit;
                }

                @Override
                public String description() {
                    return "LuckPermsProvider.get().user.cachedPermissionData";
                }
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The suffix added to the description changes only the log label, not how the method is
     * called.
     */
    private static PermissionInvoker tryPermissionValueMethod(Class<?> permissionsClass,
                                                              String description,
                                                              Class<?> firstParameter,
                                                              MethodCaller caller,
                                                              boolean onlineContext) {
        try {
            Method method = permissionsClass.getMethod("getPermissionValue", firstParameter, String.class);
            return new PermissionValueInvoker(description + (onlineContext ? ";online" : ";offline"), method, caller);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Used for the value-returning overloads, whose result is read as a tri-state so that an
     * undefined value falls back to the default.
     */
    private record PermissionValueInvoker(String description, Method method, MethodCaller caller)
            implements PermissionInvoker {
        @Override
        public boolean check(class_3222 player, String node, boolean defaultValue) throws Throwable {
            Object result = caller.invoke(method, player, node, defaultValue);
            Boolean explicit = triStateToBoolean(result);
            return explicit == null ? defaultValue : explicit;
        }
    }

    /**
     * Reads the enum-style name() when the object has one; otherwise the exception is ignored and
     * its string form is used, so a Boolean TRUE becomes "true" and then true.
     */
    private static Boolean triStateToBoolean(Object triState) {
        if (triState == null) {
            return null;
        }
        try {
            Object name = triState.getClass().getMethod("name").invoke(triState);
            if (name != null) {
                return triStateNameToBoolean(String.valueOf(name));
            }
        } catch (Throwable ignored) {
        }
        return triStateNameToBoolean(String.valueOf(triState));
    }

    private static Boolean triStateNameToBoolean(String rawName) {
        if (rawName == null) {
            return null;
        }
        // Upper-casing with a fixed locale makes the suffix match independent of the server's
        // language; e.g. "allowed" becomes "ALLOWED" and maps to true, while "UNDEFINED" matches
        // neither list and gives null.
        String name = rawName.trim().toUpperCase(Locale.ROOT);
        if (name.endsWith("TRUE") || name.endsWith("ALLOW") || name.endsWith("ALLOWED")) {
            return true;
        }
        if (name.endsWith("FALSE") || name.endsWith("DENY") || name.endsWith("DENIED")) {
            return false;
        }
        return null;
    }

    /**
     * Null becomes the empty string, which every switch maps to its status node; underscores
     * become hyphens so "clear_held" matches "clear-held".
     */
    private static String normalizeAction(String action) {
        if (action == null) {
            return "";
        }
        return action.trim().toLowerCase(Locale.ROOT).replace("_", "-");
    }
}
