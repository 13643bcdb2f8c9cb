/*
 * Tracks rides in which one player sits on another disguised player, using two concurrent maps
 * (host to ride, rider to host) that are always written and removed together. tryStartRide runs a
 * chain of eligibility checks, mounts the rider, records the ride, places the passenger and
 * broadcasts the ride to every listed player. tick re-validates each recorded ride, re-places the
 * passenger and, under config flags, hands the host's water-breathing or fire-resistance abilities
 * to the rider as effects. Failed checks, disconnects and disguise changes all end up in
 * forceDismount, which clears both maps and broadcasts a clear. A volatile string keeps the
 * outcome of the latest start attempt for debugging.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class TransformedPlayerRidingManager {
    /**
     * One ride per host, keyed by host UUID; tryStartRide refuses a host already present here.
     */
    private static final Map<UUID, ActiveRide> RIDES_BY_HOST = new ConcurrentHashMap<>();
    /**
     * Reverse index from rider UUID to host UUID, so a rider's ride can be found without scanning
     * RIDES_BY_HOST; each entry is added and removed together with its RIDES_BY_HOST entry.
     */
    private static final Map<UUID, UUID> HOST_BY_RIDER = new ConcurrentHashMap<>();
    /**
     * Added to the rider's y in forceDismount when the method_994 check between the two players'
     * method_5829 values passes after dismounting.
     */
    private static final double PASSENGER_COLLISION_LIFT = 0.25;
    /**
     * Volatile so a read from another thread sees the latest write; holds "none" until the first
     * start attempt.
     */
    private static volatile String debugLastRideStartAttempt = "none";

    private TransformedPlayerRidingManager() {
    }

    /**
     * Checks run in a fixed order and the first failure returns false through failRideStart, which
     * records the reason. The mount call comes after every check and before any map write, so the
     * maps never hold a ride the game refused.
     */
    public static boolean tryStartRide(class_3222 rider, class_3222 host) {
        // The identity check stops a player from being their own host.
        if (rider == null || host == null || rider == host) {
            return failRideStart(rider, host, "invalid rider/host");
        }
        var config = PocketMorphConfig.getServer();
        if (config == null || !config.abilities.enableTransformedPlayerRiding) {
            return failRideStart(rider, host, "riding disabled by server config");
        }
        if (!rider.method_5805() || !host.method_5805() || rider.method_7325() || host.method_7325()) {
            return failRideStart(rider, host, "rider/host not eligible alive/spectator");
        }
        if (rider.method_5765()) {
            return failRideStart(rider, host, "rider already has vehicle");
        }
        if (host.method_5765()) {
            return failRideStart(rider, host, "host already has vehicle");
        }
        // Any passenger on the host blocks the ride, not only riders tracked by this class.
        if (!host.method_5685().isEmpty()) {
            return failRideStart(rider, host, "host already has passenger count=" + host.method_5685().size());
        }
        // Catches leftover map entries even when the game's own vehicle and passenger state looks
        // free.
        if (RIDES_BY_HOST.containsKey(host.method_5667()) || HOST_BY_RIDER.containsKey(rider.method_5667())) {
            return failRideStart(rider, host, "ride cache already contains host/rider");
        }
        if (isPlayerInBattle(rider) || isPlayerInBattle(host)) {
            return failRideStart(rider, host, "rider/host in battle");
        }
        var hostSynced = ServerDisguiseSyncManager.get(host.method_5667());
        if (hostSynced == null) {
            return failRideStart(rider, host, "host has no synced disguise state");
        }
        // The resolved profile supplies the seat locator, seat offset, per-pose offsets and
        // aquatic flag copied into the ride.
        var rideProfile = TransformedPlayerRideResolver.resolveRideProfile(host, hostSynced);
        if (rideProfile == null) {
            return failRideStart(rider, host, "host disguise did not resolve Cobblemon ride profile species="
                    + hostSynced.species()
                    + " properties=" + safe(hostSynced.properties())
                    + " detail=" + TransformedPlayerRideResolver.lastResolutionDebug());
        }
        var riderSynced = ServerDisguiseSyncManager.get(rider.method_5667());
        // An empty signature means the rider has no disguise with a species, so only disguised
        // riders are blocked when the allow flag is off.
        String riderSignature = disguiseSignature(riderSynced);
        if (!config.abilities.allowTransformedPlayersToRideOtherTransformedPlayers && !riderSignature.isBlank()) {
            return failRideStart(rider, host, "transformed passenger blocked by config");
        }

        if (!rider.method_5873(host, true)) {
            return failRideStart(rider, host, "vanilla startRiding returned false");
        }

        // Both signatures and the host's world key are captured now; isRideStillValid ends the
        // ride once any of them differs.
        var activeRide = new ActiveRide(
                host.method_5667(),
                rider.method_5667(),
                disguiseSignature(hostSynced),
                riderSignature,
                worldKey(host),
                rideProfile.seatLocator(),
                rideProfile.seatOffset(),
                rideProfile.poseOffsets(),
                rideProfile.aquaticRide());
        RIDES_BY_HOST.put(host.method_5667(), activeRide);
        HOST_BY_RIDER.put(rider.method_5667(), host.method_5667());
        // Places the rider at once instead of waiting for the next tick.
        positionPassenger(host, rider, resolveCurrentSeatOffset(host, activeRide));
        broadcastRideState(host.method_5682(), activeRide);
        debugLastRideStartAttempt = "success rider=" + rider.method_7334().getName()
                + " host=" + host.method_7334().getName()
                + " species=" + hostSynced.species()
                + " seatLocator='" + rideProfile.seatLocator() + "'"
                + " seatOffset=" + rideProfile.seatOffset();
        // Successes log at info level, while failRideStart logs at debug level.
        PocketMorph.LOGGER.info("[{}] transformed ride start success: {}", "PocketMorph", debugLastRideStartAttempt);
        return true;
    }

    public static String debugLastRideStartAttempt() {
        return debugLastRideStartAttempt;
    }

    /**
     * Builds the failure text from both names ("null" when absent) and the host's species and
     * properties when it has a nonblank species, otherwise "none". It returns false so callers can
     * return its result directly.
     */
    private static boolean failRideStart(@Nullable class_3222 rider, @Nullable class_3222 host, String reason) {
        String riderName = rider == null ? "null" : rider.method_7334().getName();
        String hostName = host == null ? "null" : host.method_7334().getName();
        String hostSpecies = "none";
        if (host != null) {
            var hostState = ServerDisguiseSyncManager.get(host.method_5667());
            if (hostState != null && hostState.species() != null && !hostState.species().isBlank()) {
                hostSpecies = hostState.species() + " properties=" + safe(hostState.properties());
            }
        }
        debugLastRideStartAttempt = "failed reason=" + reason
                + " rider=" + riderName
                + " host=" + hostName
                + " hostDisguise=" + hostSpecies;
        PocketMorph.LOGGER.debug("[{}] transformed ride start blocked: {}", "PocketMorph", debugLastRideStartAttempt);
        return false;
    }

    /**
     * Turns null into an empty string so log text never contains "null" for missing properties.
     */
    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * Copies only the public fields into snapshots, leaving signatures, world key and pose offsets
     * private; order follows ConcurrentHashMap iteration and is unspecified.
     */
    public static List<ActiveRideSnapshot> snapshotRides() {
        List<ActiveRideSnapshot> out = new ArrayList<>();
        for (ActiveRide ride : RIDES_BY_HOST.values()) {
            out.add(new ActiveRideSnapshot(ride.hostUuid(), ride.riderUuid(), ride.seatLocator(), ride.seatOffset()));
        }
        return out;
    }

    /**
     * With no server nothing is checked. Each ride is either ended through forceDismount or has
     * its passenger re-placed and its shared effects refreshed.
     */
    public static void tick(@Nullable MinecraftServer server) {
        if (server == null) {
            return;
        }

        var config = PocketMorphConfig.getServer();
        // Walks a copy, because forceDismount removes entries from RIDES_BY_HOST during this loop.
        var activeRides = new ArrayList<>(RIDES_BY_HOST.values());
        for (ActiveRide activeRide : activeRides) {
            // Either lookup can return null for a player not in the list; isRideStillValid then
            // fails and forceDismount accepts the nulls.
            class_3222 host = server.method_3760().method_14602(activeRide.hostUuid());
            class_3222 rider = server.method_3760().method_14602(activeRide.riderUuid());
            if (!isRideStillValid(config, host, rider, activeRide)) {
                forceDismount(host, rider);
                continue;
            }

            // Re-placed every call so the rider follows the host's movement, body yaw and current
            // pose offset.
            positionPassenger(host, rider, resolveCurrentSeatOffset(host, activeRide));
            var hostSynced = ServerDisguiseSyncManager.get(host.method_5667());
            // Water breathing is shared only when both config flags are on, the ride profile was
            // aquatic and the host's synced state can breathe underwater.
            if (config != null
                    && config.abilities.shareAquaticWaterBreathingWithRiders
                    && config.abilities.enableMorphWaterBreathing
                    && activeRide.aquaticRide()
                    && hostSynced != null
                    && hostSynced.canBreatheUnderwater()) {
                // Applied with duration 80 on every tick the ride stays valid, so it keeps being
                // refreshed during the ride and runs out by itself after it ends.
                rider.method_6092(new class_1293(class_1294.field_5923, 80, 0, true, false, false));
            }
            if (config != null
                    && config.abilities.shareFireResistanceWithRiders
                    && config.abilities.enableMorphFireResistance
                    && hostSynced != null
                    && hostSynced.canResistFire()) {
                rider.method_6092(new class_1293(class_1294.field_5918, 80, 0, true, false, false));
                if (rider.method_5809()) {
                    rider.method_5646();
                }
            }
        }
    }

    /**
     * A player is first treated as a host and the method returns after that ride ends; only
     * otherwise is the rider index checked.
     */
    public static void handleDisconnect(@Nullable class_3222 player) {
        if (player == null) {
            return;
        }

        UUID playerUuid = player.method_5667();
        ActiveRide hostRide = RIDES_BY_HOST.get(playerUuid);
        if (hostRide != null) {
            // Without a server the rider can't be looked up, but forceDismount still clears the
            // maps through the host's UUID.
            class_3222 rider = player.method_5682() == null
                    ? null
                    : player.method_5682().method_3760().method_14602(hostRide.riderUuid());
            forceDismount(player, rider);
            return;
        }

        UUID hostUuid = HOST_BY_RIDER.get(playerUuid);
        if (hostUuid != null && player.method_5682() != null) {
            class_3222 host = player.method_5682().method_3760().method_14602(hostUuid);
            forceDismount(host, player);
        }
    }

    /**
     * Ends a ride only when the disguise signature really changes. Null state and blank species
     * both give "", so they count as equal, while "eevee" to "eevee|shiny" counts as a change.
     */
    public static void handleDisguiseStatePotentialChange(@Nullable class_3222 player, @Nullable SyncedDisguiseData previousState, @Nullable SyncedDisguiseData currentState) {
        if (player == null) {
            return;
        }
        String previousSignature = disguiseSignature(previousState);
        String currentSignature = disguiseSignature(currentState);
        if (previousSignature.equals(currentSignature)) {
            return;
        }
        handleDisguiseStateChange(player);
    }

    /**
     * Ends any ride the player is part of, as host or as rider, without comparing states.
     */
    public static void handleDisguiseStateChange(@Nullable class_3222 player) {
        if (player == null) {
            return;
        }

        UUID playerUuid = player.method_5667();
        ActiveRide hostRide = RIDES_BY_HOST.get(playerUuid);
        if (hostRide != null) {
            class_3222 rider = player.method_5682() == null
                    ? null
                    : player.method_5682().method_3760().method_14602(hostRide.riderUuid());
            forceDismount(player, rider);
            return;
        }

        UUID hostUuid = HOST_BY_RIDER.get(playerUuid);
        if (hostUuid != null && player.method_5682() != null) {
            class_3222 host = player.method_5682().method_3760().method_14602(hostUuid);
            forceDismount(host, player);
        }
    }

    /**
     * Returns false as soon as one condition fails: riding disabled, a player missing, not passing
     * method_5805 or passing method_31481, the mount no longer linking the two, a world or
     * signature change, a disallowed disguised rider, or a battle. The null checks come before any
     * method call on host or rider.
     */
    private static boolean isRideStillValid(@Nullable PocketMorphConfig.ServerConfigData config, @Nullable class_3222 host, @Nullable class_3222 rider, ActiveRide activeRide) {
        if (config == null || !config.abilities.enableTransformedPlayerRiding) {
            return false;
        }
        if (host == null || rider == null || !host.method_5805() || !rider.method_5805() || host.method_31481() || rider.method_31481()) {
            return false;
        }
        // Checks both directions, so a dismount done elsewhere by the game ends the tracked ride
        // on the next tick.
        if (rider.method_5854() != host || !host.method_5685().contains(rider)) {
            return false;
        }
        if (!activeRide.worldKey().equals(worldKey(host)) || !activeRide.worldKey().equals(worldKey(rider))) {
            return false;
        }
        var hostSynced = ServerDisguiseSyncManager.get(host.method_5667());
        // Any change to the host's disguise ends the ride, even one that would resolve to another
        // ride profile.
        if (!activeRide.hostSignature().equals(disguiseSignature(hostSynced))) {
            return false;
        }
        var riderSynced = ServerDisguiseSyncManager.get(rider.method_5667());
        if (!activeRide.riderSignature().equals(disguiseSignature(riderSynced))) {
            return false;
        }
        // Unlike the start check, which looks at a nonblank signature, this ends the ride whenever
        // the rider has any synced state while the flag is off.
        if (!config.abilities.allowTransformedPlayersToRideOtherTransformedPlayers && riderSynced != null) {
            return false;
        }
        return !isPlayerInBattle(host) && !isPlayerInBattle(rider);
    }

    // Rotates the seat offset around the host's mid-height by its body yaw and places the rider's center there.
    private static void positionPassenger(class_3222 host, class_3222 rider, class_243 localSeatOffset) {
        if (host == null || rider == null) {
            return;
        }

        class_243 safeSeatOffset = localSeatOffset == null ? class_243.field_1353 : localSeatOffset;
        Vector3f rawSeatOffset = new Vector3f((float) safeSeatOffset.field_1352, (float) safeSeatOffset.field_1351, (float) safeSeatOffset.field_1350);
        Vector3f riderAnchorOffset = new Vector3f(0.0f, host.method_17682() * 0.5f, 0.0f);
        // The seat offset is subtracted from the mid-height anchor, rotated, and the anchor is
        // added back. Example: host method_17682() 2.0, seat (0, 0.5, 0), rider method_17682() 1.8
        // gives y = 1 - 0.5 + 1 - 0.9 = 0.6 above the host.
        Vector3f relativeSeatPosition = new Vector3f(riderAnchorOffset).sub(rawSeatOffset);
        // The angle is 180 minus field_6283 degrees, so a field_6283 of 180 leaves the offset
        // unrotated.
        Matrix3f hostBodyRotation = new Matrix3f()
                .rotate((float) Math.toRadians(180.0f - host.field_6283), new Vector3f(0.0f, 1.0f, 0.0f));
        Vector3f transformedOffset = hostBodyRotation.transform(new Vector3f(relativeSeatPosition), new Vector3f());
        transformedOffset.add(riderAnchorOffset).sub(0.0f, rider.method_17682() * 0.5f, 0.0f);

        rider.method_5814(
                host.method_23317() + transformedOffset.x,
                host.method_23318() + transformedOffset.y,
                host.method_23321() + transformedOffset.z
        );
        rider.field_6017 = 0.0f;
    }

    /**
     * Tries the pose keys in priority order and returns the first pose offset whose method_1027
     * exceeds 1.0E-8. It falls back to the ride's base seatOffset when there are no pose offsets
     * or none match.
     */
    private static class_243 resolveCurrentSeatOffset(class_3222 host, ActiveRide activeRide) {
        if (host == null || activeRide == null) {
            return class_243.field_1353;
        }
        Map<String, class_243> poseOffsets = activeRide.poseOffsets();
        if (poseOffsets == null || poseOffsets.isEmpty()) {
            return activeRide.seatOffset();
        }
        for (String poseKey : resolveLikelyPoseKeys(host)) {
            class_243 candidate = poseOffsets.get(poseKey);
            if (candidate != null && candidate.method_1027() > 1.0E-8d) {
                return candidate;
            }
        }
        return activeRide.seatOffset();
    }

    /**
     * State-dependent keys come first, then a fixed list of every key as a fallback, so any pose
     * offset the profile has can be found. Repeats are harmless because the caller stops at the
     * first hit. Example: airborne and movingHorizontally give FLY, HOVER, GLIDE, WALK, STAND, and
     * so on, so a profile with only STAND and WALK uses WALK.
     */
    private static List<String> resolveLikelyPoseKeys(class_3222 host) {
        List<String> keys = new ArrayList<>();
        boolean movingHorizontally = host.method_18798().method_37268() > 1.0E-4d;
        boolean inFluid = host.method_5799();
        boolean submerged = host.method_5869() || host.method_5681();
        boolean airborne = !host.method_24828();
        if (submerged) {
            keys.add("SWIM");
        }
        if (inFluid && !submerged) {
            keys.add("FLOAT");
        }
        if (airborne) {
            if (movingHorizontally) {
                keys.add("FLY");
            }
            keys.add("HOVER");
            keys.add("GLIDE");
        }
        if (movingHorizontally || host.method_5624()) {
            keys.add("WALK");
        }
        keys.add("STAND");
        keys.add("WALK");
        keys.add("SWIM");
        keys.add("FLOAT");
        keys.add("FLY");
        keys.add("HOVER");
        keys.add("GLIDE");
        return keys;
    }

    private static class_243 rotateYaw(class_243 localOffset, float yawDegrees) {
        if (localOffset == null || class_243.field_1353.equals(localOffset)) {
            return class_243.field_1353;
        }
        double yawRadians = Math.toRadians(-yawDegrees);
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        double rotatedX = localOffset.field_1352 * cos - localOffset.field_1350 * sin;
        double rotatedZ = localOffset.field_1352 * sin + localOffset.field_1350 * cos;
        return new class_243(rotatedX, localOffset.field_1351, rotatedZ);
    }

    /**
     * Dismounts the rider if it is mounted, then clears the map entries reachable from either
     * player, so a ride is removed even when one side is null. Finally it broadcasts a clear for
     * the removed ride, or for the two given UUIDs when both players are present but nothing was
     * recorded.
     */
    private static void forceDismount(@Nullable class_3222 host, @Nullable class_3222 rider) {
        // Takes the server from the host first, then from the rider, so a clear can still be sent
        // when only one player is known.
        MinecraftServer server = host != null ? host.method_5682() : rider != null ? rider.method_5682() : null;
        UUID fallbackHostUuid = host != null ? host.method_5667() : null;
        UUID fallbackRiderUuid = rider != null ? rider.method_5667() : null;
        if (rider != null && rider.method_5765()) {
            rider.method_5848();
            if (host != null && rider.method_5829().method_994(host.method_5829())) {
                rider.method_5814(rider.method_23317(), rider.method_23318() + PASSENGER_COLLISION_LIFT, rider.method_23321());
            }
        }

        ActiveRide removed = null;
        if (host != null) {
            // Host-side removal also drops the rider index of the removed ride, which may name a
            // rider other than the one passed in.
            removed = RIDES_BY_HOST.remove(host.method_5667());
            if (removed != null) {
                HOST_BY_RIDER.remove(removed.riderUuid());
            }
        }

        if (rider != null) {
            // Rider-side removal covers a null host by following the rider's index to its ride.
            UUID removedHost = HOST_BY_RIDER.remove(rider.method_5667());
            if (removedHost != null) {
                ActiveRide hostRemoved = RIDES_BY_HOST.remove(removedHost);
                // When both sides removed something, the host-side ride is the one reported in the
                // broadcast.
                if (removed == null) {
                    removed = hostRemoved;
                }
            }
        }

        if (removed != null) {
            broadcastRideClear(server, removed.hostUuid(), removed.riderUuid());
        } else if (fallbackHostUuid != null && fallbackRiderUuid != null) {
            broadcastRideClear(server, fallbackHostUuid, fallbackRiderUuid);
        }
    }

    /**
     * Builds one payload and sends it to every player in the server's list, host and rider
     * included.
     */
    private static void broadcastRideState(@Nullable MinecraftServer server, ActiveRide activeRide) {
        if (server == null || activeRide == null) {
            return;
        }
        var payload = new ModPayloads.TransformedRideStateSyncPayload(
                activeRide.hostUuid(),
                activeRide.riderUuid(),
                activeRide.seatLocator(),
                activeRide.seatOffset());
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    private static void broadcastRideClear(@Nullable MinecraftServer server, @Nullable UUID hostUuid, @Nullable UUID riderUuid) {
        if (server == null || hostUuid == null || riderUuid == null) {
            return;
        }
        var payload = new ModPayloads.TransformedRideClearPayload(hostUuid, riderUuid);
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * Signature used to detect disguise changes: "" for null state or blank species, otherwise the
     * species, plus "|" and the properties when they are nonblank. Example: "eevee" with
     * properties "shiny" gives "eevee|shiny".
     */
    private static String disguiseSignature(@Nullable SyncedDisguiseData syncedState) {
        if (syncedState == null || syncedState.species() == null || syncedState.species().isBlank()) {
            return "";
        }
        String properties = syncedState.properties();
        return properties == null || properties.isBlank() ? syncedState.species() : syncedState.species() + "|" + properties;
    }

    /**
     * String form of the key from the player's method_37908, compared with equals to detect a
     * world change during a ride.
     */
    private static String worldKey(class_3222 player) {
        return player.method_37908().method_27983().method_29177().toString();
    }

    /**
     * Read-only view handed out by snapshotRides.
     */
    public record ActiveRideSnapshot(UUID hostUuid, UUID riderUuid, String seatLocator, class_243 seatOffset) {
    }

    /**
     * Immutable per-ride record; the signatures and worldKey are the values at ride start that
     * isRideStillValid compares against.
     */
    private record ActiveRide(
        UUID hostUuid,
        UUID riderUuid,
        String hostSignature,
        String riderSignature,
        String worldKey,
        String seatLocator,
        class_243 seatOffset,
        Map<String, class_243> poseOffsets,
        boolean aquaticRide) {
    }

    // Cobblemon is looked up reflectively; any failure counts as not in battle.
    private static boolean isPlayerInBattle(@Nullable class_3222 player) {
        if (player == null) {
            return false;
        }
        try {
            Class<?> registryClass = Class.forName("com.cobblemon.mod.common.battles.BattleRegistry");
            // First looks for a method whose parameter type is exactly the player's runtime class.
            // A non-null return value means the player is in a battle.
            Method method = registryClass.getMethod("getBattleByParticipatingPlayer", player.getClass());
            return method.invoke(null, player) != null;
        } catch (NoSuchMethodException ignored) {
            // If no exact match exists, scans the public methods and invokes the first one named
            // getBattleByParticipatingPlayer that takes one parameter.
            try {
                Class<?> registryClass = Class.forName("com.cobblemon.mod.common.battles.BattleRegistry");
                for (Method method : registryClass.getMethods()) {
                    if (!method.getName().equals("getBattleByParticipatingPlayer") || method.getParameterCount() != 1) {
                        continue;
                    }
                    return method.invoke(null, player) != null;
                }
                return false;
            } catch (Throwable ignoredAgain) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }
}
