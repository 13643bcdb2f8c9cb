/*
 * Handles a player's transformation cry request on the server. The request is checked in order
 * against the config flag, the pocketmorph.cry permission, a disguise species synced in
 * ServerDisguiseSyncManager, and a per-player cooldown. It is then broadcast as a
 * TransformationCryEventPayload to every player in the same world within hearing range. The first
 * check that fails sends the requester a message and returns. NEXT_ALLOWED_CRY_MS holds, per
 * player UUID, the earliest wall-clock millisecond for the next cry; clearPlayer and clearAll drop
 * entries.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class TransformationCryServerManager {
    private static final double CRY_HEARING_DISTANCE = 64.0D;
    /**
     * 64 * 64 = 4096 is the largest method_5858 value a recipient may have.
     */
    private static final double CRY_HEARING_DISTANCE_SQUARED = CRY_HEARING_DISTANCE * CRY_HEARING_DISTANCE;
    /**
     * Concurrent map, so entries can be read and written from more than one thread.
     */
    private static final Map<UUID, Long> NEXT_ALLOWED_CRY_MS = new ConcurrentHashMap<>();

    private TransformationCryServerManager() {
    }

    public static void handleRequest(class_3222 player) {
        if (player == null) {
            return;
        }

        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        PocketMorphConfig.AbilityOptions abilities = PocketMorphConfig.getServer().abilities;
        if (abilities == null || !abilities.enableTransformationCry) {
            player.method_7353(class_2561.method_43470("[PocketMorph] Transformation cries are disabled on this server."), true);
            return;
        }
        if (!PocketMorphPermissions.canUseTransformationCry(player)) {
            PocketMorphPermissions.deny(player, "transformation cry", "pocketmorph.cry");
            return;
        }

        SyncedDisguiseData state = ServerDisguiseSyncManager.get(player.method_5667());
        if (state == null || state.species() == null || state.species().isBlank()) {
            player.method_7353(class_2561.method_43470("[PocketMorph] Transform before using a Pok\u00e9mon cry."), true);
            return;
        }

        long now = System.currentTimeMillis();
        // A missing entry defaults to 0, so a player's first cry is never on cooldown.
        long nextAllowed = NEXT_ALLOWED_CRY_MS.getOrDefault(player.method_5667(), 0L);
        if (now < nextAllowed) {
            long remainingMs = nextAllowed - now;
            // Round up to the next tenth of a second, showing at least 0.1s
            long remainingTenths = Math.max(1L, (remainingMs + 99L) / 100L);
            // Example: 1234 ms remaining gives (1234 + 99) / 100 = 13 tenths, shown as "1.3s".
            player.method_7353(class_2561.method_43470(String.format(Locale.ROOT,
                    "[PocketMorph] Cry cooldown: %.1fs",
                    remainingTenths / 10.0D)), true);
            return;
        }

        // The config value is clamped to 0..60 seconds; e.g. 90 becomes 60, setting the next
        // allowed time to now + 60000, while 0 or less removes the entry so no cooldown applies.
        int cooldownSeconds = Math.max(0, Math.min(60, abilities.transformationCryCooldownSeconds));
        if (cooldownSeconds > 0) {
            NEXT_ALLOWED_CRY_MS.put(player.method_5667(), now + (cooldownSeconds * 1000L));
        } else {
            NEXT_ALLOWED_CRY_MS.remove(player.method_5667());
        }

        ModPayloads.TransformationCryEventPayload event = new ModPayloads.TransformationCryEventPayload(
                player.method_5667(),
                state.species(),
                state.renderProperties()
        );

        int recipients = 0;
        for (class_3222 target : server.method_3760().method_14571()) {
            // Worlds are compared by reference, so players in other worlds never receive the cry.
            if (target == null || target.method_37908() != player.method_37908()) {
                continue;
            }

            if (target.method_5858(player) > CRY_HEARING_DISTANCE_SQUARED) {
                continue;
            }

            // The requester is also in the player list, so it can receive its own event when it
            // passes these checks.
            ServerPlayNetworking.send(target, event);
            recipients++;
        }

        PocketMorph.LOGGER.debug(
                "[{}] transformation cry broadcast: player={} species={} recipients={} cooldownSeconds={}",
                "PocketMorph",
                player.method_7334().getName(),
                state.species(),
                recipients,
                cooldownSeconds
        );
    }

    /**
     * A null UUID is ignored rather than passed to the map.
     */
    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            NEXT_ALLOWED_CRY_MS.remove(playerUuid);
        }
    }

    public static void clearAll() {
        NEXT_ALLOWED_CRY_MS.clear();
    }
}
