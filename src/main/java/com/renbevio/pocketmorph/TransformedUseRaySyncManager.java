/*
 * Keeps the latest look ray each player reports and hands it back only while it is fresh, near the
 * player and consistent with the server's disguise species. record checks and normalizes a ray
 * before storing it, replacing any older ray for that UUID. getRecent applies the age, species and
 * distance filters on every read, describeRecent formats the accepted ray for debugging, and clear
 * drops a player's entry.
 */
package com.renbevio.pocketmorph;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class TransformedUseRaySyncManager {
    /**
     * Maximum accepted age, in the same units as method_8510 on the player's method_37908.
     */
    private static final long MAX_AGE_TICKS = 8L;
    private static final double MIN_RANGE = 0.25;
    private static final double MAX_RANGE = 8.0;
    private static final Map<UUID, RecentRaycast> RECENT = new ConcurrentHashMap<>();

    private TransformedUseRaySyncManager() {
    }

    /**
     * Rejects non-finite origin or look, normalizes the look with method_1029 and drops it when
     * the result has method_1027 at or below 1.0E-8. Range is clamped to [0.25, 8.0], so 12
     * becomes 8 and 0.1 becomes 0.25, while a non-finite range becomes 5.0. The ray is stamped
     * with the current world time and the source defaults to "client".
     */
    public static void record(class_3222 player, @Nullable class_243 origin, @Nullable class_243 look, double range, @Nullable String species, @Nullable String source) {
        if (player == null || player.method_37908() == null || !isFinite(origin) || !isFinite(look)) {
            return;
        }
        class_243 normalizedLook = look.method_1029();
        if (!isFinite(normalizedLook) || normalizedLook.method_1027() <= 1.0E-8) {
            return;
        }
        double clampedRange = Double.isFinite(range) ? Math.max(MIN_RANGE, Math.min(MAX_RANGE, range)) : 5.0;
        long worldTime = player.method_37908().method_8510();
        RECENT.put(player.method_5667(), new RecentRaycast(
                origin,
                normalizedLook,
                clampedRange,
                normalizeSpeciesKey(species),
                source == null ? "client" : source,
                worldTime));
    }

    @Nullable
    public static RecentRaycast getRecent(class_3222 player, @Nullable SyncedDisguiseData synced) {
        if (player == null || player.method_37908() == null) {
            return null;
        }
        RecentRaycast ray = RECENT.get(player.method_5667());
        if (ray == null || !isFinite(ray.origin()) || !isFinite(ray.look())) {
            return null;
        }

        long age = player.method_37908().method_8510() - ray.worldTime();
        if (age < 0 || age > MAX_AGE_TICKS) {
            return null;
        }

        String serverSpecies = synced == null ? "" : normalizeSpeciesKey(synced.species());
        if (!serverSpecies.isBlank() && !ray.speciesKey().isBlank() && !serverSpecies.equals(ray.speciesKey())) {
            return null;
        }

        // Uses the synced visual height (at least 0.1) when visual dimensions are active,
        // otherwise at least 1.8.
        double visualHeight = synced != null && synced.visualDimensionsActive() && Double.isFinite(synced.visualHeight())
                ? Math.max(0.1, synced.visualHeight())
                : Math.max(1.8, player.method_17682());
        // Allowed distance is visual height plus 4, kept within [6, 16]: 3 gives 7, 0.5 gives 6,
        // 15 gives 16. It is compared against the squared distance from method_1025.
        double maxDistance = Math.max(6.0, Math.min(16.0, visualHeight + 4.0));
        class_243 playerPos = player.method_19538();
        if (!isFinite(playerPos) || playerPos.method_1025(ray.origin()) > maxDistance * maxDistance) {
            return null;
        }
        return ray;
    }

    public static void clear(UUID uuid) {
        if (uuid == null) {
            return;
        }
        RECENT.remove(uuid);
    }

    /**
     * Goes through getRecent, so it only shows a ray that getRecent would accept; the age is
     * computed again for display.
     */
    public static String describeRecent(class_3222 player, @Nullable SyncedDisguiseData synced) {
        RecentRaycast ray = getRecent(player, synced);
        if (ray == null || player == null || player.method_37908() == null) {
            return "clientRay=none";
        }

        long age = player.method_37908().method_8510() - ray.worldTime();
        return String.format(Locale.ROOT,
                "clientRay=present source=%s age=%d origin=%s look=%s range=%.2f species=%s",
                ray.source(),
                age,
                formatVec(ray.origin()),
                formatVec(ray.look()),
                ray.range(),
                ray.speciesKey());
    }

    private static boolean isFinite(@Nullable class_243 vec) {
        return vec != null
                && Double.isFinite(vec.field_1352)
                && Double.isFinite(vec.field_1351)
                && Double.isFinite(vec.field_1350);
    }

    /**
     * Lowercases and trims the name, removes a namespace prefix when text follows the colon, then
     * strips "_", "-" and spaces. Example: " ns:Mr_Mime " becomes "mrmime"; "abc:" keeps its
     * colon.
     */
    private static String normalizeSpeciesKey(@Nullable String species) {
        if (species == null) {
            return "";
        }
        String key = species.trim().toLowerCase(Locale.ROOT);
        int separator = key.indexOf(':');
        if (separator >= 0 && separator + 1 < key.length()) {
            key = key.substring(separator + 1);
        }
        return key.replace("_", "").replace("-", "").replace(" ", "");
    }

    private static String formatVec(@Nullable class_243 vec) {
        if (!isFinite(vec)) {
            return "null";
        }
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    public record RecentRaycast(
            class_243 origin,
            class_243 look,
            double range,
            String speciesKey,
            String source,
            long worldTime
    ) {
    }
}
