/*
 * Tracks, on the client, which player (the host) carries which other player (the rider), and draws
 * the rider attached to the host instead of letting the rider render on its own. applyRide and
 * clearRide keep two UUID-keyed maps that point at the same RideVisualState, plus short-lived
 * recent-ride maps that outlive a ride by eight seconds. Each frame, renderAttachedPassenger pins
 * the rider's live state to a still pose and positions it from the host disguise's seat locator or
 * from the seat offset. It then draws either the rider's transformed surrogate or a static skin
 * model with armor and held items, and restores every pinned field in finally. The camera and
 * first-person anchor methods reuse the same seat maths so the view follows the drawn body, and
 * counters and last-event strings feed buildRideDebugLines.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_918;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated. Maps and sets use concurrent collections, while the per-render context lives in
 * ThreadLocals, so it is visible only to the thread doing that render.
 */
public final class TransformedPlayerRideRenderManager {

    /**
     * Both ride maps hold the same RideVisualState object for a pairing, one keyed by host UUID
     * and one by rider UUID; applyRide, clearRide and clearAll update both together, so a lookup
     * from either side finds the same seat data.
     */
    private static final Map<UUID, RideVisualState> RIDES_BY_HOST = new ConcurrentHashMap<>();
    private static final Map<UUID, RideVisualState> RIDES_BY_RIDER = new ConcurrentHashMap<>();
    /**
     * Recent-ride maps store an expiry time in epoch milliseconds per UUID, written by
     * rememberRecentRide when a ride is applied or cleared; entries are dropped lazily by
     * isUuidRecentlyPresent or in bulk by pruneRecentRideCaches.
     */
    private static final Map<UUID, Long> RECENT_RIDE_HOSTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RECENT_RIDE_RIDERS = new ConcurrentHashMap<>();
    /**
     * Rider UUIDs currently being drawn by renderAttachedPassenger; while a UUID is in this set,
     * shouldSuppressStandaloneRender answers false for that player.
     */
    private static final Set<UUID> MANUAL_RENDER_RIDERS = ConcurrentHashMap.newKeySet();
    /**
     * Surrogate entities currently being drawn as a mounted transformed rider, recorded by both
     * UUID and numeric entity id so isMountedTransformedRiderSurrogate can match either one.
     */
    private static final Set<UUID> MOUNTED_TRANSFORMED_RIDER_SURROGATE_UUIDS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> MOUNTED_TRANSFORMED_RIDER_SURROGATE_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Both are set at the start of renderAttachedPassenger and removed in its finally block, so
     * the context and the cached head angles exist only during one rider render on the current
     * thread.
     */
    private static final ThreadLocal<ManualRenderContext> MANUAL_RENDER_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<RiderHeadRenderAngles> MANUAL_RENDER_HEAD_ANGLES = new ThreadLocal<>();
    /**
     * Static player models built on first use by getStaticRiderModel and getStaticArmorModel, one
     * per arm width (slim or wide), then reused for every rider of that width.
     */
    private static StaticMountedRiderModel STATIC_WIDE_RIDER_MODEL;
    private static StaticMountedRiderModel STATIC_SLIM_RIDER_MODEL;
    private static StaticMountedRiderArmorModel STATIC_WIDE_ARMOR_MODEL;
    private static StaticMountedRiderArmorModel STATIC_SLIM_ARMOR_MODEL;
    /**
     * Renderer per surrogate entity class, filled by getCachedMountedTransformedRiderRenderer so
     * the dispatcher lookup runs once per class.
     */
    private static final Map<Class<?>, class_897<? super class_1297>> MOUNTED_TRANSFORMED_RIDER_RENDERER_CACHE = new ConcurrentHashMap<>();

    /**
     * Clamp limits, in degrees, for the rider's head yaw relative to the body and for head pitch;
     * resolveMountedRiderHeadAngles applies them.
     */
    private static final float RIDER_HEAD_YAW_LIMIT_DEGREES = 75.0F;
    private static final float RIDER_HEAD_PITCH_LIMIT_DEGREES = 60.0F;
    /**
     * How long, in milliseconds, a host or rider counts as recent after rememberRecentRide.
     */
    private static final long RECENT_RIDE_TTL_MS = 8_000L;

    // Debug counters
    private static volatile long debugManualRenderAttempts;
    /**
     * The counters only feed buildRideDebugLines and are zeroed by resetDebugCounters; no
     * rendering decision reads them.
     */
    private static volatile long debugManualRenderSuccesses;
    private static volatile long debugSuppressStandaloneChecks;
    private static volatile long debugSuppressStandaloneCancels;
    private static volatile long debugForcePoseChecks;
    private static volatile long debugForcePoseHits;
    private static volatile long debugBipedModelLocks;
    private static volatile long debugPlayerModelHeadLocks;
    private static volatile long debugPlayerModelTailLocks;
    private static volatile long debugRiderHeadSmoothingUses;
    private static volatile long debugLocatorTranslationSuccesses;
    private static volatile long debugFallbackTranslationUses;
    private static volatile long debugSkipFirstPersonRider;
    private static volatile long debugSkipMissingRider;
    private static volatile long debugStaticSkinRenderSuccesses;
    private static volatile long debugStaticSkinRenderFallbacks;
    private static volatile long debugTransformedRiderBodySkips;
    private static volatile long debugTransformedRiderRenderAttempts;
    private static volatile long debugTransformedRiderRenderSuccesses;
    private static volatile long debugTransformedRiderRenderSkips;
    private static volatile long debugTransformedRiderRenderFailures;
    private static volatile long debugHeldItemRenderAttempts;
    private static volatile long debugHeldItemRenderSuccesses;
    private static volatile long debugHeldItemRenderSkips;
    private static volatile long debugHeldItemRenderFailures;
    private static volatile long debugArmorRenderAttempts;
    private static volatile long debugArmorRenderSuccesses;
    private static volatile long debugArmorRenderSkips;
    private static volatile long debugArmorRenderFailures;

    private static volatile long debugMountedRiderCameraAttempts;
    private static volatile long debugMountedRiderCameraSuccesses;
    private static volatile long debugMountedRiderCameraLocatorSuccesses;
    private static volatile long debugMountedRiderCameraFallbacks;
    private static volatile long debugMountedRiderCameraSkips;

    /**
     * Each string describes the most recent outcome written by its path; "none" means nothing has
     * been written since the last reset.
     */
    private static volatile String debugLastStaticSkinRender = "none";
    private static volatile String debugLastHeldItemRender = "none";
    private static volatile String debugLastArmorRender = "none";
    private static volatile String debugLastRiderVisualState = "none";
    private static volatile String debugLastMountedRiderCamera = "none";
    private static volatile String debugLastTransformedRiderRender = "none";
    private static volatile String debugLastManualRender = "none";
    private static volatile String debugLastSuppression = "none";
    private static volatile String debugLastForcePose = "none";
    private static volatile String debugLastBipedLock = "none";
    private static volatile String debugLastPlayerLock = "none";
    private static volatile String debugLastRiderHeadSmoothing = "none";

    private TransformedPlayerRideRenderManager() {
    }

    /**
     * One active ride: the host doing the carrying, the rider being carried, the locator name to
     * look up on the host disguise, and a seat offset used when no locator resolves.
     */
    private record RideVisualState(
            UUID hostUuid,
            UUID riderUuid,
            String seatLocator,
            class_243 seatOffset
    ) {
        /**
         * Normalizes nulls so later code can trim the locator and do vector maths without null
         * checks: a null locator becomes an empty string and a null offset becomes the zero
         * vector.
         */
        private RideVisualState {
            seatLocator = seatLocator == null ? "" : seatLocator;
            seatOffset = seatOffset == null ? class_243.field_1353 : seatOffset;
        }
    }

    /**
     * Result of resolveMountedRiderCamera. cameraPos is a world position that already includes the
     * eye or morph anchor height and any first-person forward offset. thirdPersonDistanceBonus is
     * non-zero only when a transformed rider's third-person morph adjustment is active, and source
     * joins the body-base source and the adjustment source with a plus sign.
     */
    public record MountedRiderCameraAdjustment(
            boolean active,
            class_243 cameraPos,
            double thirdPersonDistanceBonus,
            boolean riderTransformed,
            String source
    ) {
        /**
         * Returned for every skip case; active is false, so callers keep their normal camera.
         */
        public static final MountedRiderCameraAdjustment NONE = new MountedRiderCameraAdjustment(
                false,
                class_243.field_1353,
                0.0D,
                false,
                "none"
        );
    }

    /**
     * First-person and third-person camera both need the same mounted-world anchor.
     * This returns the locator/fallback position where the rider body would be in a
     * 3rd-person render, without applying morph/camera distance exceptions.
     */
    public record MountedFirstPersonRiderModelAnchor(
            boolean active,
            class_243 bodyBasePos,
            float riderBodyYaw,
            String source
    ) {
        /**
         * Returned when there is no rider, no registered ride, no host or client world, or no
         * resolvable body base.
         */
        public static final MountedFirstPersonRiderModelAnchor NONE = new MountedFirstPersonRiderModelAnchor(
                false,
                class_243.field_1353,
                0.0F,
                "none"
        );
    }

    /**
     * Camera-side body base position and where it came from. The source begins with "locator" when
     * a seat locator resolved and is "fallbackSeatOffset" otherwise, and resolveMountedRiderCamera
     * uses that prefix to pick its counter.
     */
    private record MountedRiderBodyBase(class_243 bodyBasePos, String source) {
    }

    /**
     * Copy of every SurrogateDisguiseController.RenderState field that
     * applyMountedTransformedRiderRenderState overwrites, plus position, previous position and
     * age, so restoreRenderStateSnapshot can put the shared render state back after a mounted
     * render.
     */
    private record RenderStateSnapshot(
            boolean onGround,
            boolean touchingWater,
            boolean submerged,
            boolean swimming,
            boolean flying,
            boolean moving,
            boolean sprinting,
            boolean sneaking,
            float yaw,
            float prevYaw,
            float pitch,
            float prevPitch,
            float bodyYaw,
            float prevBodyYaw,
            float headYaw,
            float prevHeadYaw,
            float movement,
            int entityAge,
            float limbPrevSpeed,
            float limbSpeed,
            float limbPos,
            double x,
            double y,
            double z,
            double prevX,
            double prevY,
            double prevZ,
            class_243 velocity,
            class_4050 pose
    ) {
    }

    /**
     * The rider being drawn manually on this thread and the host disguise entity it is treated as
     * mounted on; getForcedMountEntity hands that entity out only when asked about the same rider.
     */
    private record ManualRenderContext(UUID riderUuid, @Nullable class_1297 forcedMountEntity) {
        @Nullable
        public class_1297 forcedMountEntity() {
            return forcedMountEntity;
        }
    }

    /**
     * Head yaw relative to the rider body and head pitch, both in degrees and already clamped,
     * with a label describing how they were computed.
     */
    private record RiderHeadRenderAngles(float relativeHeadYaw, float pitch, String source) {
    }

    /**
     * Copy of every rider field that applyStableMountedRiderRenderState changes, taken before
     * pinning so restoreRiderRenderSnapshot can undo the pin exactly.
     */
    private record RiderRenderSnapshot(
            class_4050 pose,
            boolean sprinting,
            boolean swimming,
            boolean handSwinging,
            int handSwingTicks,
            float handSwingProgress,
            float lastHandSwingProgress,
            class_243 velocity,
            class_243 position,
            double prevX,
            double prevY,
            double prevZ,
            double lastRenderX,
            double lastRenderY,
            double lastRenderZ,
            float yaw,
            float prevYaw,
            float pitch,
            float prevPitch,
            float bodyYaw,
            float prevBodyYaw,
            float headYaw,
            float prevHeadYaw,
            float limbPrevSpeed,
            float limbSpeed,
            float limbPos
    ) {
    }

    /**
     * Registers a ride for rendering and replaces any ride the host or the rider had before. Null
     * UUIDs are ignored. Seat data may be null; RideVisualState turns a null into an empty locator
     * or a zero offset.
     */
    public static void applyRide(
            UUID hostUuid,
            UUID riderUuid,
            @Nullable String seatLocator,
            @Nullable class_243 seatOffset
    ) {
        if (hostUuid == null || riderUuid == null) {
            return;
        }

        pruneRecentRideCaches();
        // Removing the old pairings first keeps the two maps one-to-one. If host A carried rider B
        // and now carries C, the A to B state and B's rider entry are removed before A to C is
        // stored.
        clearRide(hostUuid, riderUuid);
        RideVisualState state = new RideVisualState(hostUuid, riderUuid, seatLocator, seatOffset);
        RIDES_BY_HOST.put(hostUuid, state);
        RIDES_BY_RIDER.put(riderUuid, state);
        // Refreshes both players' recent window to RECENT_RIDE_TTL_MS from now.
        rememberRecentRide(hostUuid, riderUuid);
    }

    /**
     * Ends a ride given either side or both. It looks up the host entry first and then the rider
     * entry, removing the partner entry in the other map each time, so one known UUID is enough to
     * clear the whole pairing.
     */
    public static void clearRide(@Nullable UUID hostUuid, @Nullable UUID riderUuid) {
        RideVisualState removed = null;

        if (hostUuid != null) {
            removed = RIDES_BY_HOST.remove(hostUuid);
            if (removed != null) {
                RIDES_BY_RIDER.remove(removed.riderUuid());
            }
        }

        if (riderUuid != null) {
            RideVisualState riderState = RIDES_BY_RIDER.remove(riderUuid);
            // When both sides were given and both had entries, the host-side state is the one
            // remembered as recent; the rider-side state still has its host entry removed.
            if (removed == null) {
                removed = riderState;
            }
            if (riderState != null) {
                RIDES_BY_HOST.remove(riderState.hostUuid());
            }
        }

        // Both UUIDs of the removed ride stay recent for the TTL. If nothing was registered, the
        // given UUIDs are still marked recent, so a clear that arrives without an earlier apply
        // still opens the recent window.
        if (removed != null) {
            rememberRecentRide(removed.hostUuid(), removed.riderUuid());
        } else if (hostUuid != null || riderUuid != null) {
            rememberRecentRide(hostUuid, riderUuid);
        }

        pruneRecentRideCaches();
    }

    /**
     * Drops every ride and recent entry and resets the debug state. MANUAL_RENDER_CONTEXT.remove
     * acts only on the calling thread's value.
     */
    public static void clearAll() {
        RIDES_BY_HOST.clear();
        RIDES_BY_RIDER.clear();
        RECENT_RIDE_HOSTS.clear();
        RECENT_RIDE_RIDERS.clear();
        MANUAL_RENDER_RIDERS.clear();
        MANUAL_RENDER_CONTEXT.remove();
        resetDebugCounters();
    }

    /**
     * Tells the standalone player render whether to skip this player. It returns true for any
     * registered rider, so the rider is drawn only through the host's renderAttachedPassenger.
     * During that manual render the rider is in MANUAL_RENDER_RIDERS and the answer is false.
     */
    public static boolean shouldSuppressStandaloneRender(@Nullable class_742 player) {
        debugSuppressStandaloneChecks++;

        if (player == null) {
            debugLastSuppression = "player=null -> false";
            return false;
        }

        UUID uuid = player.method_5667();
        if (MANUAL_RENDER_RIDERS.contains(uuid)) {
            debugLastSuppression = playerDebugName(player) + " manualRender=true -> false";
            return false;
        }

        boolean suppress = RIDES_BY_RIDER.containsKey(uuid);
        if (suppress) {
            debugSuppressStandaloneCancels++;
        }

        debugLastSuppression = playerDebugName(player)
                + " manualRender=false knownRider=" + RIDES_BY_RIDER.containsKey(uuid)
                + " -> " + suppress;

        return suppress;
    }

    /**
     * True only while renderAttachedPassenger on this thread is drawing this exact player, matched
     * by UUID against the thread's ManualRenderContext.
     */
    public static boolean isManualRenderActive(@Nullable class_742 player) {
        if (player == null) {
            return false;
        }
        ManualRenderContext context = MANUAL_RENDER_CONTEXT.get();
        return context != null && player.method_5667().equals(context.riderUuid());
    }

    /**
     * Returns the host disguise entity recorded for this rider during the current manual render.
     * It returns null for a null player, for any other player, and outside a manual render.
     */
    @Nullable
    public static class_1297 getForcedMountEntity(@Nullable class_742 player) {
        if (player == null) {
            return null;
        }

        ManualRenderContext context = MANUAL_RENDER_CONTEXT.get();
        if (context == null || !player.method_5667().equals(context.riderUuid())) {
            return null;
        }

        return context.forcedMountEntity();
    }

    /**
     * True for a player that is being manually rendered on this thread or is a registered rider. A
     * null or non-player entity is always false. The debug line also logs the live pose, sprint
     * and swim state, and walk-animation speed.
     */
    public static boolean shouldForceSeatedRiderPose(@Nullable class_1309 entity) {
        debugForcePoseChecks++;

        if (!(entity instanceof class_742 player)) {
            debugLastForcePose = "entity=" + (entity == null ? "null" : entity.getClass().getName()) + " -> false";
            return false;
        }

        ManualRenderContext context = MANUAL_RENDER_CONTEXT.get();
        boolean manual = context != null && player.method_5667().equals(context.riderUuid());
        boolean known = RIDES_BY_RIDER.containsKey(player.method_5667());
        boolean force = manual || known;

        if (force) {
            debugForcePoseHits++;
        }

        debugLastForcePose = playerDebugName(player)
                + " manualContext=" + manual
                + " knownRider=" + known
                + " pose=" + player.method_18376()
                + " sprint=" + player.method_5624()
                + " swimming=" + player.method_5681()
                + " limbSpeed=" + readFloatField(player.field_42108, "speed", "field_23240")
                + " -> " + force;

        return force;
    }

    /**
     * Registered-rider check without the manual-render exception that
     * shouldSuppressStandaloneRender makes.
     */
    public static boolean isKnownRideRider(@Nullable class_742 player) {
        return player != null && RIDES_BY_RIDER.containsKey(player.method_5667());
    }

    /**
     * Computes where the camera should sit for a rider on a host. It finds the rider's ride, the
     * host player and the host's disguise, and resolves the rider body base the same way the
     * render path positions the body. It then adds an eye or morph anchor height and, in first
     * person, an optional forward offset. Any missing piece returns NONE and increments the skip
     * counter.
     */
    public static MountedRiderCameraAdjustment resolveMountedRiderCamera(
            @Nullable class_742 rider,
            float tickDelta,
            boolean thirdPerson
    ) {
        debugMountedRiderCameraAttempts++;

        if (rider == null) {
            debugMountedRiderCameraSkips++;
            debugLastMountedRiderCamera = "skip rider=null";
            return MountedRiderCameraAdjustment.NONE;
        }

        RideVisualState rideState = RIDES_BY_RIDER.get(rider.method_5667());
        if (rideState == null) {
            debugMountedRiderCameraSkips++;
            debugLastMountedRiderCamera = "skip no active ride for rider=" + playerDebugName(rider);
            return MountedRiderCameraAdjustment.NONE;
        }

        class_310 client = class_310.method_1551();
        // findClientPlayer already returns null for a null client or world, so the combined check
        // below covers every missing piece with one skip.
        class_742 host = findClientPlayer(client, rideState.hostUuid());
        if (client == null || client.field_1687 == null || host == null) {
            debugMountedRiderCameraSkips++;
            debugLastMountedRiderCamera = "skip missing host/client rider=" + playerDebugName(rider)
                    + " hostUuid=" + shortUuid(rideState.hostUuid());
            return MountedRiderCameraAdjustment.NONE;
        }

        // The disguise is null when the host is not transformed;
        // resolveMountedRiderBodyBaseForCamera then finds no locators and uses the seat offset.
        class_1297 hostDisguise = resolveHostDisguiseForMountedCamera(client, host, tickDelta);
        MountedRiderBodyBase bodyBase = resolveMountedRiderBodyBaseForCamera(host, hostDisguise, rideState, rider, tickDelta);
        if (bodyBase == null || bodyBase.bodyBasePos() == null) {
            debugMountedRiderCameraSkips++;
            debugLastMountedRiderCamera = "skip unresolved body base rider=" + playerDebugName(rider)
                    + " host=" + playerDebugName(host)
                    + " hostDisguise=" + entityDebugName(hostDisguise)
                    + " seatLocator='" + rideState.seatLocator() + "'";
            return MountedRiderCameraAdjustment.NONE;
        }

        // Transformed is decided by synced remote disguise data first, then by the local disguise
        // state when the rider is the local player.
        boolean riderTransformed = isRiderTransformed(client, rider);

        // The mounted model is rendered on the host surrogate. Keep that visual base, but move the
        // rider's eye point using the rider's own disguise/morph data, so the camera anchor follows
        // the rider's eye height while the model stays anchored by the host seat data.
        double anchorHeight = safeEyeHeight(rider);
        // forwardOffset is set only by the first-person morph branch and distanceBonus only by the
        // third-person one; a rider that is not transformed keeps the plain eye height, with both
        // at zero.
        double forwardOffset = 0.0D;
        double distanceBonus = 0.0D;
        String adjustmentSource = "vanillaRiderEye";

        // Third-person morph data applies whenever it is active; first-person morph data also
        // needs enableFirstPersonMorphCameraAdjustments in the client visuals config, otherwise
        // the eye height stays and the source names the fallback.
        if (riderTransformed) {
            if (thirdPerson) {
                MorphCameraResolver.CameraAdjustment morph = MorphCameraResolver.resolve(rider);
                if (morph.active()) {
                    anchorHeight = morph.anchorHeight();
                    distanceBonus = morph.thirdPersonDistanceBonus();
                    adjustmentSource = "riderMorphThirdPerson";
                } else {
                    adjustmentSource = "riderMorphThirdPersonFallbackEye";
                }
            } else {
                PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
                if (visuals != null && visuals.enableFirstPersonMorphCameraAdjustments) {
                    MorphCameraResolver.FirstPersonAdjustment morph = MorphCameraResolver.resolveFirstPerson(rider);
                    if (morph.active()) {
                        anchorHeight = morph.anchorHeight();
                        forwardOffset = morph.forwardOffset();
                        adjustmentSource = "riderMorphFirstPerson";
                    } else {
                        adjustmentSource = "riderMorphFirstPersonFallbackEye";
                    }
                } else {
                    adjustmentSource = "riderMorphFirstPersonDisabledFallbackEye";
                }
            }
        }

        // Example: a body base of (10, 64.45, 20) with a 1.62 eye height gives a camera at (10,
        // 66.07, 20) before any forward shift.
        class_243 cameraPos = bodyBase.bodyBasePos().method_1031(0.0D, anchorHeight, 0.0D);
        // Offsets within 0.0001 of zero count as none, which skips the look-vector work.
        if (Math.abs(forwardOffset) > 0.0001D) {
            class_243 look = rider.method_5828(tickDelta);
            // A look vector with NaN or infinite parts is replaced by zero so
            // resolveHorizontalFacing falls back to the rider's yaw.
            if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350)) {
                look = class_243.field_1353;
            }
            class_243 horizontalLook = resolveHorizontalFacing(rider, tickDelta, look);
            // The shift is horizontal only, so looking up or down never raises or lowers the
            // camera: a forward offset of 0.3 with facing (0, 0, 1) moves the camera 0.3 along +z.
            cameraPos = cameraPos.method_1019(horizontalLook.method_1021(forwardOffset));
        }

        // Successes are split by body-base source: locator-based bases count as locator successes
        // and seat-offset bases count as fallbacks.
        debugMountedRiderCameraSuccesses++;
        if (bodyBase.source().startsWith("locator")) {
            debugMountedRiderCameraLocatorSuccesses++;
        } else {
            debugMountedRiderCameraFallbacks++;
        }

        debugLastMountedRiderCamera = "success rider=" + playerDebugName(rider)
                + " host=" + playerDebugName(host)
                + " hostDisguise=" + entityDebugName(hostDisguise)
                + " source=" + bodyBase.source()
                + " adjustment=" + adjustmentSource
                + " thirdPerson=" + thirdPerson
                + " riderTransformed=" + riderTransformed
                + " bodyBase=" + compactVec(bodyBase.bodyBasePos())
                + " camera=" + compactVec(cameraPos)
                + " anchor=" + round3(anchorHeight)
                + " forward=" + round3(forwardOffset)
                + " distanceBonus=" + round3(distanceBonus);

        return new MountedRiderCameraAdjustment(
                true,
                cameraPos,
                distanceBonus,
                riderTransformed,
                bodyBase.source() + "+" + adjustmentSource
        );
    }

    /**
     * Uses the same host, disguise and body-base lookup as resolveMountedRiderCamera, but adds no
     * eye height, morph or forward offset and touches no debug counters. The yaw returned is the
     * host's forward yaw, so a first-person rider model faces along the host.
     */
    public static MountedFirstPersonRiderModelAnchor resolveMountedFirstPersonRiderModelAnchor(
            @Nullable class_742 rider,
            float tickDelta
    ) {
        if (rider == null) {
            return MountedFirstPersonRiderModelAnchor.NONE;
        }

        RideVisualState rideState = RIDES_BY_RIDER.get(rider.method_5667());
        if (rideState == null) {
            return MountedFirstPersonRiderModelAnchor.NONE;
        }

        class_310 client = class_310.method_1551();
        class_742 host = findClientPlayer(client, rideState.hostUuid());
        if (client == null || client.field_1687 == null || host == null) {
            return MountedFirstPersonRiderModelAnchor.NONE;
        }

        class_1297 hostDisguise = resolveHostDisguiseForMountedCamera(client, host, tickDelta);
        MountedRiderBodyBase bodyBase = resolveMountedRiderBodyBaseForCamera(host, hostDisguise, rideState, rider, tickDelta);
        if (bodyBase == null || bodyBase.bodyBasePos() == null) {
            return MountedFirstPersonRiderModelAnchor.NONE;
        }

        float hostBodyYaw = resolveHostForwardYaw(host, hostDisguise, tickDelta);
        return new MountedFirstPersonRiderModelAnchor(true, bodyBase.bodyBasePos(), hostBodyYaw, bodyBase.source());
    }

    /**
     * Pins a transformed rider's surrogate render state to the still mounted pose for first-person
     * use. It takes no snapshot, so keeping or restoring the previous state is up to the caller.
     * It returns false only for null arguments.
     */
    public static boolean applyMountedFirstPersonTransformedRiderRenderState(
            @Nullable SurrogateDisguiseController.RenderState state,
            @Nullable class_742 rider,
            float riderBodyYaw
    ) {
        if (state == null || rider == null) {
            return false;
        }
        applyMountedTransformedRiderRenderState(state, rider, riderBodyYaw);
        return true;
    }

    /**
     * Checks the surrogate marks set around a mounted transformed render. A match on either the
     * UUID or the numeric id is enough, and an exception from either lookup counts as no match.
     */
    public static boolean isMountedTransformedRiderSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return false;
        }

        try {
            UUID uuid = entity.method_5667();
            if (uuid != null && MOUNTED_TRANSFORMED_RIDER_SURROGATE_UUIDS.contains(uuid)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            return MOUNTED_TRANSFORMED_RIDER_SURROGATE_IDS.contains(entity.method_5628());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Must be paired with endMountedTransformedRiderSurrogateRender; only unmarking removes a
     * mark, and clearAll leaves the surrogate sets untouched.
     */
    public static void beginMountedTransformedRiderSurrogateRender(@Nullable class_1297 entity) {
        markMountedTransformedRiderSurrogate(entity);
    }

    public static void endMountedTransformedRiderSurrogateRender(@Nullable class_1297 entity) {
        unmarkMountedTransformedRiderSurrogate(entity);
    }

    /**
     * Only the live ride map is checked; a host whose ride just ended is false here but may still
     * be true in isRecentRideHost.
     */
    public static boolean isActiveRideHost(@Nullable UUID hostUuid) {
        return hostUuid != null && RIDES_BY_HOST.containsKey(hostUuid);
    }

    /**
     * True until RECENT_RIDE_TTL_MS after the latest apply or clear involving this host, unless
     * resetDebugCounters or clearAll emptied the map.
     */
    public static boolean isRecentRideHost(@Nullable UUID hostUuid) {
        return isUuidRecentlyPresent(RECENT_RIDE_HOSTS, hostUuid);
    }

    public static boolean isRecentRideRider(@Nullable UUID riderUuid) {
        return isUuidRecentlyPresent(RECENT_RIDE_RIDERS, riderUuid);
    }

    /**
     * Example: a call at 1,000,000 ms stores 1,008,000 for both UUIDs, and a later call overwrites
     * the value, extending the window. Each null UUID is skipped on its own.
     */
    private static void rememberRecentRide(@Nullable UUID hostUuid, @Nullable UUID riderUuid) {
        long expiresAt = System.currentTimeMillis() + RECENT_RIDE_TTL_MS;
        if (hostUuid != null) {
            RECENT_RIDE_HOSTS.put(hostUuid, expiresAt);
        }
        if (riderUuid != null) {
            RECENT_RIDE_RIDERS.put(riderUuid, expiresAt);
        }
    }

    private static boolean isUuidRecentlyPresent(Map<UUID, Long> map, @Nullable UUID uuid) {
        if (uuid == null) {
            return false;
        }

        Long expiresAt = map.get(uuid);
        if (expiresAt == null) {
            return false;
        }

        // Expired entries are removed on read. An entry whose expiry equals the current time still
        // counts as present, because only strictly earlier times expire.
        if (expiresAt < System.currentTimeMillis()) {
            map.remove(uuid);
            return false;
        }

        return true;
    }

    /**
     * Bulk removal with the same strict rule, so the map sizes shown in buildRideDebugLines
     * exclude expired entries.
     */
    private static void pruneRecentRideCaches() {
        long now = System.currentTimeMillis();
        RECENT_RIDE_HOSTS.entrySet().removeIf(entry -> entry.getValue() < now);
        RECENT_RIDE_RIDERS.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Overload without a captured body yaw; passing NaN makes the main overload resolve the host
     * yaw itself.
     */
    public static void renderAttachedPassenger(
            class_310 client,
            class_742 hostPlayer,
            @Nullable class_1297 hostDisguiseEntity,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        renderAttachedPassenger(
                client,
                hostPlayer,
                hostDisguiseEntity,
                Float.NaN,
                tickDelta,
                matrices,
                vertexConsumers,
                light
        );
    }

    /**
     * Draws the rider of hostPlayer at the host's seat as part of the host's render pass, using
     * the host render's matrices, buffers and light. It uses the calling thread's ThreadLocals.
     * Its finally block restores the rider's fields and the matrix stack and removes the head
     * angles, context and manual-render mark. When present, the host disguise supplies the seat
     * locator position and, through the context, the forced mount entity.
     */
    public static void renderAttachedPassenger(
            class_310 client,
            class_742 hostPlayer,
            @Nullable class_1297 hostDisguiseEntity,
            float renderedHostBodyYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (client == null || hostPlayer == null || client.field_1687 == null) {
            return;
        }

        // Only hosts with a registered ride get a passenger drawn; attempts are counted only after
        // this point.
        RideVisualState rideState = RIDES_BY_HOST.get(hostPlayer.method_5667());
        if (rideState == null) {
            return;
        }
        debugManualRenderAttempts++;

        class_1657 riderCandidate = client.field_1687.method_18470(rideState.riderUuid());
        // The rider must be a client player other than the host and must not be flagged by
        // method_31481; anything else is logged as a missing rider.
        if (!(riderCandidate instanceof class_742 rider) || rider == hostPlayer || rider.method_31481()) {
            debugSkipMissingRider++;
            debugLastManualRender = "skip missing/invalid rider; host=" + playerDebugName(hostPlayer)
                    + " riderUuid=" + shortUuid(rideState.riderUuid())
                    + " candidate=" + (riderCandidate == null ? "null" : riderCandidate.getClass().getName());
            return;
        }

        // The local rider in first-person perspective is not drawn here, and that skip has its own
        // counter.
        if (rider == client.field_1724 && client.field_1690 != null && client.field_1690.method_31044().method_31034()) {
            debugSkipFirstPersonRider++;
            debugLastManualRender = "skip local first-person rider; host=" + playerDebugName(hostPlayer)
                    + " rider=" + playerDebugName(rider)
                    + " perspective=" + client.field_1690.method_31044();
            return;
        }

        // The profiler spans only time the phases and do not change control flow.
        long pocketmorph$mountedPrepareStart = PerfDebugProfiler.begin();

        // Prefer the body yaw captured by the host render when one was supplied;
        // otherwise resolve it from the disguise entity or the host player.
        float hostBodyYaw = Float.isFinite(renderedHostBodyYaw)
                ? renderedHostBodyYaw
                : resolveHostForwardYaw(hostPlayer, hostDisguiseEntity, tickDelta);
        String hostBodyYawSource = Float.isFinite(renderedHostBodyYaw)
                ? "renderStateOverride"
                : "resolvedEntityOrPlayer";

        // The context must exist before any rider drawing, so that isManualRenderActive,
        // getForcedMountEntity and shouldSuppressStandaloneRender treat this rider as being drawn
        // manually.
        MANUAL_RENDER_RIDERS.add(rider.method_5667());
        MANUAL_RENDER_CONTEXT.set(new ManualRenderContext(rider.method_5667(), hostDisguiseEntity));
        // The snapshot and head angles are taken before applyStableMountedRiderRenderState
        // overwrites the previous-tick head and pitch fields, so head smoothing uses the real
        // values. The angles are then cached for the armor, static skin and transformed surrogate
        // paths.
        RiderRenderSnapshot snapshot = captureRiderRenderSnapshot(rider);
        MANUAL_RENDER_HEAD_ANGLES.set(resolveMountedRiderHeadAngles(rider, snapshot, hostBodyYaw, tickDelta));
        // beforeState is taken before pinning so the debug line can compare the live values with
        // the pinned ones.
        String beforeState = summarizeRiderForDebug(rider);
        PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_PREPARE, pocketmorph$mountedPrepareStart);
        // This matrix push is matched by the pop in finally, so translations for this rider do not
        // leak into the host's later drawing.
        matrices.method_22903();
        try {
            long pocketmorph$mountedTranslationStart = PerfDebugProfiler.begin();
            // Pins the rider to a still pose facing the host's forward yaw.
            applyStableMountedRiderRenderState(rider, hostBodyYaw);

            // Locator positioning needs a host disguise whose delegate exposes locator states;
            // otherwise the seat offset path below runs.
            boolean positioned = applyLocatorTranslation(
                    matrices,
                    hostDisguiseEntity,
                    rideState.seatLocator(),
                    rider,
                    hostBodyYaw
            );

            String translation = positioned ? "locator" : "fallback";
            if (positioned) {
                debugLocatorTranslationSuccesses++;
            } else {
                debugFallbackTranslationUses++;
                // The fallback uses the host player's own height and body yaw with the registered
                // seat offset.
                applyFallbackSeatTranslation(matrices, hostPlayer, rider, rideState.seatOffset(), tickDelta);
            }
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSLATION, pocketmorph$mountedTranslationStart);

            debugLastManualRender = "host=" + playerDebugName(hostPlayer)
                    + " rider=" + playerDebugName(rider)
                    + " localRole=" + localRoleFor(client.field_1724 == null ? null : client.field_1724.method_5667())
                    + " hostDisguise=" + (hostDisguiseEntity == null ? "null" : hostDisguiseEntity.getClass().getName())
                    + " seatLocator='" + rideState.seatLocator() + "'"
                    + " seatOffset=" + rideState.seatOffset()
                    + " translation=" + translation
                    + " hostBodyYaw=" + round3(hostBodyYaw)
                    + " hostBodyYawSource=" + hostBodyYawSource
                    + " before={" + beforeState + "}"
                    + " stable={" + summarizeRiderForDebug(rider) + "}";

            // Parity branch:
            // - If the rider has a live transformed visual, render that species directly on the rider.
            // - Otherwise, fall back to the static rider-skin path used by non-transformed riders.
            boolean riderTransformed = isRiderTransformed(client, rider);
            debugLastRiderVisualState = summarizeRiderVisualForDebug(client, rider, riderTransformed);

            // A transformed rider draws only its surrogate; armor and held items are drawn only on
            // the static skin path.
            if (riderTransformed) {
                long pocketmorph$transformedBodyStart = PerfDebugProfiler.begin();
                boolean transformedRendered = renderMountedTransformedRider(
                        client,
                        rider,
                        hostBodyYaw,
                        tickDelta,
                        matrices,
                        vertexConsumers,
                        light
                );
                PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_BODY, pocketmorph$transformedBodyStart);
                // A failed transformed render does not fall back to the static skin, so the rider
                // is not drawn this frame.
                if (!transformedRendered) {
                    debugTransformedRiderBodySkips++;
                    debugLastStaticSkinRender = "skip transformed mounted rider body; " + debugLastRiderVisualState;
                    debugLastHeldItemRender = "skip transformed mounted rider held items; " + debugLastRiderVisualState;
                }
            } else {
                long pocketmorph$staticBodyStart = PerfDebugProfiler.begin();
                boolean staticBodyRendered = renderStaticSkinRiderModel(
                        rider,
                        hostBodyYaw,
                        tickDelta,
                        matrices,
                        vertexConsumers,
                        light
                );
                PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_STATIC_BODY, pocketmorph$staticBodyStart);

                // Armor and held items reuse the static body transform, so they are drawn only
                // when the body was drawn.
                if (staticBodyRendered) {
                    long pocketmorph$armorStart = PerfDebugProfiler.begin();
                    renderMountedArmorOverlay(rider, hostBodyYaw, tickDelta, matrices, vertexConsumers, light);
                    PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_ARMOR, pocketmorph$armorStart);

                    long pocketmorph$heldItemStart = PerfDebugProfiler.begin();
                    renderMountedHeldItems(client, rider, hostBodyYaw, matrices, vertexConsumers, light);
                    PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_HELD_ITEMS, pocketmorph$heldItemStart);

                } else {
                    debugStaticSkinRenderFallbacks++;
                    debugHeldItemRenderSkips++;
                    debugLastHeldItemRender = "skip held items because static rider body did not render; rider="
                            + playerDebugName(rider);
                    debugArmorRenderSkips++;
                    debugLastArmorRender = "skip armor because static rider body did not render; rider="
                            + playerDebugName(rider);
                }
            }

            // Reached whenever no exception escaped, including the skip branches above, so
            // successes count completed passes rather than drawn bodies.
            debugManualRenderSuccesses++;
        } catch (Throwable throwable) {
            debugLastManualRender = debugLastManualRender
                    + " renderThrowable=" + throwable.getClass().getName() + ":" + throwable.getMessage();
        } finally {
            // Restoring the rider's fields first and popping the matrix last returns both the
            // rider entity and the matrix stack to their state before the try.
            long pocketmorph$mountedRestoreStart = PerfDebugProfiler.begin();
            restoreRiderRenderSnapshot(rider, snapshot);
            MANUAL_RENDER_HEAD_ANGLES.remove();
            MANUAL_RENDER_CONTEXT.remove();
            MANUAL_RENDER_RIDERS.remove(rider.method_5667());
            matrices.method_22909();
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_RESTORE, pocketmorph$mountedRestoreStart);
        }
    }

    /**
     * Works out the rider's head angles relative to riderBodyYaw. With a snapshot it always
     * computes fresh values, which happens once per manual render. Without one it returns the
     * angles cached for the current manual render, or reads the rider's live fields when no cache
     * exists.
     */
    private static RiderHeadRenderAngles resolveMountedRiderHeadAngles(
            @Nullable class_742 rider,
            @Nullable RiderRenderSnapshot snapshot,
            float riderBodyYaw,
            float tickDelta
    ) {
        if (rider == null) {
            return new RiderHeadRenderAngles(0.0F, 0.0F, "null-rider");
        }

        RiderHeadRenderAngles cached = MANUAL_RENDER_HEAD_ANGLES.get();
        if (cached != null && snapshot == null) {
            return cached;
        }

        // tickDelta is clamped to 0..1 so a value outside the frame cannot extrapolate past the
        // current angle.
        float clampedTickDelta = class_3532.method_15363(tickDelta, 0.0F, 1.0F);
        float prevHeadYaw = snapshot != null ? snapshot.prevHeadYaw() : rider.field_6259;
        float currentHeadYaw = snapshot != null ? snapshot.headYaw() : rider.field_6241;
        float prevPitch = snapshot != null ? snapshot.prevPitch() : rider.field_6004;
        float currentPitch = snapshot != null ? snapshot.pitch() : rider.method_36455();

        // Local riders interpolate between the previous and current head angles;
        // remote riders use the current values as-is.
        boolean localRider = isLocalClientPlayer(rider);
        float resolvedHeadYaw = localRider
                ? lerpAngleDegrees(clampedTickDelta, prevHeadYaw, currentHeadYaw)
                : currentHeadYaw;
        float resolvedPitch = localRider
                ? class_3532.method_16439(clampedTickDelta, prevPitch, currentPitch)
                : currentPitch;

        // Example: a resolved head yaw of 100 with a body yaw of 0 gives 100, which is clamped to
        // 75; a resolved pitch of -80 is clamped to -60.
        float relativeHeadYaw = class_3532.method_15363(
                class_3532.method_15393(resolvedHeadYaw - riderBodyYaw),
                -RIDER_HEAD_YAW_LIMIT_DEGREES,
                RIDER_HEAD_YAW_LIMIT_DEGREES
        );
        float pitch = class_3532.method_15363(resolvedPitch, -RIDER_HEAD_PITCH_LIMIT_DEGREES, RIDER_HEAD_PITCH_LIMIT_DEGREES);
        String mode = localRider
                ? "localSnapshotInterpolated"
                : "remoteCurrentSnapshotNoInterp";
        RiderHeadRenderAngles angles = new RiderHeadRenderAngles(relativeHeadYaw, pitch, mode);
        // Only calls with a snapshot are counted and logged, so repeated reads of the cache leave
        // the smoothing debug line alone.
        if (snapshot != null) {
            debugRiderHeadSmoothingUses++;
            debugLastRiderHeadSmoothing = "rider=" + playerDebugName(rider)
                    + " tickDelta=" + round3(clampedTickDelta)
                    + " mode=" + mode
                    + " prevHeadYaw=" + round3(prevHeadYaw)
                    + " currentHeadYaw=" + round3(currentHeadYaw)
                    + " resolvedHeadYaw=" + round3(resolvedHeadYaw)
                    + " relHeadYaw=" + round3(relativeHeadYaw)
                    + " prevPitch=" + round3(prevPitch)
                    + " currentPitch=" + round3(currentPitch)
                    + " resolvedPitch=" + round3(resolvedPitch)
                    + " pitch=" + round3(pitch);
        }
        return angles;
    }

    /**
     * Adds a tickDelta fraction of the method_15393 result of end minus start to start. Example:
     * start 10, end 30 and tickDelta 0.25 give 15.
     */
    private static float lerpAngleDegrees(float tickDelta, float start, float end) {
        return start + tickDelta * class_3532.method_15393(end - start);
    }

    /**
     * Compares the player's UUID with the client's current player; any exception counts as not
     * local.
     */
    private static boolean isLocalClientPlayer(@Nullable class_742 player) {
        if (player == null) {
            return false;
        }
        try {
            class_310 client = class_310.method_1551();
            return client != null
                    && client.field_1724 != null
                    && player.method_5667().equals(client.field_1724.method_5667());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The walk-animation values are read by reflection through readFloatField, which tries a
     * readable name and then an alternate field name; a field that cannot be read is stored as 0.
     */
    private static RiderRenderSnapshot captureRiderRenderSnapshot(class_742 rider) {
        return new RiderRenderSnapshot(
                rider.method_18376(),
                rider.method_5624(),
                rider.method_5681(),
                rider.field_6252,
                rider.field_6279,
                rider.field_6251,
                rider.field_6229,
                rider.method_18798(),
                rider.method_19538(),
                rider.field_6014,
                rider.field_6036,
                rider.field_5969,
                rider.field_6038,
                rider.field_5971,
                rider.field_5989,
                rider.method_36454(),
                rider.field_5982,
                rider.method_36455(),
                rider.field_6004,
                rider.field_6283,
                rider.field_6220,
                rider.field_6241,
                rider.field_6259,
                readFloatField(rider.field_42108, "prevSpeed", "field_23238"),
                readFloatField(rider.field_42108, "speed", "field_23240"),
                readFloatField(rider.field_42108, "pos", "field_23239")
        );
    }

    /**
     * Changes the live rider entity for one manual render, so restoreRiderRenderSnapshot must run
     * afterwards. All yaw values are set to the host's forward yaw, and every previous-tick value
     * is made equal to the current one, so interpolating between them gives the same pose for any
     * tickDelta.
     */
    private static void applyStableMountedRiderRenderState(class_742 rider, float mountForwardYaw) {
        if (rider == null) {
            return;
        }

        // Stable temporary render state only.
        // This is done through render-time translation, then restored.
        rider.method_18380(class_4050.field_18076);
        rider.method_5728(false);
        rider.method_5796(false);
        // Velocity is zeroed along with the sprint and swim flags, so nothing reads the rider as
        // moving.
        rider.method_18799(class_243.field_1353);

        // Neutralize vanilla's mount-yaw lock application by pinning rider yaw/body
        // to the current host forward direction while the temp model is rendered.
        rider.method_36456(mountForwardYaw);
        rider.field_5982 = mountForwardYaw;
        rider.field_6283 = mountForwardYaw;
        rider.field_6220 = mountForwardYaw;

        // Also pin positional interpolation so vanilla does not smear old movement/turn state.
        class_243 stablePos = rider.method_19538();
        rider.field_6014 = stablePos.field_1352;
        rider.field_6036 = stablePos.field_1351;
        rider.field_5969 = stablePos.field_1350;
        rider.field_6038 = stablePos.field_1352;
        rider.field_5971 = stablePos.field_1351;
        rider.field_5989 = stablePos.field_1350;
        // yaw now equals mountForwardYaw, so prevYaw keeps that value; prevPitch and the previous
        // body and head yaw are copied from their current values.
        float yaw = rider.method_36454();
        float pitch = rider.method_36455();
        rider.field_5982 = yaw;
        rider.field_6004 = pitch;
        rider.field_6220 = rider.field_6283;
        rider.field_6259 = rider.field_6241;

        // Hand-swing state is cleared so the arms do not animate mid-swing.
        rider.field_6252 = false;
        rider.field_6279 = 0;
        rider.field_6251 = 0.0F;
        rider.field_6229 = 0.0F;

        try {
            // Force-still the walk-animation state used by player models.
            rider.field_42108.method_48567(0.0F);
            forceFloatField(rider.field_42108, 0.0F, "prevSpeed", "field_23238");
            forceFloatField(rider.field_42108, 0.0F, "speed", "field_23240");
            forceFloatField(rider.field_42108, 0.0F, "pos", "field_23239");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes back every field captured by captureRiderRenderSnapshot; null arguments do nothing.
     */
    private static void restoreRiderRenderSnapshot(class_742 rider, RiderRenderSnapshot snapshot) {
        if (rider == null || snapshot == null) {
            return;
        }

        rider.method_18380(snapshot.pose());
        rider.method_5728(snapshot.sprinting());
        rider.method_5796(snapshot.swimming());
        rider.method_18799(snapshot.velocity());
        // Position is written back too, along with the previous and last-render coordinates below.
        rider.method_33574(snapshot.position());

        rider.field_6014 = snapshot.prevX();
        rider.field_6036 = snapshot.prevY();
        rider.field_5969 = snapshot.prevZ();
        rider.field_6038 = snapshot.lastRenderX();
        rider.field_5971 = snapshot.lastRenderY();
        rider.field_5989 = snapshot.lastRenderZ();

        rider.method_36456(snapshot.yaw());
        rider.field_5982 = snapshot.prevYaw();
        rider.method_36457(snapshot.pitch());
        rider.field_6004 = snapshot.prevPitch();
        rider.field_6283 = snapshot.bodyYaw();
        rider.field_6220 = snapshot.prevBodyYaw();
        rider.field_6241 = snapshot.headYaw();
        rider.field_6259 = snapshot.prevHeadYaw();

        rider.field_6252 = snapshot.handSwinging();
        rider.field_6279 = snapshot.handSwingTicks();
        rider.field_6251 = snapshot.handSwingProgress();
        rider.field_6229 = snapshot.lastHandSwingProgress();

        // The walk animation is restored first through method_48567 with the saved speed; the
        // three fields are then set directly, so the previous speed and the position match the
        // snapshot exactly.
        try {
            rider.field_42108.method_48567(snapshot.limbSpeed());
            forceFloatField(rider.field_42108, snapshot.limbPrevSpeed(), "prevSpeed", "field_23238");
            forceFloatField(rider.field_42108, snapshot.limbSpeed(), "speed", "field_23240");
            forceFloatField(rider.field_42108, snapshot.limbPos(), "pos", "field_23239");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records the entity under both identifiers. Each step has its own guard, so a failing UUID
     * read still records the numeric id.
     */
    private static void markMountedTransformedRiderSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return;
        }

        try {
            UUID uuid = entity.method_5667();
            if (uuid != null) {
                MOUNTED_TRANSFORMED_RIDER_SURROGATE_UUIDS.add(uuid);
            }
        } catch (Throwable ignored) {
        }

        try {
            MOUNTED_TRANSFORMED_RIDER_SURROGATE_IDS.add(entity.method_5628());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mirror of markMountedTransformedRiderSurrogate with the same guard for each identifier.
     */
    private static void unmarkMountedTransformedRiderSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return;
        }

        try {
            UUID uuid = entity.method_5667();
            if (uuid != null) {
                MOUNTED_TRANSFORMED_RIDER_SURROGATE_UUIDS.remove(uuid);
            }
        } catch (Throwable ignored) {
        }

        try {
            MOUNTED_TRANSFORMED_RIDER_SURROGATE_IDS.remove(entity.method_5628());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the renderer for the entity's class and asks the dispatcher only on a cache miss. A
     * null result is not cached, so the dispatcher is asked again next time. putIfAbsent keeps the
     * first renderer stored when two threads resolve the same class.
     */
    @Nullable
    private static class_897<? super class_1297> getCachedMountedTransformedRiderRenderer(
            class_898 dispatcher,
            class_1297 entity
    ) {
        if (dispatcher == null || entity == null) {
            return null;
        }

        Class<?> entityClass = entity.getClass();
        class_897<? super class_1297> cached = MOUNTED_TRANSFORMED_RIDER_RENDERER_CACHE.get(entityClass);
        if (cached != null) {
            PerfDebugProfiler.count(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_CACHED);
            return cached;
        }

        class_897<? super class_1297> resolved = dispatcher.method_3953(entity);
        if (resolved != null) {
            MOUNTED_TRANSFORMED_RIDER_RENDERER_CACHE.putIfAbsent(entityClass, resolved);
        }
        PerfDebugProfiler.count(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP_FULL);
        return resolved;
    }

    /**
     * Decides between the static-skin and transformed branches. Any synced remote disguise data
     * counts as transformed; otherwise only the local player with an active disguise does. An
     * exception in either check counts as not transformed.
     */
    private static boolean isRiderTransformed(@Nullable class_310 client, @Nullable class_742 rider) {
        if (rider == null) {
            return false;
        }

        // Authoritative path:
        // If the server has synced a live disguise for this player, trust the synced remote state first.
        try {
            SyncedDisguiseData remote = ClientDisguiseSyncManager.getRemoteState(rider.method_5667());
            if (remote != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Local-player fallback:
        try {
            return client != null
                    && client.field_1724 != null
                    && rider.method_5667().equals(client.field_1724.method_5667())
                    && PocketMorph.DISGUISE_STATE.hasDisguise();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Draws the rider as its disguise surrogate at the current matrix origin. It finds a surrogate
     * and render state from the local disguise (fast path, then full path) or from the remote
     * disguise manager, and pins the state to a still mounted pose. It then draws through
     * CustomRenderBridge or the dispatcher and restores the state in finally. It returns false
     * when nothing usable was found or when drawing threw.
     */
    private static boolean renderMountedTransformedRider(
            class_310 client,
            class_742 rider,
            float riderBodyYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        debugTransformedRiderRenderAttempts++;

        if (client == null || rider == null || matrices == null || vertexConsumers == null) {
            debugTransformedRiderRenderSkips++;
            debugLastTransformedRiderRender = "skip null context rider=" + playerDebugName(rider);
            return false;
        }

        // Only a local rider goes through SurrogateDisguiseController; remote riders go straight
        // to the remote lookup.
        boolean localRider = client.field_1724 != null && rider.method_5667().equals(client.field_1724.method_5667());
        class_1297 entity = null;
        SurrogateDisguiseController.RenderState renderState = null;
        String source = "none";

        long pocketmorph$resolveLocalStart = PerfDebugProfiler.begin();
        try {
            // FAST PATH:
            // When the local player is the rider, use the existing disguise surrogate
            // and its render state directly.
            if (localRider && PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
                class_1297 candidate = SurrogateDisguiseController.INSTANCE.getSurrogate();
                SurrogateDisguiseController.RenderState candidateState =
                        SurrogateDisguiseController.INSTANCE.getRenderState();
                if (candidate != null && candidateState != null) {
                    // capture refreshes the shared render state from the rider before the snapshot
                    // is taken, so the later restore returns the state to this fresh capture
                    // rather than to older values.
                    candidateState.capture(rider);
                    entity = candidate;
                    renderState = candidateState;
                    source = "localSurrogateFastMounted";
                    PerfDebugProfiler.count(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FAST);
                }
            }
        } catch (Throwable ignored) {
            entity = null;
            renderState = null;
            source = "localSurrogateFastMountedError";
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL, pocketmorph$resolveLocalStart);
        }

        // SAFE FALLBACK:
        // If the fast path cannot resolve, use the full local surrogate resolver.
        if ((entity == null || renderState == null) && localRider) {
            long pocketmorph$resolveLocalFullStart = PerfDebugProfiler.begin();
            try {
                if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
                    entity = SurrogateDisguiseController.INSTANCE.getRenderableEntity(rider, tickDelta);
                    renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
                    source = "localSurrogateFullFallback";
                    PerfDebugProfiler.count(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL);
                }
            } catch (Throwable ignored) {
                entity = null;
                renderState = null;
                source = "localSurrogateFullFallbackError";
            } finally {
                PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESOLVE_LOCAL_FULL_TIME, pocketmorph$resolveLocalFullStart);
            }
        }

        // The remote lookup is also tried for a local rider when both local paths found nothing.
        if (entity == null || renderState == null) {
            long pocketmorph$resolveRemoteStart = PerfDebugProfiler.begin();
            try {
                entity = RemoteDisguiseRenderManager.getRenderableEntity(rider, tickDelta);
                renderState = RemoteDisguiseRenderManager.getRenderStateForPlayer(rider.method_5667());
                source = "remoteSurrogate";
            } catch (Throwable ignored) {
                entity = null;
                renderState = null;
                source = "remoteSurrogateError";
            } finally {
                PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESOLVE_REMOTE, pocketmorph$resolveRemoteStart);
            }
        }

        // method_37908 must return the same instance for the surrogate and for the rider; a
        // surrogate from another instance is rejected.
        if (entity == null || renderState == null || entity.method_37908() != rider.method_37908()) {
            debugTransformedRiderRenderSkips++;
            debugLastTransformedRiderRender = "skip unresolved transformed rider surrogate"
                    + " rider=" + playerDebugName(rider)
                    + " localRider=" + localRider
                    + " source=" + source
                    + " entity=" + entityDebugName(entity)
                    + " renderState=" + (renderState == null ? "null" : "present")
                    + " riderVisual={" + debugLastRiderVisualState + "}";
            return false;
        }

        long pocketmorph$stateSnapshotStart = PerfDebugProfiler.begin();
        // The snapshot is taken before any change, so finally can restore the state even if the
        // lock, the renderer lookup or the draw fails.
        RenderStateSnapshot stateSnapshot = captureRenderStateSnapshot(renderState);
        PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_STATE_SNAPSHOT, pocketmorph$stateSnapshotStart);
        matrices.method_22903();
        try {
            long pocketmorph$applyLockStart = PerfDebugProfiler.begin();
            // Do NOT mutate the rider's own vanilla state here.
            // Only pin the temporary transformed surrogate state used for mounted rendering.
            applyMountedTransformedRiderRenderState(renderState, rider, riderBodyYaw);
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_APPLY_LOCK, pocketmorph$applyLockStart);

            // An early return here still runs finally, which restores the render state and pops
            // the matrix.
            class_898 dispatcher = client.method_1561();
            if (dispatcher == null) {
                debugTransformedRiderRenderSkips++;
                debugLastTransformedRiderRender = "skip dispatcher=null rider=" + playerDebugName(rider);
                return false;
            }

            long pocketmorph$rendererLookupStart = PerfDebugProfiler.begin();
            // The renderer may be null; it is still handed to CustomRenderBridge, and a false
            // result leads to the dispatcher fallback.
            class_897<? super class_1297> renderer = getCachedMountedTransformedRiderRenderer(dispatcher, entity);
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RENDERER_LOOKUP, pocketmorph$rendererLookupStart);

            // The surrogate is marked only during the draw, so code reached from the renderer can
            // recognise it through isMountedTransformedRiderSurrogate; unmarking in finally keeps
            // the mark from outliving a draw that throws.
            markMountedTransformedRiderSurrogate(entity);
            boolean rendered;
            try {
                long pocketmorph$bridgeStart = PerfDebugProfiler.begin();
                rendered = CustomRenderBridge.render(
                        renderer,
                        entity,
                        renderState,
                        tickDelta,
                        matrices,
                        vertexConsumers,
                        light
                );
                PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_BRIDGE, pocketmorph$bridgeStart);
                if (!rendered) {
                    long pocketmorph$fallbackStart = PerfDebugProfiler.begin();
                    // The fallback draws through the dispatcher at zero offset, because the matrix
                    // is already at the seat, and uses the rider's body yaw.
                    dispatcher.method_3954(entity, 0.0D, 0.0D, 0.0D, riderBodyYaw, tickDelta, matrices, vertexConsumers, light);
                    PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_FALLBACK, pocketmorph$fallbackStart);
                }
            } finally {
                unmarkMountedTransformedRiderSurrogate(entity);
            }

            // Counted as a success whether the bridge or the dispatcher fallback drew the
            // surrogate.
            debugTransformedRiderRenderSuccesses++;
            debugLastTransformedRiderRender = "success rider=" + playerDebugName(rider)
                    + " source=" + source
                    + " entity=" + entityDebugName(entity)
                    + " bodyYaw=" + round3(riderBodyYaw)
                    + " localRider=" + localRider
                    + " bridgeRendered=" + rendered
                    + " mountedPoseLock=true"
                    + " stateSpecies=" + (renderState.disguiseSpecies == null ? "null" : renderState.disguiseSpecies)
                    + " moving=" + renderState.moving
                    + " swimming=" + renderState.swimming
                    + " flying=" + renderState.flying
                    + " limbSpeed=" + round3(renderState.limbSpeed);
            debugLastStaticSkinRender = "rendered transformed mounted rider Pokemon; " + debugLastTransformedRiderRender;
            debugLastHeldItemRender = "skip held items for transformed mounted rider; transformed Pokemon render active";

            return true;
        } catch (Throwable throwable) {
            debugTransformedRiderRenderFailures++;
            debugLastTransformedRiderRender = "failed rider=" + playerDebugName(rider)
                    + " source=" + source
                    + " entity=" + entityDebugName(entity)
                    + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return false;
        } finally {
            long pocketmorph$restoreStateStart = PerfDebugProfiler.begin();
            restoreRenderStateSnapshot(renderState, stateSnapshot);
            matrices.method_22909();
            PerfDebugProfiler.record(PerfDebugProfiler.MOUNTED_RIDER_TRANSFORMED_RESTORE_STATE, pocketmorph$restoreStateStart);
        }
    }

    /**
     * Overwrites the shared render state with a still, grounded, standing pose facing
     * riderBodyYaw. Previous values equal current ones, so any interpolation the renderer does
     * between them gives the same result.
     */
    private static void applyMountedTransformedRiderRenderState(
            SurrogateDisguiseController.RenderState state,
            class_742 rider,
            float riderBodyYaw
    ) {
        if (state == null || rider == null) {
            return;
        }

        state.yaw = riderBodyYaw;
        state.prevYaw = riderBodyYaw;
        state.bodyYaw = riderBodyYaw;
        state.prevBodyYaw = riderBodyYaw;

        // Read head angles without tickDelta interpolation; a cached value from the
        // current manual render pass is reused when present.
        RiderHeadRenderAngles headAngles = resolveMountedRiderHeadAngles(rider, null, riderBodyYaw, 1.0F);
        // Example: a body yaw of 90 and a relative head yaw of -30 give a headYaw of 60.
        state.headYaw = riderBodyYaw + headAngles.relativeHeadYaw();
        state.prevHeadYaw = state.headYaw;
        state.pitch = headAngles.pitch();
        state.prevPitch = state.pitch;

        state.moving = false;
        state.sprinting = false;
        state.sneaking = false;
        state.swimming = false;
        state.touchingWater = false;
        state.submerged = false;
        state.flying = false;
        // The ground flag is set and every movement flag is cleared, so the model shows no fall,
        // swim or walk animation.
        state.onGround = true;

        state.movement = 0.0F;
        state.limbPrevSpeed = 0.0F;
        state.limbSpeed = 0.0F;
        state.limbPos = 0.0F;
        state.velocity = class_243.field_1353;

        // Pin a standing pose so the model does not react to airborne/swim state.
        state.pose = class_4050.field_18076;
    }

    /**
     * A null state gives a null snapshot, which restoreRenderStateSnapshot treats as nothing to
     * restore.
     */
    private static RenderStateSnapshot captureRenderStateSnapshot(@Nullable SurrogateDisguiseController.RenderState state) {
        if (state == null) {
            return null;
        }

        return new RenderStateSnapshot(
                state.onGround,
                state.touchingWater,
                state.submerged,
                state.swimming,
                state.flying,
                state.moving,
                state.sprinting,
                state.sneaking,
                state.yaw,
                state.prevYaw,
                state.pitch,
                state.prevPitch,
                state.bodyYaw,
                state.prevBodyYaw,
                state.headYaw,
                state.prevHeadYaw,
                state.movement,
                state.entityAge,
                state.limbPrevSpeed,
                state.limbSpeed,
                state.limbPos,
                state.x,
                state.y,
                state.z,
                state.prevX,
                state.prevY,
                state.prevZ,
                state.velocity,
                state.pose
        );
    }

    /**
     * Restores every snapshotted field. A null velocity or pose in the snapshot falls back to the
     * zero vector or the standing pose instead of being written as null.
     */
    private static void restoreRenderStateSnapshot(
            @Nullable SurrogateDisguiseController.RenderState state,
            @Nullable RenderStateSnapshot snapshot
    ) {
        if (state == null || snapshot == null) {
            return;
        }

        state.onGround = snapshot.onGround();
        state.touchingWater = snapshot.touchingWater();
        state.submerged = snapshot.submerged();
        state.swimming = snapshot.swimming();
        state.flying = snapshot.flying();
        state.moving = snapshot.moving();
        state.sprinting = snapshot.sprinting();
        state.sneaking = snapshot.sneaking();
        state.yaw = snapshot.yaw();
        state.prevYaw = snapshot.prevYaw();
        state.pitch = snapshot.pitch();
        state.prevPitch = snapshot.prevPitch();
        state.bodyYaw = snapshot.bodyYaw();
        state.prevBodyYaw = snapshot.prevBodyYaw();
        state.headYaw = snapshot.headYaw();
        state.prevHeadYaw = snapshot.prevHeadYaw();
        state.movement = snapshot.movement();
        state.entityAge = snapshot.entityAge();
        state.limbPrevSpeed = snapshot.limbPrevSpeed();
        state.limbSpeed = snapshot.limbSpeed();
        state.limbPos = snapshot.limbPos();
        state.x = snapshot.x();
        state.y = snapshot.y();
        state.z = snapshot.z();
        state.prevX = snapshot.prevX();
        state.prevY = snapshot.prevY();
        state.prevZ = snapshot.prevZ();
        state.velocity = snapshot.velocity() == null ? class_243.field_1353 : snapshot.velocity();
        state.pose = snapshot.pose() == null ? class_4050.field_18076 : snapshot.pose();
    }

    /**
     * Draws vanilla armor over the static rider body in the same body-yaw frame. Each non-empty
     * slot whose item maps to a vanilla armor texture is drawn in its own pass of the shared armor
     * model, showing only that slot's parts.
     */
    private static void renderMountedArmorOverlay(
            class_742 rider,
            float riderBodyYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (rider == null || matrices == null || vertexConsumers == null) {
            debugArmorRenderSkips++;
            debugLastArmorRender = "skip null context rider=" + playerDebugName(rider);
            return;
        }

        class_1799 head = safeStack(rider.method_6118(class_1304.field_6169));
        class_1799 chest = safeStack(rider.method_6118(class_1304.field_6174));
        class_1799 legs = safeStack(rider.method_6118(class_1304.field_6172));
        class_1799 feet = safeStack(rider.method_6118(class_1304.field_6166));

        // When all slots are empty, the method returns before the model is built or any matrix is
        // touched.
        if (head.method_7960() && chest.method_7960() && legs.method_7960() && feet.method_7960()) {
            debugArmorRenderSkips++;
            debugLastArmorRender = "skip empty armor rider=" + playerDebugName(rider);
            return;
        }

        StaticMountedRiderArmorModel model = getStaticArmorModel(rider);
        if (model == null) {
            debugArmorRenderSkips++;
            debugLastArmorRender = "skip static armor model unavailable"
                    + " rider=" + playerDebugName(rider)
                    + " slim=" + usesSlimSkin(rider);
            return;
        }

        // During a manual render the cached head angles are returned, so the helmet follows the
        // same head rotation as the skin.
        RiderHeadRenderAngles headAngles = resolveMountedRiderHeadAngles(rider, null, riderBodyYaw, tickDelta);
        float headYaw = headAngles.relativeHeadYaw();
        float headPitch = headAngles.pitch();
        int rendered = 0;
        int unsupported = 0;

        matrices.method_22903();
        try {
            // Uses the same body-yaw rotation, flip and 1.501 drop as renderStaticSkinRiderModel,
            // so the armor parts line up with the skin parts.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - riderBodyYaw));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_22904(0.0D, -1.501D, 0.0D);

            // Visibility flags per slot: head parts for the helmet, body and arms for the
            // chestplate, legs on the second texture layer for leggings, and legs on the first
            // layer for boots.
            RenderArmorResult headResult = renderMountedArmorSlot(model, head, false, true, false, false, false,
                    headYaw, headPitch, matrices, vertexConsumers, light);
            RenderArmorResult chestResult = renderMountedArmorSlot(model, chest, false, false, true, false, false,
                    headYaw, headPitch, matrices, vertexConsumers, light);
            RenderArmorResult legResult = renderMountedArmorSlot(model, legs, true, false, false, true, false,
                    headYaw, headPitch, matrices, vertexConsumers, light);
            RenderArmorResult feetResult = renderMountedArmorSlot(model, feet, false, false, false, false, true,
                    headYaw, headPitch, matrices, vertexConsumers, light);

            rendered = headResult.rendered() + chestResult.rendered() + legResult.rendered() + feetResult.rendered();
            unsupported = headResult.unsupported() + chestResult.unsupported() + legResult.unsupported() + feetResult.unsupported();
        } catch (Throwable throwable) {
            debugArmorRenderFailures++;
            debugLastArmorRender = "failed rider=" + playerDebugName(rider)
                    + " head=" + describeStack(head)
                    + " chest=" + describeStack(chest)
                    + " legs=" + describeStack(legs)
                    + " feet=" + describeStack(feet)
                    + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return;
        } finally {
            matrices.method_22909();
        }

        // Example: a vanilla helmet plus a chestplate from another namespace gives rendered 1 and
        // unsupported 1, so successes and skips each grow by 1. A single unsupported piece alone
        // gives rendered 0, so skips grow by 2.
        if (rendered > 0) {
            debugArmorRenderSuccesses += rendered;
        } else {
            debugArmorRenderSkips++;
        }
        if (unsupported > 0) {
            debugArmorRenderSkips += unsupported;
        }

        debugLastArmorRender = "rider=" + playerDebugName(rider)
                + " renderedPieces=" + rendered
                + " unsupportedPieces=" + unsupported
                + " head=" + describeStack(head)
                + " chest=" + describeStack(chest)
                + " legs=" + describeStack(legs)
                + " feet=" + describeStack(feet)
                + " slim=" + usesSlimSkin(rider);
    }

    private record RenderArmorResult(int rendered, int unsupported) {
    }

    /**
     * Draws one armor slot. An empty stack counts as neither drawn nor unsupported; an item with
     * no vanilla armor texture counts as unsupported and draws nothing.
     */
    private static RenderArmorResult renderMountedArmorSlot(
            StaticMountedRiderArmorModel model,
            class_1799 stack,
            boolean leggingsLayer,
            boolean showHead,
            boolean showChest,
            boolean showLegs,
            boolean showFeet,
            float headYaw,
            float headPitch,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (stack == null || stack.method_7960()) {
            return new RenderArmorResult(0, 0);
        }

        // Only non-empty slots count as attempts.
        debugArmorRenderAttempts++;
        class_2960 texture = resolveVanillaArmorTexture(stack, leggingsLayer);
        if (texture == null) {
            return new RenderArmorResult(0, 1);
        }

        // Each slot fetches its own buffer for its texture; the model's visibility flags choose
        // which parts this pass shows.
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        model.render(matrices, vertices, light, headYaw, headPitch, showHead, showChest, showLegs, showFeet);
        return new RenderArmorResult(1, 0);
    }

    /**
     * Maps a vanilla armor item id to its texture path using the id alone, by cutting off the slot
     * suffix to leave the material name. Example: golden_helmet gives gold_layer_1, and
     * diamond_leggings with leggingsLayer gives diamond_layer_2. Ids outside the minecraft
     * namespace, unknown suffixes and any exception give null.
     */
    @Nullable
    private static class_2960 resolveVanillaArmorTexture(@Nullable class_1799 stack, boolean leggingsLayer) {
        if (stack == null || stack.method_7960()) {
            return null;
        }

        try {
            class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
            if (itemId == null || !"minecraft".equals(itemId.method_12836())) {
                return null;
            }

            String path = itemId.method_12832();
            String material = null;
            if (path.endsWith("_helmet")) {
                material = path.substring(0, path.length() - "_helmet".length());
            } else if (path.endsWith("_chestplate")) {
                material = path.substring(0, path.length() - "_chestplate".length());
            } else if (path.endsWith("_leggings")) {
                material = path.substring(0, path.length() - "_leggings".length());
            } else if (path.endsWith("_boots")) {
                material = path.substring(0, path.length() - "_boots".length());
            } else if ("turtle_helmet".equals(path) || "turtle_shell".equals(path)) {
                material = "turtle";
            }

            // An id that is only a suffix, such as _boots, leaves an empty material and gives
            // null.
            if (material == null || material.isEmpty()) {
                return null;
            }

            // Golden armor items map to the `gold_layer_*` armor textures.
            if ("golden".equals(material)) {
                material = "gold";
            }

            // leggingsLayer selects layer 2; every other slot uses layer 1.
            String texturePath = "textures/models/armor/" + material + "_layer_" + (leggingsLayer ? "2" : "1") + ".png";
            return class_2960.method_60655("minecraft", texturePath);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds the armor model for the rider's arm width on first use and then reuses it. A
     * construction failure is logged and returns null, and the field stays null, so the next call
     * tries again.
     */
    @Nullable
    private static StaticMountedRiderArmorModel getStaticArmorModel(class_742 rider) {
        boolean slim = usesSlimSkin(rider);
        try {
            if (slim) {
                if (STATIC_SLIM_ARMOR_MODEL == null) {
                    STATIC_SLIM_ARMOR_MODEL = new StaticMountedRiderArmorModel(true);
                }
                return STATIC_SLIM_ARMOR_MODEL;
            }

            if (STATIC_WIDE_ARMOR_MODEL == null) {
                STATIC_WIDE_ARMOR_MODEL = new StaticMountedRiderArmorModel(false);
            }
            return STATIC_WIDE_ARMOR_MODEL;
        } catch (Throwable throwable) {
            debugLastArmorRender = "static armor model init failed slim=" + slim + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return null;
        }
    }

    /**
     * Draws the main-hand and off-hand items on the static body. When both hands are empty it
     * increments one skip counter and returns; otherwise each hand is tried on its own, so a
     * failure in one does not stop the other.
     */
    private static void renderMountedHeldItems(
            class_310 client,
            class_742 rider,
            float riderBodyYaw,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (client == null || rider == null || matrices == null || vertexConsumers == null) {
            debugHeldItemRenderSkips++;
            debugLastHeldItemRender = "skip null context rider=" + playerDebugName(rider);
            return;
        }

        class_1799 mainHand = safeStack(rider.method_6047());
        class_1799 offHand = safeStack(rider.method_6079());
        if (mainHand.method_7960() && offHand.method_7960()) {
            debugHeldItemRenderSkips++;
            debugLastHeldItemRender = "skip empty hands rider=" + playerDebugName(rider);
            return;
        }

        class_1306 mainArm = rider.method_6068();
        // The off arm is always the opposite of the main arm.
        class_1306 offArm = mainArm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;

        boolean mainSuccess = renderSingleMountedHeldItem(
                client,
                rider,
                mainHand,
                mainArm,
                false,
                riderBodyYaw,
                matrices,
                vertexConsumers,
                light
        );
        boolean offSuccess = renderSingleMountedHeldItem(
                client,
                rider,
                offHand,
                offArm,
                true,
                riderBodyYaw,
                matrices,
                vertexConsumers,
                light
        );

        debugLastHeldItemRender = "rider=" + playerDebugName(rider)
                + " main=" + describeStack(mainHand)
                + " mainArm=" + mainArm
                + " mainSuccess=" + mainSuccess
                + " off=" + describeStack(offHand)
                + " offArm=" + offArm
                + " offSuccess=" + offSuccess;
    }

    /**
     * Draws one stack in one hand inside its own matrix push, so one hand's transform does not
     * affect the other hand.
     */
    private static boolean renderSingleMountedHeldItem(
            class_310 client,
            class_742 rider,
            class_1799 stack,
            class_1306 arm,
            boolean offHand,
            float riderBodyYaw,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (stack.method_7960()) {
            return false;
        }

        debugHeldItemRenderAttempts++;
        matrices.method_22903();
        try {
            applyStaticRiderHeldItemTransform(matrices, riderBodyYaw, arm);

            class_918 itemRenderer = client.method_1480();
            // field_6182 is treated as the left arm here and in applyStaticRiderHeldItemTransform;
            // it selects display mode field_4323 and the leftHanded flag.
            class_811 mode = arm == class_1306.field_6182
                    ? class_811.field_4323
                    : class_811.field_4320;
            boolean leftHanded = arm == class_1306.field_6182;
            // Example: entity id 42 gives seed 1302 for the main hand and 1303 for the off hand,
            // so the two stacks get distinct seeds that stay the same from frame to frame.
            int seed = rider.method_5628() * 31 + (offHand ? 1 : 0);
            itemRenderer.method_23177(
                    rider,
                    stack,
                    mode,
                    leftHanded,
                    matrices,
                    vertexConsumers,
                    rider.method_37908(),
                    light,
                    class_4608.field_21444,
                    seed
            );

            debugHeldItemRenderSuccesses++;
            return true;
        } catch (Throwable throwable) {
            debugHeldItemRenderFailures++;
            debugLastHeldItemRender = "failed " + (offHand ? "off" : "main")
                    + " item=" + describeStack(stack)
                    + " arm=" + arm
                    + " rider=" + playerDebugName(rider)
                    + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return false;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Moves from the body frame to the hand of the pinned arm. The pivot (±5/16, 2/16) matches the
     * static model's arm pivot at x ±5, y 2 in sixteenths, and the first -36° rotation equals
     * pinArm's -0.2π pitch, so the item follows the raised arm. The later -90° and 180° turns and
     * the final (±1/16, 2/16, -10/16) shift place the item at the hand.
     */
    private static void applyStaticRiderHeldItemTransform(class_4587 matrices, float riderBodyYaw, class_1306 arm) {
        // This applies to the borrowed vanilla item renderer, so the absolute offsets are a
        // best-fit approximation for the static rider body.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - riderBodyYaw));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_22904(0.0D, -1.501D, 0.0D);

        boolean left = arm == class_1306.field_6182;
        double pivotX = (left ? 5.0D : -5.0D) / 16.0D;
        double pivotY = 0.125D;
        matrices.method_22904(pivotX, pivotY, 0.0D);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-36.0F));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_22904((left ? -1.0D : 1.0D) / 16.0D, 0.125D, -0.625D);
    }

    /**
     * Turns a null stack into the empty stack so callers can call method_7960 without a null
     * check.
     */
    private static class_1799 safeStack(@Nullable class_1799 stack) {
        return stack == null ? class_1799.field_8037 : stack;
    }

    /**
     * Formats a stack as the item followed by x and the count, so a stack of 16 ends in x16; a
     * null or empty stack gives empty.
     */
    private static String describeStack(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        return stack.method_7909() + "x" + stack.method_7947();
    }

    /**
     * Debug-only summary. remoteState and localDisguise are the two inputs isRiderTransformed
     * uses, shown next to its answer.
     */
    private static String summarizeRiderVisualForDebug(@Nullable class_310 client, @Nullable class_742 rider, boolean riderTransformed) {
        if (rider == null) {
            return "rider=null";
        }

        boolean remoteState = ClientDisguiseSyncManager.getRemoteState(rider.method_5667()) != null;
        boolean localDisguise = client != null
                && client.field_1724 != null
                && rider.method_5667().equals(client.field_1724.method_5667())
                && PocketMorph.DISGUISE_STATE.hasDisguise();

        return "rider=" + playerDebugName(rider)
                + " riderTransformed=" + riderTransformed
                + " remoteState=" + remoteState
                + " localDisguise=" + localDisguise
                + " main=" + describeStack(safeStack(rider.method_6047()))
                + " off=" + describeStack(safeStack(rider.method_6079()))
                + " armor=[head=" + describeStack(safeStack(rider.method_6118(class_1304.field_6169)))
                + ",chest=" + describeStack(safeStack(rider.method_6118(class_1304.field_6174)))
                + ",legs=" + describeStack(safeStack(rider.method_6118(class_1304.field_6172)))
                + ",feet=" + describeStack(safeStack(rider.method_6118(class_1304.field_6166)))
                + "] mainArm=" + rider.method_6068();
    }

    /**
     * Draws the rider as a static player model with the rider's own skin, facing riderBodyYaw,
     * with pinned arms and legs and a clamped head. It returns false without drawing when the skin
     * texture or the model is unavailable or when drawing throws; renderAttachedPassenger then
     * skips armor and held items.
     */
    private static boolean renderStaticSkinRiderModel(
            class_742 rider,
            float riderBodyYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        if (rider == null || matrices == null || vertexConsumers == null) {
            debugLastStaticSkinRender = "skip null rider/matrices/vertexConsumers rider=" + playerDebugName(rider);
            return false;
        }

        class_2960 texture = resolvePlayerSkinTexture(rider);
        if (texture == null) {
            debugLastStaticSkinRender = "skip texture unavailable rider=" + playerDebugName(rider);
            return false;
        }

        StaticMountedRiderModel model = getStaticRiderModel(rider);
        if (model == null) {
            debugLastStaticSkinRender = "skip static model unavailable rider=" + playerDebugName(rider)
                    + " slim=" + usesSlimSkin(rider);
            return false;
        }

        RiderHeadRenderAngles headAngles = resolveMountedRiderHeadAngles(rider, null, riderBodyYaw, tickDelta);
        // The raw values are only logged, so the debug line shows the unclamped angles beside the
        // clamped ones used for drawing.
        float rawHeadYaw = class_3532.method_15393(rider.field_6241 - riderBodyYaw);
        float rawHeadPitch = rider.method_36455();
        float headYaw = headAngles.relativeHeadYaw();
        float headPitch = headAngles.pitch();

        matrices.method_22903();
        try {
            // Use the static player model's render-space orientation.
            // Character models commonly render inverted unless this setup flip is applied.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - riderBodyYaw));
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            // With model parts measured in sixteenths of a block, a foot at model y 24 (1.5
            // blocks) lands 1.501 - 1.5 = 0.001 above the translated origin after the flip, and
            // the top of the head at model y -8 lands at 2.001.
            matrices.method_22904(0.0D, -1.501D, 0.0D);

            // Each call fetches the buffer for this rider's skin texture, so riders with different
            // skins draw into different buffers.
            class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(texture));
            model.render(matrices, vertices, light, headYaw, headPitch);

            debugStaticSkinRenderSuccesses++;
            debugLastStaticSkinRender = "success model=StaticMountedRiderModel"
                    + " texture=" + texture
                    + " slim=" + usesSlimSkin(rider)
                    + " rider=" + playerDebugName(rider)
                    + " bodyYaw=" + riderBodyYaw
                    + " rawHeadYawRel=" + rawHeadYaw
                    + " clampedHeadYawRel=" + headYaw
                    + " rawHeadPitch=" + rawHeadPitch
                    + " clampedHeadPitch=" + headPitch;
            return true;
        } catch (Throwable throwable) {
            debugLastStaticSkinRender = "failed model=StaticMountedRiderModel"
                    + " texture=" + texture
                    + " slim=" + usesSlimSkin(rider)
                    + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return false;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Builds and caches the skin model per arm width on first use, the same way
     * getStaticArmorModel does for armor.
     */
    @Nullable
    private static StaticMountedRiderModel getStaticRiderModel(class_742 rider) {
        boolean slim = usesSlimSkin(rider);
        try {
            if (slim) {
                if (STATIC_SLIM_RIDER_MODEL == null) {
                    STATIC_SLIM_RIDER_MODEL = new StaticMountedRiderModel(true);
                }
                return STATIC_SLIM_RIDER_MODEL;
            }

            if (STATIC_WIDE_RIDER_MODEL == null) {
                STATIC_WIDE_RIDER_MODEL = new StaticMountedRiderModel(false);
            }
            return STATIC_WIDE_RIDER_MODEL;
        } catch (Throwable throwable) {
            debugLastStaticSkinRender = "static model init failed slim=" + slim + " cause=" + throwable.getClass().getName() + ":" + throwable.getMessage();
            return null;
        }
    }

    /**
     * Reads slim from the rider's skin data by converting the comp_1629 value to lower-case text
     * and looking for slim; a failure or a null rider means wide arms.
     */
    private static boolean usesSlimSkin(class_742 rider) {
        if (rider == null) {
            return false;
        }

        try {
            Object model = rider.method_52814().comp_1629();
            String text = String.valueOf(model).toLowerCase(Locale.ROOT);
            return text.contains("slim");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Skin texture from the rider's skin data; any exception gives null, which makes the static
     * skin path skip.
     */
    @Nullable
    private static class_2960 resolvePlayerSkinTexture(class_742 rider) {
        if (rider == null) {
            return null;
        }

        try {
            return rider.method_52814().comp_1626();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Arms are pitched -0.2π radians, which is -36°.
     */
    private static void pinArm(class_630 part) {
        setPart(part, (float) (-Math.PI * 0.2d), 0.0f, 0.0f);
    }

    /**
     * The right leg is pitched -0.45π (-81°), yawed 0.1π (18°) and rolled 0.025π (4.5°);
     * pinLeftLeg mirrors the yaw and roll.
     */
    private static void pinRightLeg(class_630 part) {
        setPart(part, (float) (-Math.PI * 0.45d), (float) (Math.PI * 0.1d), (float) (Math.PI * 0.025d));
    }

    private static void pinLeftLeg(class_630 part) {
        setPart(part, (float) (-Math.PI * 0.45d), (float) (-Math.PI * 0.1d), (float) (-Math.PI * 0.025d));
    }

    /**
     * Writes the three rotation fields in radians; a null part is ignored.
     */
    private static void setPart(class_630 part, float pitch, float yaw, float roll) {
        if (part == null) {
            return;
        }
        part.field_3654 = pitch;
        part.field_3675 = yaw;
        part.field_3674 = roll;
    }

    /**
     * Copies the source part's transform onto the target, so an overlay layer follows the part it
     * covers.
     */
    private static void copyPart(class_630 source, class_630 target) {
        if (source == null || target == null) {
            return;
        }
        target.method_17138(source);
    }

    /**
     * Armor-only copy of the static rider's head, body, arms and legs, inflated so the armor sits
     * outside the skin. One instance per arm width is shared by all riders, and render sets
     * visibility and pose on every call, so no state carries over between slots or riders.
     */
    private static final class StaticMountedRiderArmorModel {
        private final class_630 root;
        private final class_630 head;
        private final class_630 body;
        private final class_630 rightArm;
        private final class_630 leftArm;
        private final class_630 rightLeg;
        private final class_630 leftLeg;

        /**
         * The part names looked up here must match the names given in createStaticArmorRoot.
         */
        private StaticMountedRiderArmorModel(boolean slim) {
            this.root = createStaticArmorRoot(slim);
            this.head = root.method_32086("head");
            this.body = root.method_32086("body");
            this.rightArm = root.method_32086("right_arm");
            this.leftArm = root.method_32086("left_arm");
            this.rightLeg = root.method_32086("right_leg");
            this.leftLeg = root.method_32086("left_leg");
        }

        private void render(
                class_4587 matrices,
                class_4588 vertices,
                int light,
                float headYaw,
                float headPitch,
                boolean showHead,
                boolean showChest,
                boolean showLegs,
                boolean showFeet
        ) {
            // Visibility is set on every call because the same model is reused for each slot; the
            // legs show for both leggings and boots.
            setVisible(root, true);
            setVisible(head, showHead);
            setVisible(body, showChest);
            setVisible(rightArm, showChest);
            setVisible(leftArm, showChest);
            setVisible(rightLeg, showLegs || showFeet);
            setVisible(leftLeg, showLegs || showFeet);

            // Converts degrees to radians: a 30° head yaw becomes about 0.524.
            setPart(head, headPitch * ((float) Math.PI / 180.0F), headYaw * ((float) Math.PI / 180.0F), 0.0F);
            setPart(body, 0.0F, 0.0F, 0.0F);
            pinArm(rightArm);
            pinArm(leftArm);
            pinRightLeg(rightLeg);
            pinLeftLeg(leftLeg);

            root.method_22699(matrices, vertices, light, class_4608.field_21444, -1);
        }

        private static class_630 createStaticArmorRoot(boolean slim) {
            class_5609 mesh = new class_5609();
            class_5610 root = mesh.method_32111();

            // Slim arms are 3 wide instead of 4. The right-arm box starts at -2 instead of -3, so
            // with its pivot at -5 the inner edge stays at x -4 against the body for both widths;
            // the left arm keeps its inner edge at x 4.
            int armWidth = slim ? 3 : 4;
            float rightArmX = slim ? -5.0F : -5.0F;
            float leftArmX = 5.0F;
            float rightArmCuboidX = slim ? -2.0F : -3.0F;
            float leftArmCuboidX = -1.0F;

            // Inflate armor overlay cubes so they sit cleanly over the base rider surface
            // without z-fighting against the underlying skin layer.
            class_5605 outer = new class_5605(0.75F);

            root.method_32117("head", class_5606.method_32108()
                    .method_32101(0, 0)
                    .method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, outer), class_5603.method_32090(0.0F, 0.0F, 0.0F));
            root.method_32117("body", class_5606.method_32108()
                    .method_32101(16, 16)
                    .method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer), class_5603.method_32090(0.0F, 0.0F, 0.0F));

            root.method_32117("right_arm", class_5606.method_32108()
                    .method_32101(40, 16)
                    .method_32098(rightArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer), class_5603.method_32090(rightArmX, 2.0F, 0.0F));
            root.method_32117("left_arm", class_5606.method_32108()
                    .method_32101(40, 16)
                    .method_32098(leftArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer), class_5603.method_32090(leftArmX, 2.0F, 0.0F));

            root.method_32117("right_leg", class_5606.method_32108()
                    .method_32101(0, 16)
                    .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), class_5603.method_32090(-1.9F, 12.0F, 0.0F));
            root.method_32117("left_leg", class_5606.method_32108()
                    .method_32101(0, 16)
                    .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), class_5603.method_32090(1.9F, 12.0F, 0.0F));

            // The UVs above are laid out on a 64 by 32 texture.
            return class_5607.method_32110(mesh, 64, 32).method_32109();
        }

        private static void setVisible(class_630 part, boolean visible) {
            if (part == null) {
                return;
            }
            part.field_3665 = visible;
        }
    }

    /**
     * Static player model with the base layers and the outer skin overlays (hat, jacket, sleeves,
     * pants) on a 64 by 64 skin. One instance per arm width is shared and re-posed on every
     * render.
     */
    private static final class StaticMountedRiderModel {
        private final class_630 root;
        private final class_630 head;
        private final class_630 hat;
        private final class_630 body;
        private final class_630 jacket;
        private final class_630 rightArm;
        private final class_630 leftArm;
        private final class_630 rightSleeve;
        private final class_630 leftSleeve;
        private final class_630 rightLeg;
        private final class_630 leftLeg;
        private final class_630 rightPants;
        private final class_630 leftPants;

        private StaticMountedRiderModel(boolean slim) {
            this.root = createStaticRiderRoot(slim);
            this.head = root.method_32086("head");
            this.hat = root.method_32086("hat");
            this.body = root.method_32086("body");
            this.jacket = root.method_32086("jacket");
            this.rightArm = root.method_32086("right_arm");
            this.leftArm = root.method_32086("left_arm");
            this.rightSleeve = root.method_32086("right_sleeve");
            this.leftSleeve = root.method_32086("left_sleeve");
            this.rightLeg = root.method_32086("right_leg");
            this.leftLeg = root.method_32086("left_leg");
            this.rightPants = root.method_32086("right_pants");
            this.leftPants = root.method_32086("left_pants");
        }

        private void render(class_4587 matrices, class_4588 vertices, int light, float headYaw, float headPitch) {
            setVisible(root, true);

            setPart(head, headPitch * ((float) Math.PI / 180.0F), headYaw * ((float) Math.PI / 180.0F), 0.0F);
            // The overlays copy the base parts' transforms after those are posed, so the hat turns
            // with the head and the sleeves and pants follow the pinned limbs.
            copyPart(head, hat);

            setPart(body, 0.0F, 0.0F, 0.0F);
            copyPart(body, jacket);

            pinArm(rightArm);
            pinArm(leftArm);
            pinRightLeg(rightLeg);
            pinLeftLeg(leftLeg);

            copyPart(rightArm, rightSleeve);
            copyPart(leftArm, leftSleeve);
            copyPart(rightLeg, rightPants);
            copyPart(leftLeg, leftPants);

            root.method_22699(matrices, vertices, light, class_4608.field_21444, -1);
        }

        private static class_630 createStaticRiderRoot(boolean slim) {
            class_5609 mesh = new class_5609();
            class_5610 root = mesh.method_32111();

            // Same slim geometry as the armor model: a 3-wide arm whose inner edge stays at x ±4.
            int armWidth = slim ? 3 : 4;
            float rightArmX = slim ? -5.0F : -5.0F;
            float leftArmX = 5.0F;
            float rightArmCuboidX = slim ? -2.0F : -3.0F;
            float leftArmCuboidX = -1.0F;

            root.method_32117("head", class_5606.method_32108()
                    .method_32101(0, 0)
                    .method_32097(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
            // Overlay boxes are inflated (0.5 for the hat, 0.25 for the other overlays) so they
            // sit just outside the base boxes.
            root.method_32117("hat", class_5606.method_32108()
                    .method_32101(32, 0)
                    .method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new class_5605(0.5F)), class_5603.method_32090(0.0F, 0.0F, 0.0F));

            root.method_32117("body", class_5606.method_32108()
                    .method_32101(16, 16)
                    .method_32097(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
            root.method_32117("jacket", class_5606.method_32108()
                    .method_32101(16, 32)
                    .method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new class_5605(0.25F)), class_5603.method_32090(0.0F, 0.0F, 0.0F));

            root.method_32117("right_arm", class_5606.method_32108()
                    .method_32101(40, 16)
                    .method_32097(rightArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F), class_5603.method_32090(rightArmX, 2.0F, 0.0F));
            root.method_32117("right_sleeve", class_5606.method_32108()
                    .method_32101(40, 32)
                    .method_32098(rightArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, new class_5605(0.25F)), class_5603.method_32090(rightArmX, 2.0F, 0.0F));

            root.method_32117("left_arm", class_5606.method_32108()
                    .method_32101(32, 48)
                    .method_32097(leftArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F), class_5603.method_32090(leftArmX, 2.0F, 0.0F));
            root.method_32117("left_sleeve", class_5606.method_32108()
                    .method_32101(48, 48)
                    .method_32098(leftArmCuboidX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, new class_5605(0.25F)), class_5603.method_32090(leftArmX, 2.0F, 0.0F));

            root.method_32117("right_leg", class_5606.method_32108()
                    .method_32101(0, 16)
                    .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(-1.9F, 12.0F, 0.0F));
            root.method_32117("right_pants", class_5606.method_32108()
                    .method_32101(0, 32)
                    .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new class_5605(0.25F)), class_5603.method_32090(-1.9F, 12.0F, 0.0F));

            root.method_32117("left_leg", class_5606.method_32108()
                    .method_32101(16, 48)
                    .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(1.9F, 12.0F, 0.0F));
            root.method_32117("left_pants", class_5606.method_32108()
                    .method_32101(0, 48)
                    .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new class_5605(0.25F)), class_5603.method_32090(1.9F, 12.0F, 0.0F));

            return class_5607.method_32110(mesh, 64, 64).method_32109();
        }

        private static void setVisible(class_630 part, boolean visible) {
            if (part == null) {
                return;
            }
            part.field_3665 = visible;
        }
    }

    /**
     * Debug hook that records one lock event with its inputs; it changes no render state.
     */
    public static void recordBipedModelLock(
            @Nullable class_1309 entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        debugBipedModelLocks++;
        debugLastBipedLock = "entity=" + livingDebugName(entity)
                + " limbAngle=" + limbAngle
                + " limbDistance=" + limbDistance
                + " animationProgress=" + animationProgress
                + " headYaw=" + headYaw
                + " headPitch=" + headPitch;
    }

    public static void recordPlayerModelLock(
            @Nullable class_1309 entity,
            String phase,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        // Any phase other than "tail", including null, counts as a head lock.
        if ("tail".equals(phase)) {
            debugPlayerModelTailLocks++;
        } else {
            debugPlayerModelHeadLocks++;
        }

        debugLastPlayerLock = "phase=" + phase
                + " entity=" + livingDebugName(entity)
                + " limbAngle=" + limbAngle
                + " limbDistance=" + limbDistance
                + " animationProgress=" + animationProgress
                + " headYaw=" + headYaw
                + " headPitch=" + headPitch;
    }

    /**
     * Builds the text lines of the ride debug report: the local player and perspective, the map
     * sizes, one line per active ride, the counters and the last-event strings, plus lines
     * supplied by the other managers.
     */
    public static List<String> buildRideDebugLines() {
        List<String> lines = new ArrayList<>();

        class_310 client = class_310.method_1551();
        class_742 local = client == null ? null : client.field_1724;
        // Pruning first keeps expired recent entries out of the sizes.
        pruneRecentRideCaches();

        lines.add("[PocketMorph] Ride debug:");
        lines.add("[PocketMorph] ride debug: local=" + playerDebugName(local)
                + " perspective=" + (client == null || client.field_1690 == null ? "n/a" : client.field_1690.method_31044())
                + " role=" + localRoleFor(local == null ? null : local.method_5667()));
        lines.add("[PocketMorph] ride debug: maps hosts=" + RIDES_BY_HOST.size()
                + " riders=" + RIDES_BY_RIDER.size()
                + " recentHosts=" + RECENT_RIDE_HOSTS.size()
                + " recentRiders=" + RECENT_RIDE_RIDERS.size()
                + " manualRenderSet=" + MANUAL_RENDER_RIDERS.size());
        lines.add("[PocketMorph] ride debug: lastServerRideStart=" + TransformedPlayerRidingManager.debugLastRideStartAttempt());

        // Host and rider are resolved from the client world; a player that is not loaded shows as
        // null.
        for (RideVisualState state : RIDES_BY_HOST.values()) {
            class_742 host = findClientPlayer(client, state.hostUuid());
            class_742 rider = findClientPlayer(client, state.riderUuid());
            boolean riderTransformed = isRiderTransformed(client, rider);

            lines.add("[PocketMorph] ride debug: activeRide host=" + playerDebugName(host)
                    + " rider=" + playerDebugName(rider)
                    + " seatLocator='" + state.seatLocator() + "'"
                    + " seatOffset=" + state.seatOffset()
                    + " hostLive={" + summarizeRiderForDebug(host) + "}"
                    + " riderLive={" + summarizeRiderForDebug(rider) + "}"
                    + " riderVisual={" + summarizeRiderVisualForDebug(client, rider, riderTransformed) + "}");
        }

        lines.add("[PocketMorph] ride debug: counters"
                + " manualAttempts=" + debugManualRenderAttempts
                + ", manualSuccess=" + debugManualRenderSuccesses
                + ", skipFirstPerson=" + debugSkipFirstPersonRider
                + ", skipMissingRider=" + debugSkipMissingRider
                + ", staticSkinSuccess=" + debugStaticSkinRenderSuccesses
                + ", staticSkinFallback=" + debugStaticSkinRenderFallbacks
                + ", transformedRiderBodySkips=" + debugTransformedRiderBodySkips
                + ", transformedRiderRenderAttempts=" + debugTransformedRiderRenderAttempts
                + ", transformedRiderRenderSuccess=" + debugTransformedRiderRenderSuccesses
                + ", transformedRiderRenderSkips=" + debugTransformedRiderRenderSkips
                + ", transformedRiderRenderFailures=" + debugTransformedRiderRenderFailures
                + ", suppressChecks=" + debugSuppressStandaloneChecks
                + ", suppressCancels=" + debugSuppressStandaloneCancels);

        lines.add("[PocketMorph] ride debug: counters"
                + " heldItemAttempts=" + debugHeldItemRenderAttempts
                + ", heldItemSuccess=" + debugHeldItemRenderSuccesses
                + ", heldItemSkips=" + debugHeldItemRenderSkips
                + ", heldItemFailures=" + debugHeldItemRenderFailures);

        lines.add("[PocketMorph] ride debug: counters"
                + " armorAttempts=" + debugArmorRenderAttempts
                + ", armorSuccess=" + debugArmorRenderSuccesses
                + ", armorSkips=" + debugArmorRenderSkips
                + ", armorFailures=" + debugArmorRenderFailures);

        lines.add("[PocketMorph] ride debug: counters"
                + " riderCameraAttempts=" + debugMountedRiderCameraAttempts
                + ", riderCameraSuccess=" + debugMountedRiderCameraSuccesses
                + ", riderCameraLocator=" + debugMountedRiderCameraLocatorSuccesses
                + ", riderCameraFallback=" + debugMountedRiderCameraFallbacks
                + ", riderCameraSkips=" + debugMountedRiderCameraSkips);

        lines.add("[PocketMorph] ride debug: counters"
                + " forcePoseChecks=" + debugForcePoseChecks
                + ", forcePoseHits=" + debugForcePoseHits
                + ", bipedModelLocks=" + debugBipedModelLocks
                + ", playerModelHeadLocks=" + debugPlayerModelHeadLocks
                + ", playerModelTailLocks=" + debugPlayerModelTailLocks
                + ", locatorTranslations=" + debugLocatorTranslationSuccesses
                + ", fallbackTranslations=" + debugFallbackTranslationUses);

        lines.add("[PocketMorph] ride debug: lastStaticSkinRender=" + debugLastStaticSkinRender);
        lines.add("[PocketMorph] ride debug: lastHeldItemRender=" + debugLastHeldItemRender);
        lines.add("[PocketMorph] ride debug: lastArmorRender=" + debugLastArmorRender);
        lines.add("[PocketMorph] ride debug: lastRiderVisualState=" + debugLastRiderVisualState);
        lines.add("[PocketMorph] ride debug: lastMountedRiderCamera=" + debugLastMountedRiderCamera);
        lines.add("[PocketMorph] ride debug: lastTransformedRiderRender=" + debugLastTransformedRiderRender);
        lines.add(RemoteDisguiseRenderManager.buildRideHostIdleGuardDebugLine());
        lines.add(RemoteDisguiseRenderManager.buildRemoteSandSpecialDebugLine());
        lines.add(RemoteSandSpecialAnimationRegistry.buildDebugLine());
        lines.add("[PocketMorph] ride debug: lastManualRender=" + debugLastManualRender);
        lines.add("[PocketMorph] ride debug: lastSuppression=" + debugLastSuppression);
        lines.add("[PocketMorph] ride debug: lastForcePose=" + debugLastForcePose);
        lines.add("[PocketMorph] ride debug: lastBipedLock=" + debugLastBipedLock);
        lines.add("[PocketMorph] ride debug: lastPlayerLock=" + debugLastPlayerLock);
        lines.add("[PocketMorph] ride debug: riderHeadSmoothingUses=" + debugRiderHeadSmoothingUses + " last=" + debugLastRiderHeadSmoothing);

        return lines;
    }

    /**
     * Zeroes every counter and last-event string and also clears the recent-ride maps, so
     * isRecentRideHost and isRecentRideRider return false for everyone until new rides are applied
     * or cleared.
     */
    public static void resetDebugCounters() {
        debugManualRenderAttempts = 0L;
        debugManualRenderSuccesses = 0L;
        debugSuppressStandaloneChecks = 0L;
        debugSuppressStandaloneCancels = 0L;
        debugForcePoseChecks = 0L;
        debugForcePoseHits = 0L;
        debugBipedModelLocks = 0L;
        debugPlayerModelHeadLocks = 0L;
        debugPlayerModelTailLocks = 0L;
        debugRiderHeadSmoothingUses = 0L;
        debugLocatorTranslationSuccesses = 0L;
        debugFallbackTranslationUses = 0L;
        debugSkipFirstPersonRider = 0L;
        debugSkipMissingRider = 0L;
        debugStaticSkinRenderSuccesses = 0L;
        debugStaticSkinRenderFallbacks = 0L;
        debugTransformedRiderBodySkips = 0L;
        debugTransformedRiderRenderAttempts = 0L;
        debugTransformedRiderRenderSuccesses = 0L;
        debugTransformedRiderRenderSkips = 0L;
        debugTransformedRiderRenderFailures = 0L;
        debugHeldItemRenderAttempts = 0L;
        debugHeldItemRenderSuccesses = 0L;
        debugHeldItemRenderSkips = 0L;
        debugHeldItemRenderFailures = 0L;
        debugArmorRenderAttempts = 0L;
        debugArmorRenderSuccesses = 0L;
        debugArmorRenderSkips = 0L;
        debugArmorRenderFailures = 0L;
        debugMountedRiderCameraAttempts = 0L;
        debugMountedRiderCameraSuccesses = 0L;
        debugMountedRiderCameraLocatorSuccesses = 0L;
        debugMountedRiderCameraFallbacks = 0L;
        debugMountedRiderCameraSkips = 0L;

        debugLastStaticSkinRender = "none";
        debugLastHeldItemRender = "none";
        debugLastArmorRender = "none";
        debugLastRiderVisualState = "none";
        debugLastMountedRiderCamera = "none";
        debugLastTransformedRiderRender = "none";
        debugLastManualRender = "none";
        debugLastSuppression = "none";
        debugLastForcePose = "none";
        debugLastBipedLock = "none";
        debugLastPlayerLock = "none";
        debugLastRiderHeadSmoothing = "none";

        RECENT_RIDE_HOSTS.clear();
        RECENT_RIDE_RIDERS.clear();
        RemoteDisguiseRenderManager.resetRideHostIdleGuardDebugCounters();
    }

    /**
     * Reads a float field by reflection, trying each name in order up the class hierarchy and
     * skipping names that are missing or not primitive float; returns 0 when none can be read.
     */
    private static float readFloatField(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return 0.0F;
        }

        for (String name : fieldNames) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null || field.getType() != Float.TYPE) {
                    continue;
                }
                field.setAccessible(true);
                return field.getFloat(target);
            } catch (Throwable ignored) {
            }
        }
        return 0.0F;
    }

    /**
     * Sets the first primitive float field found among the names and stops; if none is found,
     * nothing changes.
     */
    private static void forceFloatField(Object target, float value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }

        for (String name : fieldNames) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null || field.getType() != Float.TYPE) {
                    continue;
                }
                field.setAccessible(true);
                field.setFloat(target, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Looks a UUID up in the client world and returns the player only when it is a class_742.
     */
    @Nullable
    private static class_742 findClientPlayer(@Nullable class_310 client, @Nullable UUID uuid) {
        if (client == null || client.field_1687 == null || uuid == null) {
            return null;
        }
        class_1657 player = client.field_1687.method_18470(uuid);
        return player instanceof class_742 clientPlayer ? clientPlayer : null;
    }

    /**
     * Role of a UUID in the live ride maps, used in debug lines; one player can be both a host and
     * a rider.
     */
    private static String localRoleFor(@Nullable UUID uuid) {
        if (uuid == null) {
            return "none";
        }
        boolean host = RIDES_BY_HOST.containsKey(uuid);
        boolean rider = RIDES_BY_RIDER.containsKey(uuid);
        if (host && rider) {
            return "host+rider";
        }
        if (host) {
            return "host";
        }
        if (rider) {
            return "rider";
        }
        return "none";
    }

    /**
     * Debug-only dump of the live player fields that manual rendering pins and restores, for
     * comparing values before and after.
     */
    private static String summarizeRiderForDebug(@Nullable class_742 player) {
        if (player == null) {
            return "null";
        }

        return "name=" + playerDebugName(player)
                + ", pose=" + player.method_18376()
                + ", sprint=" + player.method_5624()
                + ", swimming=" + player.method_5681()
                + ", touchingWater=" + player.method_5799()
                + ", submerged=" + player.method_5869()
                + ", hasVehicle=" + player.method_5765()
                + ", vehicle=" + entityDebugName(player.method_5854())
                + ", passengers=" + player.method_5685().size()
                + ", pos=" + compactVec(player.method_19538())
                + ", prevPos=" + compactTriple(player.field_6014, player.field_6036, player.field_5969)
                + ", lastRender=" + compactTriple(player.field_6038, player.field_5971, player.field_5989)
                + ", yaw=" + player.method_36454()
                + ", prevYaw=" + player.field_5982
                + ", bodyYaw=" + player.field_6283
                + ", prevBodyYaw=" + player.field_6220
                + ", headYaw=" + player.field_6241
                + ", prevHeadYaw=" + player.field_6259
                + ", velocity=" + compactVec(player.method_18798())
                + ", limbSpeed=" + readFloatField(player.field_42108, "speed", "field_23240")
                + ", limbPrevSpeed=" + readFloatField(player.field_42108, "prevSpeed", "field_23238")
                + ", limbPos=" + readFloatField(player.field_42108, "pos", "field_23239")
                + ", handSwinging=" + player.field_6252
                + ", handSwingProgress=" + player.field_6251;
    }

    /**
     * Prefers the method_7334 name, then the method_5477 text, and falls back to the full UUID if
     * either throws; the short UUID is always appended after a slash.
     */
    private static String playerDebugName(@Nullable class_742 player) {
        if (player == null) {
            return "null";
        }
        String name;
        try {
            name = player.method_7334() == null ? player.method_5477().getString() : player.method_7334().getName();
        } catch (Throwable ignored) {
            name = String.valueOf(player.method_5667());
        }
        return name + "/" + shortUuid(player.method_5667());
    }

    /**
     * Non-player entities show the full class name and numeric id, whereas entityDebugName uses
     * the simple class name.
     */
    private static String livingDebugName(@Nullable class_1309 entity) {
        if (entity == null) {
            return "null";
        }
        if (entity instanceof class_742 player) {
            return playerDebugName(player);
        }
        return entity.getClass().getName() + "/id=" + entity.method_5628();
    }

    private static String entityDebugName(@Nullable class_1297 entity) {
        if (entity == null) {
            return "null";
        }
        if (entity instanceof class_742 player) {
            return playerDebugName(player);
        }
        return entity.getClass().getSimpleName() + "/id=" + entity.method_5628();
    }

    /**
     * First eight characters of the UUID text, used to tell players apart in debug lines.
     */
    private static String shortUuid(@Nullable UUID uuid) {
        if (uuid == null) {
            return "null";
        }
        String s = uuid.toString();
        return s.length() <= 8 ? s : s.substring(0, 8);
    }

    private static String compactVec(@Nullable class_243 vec) {
        if (vec == null) {
            return "null";
        }
        return compactTriple(vec.field_1352, vec.field_1351, vec.field_1350);
    }

    private static String compactTriple(double x, double y, double z) {
        return "(" + round3(x) + "," + round3(y) + "," + round3(z) + ")";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; 1.23456 becomes 1.235.
     */
    private static String round3(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Walks from type up through its superclasses and tries every non-blank name at each level
     * before moving up, so a field declared lower in the hierarchy wins over a field with the same
     * name higher up.
     */
    @Nullable
    private static Field findField(Class<?> type, String... names) {
        if (type == null || names == null) {
            return null;
        }

        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (String name : names) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                try {
                    return cursor.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Host forward yaw for the seat frame. A living disguise uses its interpolated body yaw, any
     * other disguise uses its interpolated yaw, and without a disguise the host player's body yaw
     * is used. A throw falls through to the next choice, and a null host with no disguise gives 0.
     * Example: previous 10, current 20 and tickDelta 0.5 give 15.
     */
    private static float resolveHostForwardYaw(
            class_742 hostPlayer,
            @Nullable class_1297 hostDisguiseEntity,
            float tickDelta
    ) {
        if (hostDisguiseEntity instanceof class_1309 living) {
            try {
                return class_3532.method_16439(tickDelta, living.field_6220, living.field_6283);
            } catch (Throwable ignored) {
            }
        }

        if (hostDisguiseEntity != null) {
            try {
                return class_3532.method_16439(tickDelta, hostDisguiseEntity.field_5982, hostDisguiseEntity.method_36454());
            } catch (Throwable ignored) {
            }
        }

        if (hostPlayer != null) {
            return class_3532.method_16439(tickDelta, hostPlayer.field_6220, hostPlayer.field_6283);
        }

        return 0.0F;
    }

    /**
     * Finds the entity the host is currently drawn as, for locator lookups. For the local host it
     * returns the local surrogate (renderable entity first, raw surrogate second) when a disguise
     * is active and the preview is ready. For a remote host it returns the remote renderable
     * entity when synced disguise data exists. Any other case or exception gives null.
     */
    @Nullable
    private static class_1297 resolveHostDisguiseForMountedCamera(
            class_310 client,
            class_742 host,
            float tickDelta
    ) {
        if (client == null || host == null) {
            return null;
        }

        try {
            // The local host is recognised by numeric entity id.
            if (client.field_1724 != null && host.method_5628() == client.field_1724.method_5628()) {
                if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
                    return null;
                }
                class_1297 local = SurrogateDisguiseController.INSTANCE.getRenderableEntity(host, tickDelta);
                if (local != null) {
                    return local;
                }
                return SurrogateDisguiseController.INSTANCE.getSurrogate();
            }

            if (ClientDisguiseSyncManager.getRemoteState(host.method_5667()) == null) {
                return null;
            }

            return RemoteDisguiseRenderManager.getRenderableEntity(host, tickDelta);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * World-space counterpart of the render path's seat positioning: the host's interpolated
     * position plus either the locator translation with the body drop, or the fallback seat
     * vector. With non-null inputs the fallback always yields a vector, so null comes back only
     * for null inputs.
     */
    @Nullable
    private static MountedRiderBodyBase resolveMountedRiderBodyBaseForCamera(
            class_742 hostPlayer,
            @Nullable class_1297 hostDisguiseEntity,
            RideVisualState rideState,
            class_742 rider,
            float tickDelta
    ) {
        if (hostPlayer == null || rideState == null || rider == null) {
            return null;
        }

        // The host player's position is used even when a disguise supplies the locator, so the
        // locator translation is read as an offset from the host.
        class_243 hostBase = interpolatedPos(hostPlayer, tickDelta);
        class_243 locator = resolveSeatLocatorTranslation(hostDisguiseEntity, rideState.seatLocator());
        if (locator != null) {
            // Render path translates the seat/model by -riderHeightHalf + 0.35 after positioning at
            // the locator. Camera derives from the rendered model anchor, so use that body base.
            double bodyYOffset = -rider.method_17682() * 0.5D + 0.35D;
            // Example: a rider 1.8 tall gives a body offset of -0.9 + 0.35 = -0.55 from the
            // locator's y.
            return new MountedRiderBodyBase(
                    hostBase.method_1031(locator.field_1352, locator.field_1351 + bodyYOffset, locator.field_1350),
                    "locator:'" + rideState.seatLocator() + "'"
            );
        }

        class_243 fallback = resolveFallbackSeatBodyBase(hostPlayer, rider, rideState.seatOffset(), tickDelta);
        if (fallback != null) {
            return new MountedRiderBodyBase(hostBase.method_1019(fallback), "fallbackSeatOffset");
        }

        return null;
    }

    /**
     * Reads the seat locator position from the host disguise by reflection: getDelegate, then
     * getLocatorStates as a map, then the first matching candidate name, then getMatrix as a 4 by
     * 4 matrix whose translation is used. Any step that fails or yields non-finite numbers gives
     * null, which sends callers to the seat offset path.
     */
    @Nullable
    private static class_243 resolveSeatLocatorTranslation(
            @Nullable class_1297 hostDisguiseEntity,
            String seatLocator
    ) {
        if (hostDisguiseEntity == null) {
            return null;
        }

        Object delegate = invokeNoArg(hostDisguiseEntity, "getDelegate");
        if (delegate == null) {
            return null;
        }

        Object locatorStates = invokeNoArg(delegate, "getLocatorStates");
        if (!(locatorStates instanceof Map<?, ?> locatorMap) || locatorMap.isEmpty()) {
            return null;
        }

        Object wrapper = resolveLocatorWrapper(locatorMap, seatLocator, hostDisguiseEntity);
        if (wrapper == null) {
            return null;
        }

        Object matrixObject = invokeNoArg(wrapper, "getMatrix");
        if (!(matrixObject instanceof Matrix4f matrix)) {
            return null;
        }

        // Only the translation part is used; any rotation or scale in the locator matrix is
        // ignored.
        Vector3f translation = matrix.getTranslation(new Vector3f());
        if (!Float.isFinite(translation.x) || !Float.isFinite(translation.y) || !Float.isFinite(translation.z)) {
            return null;
        }

        return new class_243(translation.x, translation.y, translation.z);
    }

    /**
     * Same maths as applyFallbackSeatTranslation, returned as a vector instead of applied to the
     * matrix. Example at host body yaw 0 with a host and rider both 1.8 tall: a zero seat offset
     * gives (0, 1.8 - 0.9 + 0.35) = (0, 1.25, 0). An offset of (0.5, 0, 0) becomes -0.5 in
     * relativeSeat, and the 180° turn flips it to +0.5.
     */
    @Nullable
    private static class_243 resolveFallbackSeatBodyBase(
            class_742 hostPlayer,
            class_742 rider,
            class_243 seatOffset,
            float tickDelta
    ) {
        if (hostPlayer == null || rider == null) {
            return null;
        }

        class_243 safeSeatOffset = seatOffset == null ? class_243.field_1353 : seatOffset;
        Vector3f seatOffsetVector = new Vector3f(
                (float) safeSeatOffset.field_1352,
                (float) safeSeatOffset.field_1351,
                (float) safeSeatOffset.field_1350
        );
        Vector3f hostHalfHeight = new Vector3f(0.0F, hostPlayer.method_17682() * 0.5F, 0.0F);
        Vector3f relativeSeat = new Vector3f(hostHalfHeight).sub(seatOffsetVector);

        // The host yaw here comes from the host player, not from the disguise as in
        // resolveHostForwardYaw.
        float hostBodyYaw = class_3532.method_16439(tickDelta, hostPlayer.field_6220, hostPlayer.field_6283);
        Matrix3f orientation = new Matrix3f().rotate(
                (float) Math.toRadians(180.0F - hostBodyYaw),
                new Vector3f(0.0F, 1.0F, 0.0F)
        );

        Vector3f translated = orientation.transform(relativeSeat, new Vector3f())
                .add(hostHalfHeight)
                .sub(0.0F, rider.method_17682() * 0.5F, 0.0F);

        return new class_243(translated.x, translated.y + 0.35D, translated.z);
    }

    /**
     * Position blended from the previous-tick coordinates to the current ones by tickDelta; a null
     * player gives the zero vector.
     */
    private static class_243 interpolatedPos(class_742 player, float tickDelta) {
        if (player == null) {
            return class_243.field_1353;
        }

        double x = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        double y = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        double z = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
        return new class_243(x, y, z);
    }

    /**
     * Standing eye height of the rider; a non-finite value, a value at or below 0.05, or a throw
     * falls back to 1.62.
     */
    private static double safeEyeHeight(class_742 rider) {
        if (rider == null) {
            return 1.62D;
        }

        try {
            double eye = rider.method_18381(class_4050.field_18076);
            if (!Double.isFinite(eye) || eye <= 0.05D) {
                return 1.62D;
            }
            return eye;
        } catch (Throwable ignored) {
            return 1.62D;
        }
    }

    /**
     * Unit horizontal facing. Example: look (0.6, -0.8, 0) drops y to (0.6, 0, 0) and normalizes
     * to (1, 0, 0). A vertical look leaves almost nothing, so the interpolated yaw is used
     * instead: yaw 0 gives (0, 0, 1).
     */
    private static class_243 resolveHorizontalFacing(class_742 player, float tickDelta, class_243 look) {
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0e-6D) {
            return horizontalLook.method_1029();
        }

        float yaw = class_3532.method_16439(tickDelta, player.field_5982, player.method_36454());
        double yawRadians = Math.toRadians(yaw);
        double x = -Math.sin(yawRadians);
        double z = Math.cos(yawRadians);
        class_243 yawFacing = new class_243(x, 0.0D, z);
        if (yawFacing.method_1027() > 1.0e-6D) {
            return yawFacing.method_1029();
        }

        return class_243.field_1353;
    }

    /**
     * Applies the seat offset position to the matrix stack relative to the host's render origin;
     * resolveFallbackSeatBodyBase has a worked example. The y part is applied in two steps: the
     * computed vector first, then the 0.35 lift.
     */
    private static void applyFallbackSeatTranslation(
            class_4587 matrices,
            class_742 hostPlayer,
            class_742 rider,
            class_243 seatOffset,
            float tickDelta
    ) {
        if (matrices == null || hostPlayer == null || rider == null) {
            return;
        }

        class_243 safeSeatOffset = seatOffset == null ? class_243.field_1353 : seatOffset;
        Vector3f seatOffsetVector = new Vector3f(
                (float) safeSeatOffset.field_1352,
                (float) safeSeatOffset.field_1351,
                (float) safeSeatOffset.field_1350
        );

        Vector3f hostHalfHeight = new Vector3f(0.0F, hostPlayer.method_17682() * 0.5F, 0.0F);
        Vector3f relativeSeat = new Vector3f(hostHalfHeight).sub(seatOffsetVector);

        float hostBodyYaw = class_3532.method_16439(tickDelta, hostPlayer.field_6220, hostPlayer.field_6283);
        Matrix3f orientation = new Matrix3f().rotate(
                (float) Math.toRadians(180.0F - hostBodyYaw),
                new Vector3f(0.0F, 1.0F, 0.0F)
        );

        Vector3f translated = orientation.transform(relativeSeat, new Vector3f())
                .add(hostHalfHeight)
                .sub(0.0F, rider.method_17682() * 0.5F, 0.0F);

        // The 0.35 lift that follows is the same one resolveFallbackSeatBodyBase adds to y, so
        // camera and body agree.
        matrices.method_46416(translated.x, translated.y, translated.z);
        matrices.method_22904(0.0D, 0.35D, 0.0D);
    }

    /**
     * Moves the matrix to the host disguise's seat locator, then offsets it by half the rider's
     * height downward plus 0.35 upward. Returns false without touching the matrix when any input
     * is null or no locator resolves.
     */
    private static boolean applyLocatorTranslation(
            class_4587 matrices,
            @Nullable class_1297 hostDisguiseEntity,
            String seatLocator,
            class_742 rider,
            float riderBodyYaw
    ) {
        if (matrices == null || hostDisguiseEntity == null || rider == null) {
            return false;
        }

        class_243 locatorTranslation = resolveSeatLocatorTranslation(hostDisguiseEntity, seatLocator);
        if (locatorTranslation == null) {
            return false;
        }

        Vector3f translation = new Vector3f(
                (float) locatorTranslation.field_1352,
                (float) locatorTranslation.field_1351,
                (float) locatorTranslation.field_1350
        );
        matrices.method_46416(translation.x, translation.y, translation.z);
        // This is the same vertical offset resolveMountedRiderBodyBaseForCamera adds, so the
        // camera anchor matches the drawn body.
        matrices.method_22904(0.0D, -rider.method_17682() * 0.5D + 0.35D, 0.0D);
        return true;
    }

    /**
     * Returns the wrapper for the first candidate name present in the map, in candidate order.
     */
    @Nullable
    private static Object resolveLocatorWrapper(
            Map<?, ?> locatorMap,
            String seatLocator,
            @Nullable class_1297 hostDisguiseEntity
    ) {
        for (String candidate : buildLocatorCandidates(seatLocator, hostDisguiseEntity)) {
            Object wrapper = locatorMap.get(candidate);
            if (wrapper != null) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Candidate locator names in lookup order, without duplicates. Examples: "seat_2" gives seat_2
     * and seat2; "rider" gives rider, seat_1 and seat1; a blank locator gives seat_1 and seat1.
     */
    private static List<String> buildLocatorCandidates(
            String seatLocator,
            @Nullable class_1297 hostDisguiseEntity
    ) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String trimmed = seatLocator == null ? "" : seatLocator.trim();
        int seatNumber = extractSeatNumber(trimmed);

        if (!trimmed.isBlank()) {
            out.add(trimmed);
        }

        if (seatNumber > 0) {
            out.add("seat_" + seatNumber);
            out.add("seat" + seatNumber);
        }

        if (out.isEmpty()) {
            out.add("seat_1");
            out.add("seat1");
        }

        return new ArrayList<>(out);
    }

    /**
     * Turns the trailing digits of the locator into a seat number that is never below 1. Examples:
     * seat_3 gives 3, seat gives 1, seat_0 gives 1, and a digit run too long for an int also gives
     * 1.
     */
    private static int extractSeatNumber(String seatLocator) {
        if (seatLocator == null || seatLocator.isBlank()) {
            return 1;
        }

        int index = seatLocator.length() - 1;
        while (index >= 0 && Character.isDigit(seatLocator.charAt(index))) {
            index--;
        }

        // A locator made only of digits has no seat prefix and falls back to seat 1.
        if (index < 0) {
            return 1;
        }

        String digits = seatLocator.substring(index + 1);
        if (digits.isBlank()) {
            return 1;
        }

        try {
            return Math.max(1, Integer.parseInt(digits));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Calls a public no-argument method by name through reflection, including inherited public
     * methods; a missing method, an access problem or an exception inside the call gives null.
     */
    @Nullable
    private static Object invokeNoArg(@Nullable Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
