/*
 * Keeps one surrogate disguise entity per remote player and makes it copy that player's state so
 * it can be drawn in the player's place. tick runs once per client tick over the world's players:
 * it creates or reuses a RemoteEntry for each player with synced disguise data and scrubs entries
 * whose player is gone or lost its data. getRenderableEntity later re-syncs the same entry at the
 * frame's tickDelta and returns the surrogate. Entries are shared by three maps: by owner UUID,
 * and by the surrogate's UUID and numeric id for reverse lookups. Reflection helpers, cached per
 * class, write tracked booleans, pose enum values and limb animator floats that are reached only
 * by name.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_6862;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

public final class RemoteDisguiseRenderManager {
    /**
     * Primary store, keyed by the owning player's UUID. The two maps below point at the same
     * RemoteEntry objects. A surrogate is added to them by indexSurrogate, on rebuild or on a
     * slow-path match, and removed only through scrubTransientEffects.
     */
    private static final Map<UUID, RemoteEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, RemoteEntry> ENTRIES_BY_SURROGATE_UUID = new ConcurrentHashMap<>();
    private static final Map<Integer, RemoteEntry> ENTRIES_BY_SURROGATE_ID = new ConcurrentHashMap<>();
    /**
     * Debug counters and last-message strings. They are volatile so the debug line builders see
     * the latest value written by the tick or render paths; they hold no state that rendering
     * depends on.
     */
    private static volatile long debugRemoteRideHostIdleSuppressions = 0L;
    private static volatile String debugLastRemoteRideHostIdleGuard = "none";
    private static volatile String debugLastRemoteSandSpecial = "none";

    /**
     * Reflection caches keyed by classCachePrefix plus a member or pose name. A lookup that failed
     * is stored as Optional.empty, so each missing member is searched for only once per class.
     */
    private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> DATA_TRACKER_SET_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Object>> POSE_ENUM_CACHE = new ConcurrentHashMap<>();
    /**
     * Loaded lazily by resolvePoseEnum on first use. Two callers racing only repeat the same
     * Class.forName, so no locking is used.
     */
    @Nullable
    private static volatile Class<?> POSE_TYPE_CLASS_CACHE;

    /**
     * Refresh timing after a rebuild. For the first 80 ticks of player age, appearance and render
     * binding are refreshed every 20 ticks; after that, every 1200. Example: a rebuild at age 1000
     * gives a 20-tick interval at age 1079 and a 1200-tick interval from age 1080.
     */
    private static final int REMOTE_BINDING_WARMUP_TICKS = 80;
    private static final int REMOTE_BINDING_WARMUP_REFRESH_TICKS = 20;
    private static final int REMOTE_BINDING_STABLE_REFRESH_TICKS = 1200;
    private static final int REMOTE_APPEARANCE_WARMUP_TICKS = 80;
    private static final int REMOTE_APPEARANCE_WARMUP_REFRESH_TICKS = 20;
    private static final int REMOTE_APPEARANCE_STABLE_REFRESH_TICKS = 1200;

    private RemoteDisguiseRenderManager() {
    }

    /**
     * A missing client, world or local player drops every entry, so surrogates never outlive a
     * world change. Otherwise each remote player with synced data is ticked. Entries for players
     * no longer in the world are scrubbed and purged afterwards.
     */
    public static void tick(@Nullable class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            clearAll();
            return;
        }

        // Owners handled this tick. The removeIf below treats any entry not in this set as gone.
        Set<UUID> seen = new HashSet<>();
        for (class_742 player : client.field_1687.method_18456()) {
            // The local player is skipped by comparing numeric entity ids, so only other players
            // get surrogates.
            if (player == null || player.method_5628() == client.field_1724.method_5628()) {
                continue;
            }

            SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(player.method_5667());
            if (synced == null) {
                // The player is present but has no disguise state, so its surrogate is released
                // now rather than on the next sweep.
                remove(player.method_5667());
                continue;
            }

            seen.add(player.method_5667());
            // A new entry starts with no surrogate. RemoteEntry.tick builds it through rebuild on
            // this same call.
            RemoteEntry entry = ENTRIES.computeIfAbsent(player.method_5667(), ignored -> new RemoteEntry());
            entry.tick(client, player, synced);
        }

        // Each entry is scrubbed before it is removed, so its surrogate leaves the reverse indexes
        // and its preview is deactivated.
        ENTRIES.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().scrubTransientEffects();
            return true;
        });
    }

    /**
     * The reverse maps are cleared as well, in case an index is left over whose entry is no longer
     * in ENTRIES.
     */
    public static void clearAll() {
        for (RemoteEntry entry : ENTRIES.values()) {
            entry.scrubTransientEffects();
        }
        ENTRIES.clear();
        ENTRIES_BY_SURROGATE_UUID.clear();
        ENTRIES_BY_SURROGATE_ID.clear();
    }

    /**
     * Removes only from the owner map. The entry's scrubTransientEffects removes its surrogate
     * from the reverse maps. A null UUID or an unknown owner is a no-op.
     */
    public static void remove(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        RemoteEntry removed = ENTRIES.remove(ownerUuid);
        if (removed != null) {
            removed.scrubTransientEffects();
        }
    }

    @Nullable
    public static class_1297 getRenderableEntity(class_742 player, float tickDelta) {
        if (player == null) {
            return null;
        }

        RemoteEntry entry = ENTRIES.get(player.method_5667());
        if (entry == null) {
            return null;
        }

        SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(player.method_5667());
        if (synced == null) {
            return null;
        }

        return entry.prepareRender(player, synced, tickDelta);
    }

    @Nullable
    public static class_1297 getSurrogateForPlayer(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        RemoteEntry entry = ENTRIES.get(ownerUuid);
        return entry == null ? null : entry.surrogate;
    }

    @Nullable
    public static SurrogateDisguiseController.RenderState getRenderStateForPlayer(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        RemoteEntry entry = ENTRIES.get(ownerUuid);
        return entry == null ? null : entry.renderState;
    }

    @Nullable
    public static SurrogateDisguiseController.RenderState getRenderStateForSurrogate(@Nullable class_1297 entity) {
        RemoteEntry entry = getEntryForSurrogate(entity);
        return entry == null ? null : entry.renderState;
    }

    @Nullable
    public static SyncedDisguiseData getSyncedDataForSurrogate(@Nullable class_1297 entity) {
        RemoteEntry entry = getEntryForSurrogate(entity);
        return entry == null ? null : entry.syncedState;
    }

    /**
     * An unmanaged or null entity gets the short warmup interval of 20. Otherwise the surrogate's
     * field_6012 is used as the age; syncEntityState copies it from the player, so it is measured
     * on the same clock as lastRebuildAge.
     */
    public static int getRenderBindingRefreshTicksForSurrogate(@Nullable class_1297 entity) {
        RemoteEntry entry = getEntryForSurrogate(entity);
        return entry == null || entity == null
                ? REMOTE_BINDING_WARMUP_REFRESH_TICKS
                : entry.renderBindingRefreshTicks(entity.field_6012);
    }

    /**
     * Reports how many times the ride-host idle guard has suppressed motion since the last reset,
     * plus its last decision text.
     */
    public static String buildRideHostIdleGuardDebugLine() {
        return "[PocketMorph] ride debug: remoteRideHostIdleGuard suppressions="
                + debugRemoteRideHostIdleSuppressions
                + " last=" + debugLastRemoteRideHostIdleGuard;
    }

    public static String buildRemoteSandSpecialDebugLine() {
        return "[PocketMorph] ride debug: remoteSandSpecial " + debugLastRemoteSandSpecial;
    }

    /**
     * Sets all three debug values back to their start state. Rendering state is not touched.
     */
    public static void resetRideHostIdleGuardDebugCounters() {
        debugRemoteRideHostIdleSuppressions = 0L;
        debugLastRemoteRideHostIdleGuard = "none";
        debugLastRemoteSandSpecial = "none";
    }

    public static boolean isManagedSurrogate(@Nullable class_1297 entity) {
        return getEntryForSurrogate(entity) != null;
    }

    /**
     * True only when the owner's render state is grounded, not swimming and not flying, and its
     * species and support blocks pass the sand special test. A surrogate without an entry, synced
     * data or render state gets false.
     */
    public static boolean shouldIgnorePassengersForRemoteSandSpecial(@Nullable class_1297 entity) {
        RemoteEntry entry = getEntryForSurrogate(entity);
        if (entry == null || entry.syncedState == null || entry.renderState == null) {
            return false;
        }
        SurrogateDisguiseController.RenderState state = entry.renderState;
        if (!state.onGround || state.swimming || state.flying) {
            return false;
        }
        return isRemoteSandSpecialSandLike(state.playerRef, entry.syncedState);
    }

    @Nullable
    private static RemoteEntry getEntryForSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return null;
        }

        UUID entityUuid = entity.method_5667();
        if (entityUuid != null) {
            RemoteEntry byUuid = ENTRIES_BY_SURROGATE_UUID.get(entityUuid);
            if (byUuid != null && byUuid.matches(entity)) {
                return byUuid;
            }
        }

        RemoteEntry byId = ENTRIES_BY_SURROGATE_ID.get(entity.method_5628());
        if (byId != null && byId.matches(entity)) {
            return byId;
        }

        for (RemoteEntry entry : ENTRIES.values()) {
            if (entry.matches(entity)) {
                indexSurrogate(entry, entity);
                return entry;
            }
        }
        return null;
    }

    /**
     * Stores the entry under both the surrogate's UUID, when it has one, and its numeric id. A
     * later put for the same key replaces the older entry.
     */
    private static void indexSurrogate(RemoteEntry entry, @Nullable class_1297 entity) {
        if (entry == null || entity == null) {
            return;
        }
        UUID surrogateUuid = entity.method_5667();
        if (surrogateUuid != null) {
            ENTRIES_BY_SURROGATE_UUID.put(surrogateUuid, entry);
        }
        ENTRIES_BY_SURROGATE_ID.put(entity.method_5628(), entry);
    }

    /**
     * Removes both keys for this entity. Keys that are absent are ignored.
     */
    private static void unindexSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return;
        }
        UUID surrogateUuid = entity.method_5667();
        if (surrogateUuid != null) {
            ENTRIES_BY_SURROGATE_UUID.remove(surrogateUuid);
        }
        ENTRIES_BY_SURROGATE_ID.remove(entity.method_5628());
    }

    private static void syncEntityState(
            RemoteEntry entry,
            class_1297 entity,
            class_742 player,
            SyncedDisguiseData synced,
            @Nullable SurrogateDisguiseController.RenderState renderState,
            float tickDelta
    ) {
        // The player's stored previous coordinates are written both to the same fields and to
        // field_6038, field_5971 and field_5989. This makes both sets of previous coordinates on
        // the surrogate equal the player's before the current position is set.
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6014;
        entity.field_5971 = player.field_6036;
        entity.field_5989 = player.field_5969;
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        // The two tickDelta-dependent getters are sampled at the caller's tickDelta. tick passes
        // 1.0F and prepareRender passes the frame's value, so rendering follows the player between
        // ticks.
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;
        // The player's age is copied so that age-based checks made later on the surrogate, such as
        // getRenderBindingRefreshTicksForSurrogate, line up with the player's clock.
        entity.field_6012 = player.field_6012;
        entity.field_5960 = true;
        entity.method_5875(true);

        class_243 effectiveVelocity = player.method_18798();
        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        boolean submerged = water.submerged();
        boolean touchingWater = water.touchingWater();
        boolean swimming = water.swimming();
        boolean remoteSandSpecial = isRemoteSandSpecialSandLike(player, synced);
        // A sand special species standing on sand-like blocks counts as grounded even when the
        // player's own flag is false, but only when it is neither touching water nor submerged.
        boolean effectiveOnGround = player.method_24828() || (remoteSandSpecial && !touchingWater && !submerged);
        entity.method_24830(effectiveOnGround);

        // Flying requires a disguise that can fly, no effective ground contact and no water
        // contact. Being submerged implies touching water here only if the resolver reports it
        // that way.
        boolean flying = synced.canFly() && !effectiveOnGround && !touchingWater;
        // The render state's sleeping flag is preferred, because applyRemoteSleepSyncOverride may
        // have set it from sync data. When it is false the player is still probed by
        // isPlayerSleepingLike only if renderState is null. Sleeping overrides water, swimming and
        // flying and forces ground contact.
        boolean sleeping = renderState != null ? renderState.sleeping : isPlayerSleepingLike(player);
        if (sleeping) {
            submerged = false;
            touchingWater = false;
            swimming = false;
            flying = false;
            effectiveOnGround = true;
            entity.method_24830(true);
        }
        // Vertical travel counts toward movement only while swimming, so jumping or falling on
        // land does not start a walk.
        float movement = movementMagnitude(player, swimming);
        double horizontalVelocitySq = effectiveVelocity.method_37268();
        // The guard below updates per-entry counters and the last seen position. It runs on every
        // tick and every prepareRender call, so its counters advance per call, not per game tick.
        boolean rideHostIdleNudge = shouldSuppressRemoteRideHostNudge(
                entry,
                player,
                renderState,
                movement,
                horizontalVelocitySq,
                swimming,
                flying
        );
        // Moving needs movement above 0.05, sprinting, or a squared horizontal velocity above
        // 0.0025, which is a speed of 0.05. Sleeping always means not moving.
        boolean moving = !sleeping && (movement > 0.05F || player.method_5624() || horizontalVelocitySq > 0.0025D);
        // A suppressed nudge keeps vertical velocity but drops horizontal velocity and all limb
        // motion. The surrogate then stands still while the host player is only pushed about.
        if (rideHostIdleNudge) {
            moving = false;
            movement = 0.0F;
            effectiveVelocity = new class_243(0.0D, effectiveVelocity.field_1351, 0.0D);
            if (renderState != null) {
                renderState.moving = false;
                renderState.sprinting = false;
                renderState.movement = 0.0F;
                renderState.limbPrevSpeed = 0.0F;
                renderState.limbSpeed = 0.0F;
                renderState.limbPos = 0.0F;
                renderState.velocity = effectiveVelocity;
            }
        } else if (renderState != null) {
            renderState.moving = moving;
            renderState.sprinting = sleeping ? false : player.method_5624();
            renderState.movement = sleeping ? 0.0F : movement;
            renderState.velocity = sleeping ? class_243.field_1353 : effectiveVelocity;
            renderState.touchingWater = touchingWater;
            renderState.submerged = submerged;
            renderState.swimming = swimming;
            renderState.flying = flying;
            renderState.onGround = effectiveOnGround;
            // If the player is moving but the copied limb speeds are near zero, a speed is made up
            // so the legs animate. Example: movement 0.4 gives speed 0.4, and limbPos = age ×
            // max(0.035, min(0.18, 0.048)) = age × 0.048, so age 100 gives 4.8. Movement 1.2
            // clamps to a speed of 0.85.
            if (moving && renderState.limbSpeed <= 0.01F && renderState.limbPrevSpeed <= 0.01F) {
                float synthesizedSpeed = Math.max(0.16F, Math.min(0.85F, movement > 0.0F ? movement : 0.18F));
                renderState.limbPrevSpeed = synthesizedSpeed;
                renderState.limbSpeed = synthesizedSpeed;
                if (renderState.limbPos <= 0.0F) {
                    renderState.limbPos = player.field_6012 * Math.max(0.035F, Math.min(0.18F, synthesizedSpeed * 0.12F));
                }
            }
        }
        // Applied after a possible zeroing by the idle guard. dampMotion replaces it again at the
        // end of RemoteEntry.tick.
        entity.method_18799(effectiveVelocity);

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            // Sneak, sprint and swim flags are cleared while sleeping. Sprint is also cleared
            // during an idle-guard suppression, so the surrogate cannot run in place.
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_5728(rideHostIdleNudge || sleeping ? false : player.method_5624());
            living.method_5796(sleeping ? false : swimming);
            living.method_24830(effectiveOnGround);
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());
            living.field_6252 = rideHostIdleNudge || sleeping ? false : player.field_6252;
            living.field_6279 = rideHostIdleNudge || sleeping ? 0 : player.field_6279;
            living.field_6251 = rideHostIdleNudge || sleeping ? 0.0F : player.field_6251;
            living.field_6229 = rideHostIdleNudge || sleeping ? 0.0F : player.field_6229;
            // These two int fields are reset to 0 on every sync, whatever the player's own values
            // are.
            living.field_6235 = 0;
            living.field_6213 = 0;
            // While sleeping, the surrogate's limb animator is zeroed both through its own two
            // methods and by direct writes to the readable and intermediary field names, in case
            // one of the routes fails.
            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
                forceFloatField(living.field_42108, "prevSpeed", 0.0F, "field_23238");
                forceFloatField(living.field_42108, "speed", 0.0F, "field_23240");
                forceFloatField(living.field_42108, "pos", 0.0F, "field_23239");
            } else {
                copyLimbAnimator(player, living, moving);
            }
        }

        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
        }

        // Each call tries static key fields by name on the surrogate's class and uses the first
        // that exists. If the class declares none of the names, the tracker is left unchanged.
        updateTrackedBoolean(entity, moving, "MOVING", "IS_MOVING");
        updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
        updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
        updateTrackedBoolean(entity, effectiveOnGround, "ON_GROUND", "GROUNDED");
        updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
        updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
        // Pose priority is sleeping, then swimming, then flying, then moving, then idle. Each list
        // is tried in order and the first constant that exists in the pose enum wins. Example: a
        // sand species moving on sand with no sand-named constants falls through to SWIM before
        // WALK or MOVE.
        if (sleeping) {
            updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
        } else if (swimming) {
            updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
        } else if (flying) {
            if (moving) {
                updateTrackedPose(entity, "FLY", "GLIDE", "SOAR", "WALK", "MOVE");
            } else {
                updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
            }
        } else if (moving) {
            if (remoteSandSpecial) {
                updateTrackedPose(
                        entity,
                        "SAND_SWIM",
                        "SAND-SWIM",
                        "SANDSWIM",
                        "SAND_WALKING",
                        "SAND-WALKING",
                        "SANDWALKING",
                        "SAND_WALK",
                        "SAND-WALK",
                        "SANDWALK",
                        "SAND_MOVE",
                        "SAND-MOVE",
                        "SANDMOVE",
                        "SWIM",
                        "WALK",
                        "MOVE"
                );
            } else {
                if (player.method_5624()) {
                    updateTrackedPose(entity, "RUN", "RUNNING", "MOVE", "WALK");
                } else {
                    updateTrackedPose(entity, "WALK", "MOVE", "RUN");
                }
            }
        } else {
            if (remoteSandSpecial) {
                updateTrackedPose(
                        entity,
                        "SAND_IDLE",
                        "SAND-IDLE",
                        "SANDIDLE",
                        "SAND_STANDING",
                        "SAND-STANDING",
                        "SANDSTANDING",
                        "SAND_STAND",
                        "SAND-STAND",
                        "SANDSTAND",
                        "STAND",
                        "IDLE"
                );
            } else {
                updateTrackedPose(entity, "STAND", "IDLE");
            }
        }

        // Rebuilt at most once per ten ticks of player age for each entry, and only when a species
        // is set.
        if (synced.species() != null && shouldUpdateRemoteSandDebug(entry, player)) {
            boolean sandSpecialSpecies = RemoteSandSpecialAnimationRegistry.isSandSpecialSpecies(synced.species());
            debugLastRemoteSandSpecial = "player=" + playerDebugName(player)
                    + " species=" + synced.species()
                    + " eligible=" + sandSpecialSpecies
                    + " active=" + remoteSandSpecial
                    + " playerOnGround=" + player.method_24828()
                    + " effectiveOnGround=" + effectiveOnGround
                    + " moving=" + moving
                    + " movement=" + round3(movement)
                    + " hVelSq=" + round3(effectiveVelocity.method_37268())
                    + " pose=" + (remoteSandSpecial ? (moving ? "sand-move" : "sand-idle") : "normal")
                    + " block=" + describeRemoteSupportBlock(player);
        }
    }

    /**
     * Decides whether the remote player's small apparent motion should be shown as standing still,
     * returning true to suppress it. It first records the displacement since the last call and
     * updates the stationary counter, capped at 60. It then bails out on real movement or active
     * input. Otherwise any of three triggers suppresses: a stale animator after enough stationary
     * calls, a ride-related host with idle limbs, or an open persistence window.
     */
    private static boolean shouldSuppressRemoteRideHostNudge(
            @Nullable RemoteEntry entry,
            @Nullable class_742 player,
            @Nullable SurrogateDisguiseController.RenderState renderState,
            float movement,
            double horizontalVelocitySq,
            boolean swimming,
            boolean flying
    ) {
        if (player == null || entry == null) {
            return false;
        }

        // The last position is NaN right after a rebuild. The first call therefore sees zero
        // displacement and counts as a stationary frame.
        double dx = Double.isNaN(entry.lastRemotePlayerX) ? 0.0D : player.method_23317() - entry.lastRemotePlayerX;
        double dy = Double.isNaN(entry.lastRemotePlayerY) ? 0.0D : player.method_23318() - entry.lastRemotePlayerY;
        double dz = Double.isNaN(entry.lastRemotePlayerZ) ? 0.0D : player.method_23321() - entry.lastRemotePlayerZ;
        double frameHorizontalSq = dx * dx + dz * dz;
        double frameMotionSq = frameHorizontalSq + dy * dy;
        entry.lastRemotePlayerX = player.method_23317();
        entry.lastRemotePlayerY = player.method_23318();
        entry.lastRemotePlayerZ = player.method_23321();

        boolean activeRideHost = TransformedPlayerRideRenderManager.isActiveRideHost(player.method_5667());
        boolean recentRideHost = TransformedPlayerRideRenderManager.isRecentRideHost(player.method_5667());
        boolean rideRelatedHost = activeRideHost || recentRideHost;
        // A frame is stationary when the squared displacement is at most 4e-6, meaning the player
        // moved no more than 0.002 since the last call. A persisting window is cancelled only when
        // the frame moves more than 0.01, because the squared value exceeds 1e-4.
        boolean visualStationaryFrame = frameMotionSq <= 0.0000040D;
        if (visualStationaryFrame) {
            entry.remoteStationaryTicks = Math.min(entry.remoteStationaryTicks + 1, 60);
        } else {
            entry.remoteStationaryTicks = 0;
            if (entry.remoteIdleNudgePersistTicks > 0 && frameMotionSq > 0.0001D) {
                entry.remoteIdleNudgePersistTicks = 0;
            }
        }

        // movement is four times the per-tick distance, so the 0.055 ground threshold equals about
        // 0.014 per tick. Swimming or flying allows 0.08 before motion counts as real.
        float realMovementThreshold = swimming || flying ? 0.080F : 0.055F;
        if (movement > realMovementThreshold) {
            entry.remoteIdleNudgePersistTicks = 0;
            if (shouldUpdateRemoteRideDebug(entry, player)) {
                debugLastRemoteRideHostIdleGuard = "skip realMovement player=" + playerDebugName(player)
                        + " activeRideHost=" + activeRideHost
                        + " recentRideHost=" + recentRideHost
                        + " movement=" + round3(movement)
                        + " threshold=" + round3(realMovementThreshold)
                        + " hVelSq=" + round3(horizontalVelocitySq)
                        + " frameSq=" + round3(frameMotionSq)
                        + " stationaryTicks=" + entry.remoteStationaryTicks;
            }
            return false;
        }

        if (player.method_5624() || player.method_5715() || player.field_6252) {
            entry.remoteIdleNudgePersistTicks = 0;
            if (shouldUpdateRemoteRideDebug(entry, player)) {
                debugLastRemoteRideHostIdleGuard = "skip activeInput player=" + playerDebugName(player)
                        + " activeRideHost=" + activeRideHost
                        + " recentRideHost=" + recentRideHost
                        + " sprint=" + player.method_5624()
                        + " sneak=" + player.method_5715()
                        + " handSwing=" + player.field_6252
                        + " stationaryTicks=" + entry.remoteStationaryTicks;
            }
            return false;
        }

        // readFloatField returns 0 when the animator field cannot be read, so an unreadable
        // animator looks idle here.
        float limbSpeed = readFloatField(player.field_42108, "speed", "field_23240");
        float limbPrevSpeed = readFloatField(player.field_42108, "prevSpeed", "field_23238");
        boolean idleLimbState = limbSpeed <= 0.080F && limbPrevSpeed <= 0.080F;
        // The squared horizontal velocity allowed while still calling the player idle is 0.16 when
        // swimming or flying, 0.12 for a ride-related host, and 0.09 otherwise. A ride-related
        // host needs only 2 stationary calls instead of 8.
        double staleVelocityLimit = swimming || flying ? 0.16D : rideRelatedHost ? 0.12D : 0.090D;
        int requiredStationaryTicks = rideRelatedHost ? 2 : 8;

        // Example: a host that is not ride-related, with 8 stationary calls, movement 0.03 and
        // hVelSq 0.05, passes this test and is suppressed. The same values with only 5 stationary
        // calls fail it, unless a persistence window is open.
        boolean stationaryStaleAnimator = entry.remoteStationaryTicks >= requiredStationaryTicks
                && movement <= 1.10F
                && horizontalVelocitySq <= staleVelocityLimit;
        // Ride-related hosts can be suppressed even while their frames still drift, as long as
        // both limb speeds are at most 0.08 and velocity stays within the given ground or air
        // limits.
        boolean activeRideHostCollisionNudge = rideRelatedHost
                && idleLimbState
                && movement <= (swimming || flying ? 0.90F : 0.70F)
                && horizontalVelocitySq <= (swimming || flying ? 0.12D : 0.090D);
        boolean alreadyPersisting = entry.remoteIdleNudgePersistTicks > 0
                && visualStationaryFrame
                && movement <= 1.10F
                && horizontalVelocitySq <= staleVelocityLimit;

        if (!stationaryStaleAnimator && !activeRideHostCollisionNudge && !alreadyPersisting) {
            if (shouldUpdateRemoteRideDebug(entry, player)) {
                debugLastRemoteRideHostIdleGuard = "skip player=" + playerDebugName(player)
                        + " activeRideHost=" + activeRideHost
                        + " recentRideHost=" + recentRideHost
                        + " movement=" + round3(movement)
                        + " hVelSq=" + round3(horizontalVelocitySq)
                        + " frameSq=" + round3(frameMotionSq)
                        + " visualStationary=" + visualStationaryFrame
                        + " stationaryTicks=" + entry.remoteStationaryTicks
                        + " reqTicks=" + requiredStationaryTicks
                        + " limbSpeed=" + round3(limbSpeed)
                        + " limbPrev=" + round3(limbPrevSpeed)
                        + " swimming=" + swimming
                        + " flying=" + flying;
            }
            return false;
        }

        // Each suppressing call raises the window to at least 16 for ride-related hosts, or 10
        // otherwise, and then takes one off. The window reads 15 or 9 afterwards and stays open
        // until real motion, active input or a frame larger than 0.01 clears it.
        entry.remoteIdleNudgePersistTicks = Math.max(entry.remoteIdleNudgePersistTicks, rideRelatedHost ? 16 : 10);
        entry.remoteIdleNudgePersistTicks--;
        debugRemoteRideHostIdleSuppressions += 1L;
        if (shouldUpdateRemoteRideDebug(entry, player)) {
            float limbPos = readFloatField(player.field_42108, "pos", "field_23239");
            debugLastRemoteRideHostIdleGuard = "suppress player=" + playerDebugName(player)
                    + " activeRideHost=" + activeRideHost
                    + " recentRideHost=" + recentRideHost
                    + " movement=" + round3(movement)
                    + " hVelSq=" + round3(horizontalVelocitySq)
                    + " frameSq=" + round3(frameMotionSq)
                    + " visualStationary=" + visualStationaryFrame
                    + " stationaryTicks=" + entry.remoteStationaryTicks
                    + " persistLeft=" + entry.remoteIdleNudgePersistTicks
                    + " limbSpeed=" + round3(limbSpeed)
                    + " limbPrev=" + round3(limbPrevSpeed)
                    + " limbPos=" + round3(limbPos)
                    + " swimming=" + swimming
                    + " flying=" + flying
                    + " stateMoving=" + (renderState != null && renderState.moving);
        }
        return true;
    }

    /**
     * Throttles debug text to ages that are multiples of 10, and to one write per age per entry,
     * because tick and prepareRender can both reach this at the same age. Null arguments always
     * allow a write.
     */
    private static boolean shouldUpdateRemoteRideDebug(@Nullable RemoteEntry entry, @Nullable class_742 player) {
        if (entry == null || player == null) {
            return true;
        }
        if (player.field_6012 % 10 != 0 || entry.lastRemoteRideDebugAge == player.field_6012) {
            return false;
        }
        entry.lastRemoteRideDebugAge = player.field_6012;
        return true;
    }

    /**
     * Same throttle as the ride debug, but with its own last-age field, so the two debug lines do
     * not starve each other.
     */
    private static boolean shouldUpdateRemoteSandDebug(@Nullable RemoteEntry entry, @Nullable class_742 player) {
        if (entry == null || player == null) {
            return true;
        }
        if (player.field_6012 % 10 != 0 || entry.lastRemoteSandDebugAge == player.field_6012) {
            return false;
        }
        entry.lastRemoteSandDebugAge = player.field_6012;
        return true;
    }

    /**
     * Measures the distance from the player's stored previous coordinates to its current ones,
     * times 4, clamped to 0..1.5. Example: dx = 0.1 and dz = 0 give 0.4; dx = 0.5 gives 2.0, which
     * clamps to 1.5.
     */
    private static float movementMagnitude(class_742 player, boolean includeY) {
        double dx = player.method_23317() - player.field_6014;
        double dz = player.method_23321() - player.field_5969;
        double dy = includeY ? player.method_23318() - player.field_6036 : 0.0D;
        return class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz + dy * dy) * 4.0F, 0.0F, 1.5F);
    }

    /**
     * Both tests must pass: the species must be registered as sand special, and a sand-like block
     * must be found under or around the player.
     */
    private static boolean isRemoteSandSpecialSandLike(@Nullable class_742 player, @Nullable SyncedDisguiseData synced) {
        if (player == null || synced == null || player.method_37908() == null) {
            return false;
        }
        return RemoteSandSpecialAnimationRegistry.isSandSpecialSpecies(synced.species())
                && sampleRemoteSupportBlocks(player, RemoteDisguiseRenderManager::isSandLike);
    }

    /**
     * Probes a 3×3 grid inset 0.001 from the bounding box edges, at three depths below the box
     * bottom and three below the player's Y. That is up to 54 lookups, stopping at the first
     * match. It then checks the player's block position and the two blocks beneath it. Any
     * exception counts as no match.
     */
    private static boolean sampleRemoteSupportBlocks(@Nullable class_742 player, RemoteBlockPredicate predicate) {
        if (player == null || player.method_37908() == null || predicate == null) {
            return false;
        }
        try {
            class_238 box = player.method_5829();
            double minX = box.field_1323 + 0.001D;
            double maxX = box.field_1320 - 0.001D;
            double midX = (box.field_1323 + box.field_1320) * 0.5D;
            double minZ = box.field_1321 + 0.001D;
            double maxZ = box.field_1324 - 0.001D;
            double midZ = (box.field_1321 + box.field_1324) * 0.5D;
            double[] xs = {minX, midX, maxX};
            double[] zs = {minZ, midZ, maxZ};
            double[] ys = {
                    box.field_1322 - 0.05D,
                    box.field_1322 - 0.55D,
                    box.field_1322 - 1.05D,
                    player.method_23318() - 0.05D,
                    player.method_23318() - 0.55D,
                    player.method_23318() - 1.05D
            };
            for (double y : ys) {
                for (double x : xs) {
                    for (double z : zs) {
                        if (predicate.test(player.method_37908().method_8320(class_2338.method_49637(x, y, z)))) {
                            return true;
                        }
                    }
                }
            }
            class_2338 base = player.method_24515();
            return predicate.test(player.method_37908().method_8320(base))
                    || predicate.test(player.method_37908().method_8320(base.method_10074()))
                    || predicate.test(player.method_37908().method_8320(base.method_10087(2)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the registry id of the block just under the box bottom at the player's centre,
     * followed by '@' and the position string. It gives "error" if anything throws.
     */
    private static String describeRemoteSupportBlock(@Nullable class_742 player) {
        if (player == null || player.method_37908() == null) {
            return "none";
        }
        try {
            class_2338 pos = class_2338.method_49637(player.method_23317(), player.method_5829().field_1322 - 0.05D,
                    player.method_23321());
            class_2680 state = player.method_37908().method_8320(pos);
            class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
            return id + "@" + pos.method_23854();
        } catch (Throwable ignored) {
            return "error";
        }
    }

    /**
     * Checks in three steps: two specific blocks, then sand block tags, then the path part of the
     * registry id, ignoring the namespace. Examples: "sand" and "black_sand" match.
     * "cut_sandstone" and "soul_sand" are excluded before the suffix tests. "quicksand" fails
     * every pattern.
     */
    private static boolean isSandLike(@Nullable class_2680 state) {
        if (state == null) {
            return false;
        }
        try {
            if (state.method_27852(class_2246.field_10102) || state.method_27852(class_2246.field_10534)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        if (isInSandLikeBlockTag(state)) {
            return true;
        }
        try {
            class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
            if (id == null) {
                return false;
            }
            String normalized = id.method_12832() == null ? "" : id.method_12832().toLowerCase(Locale.ROOT);
            if (normalized.equals("sand") || normalized.equals("red_sand")) {
                return true;
            }
            if (normalized.contains("sandstone")
                    || normalized.contains("sandy")
                    || normalized.contains("soulsand")
                    || normalized.contains("soul_sand")) {
                return false;
            }
            return normalized.endsWith("_sand")
                    || normalized.startsWith("sand_")
                    || normalized.contains("_sand_")
                    || normalized.contains("-sand")
                    || normalized.contains("sand-");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the sand and sands tag paths under three namespaces. The first tag that contains the
     * block wins.
     */
    private static boolean isInSandLikeBlockTag(@Nullable class_2680 state) {
        if (state == null) {
            return false;
        }
        return isInBlockTag(state, "minecraft", "sand")
                || isInBlockTag(state, "minecraft", "sands")
                || isInBlockTag(state, "c", "sand")
                || isInBlockTag(state, "c", "sands")
                || isInBlockTag(state, "forge", "sand")
                || isInBlockTag(state, "forge", "sands");
    }

    /**
     * Builds the tag key on every call. A malformed id or a failed lookup returns false instead of
     * throwing.
     */
    private static boolean isInBlockTag(@Nullable class_2680 state, String namespace, String path) {
        try {
            class_2960 id = class_2960.method_60655(namespace, path);
            class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, id);
            return state != null && state.method_26164(tag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A plain block test that accepts null, so sampleRemoteSupportBlocks can take method
     * references such as isSandLike.
     */
    @FunctionalInterface
    private interface RemoteBlockPredicate {
        boolean test(@Nullable class_2680 state);
    }

    /**
     * Sets the surrogate's velocity to 65% of the player's on every axis. Example: (0.2, -0.08, 0)
     * becomes (0.13, -0.052, 0). It also clears four boolean fields. It runs last in
     * RemoteEntry.tick, so it replaces the velocity syncEntityState set for that tick.
     */
    private static void dampMotion(class_1297 entity, class_742 player) {
        class_243 pv = player.method_18798();
        entity.method_18799(new class_243(pv.field_1352 * 0.65D, pv.field_1351 * 0.65D, pv.field_1350 * 0.65D));
        entity.field_6037 = false;
        entity.field_5976 = false;
        entity.field_5992 = false;
        entity.field_36331 = false;
    }

    /**
     * method_48567 is called first, then the three floats are written directly, so the animator
     * ends with exactly the player's values, or zeros when not moving. A failure partway leaves
     * whichever writes already succeeded.
     */
    private static void copyLimbAnimator(class_742 player, class_1309 living, boolean moving) {
        try {
            // Mirror the player's limb animator; zero it out when not moving.
            float prevSpeed = readFloatField(player.field_42108, "prevSpeed", "field_23238");
            float speed = readFloatField(player.field_42108, "speed", "field_23240");
            float pos = readFloatField(player.field_42108, "pos", "field_23239");
            if (!moving) {
                prevSpeed = 0.0F;
                speed = 0.0F;
                pos = 0.0F;
            }
            living.field_42108.method_48567(speed);
            forceFloatField(living.field_42108, "prevSpeed", prevSpeed, "field_23238");
            forceFloatField(living.field_42108, "speed", speed, "field_23240");
            forceFloatField(living.field_42108, "pos", pos, "field_23239");
        } catch (Throwable ignored) {
        }
    }

    private static void inferRemoteAnimationHints(
            @Nullable SurrogateDisguiseController.RenderState renderState,
            @Nullable class_1297 surrogate
    ) {
    }

    /**
     * Looks for a model through the surrogate's delegate, falling back to the surrogate itself,
     * and reads its pose map. It returns true only when some key contains "walk" and some key
     * contains "run". Example: keys "walking" and "running" give true, and a single key "walkrun"
     * also gives true. Swimming or flying states always give false.
     */
    private static boolean hasDistinctGroundRunPoses(
            @Nullable class_1297 surrogate,
            @Nullable SurrogateDisguiseController.RenderState renderState
    ) {
        if (surrogate == null || renderState == null) {
            return false;
        }
        if (renderState.swimming || renderState.flying) {
            return false;
        }

        try {
            Object delegate = invokeZeroArg(surrogate, "getDelegate");
            Object model = firstNonNull(
                    invokeZeroArg(delegate, "getCurrentModel"),
                    invokeZeroArg(delegate, "getModel"),
                    invokeZeroArg(surrogate, "getCurrentModel"),
                    invokeZeroArg(surrogate, "getModel")
            );
            Object posesObj = invokeZeroArg(model, "getPoses");
            if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty()) {
                return false;
            }
            boolean hasWalk = false;
            boolean hasRun = false;
            for (Object key : poses.keySet()) {
                if (key == null) {
                    continue;
                }
                String normalized = String.valueOf(key).trim().toLowerCase(Locale.ROOT);
                if (normalized.isEmpty()) {
                    continue;
                }
                if (normalized.contains("walk")) {
                    hasWalk = true;
                }
                if (normalized.contains("run")) {
                    hasRun = true;
                }
            }
            return hasWalk && hasRun;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any non-null sleep source for this owner forces a motionless, grounded sleeping state. The
     * source is recorded with a prefix so the reason for the sleep can be traced.
     */
    private static void applyRemoteSleepSyncOverride(
            @Nullable SurrogateDisguiseController.RenderState renderState,
            @Nullable class_742 player
    ) {
        if (renderState == null || player == null) {
            return;
        }
        String source = ClientDisguiseSyncManager.getRemoteSleepSource(player.method_5667());
        if (source == null) {
            return;
        }

        // A synced remote sleep state forces a motionless sleeping render state.
        renderState.sleeping = true;
        renderState.sleepingSource = "remoteSleepSync:" + source;
        renderState.touchingWater = false;
        renderState.submerged = false;
        renderState.swimming = false;
        renderState.flying = false;
        renderState.onGround = true;
        renderState.moving = false;
        renderState.sprinting = false;
        renderState.movement = 0.0F;
        renderState.limbPrevSpeed = 0.0F;
        renderState.limbSpeed = 0.0F;
        renderState.limbPos = 0.0F;
        renderState.velocity = class_243.field_1353;
        renderState.pose = class_4050.field_18078;
    }

    /**
     * Applies only to an idle state that is not swimming or flying. It clears sprint and limbs.
     * When the squared horizontal velocity is at most 0.0004, meaning a speed of 0.02, horizontal
     * velocity is zeroed and vertical is kept. Example: (0.01, -0.08, 0.01) has 0.0002 and becomes
     * (0, -0.08, 0).
     */
    private static void normalizeIdleRenderState(SurrogateDisguiseController.RenderState renderState) {
        if (renderState == null || renderState.moving || renderState.swimming || renderState.flying) {
            return;
        }
        renderState.sprinting = false;
        renderState.limbPrevSpeed = 0.0F;
        renderState.limbSpeed = 0.0F;
        renderState.limbPos = 0.0F;
        if (renderState.velocity != null && renderState.velocity.method_37268() <= 0.0004D) {
            renderState.velocity = new class_243(0.0D, renderState.velocity.field_1351, 0.0D);
        }
    }

    /**
     * Tries the sleeping pose, then a reflected isSleeping() returning true, then screen
     * heuristics. The screen heuristics only apply when the player is the client's own player and
     * a screen is open. Any failure in the screen step means not sleeping.
     */
    private static boolean isPlayerSleepingLike(@Nullable class_742 player) {
        if (player == null) {
            return false;
        }
        try {
            if (player.method_18376() == class_4050.field_18078) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        Object sleeping = invokeZeroArg(player, "isSleeping");
        if (sleeping instanceof Boolean value && value) {
            return true;
        }

        // For the local client player only: treat an open sleep/bed screen as sleeping.
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 != player || client.field_1755 == null) {
                return false;
            }
            Object screen = client.field_1755;
            String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
            String simpleName = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (className.contains("sleep") || simpleName.contains("sleep")) {
                return true;
            }
            // Matches one fixed screen class name, given both as a full name and as a simple name.
            if ("net.minecraft.class_423".equals(className) || "class_423".equals(simpleName)) {
                return true;
            }
            // A screen counts as sleeping here only when "bed" and "chat" both appear somewhere in
            // its class name, simple name or toString text.
            String screenText = String.valueOf(screen).toLowerCase(Locale.ROOT);
            return (className.contains("bed") || simpleName.contains("bed") || screenText.contains("bed"))
                    && (className.contains("chat") || simpleName.contains("chat") || screenText.contains("chat"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shows the profile name and the first 8 characters of the UUID string, which is enough to
     * tell players apart in debug text.
     */
    private static String playerDebugName(@Nullable class_742 player) {
        if (player == null) {
            return "null";
        }
        return player.method_7334().getName() + "/" + player.method_5667().toString().substring(0, 8);
    }

    /**
     * Uses Locale.ROOT, so debug numbers always print with a dot, e.g. 0.0549 becomes "0.055".
     */
    private static String round3(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Returns the value of the first named field that exists and is a float. If none qualifies, or
     * the target is null, it returns 0.
     */
    private static float readFloatField(Object target, String... fieldNames) {
        if (target == null) {
            return 0.0F;
        }
        for (String name : fieldNames) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null || field.getType() != float.class) {
                    continue;
                }
                return field.getFloat(target);
            } catch (Throwable ignored) {
            }
        }
        return 0.0F;
    }

    /**
     * Tries the primary name, then the fallbacks in order. It writes only when the field found is
     * a float; otherwise nothing changes, and any exception is swallowed.
     */
    private static void forceFloatField(Object target, String primaryName, float value, String... fallbacks) {
        if (target == null) {
            return;
        }
        try {
            Field field = findField(target.getClass(), primaryName);
            if (field == null) {
                for (String name : fallbacks) {
                    field = findField(target.getClass(), name);
                    if (field != null) {
                        break;
                    }
                }
            }
            if (field != null && field.getType() == float.class) {
                field.setFloat(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The keys are read as static fields, so get(null) is used. The first non-null key found is
     * used. The tracker's setter is matched by the key's runtime type, and failures leave the
     * tracker unchanged.
     */
    private static void updateTrackedBoolean(class_1297 entity, boolean value, String... fieldNames) {
        try {
            Object tracker = entity.method_5841();
            Object tracked = null;
            for (String fieldName : fieldNames) {
                Field field = findField(entity.getClass(), fieldName);
                if (field == null) {
                    continue;
                }
                Object key = field.get(null);
                if (key != null) {
                    tracked = key;
                    break;
                }
            }
            if (tracked == null) {
                return;
            }
            Method setter = findDataTrackerSetMethod(tracker.getClass(), tracked);
            if (setter != null) {
                setter.invoke(tracker, tracked, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Needs a static POSE_TYPE key on the entity's class and a matching pose constant. If either
     * is missing, nothing is written.
     */
    private static void updateTrackedPose(class_1297 entity, String... poseNames) {
        try {
            Object tracker = entity.method_5841();
            Field field = findField(entity.getClass(), "POSE_TYPE");
            if (field == null) {
                return;
            }
            Object trackedObject = field.get(null);
            if (trackedObject == null) {
                return;
            }

            Object pose = resolvePoseEnum(poseNames);
            if (pose == null) {
                return;
            }

            Method setter = findDataTrackerSetMethod(tracker.getClass(), trackedObject);
            if (setter != null) {
                setter.invoke(tracker, trackedObject, pose);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Blank names are skipped. Each class and name pair is cached, including misses, so a name
     * absent from the enum costs one valueOf attempt. It returns null when no name matches or the
     * class cannot be loaded.
     */
    @Nullable
    private static Object resolvePoseEnum(String... poseNames) {
        try {
            Class<?> poseClass = POSE_TYPE_CLASS_CACHE;
            if (poseClass == null) {
                poseClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
                POSE_TYPE_CLASS_CACHE = poseClass;
            }
            Class<? extends Enum> enumClass = poseClass.asSubclass(Enum.class);
            for (String poseName : poseNames) {
                if (poseName == null || poseName.isBlank()) {
                    continue;
                }
                String key = classCachePrefix(enumClass) + "#" + poseName;
                Optional<Object> cached = POSE_ENUM_CACHE.computeIfAbsent(key, ignored -> {
                    try {
                        return Optional.of(Enum.valueOf(enumClass, poseName));
                    } catch (Throwable ignoredTokenFailure) {
                        return Optional.empty();
                    }
                });
                if (cached.isPresent()) {
                    return cached.get();
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Picks the first public two-argument method named set or method_12778 whose first parameter
     * accepts the key. If several qualify, the order of getMethods decides which one is used. The
     * result, or a miss, is cached per tracker class and key class.
     */
    @Nullable
    private static Method findDataTrackerSetMethod(Class<?> trackerClass, Object tracked) {
        if (trackerClass == null || tracked == null) {
            return null;
        }
        String key = classCachePrefix(trackerClass) + "#set#" + classCachePrefix(tracked.getClass());
        Optional<Method> cached = DATA_TRACKER_SET_METHOD_CACHE.computeIfAbsent(key, ignored -> {
            for (Method method : trackerClass.getMethods()) {
                if (!(method.getName().equals("set") || method.getName().equals("method_12778")) || method.getParameterCount() != 2) {
                    continue;
                }
                if (!method.getParameterTypes()[0].isInstance(tracked)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (Throwable ignoredAccess) {
                }
                return Optional.of(method);
            }
            return Optional.empty();
        });
        return cached.orElse(null);
    }

    /**
     * Walks from the class up through its superclasses to find a declared field, including a
     * private one, and makes it accessible. An access failure is cached as a miss, the same as an
     * absent field.
     */
    @Nullable
    private static Field findField(Class<?> type, String name) {
        if (type == null || name == null) {
            return null;
        }
        String key = classCachePrefix(type) + "#" + name;
        return FIELD_CACHE.computeIfAbsent(key, ignored -> {
            Class<?> cursor = type;
            while (cursor != null) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (NoSuchFieldException ignoredNoField) {
                    cursor = cursor.getSuperclass();
                } catch (Throwable ignoredAccess) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /**
     * Only public methods are found, since getMethod is used. Any failure returns null, whether
     * the method is missing, the call fails or the method throws. A null result therefore cannot
     * be told apart from a real null return.
     */
    @Nullable
    private static Object invokeZeroArg(Object target, String name) {
        if (target == null || name == null) {
            return null;
        }
        try {
            String key = classCachePrefix(target.getClass()) + "#zero#" + name;
            Optional<Method> cached = ZERO_ARG_METHOD_CACHE.computeIfAbsent(key, ignored -> {
                try {
                    Method method = target.getClass().getMethod(name);
                    method.setAccessible(true);
                    return Optional.of(method);
                } catch (Throwable ignoredMissing) {
                    return Optional.empty();
                }
            });
            return cached.isPresent() ? cached.get().invoke(target) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The identity hash is added to the name, so two same-named classes from different loaders get
     * different keys unless their identity hashes coincide.
     */
    private static String classCachePrefix(Class<?> type) {
        return type.getName() + "@" + System.identityHashCode(type);
    }

    /**
     * Returns the first non-null argument, or null when there are none.
     */
    @Nullable
    private static Object firstNonNull(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Per-owner state: the surrogate, the disguise key it was built for, refresh bookkeeping, idle
     * and nudge counters, the last seen position, and a RenderState reused on every call.
     * Integer.MIN_VALUE in an age field means "never".
     */
    private static final class RemoteEntry {
        @Nullable
        private class_1297 surrogate;

        @Nullable
        private String activeKey;

        @Nullable
        private String lastAppearanceRefreshKey;
        private int lastAppearanceRefreshAge = Integer.MIN_VALUE;
        @Nullable
        private String lastForcedRenderBindingKey;
        /**
         * After a rebuild these ages hold MIN_VALUE, and playerAge minus MIN_VALUE wraps to a
         * negative number. The periodic test therefore stays false until a real age is stored, and
         * the null key or the force flag triggers the first refresh.
         */
        private int lastForcedRenderBindingAge = Integer.MIN_VALUE;
        private int lastRebuildAge = Integer.MIN_VALUE;

        @Nullable
        private SyncedDisguiseData syncedState;
        /**
         * Counts down from 12 after a rebuild, once per tick call. While it is positive,
         * stabilizeFreshRemoteIdleIfNeeded may pin the new surrogate to idle.
         */
        private int idleSettleTicks;
        private int remoteStationaryTicks;
        private int remoteIdleNudgePersistTicks;
        private double lastRemotePlayerX = Double.NaN;
        private double lastRemotePlayerY = Double.NaN;
        private double lastRemotePlayerZ = Double.NaN;
        private int lastRemoteRideDebugAge = Integer.MIN_VALUE;
        private int lastRemoteSandDebugAge = Integer.MIN_VALUE;
        private final SurrogateDisguiseController.RenderState renderState = new SurrogateDisguiseController.RenderState();

        /**
         * Runs the pipeline in this order: rebuild when needed; fill the render state from the
         * player; apply the sleep override; normalize idle; sync the entity; stabilize idle; tick
         * the surrogate, possibly throttled; refresh appearance and binding; apply the animation
         * and held-item state; damp motion. The later steps read what the earlier ones wrote.
         */
        void tick(class_310 client, class_742 player, SyncedDisguiseData synced) {
            syncedState = synced;

            String desiredKey = buildKey(synced);
            // A rebuild happens when there is no surrogate, when the surrogate belongs to another
            // world object than the client's current one, or when the species or properties key
            // changed.
            if (surrogate == null || surrogate.method_37908() != client.field_1687 || !desiredKey.equals(activeKey)) {
                rebuild(client, synced, desiredKey, player.field_6012);
            }
            // The preview build can fail to give an entity. The entry then stays empty and rebuild
            // is tried again on the next tick.
            if (surrogate == null) {
                return;
            }

            SurrogateDisguiseController.populateRenderStateFromPlayer(renderState, player, synced.species(), synced.canFly());
            applyRemoteSleepSyncOverride(renderState, player);
            inferRemoteAnimationHints(renderState, surrogate);
            normalizeIdleRenderState(renderState);
            syncEntityState(this, surrogate, player, synced, renderState, 1.0F);
            stabilizeFreshRemoteIdleIfNeeded(surrogate, player, synced);
            // When the player is calm, the surrogate's own tick runs only on even ages. Example:
            // an idle player at age 101 skips it and at 102 runs it. Exceptions from that tick are
            // swallowed.
            boolean throttleIdleTick = shouldThrottleIdleTick(player, synced);
            int idleStride = 2;
            if (!throttleIdleTick || player.field_6012 % idleStride == 0) {
                try {
                    surrogate.method_5773();
                } catch (Throwable ignored) {
                }
            }
            refreshAppearanceIfNeeded(surrogate, synced, player.field_6012, false);
            ensureForcedRenderBindingIfNeeded(surrogate, synced, player.field_6012, false);
            SurrogateDisguiseController.applyExternalAnimationState(surrogate, renderState);
            SurrogateDisguiseController.applyHeldItemVisualForRender(surrogate, renderState.heldItemVisualStack);
            dampMotion(surrogate, player);
            if (idleSettleTicks > 0) {
                idleSettleTicks--;
            }
        }

        @Nullable
        class_1297 prepareRender(class_742 player, SyncedDisguiseData synced, float tickDelta) {
            if (player == null || surrogate == null) {
                return null;
            }

            long pmStepStart = PerfDebugProfiler.begin();
            SurrogateDisguiseController.populateRenderStateFromPlayer(renderState, player, synced.species(), synced.canFly());
            applyRemoteSleepSyncOverride(renderState, player);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_CAPTURE_STATE, pmStepStart);

            pmStepStart = PerfDebugProfiler.begin();
            inferRemoteAnimationHints(renderState, surrogate);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_ANIMATION_HINTS, pmStepStart);

            pmStepStart = PerfDebugProfiler.begin();
            normalizeIdleRenderState(renderState);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_NORMALIZE_IDLE, pmStepStart);

            pmStepStart = PerfDebugProfiler.begin();
            syncEntityState(this, surrogate, player, synced, renderState, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_SYNC_STATE, pmStepStart);

            pmStepStart = PerfDebugProfiler.begin();
            stabilizeFreshRemoteIdleIfNeeded(surrogate, player, synced);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_STABILIZE_IDLE, pmStepStart);

            pmStepStart = PerfDebugProfiler.begin();
            refreshAppearanceIfNeeded(surrogate, synced, player.field_6012, false);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_REFRESH_APPEARANCE, pmStepStart);
            pmStepStart = PerfDebugProfiler.begin();
            ensureForcedRenderBindingIfNeeded(surrogate, synced, player.field_6012, true);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_FORCE_BINDING, pmStepStart);
            pmStepStart = PerfDebugProfiler.begin();
            SurrogateDisguiseController.applyExternalAnimationState(surrogate, renderState);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_EXTERNAL_ANIMATION, pmStepStart);
            Object delegate = invokeZeroArg(surrogate, "getDelegate");
            if (delegate != null) {
                pmStepStart = PerfDebugProfiler.begin();
                invokeZeroArg(delegate, "preRender");
                PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_DELEGATE_PRERENDER, pmStepStart);
            }
            pmStepStart = PerfDebugProfiler.begin();
            SurrogateDisguiseController.applyHeldItemVisualForRender(surrogate, renderState.heldItemVisualStack);
            SurrogateDisguiseController.applyExternalFinalRenderPosePin(surrogate, renderState, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREP_FINAL_POSE_PIN, pmStepStart);
            return surrogate;
        }

        /**
         * Matches by reference, by numeric id, or by equal non-null UUIDs. A null surrogate or
         * entity never matches.
         */
        boolean matches(class_1297 entity) {
            if (surrogate == null || entity == null) {
                return false;
            }
            if (entity == surrogate || entity.method_5628() == surrogate.method_5628()) {
                return true;
            }
            UUID entityUuid = entity.method_5667();
            UUID surrogateUuid = surrogate.method_5667();
            return entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid);
        }

        /**
         * Only unindexes the surrogate and deactivates its preview. The surrogate field is kept;
         * rebuild clears it.
         */
        void scrubTransientEffects() {
            if (surrogate == null) {
                return;
            }
            unindexSurrogate(surrogate);
            CobblemonVisualResolver.deactivatePreviewEntity(surrogate);
        }

        /**
         * The old surrogate is scrubbed and cleared first, so a failed build leaves no stale
         * surrogate. Only an entity preview is accepted. It is indexed and marked, then every
         * counter and refresh age is reset, and appearance and binding are forced at the player's
         * current age.
         */
        private void rebuild(class_310 client, SyncedDisguiseData synced, String desiredKey, int playerAge) {
            scrubTransientEffects();
            surrogate = null;
            activeKey = null;
            CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(
                    synced.species(),
                    synced.renderProperties(),
                    client.field_1687
            );
            Object previewObject = preview.previewObject();
            if (previewObject instanceof class_1297 entity) {
                surrogate = entity;
                indexSurrogate(this, surrogate);
                ShinyEffectResolver.markOwnedSurrogate(surrogate);
                activeKey = desiredKey;
                idleSettleTicks = 12;
                remoteStationaryTicks = 0;
                remoteIdleNudgePersistTicks = 0;
                lastRemotePlayerX = Double.NaN;
                lastRemotePlayerY = Double.NaN;
                lastRemotePlayerZ = Double.NaN;
                lastRemoteRideDebugAge = Integer.MIN_VALUE;
                lastRemoteSandDebugAge = Integer.MIN_VALUE;
                lastAppearanceRefreshKey = null;
                lastAppearanceRefreshAge = Integer.MIN_VALUE;
                lastForcedRenderBindingKey = null;
                lastForcedRenderBindingAge = Integer.MIN_VALUE;
                int bindAge = playerAge;
                lastRebuildAge = bindAge;
                refreshAppearanceIfNeeded(surrogate, synced, bindAge, true);
                ensureForcedRenderBindingIfNeeded(surrogate, synced, bindAge, true);
            }
        }

        /**
         * Only during the settle window after a rebuild, and only for a calm player: no water,
         * sprint, sneak or swing, and a squared horizontal velocity of at most 0.0004. Then the
         * render state, entity, limbs, moving flag and pose are all forced to idle, so a fresh
         * surrogate does not start mid-stride.
         */
        private void stabilizeFreshRemoteIdleIfNeeded(class_1297 entity, class_742 player, SyncedDisguiseData synced) {
            if (idleSettleTicks <= 0 || entity == null || player == null || synced == null) {
                return;
            }
            PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
            if (water.swimming() || water.submerged() || water.touchingWater()
                    || player.method_5624() || player.method_5715() || player.field_6252) {
                return;
            }
            if (player.method_18798().method_37268() > 0.0004D) {
                return;
            }

            renderState.moving = false;
            renderState.sprinting = false;
            renderState.limbPrevSpeed = 0.0F;
            renderState.limbSpeed = 0.0F;
            renderState.limbPos = 0.0F;
            renderState.velocity = new class_243(0.0D, renderState.velocity == null ? 0.0D : renderState.velocity.field_1351, 0.0D);

            if (entity instanceof class_1309 living) {
                living.method_5728(false);
                living.method_18800(0.0D, living.method_18798().field_1351, 0.0D);
                copyLimbAnimator(player, living, false);
            }

            updateTrackedBoolean(entity, false, "MOVING", "IS_MOVING");
            if (isRemoteSandSpecialSandLike(player, synced)) {
                updateTrackedPose(
                        entity,
                        "SAND_IDLE",
                        "SAND-IDLE",
                        "SANDIDLE",
                        "SAND_STANDING",
                        "SAND-STANDING",
                        "SANDSTANDING",
                        "SAND_STAND",
                        "SAND-STAND",
                        "SANDSTAND",
                        "STAND",
                        "IDLE"
                );
            } else {
                updateTrackedPose(entity, "STAND", "IDLE");
            }
            normalizeIdleRenderState(renderState);
        }

        /**
         * Refreshes when forced, when the species or properties key changed, or periodically when
         * the properties carry explicit hints. Example: with "shiny" in the properties, a rebuild
         * at age 500 forces one; later ones follow every 20 ticks while under 80 ticks since the
         * rebuild, then every 1200. Failures are ignored, but the key and age are still recorded.
         */
        private void refreshAppearanceIfNeeded(class_1297 entity, SyncedDisguiseData synced, int playerAge, boolean force) {
            if (entity == null || synced == null) {
                return;
            }

            String appearanceKey = buildKey(synced);
            boolean explicitHints = hasExplicitAppearanceHints(synced.renderProperties());
            boolean signatureChanged = !appearanceKey.equals(lastAppearanceRefreshKey);
            int refreshTicks = appearanceRefreshTicks(playerAge);
            if (explicitHints) {
                PerfDebugProfiler.count(refreshTicks <= REMOTE_APPEARANCE_WARMUP_REFRESH_TICKS
                        ? PerfDebugProfiler.REMOTE_APPEARANCE_WARMUP_PATH
                        : PerfDebugProfiler.REMOTE_APPEARANCE_STABLE_PATH);
            }
            boolean periodicRefreshDue = explicitHints
                    && ((playerAge - lastAppearanceRefreshAge) >= refreshTicks);
            if (!force && !signatureChanged && !periodicRefreshDue) {
                return;
            }

            try {
                CobblemonVisualResolver.refreshPreviewEntity(
                        entity,
                        synced.species(),
                        synced.renderProperties()
                );
            } catch (Throwable ignored) {
            }

            lastAppearanceRefreshKey = appearanceKey;
            lastAppearanceRefreshAge = playerAge;
        }

        /**
         * Applies only when the properties have explicit appearance hints. It rebinds on a key
         * change or once the current interval has passed, and passes that interval on to the
         * resolver. The renderPhase flag does not change the result here.
         */
        private void ensureForcedRenderBindingIfNeeded(class_1297 entity, SyncedDisguiseData synced, int playerAge, boolean renderPhase) {
            if (entity == null || synced == null) {
                return;
            }

            String properties = synced.renderProperties();
            if (!hasExplicitAppearanceHints(properties)) {
                return;
            }

            String bindingKey = buildKey(synced);
            boolean signatureChanged = !bindingKey.equals(lastForcedRenderBindingKey);
            int refreshTicks = renderBindingRefreshTicks(playerAge);
            boolean periodicRefreshDue = (playerAge - lastForcedRenderBindingAge) >= refreshTicks;
            if (!signatureChanged && !periodicRefreshDue) {
                return;
            }

            CobblemonVisualResolver.forceRenderBinding(entity, synced.species(), properties, refreshTicks);

            lastForcedRenderBindingKey = bindingKey;
            lastForcedRenderBindingAge = playerAge;
        }

        /**
         * A negative age since the rebuild, where the player's age is below the rebuild age, falls
         * through to the stable interval, as does an entry that was never rebuilt.
         */
        int renderBindingRefreshTicks(int playerAge) {
            if (lastRebuildAge != Integer.MIN_VALUE) {
                int ageSinceRebuild = playerAge - lastRebuildAge;
                if (ageSinceRebuild >= 0 && ageSinceRebuild < REMOTE_BINDING_WARMUP_TICKS) {
                    return REMOTE_BINDING_WARMUP_REFRESH_TICKS;
                }
            }
            return REMOTE_BINDING_STABLE_REFRESH_TICKS;
        }

        int appearanceRefreshTicks(int playerAge) {
            if (lastRebuildAge != Integer.MIN_VALUE) {
                int ageSinceRebuild = playerAge - lastRebuildAge;
                if (ageSinceRebuild >= 0 && ageSinceRebuild < REMOTE_APPEARANCE_WARMUP_TICKS) {
                    return REMOTE_APPEARANCE_WARMUP_REFRESH_TICKS;
                }
            }
            return REMOTE_APPEARANCE_STABLE_REFRESH_TICKS;
        }

        /**
         * Throttles only when the player is idle in every tested way: method_6115 false, no swing,
         * sneak or sprint, no water, not airborne with a flying disguise, and method_1027 of the
         * velocity below 0.0004.
         */
        private static boolean shouldThrottleIdleTick(class_742 player, SyncedDisguiseData synced) {
            if (player == null || synced == null) {
                return false;
            }
            if (player.method_6115()
                    || player.field_6252
                    || player.method_5715()
                    || player.method_5624()) {
                return false;
            }
            PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
            if (water.swimming() || water.submerged() || water.touchingWater()) {
                return false;
            }
            if (synced.canFly() && !player.method_24828()) {
                return false;
            }
            return player.method_18798().method_1027() < 0.0004D;
        }

        /**
         * A case-insensitive substring test. Example: "Shiny=false" still counts as a hint, since
         * only the word is checked.
         */
        private static boolean hasExplicitAppearanceHints(@Nullable String properties) {
            if (properties == null || properties.isBlank()) {
                return false;
            }
            String normalized = properties.toLowerCase(Locale.ROOT);
            return normalized.contains("form=")
                    || normalized.contains("aspect=")
                    || normalized.contains("aspects=")
                    || normalized.contains("shiny");
        }

        /**
         * Joins species and properties with '|', writing null as an empty string. A null species
         * and an empty species therefore give the same key and do not trigger a rebuild.
         */
        private static String buildKey(SyncedDisguiseData synced) {
            return (synced.species() == null ? "" : synced.species()) + "|" + (synced.renderProperties() == null ? "" : synced.renderProperties());
        }
    }
}
