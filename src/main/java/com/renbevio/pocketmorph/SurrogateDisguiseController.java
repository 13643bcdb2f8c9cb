package com.renbevio.pocketmorph;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;
import net.minecraft.class_1308;
import net.minecraft.class_3532;
import java.util.Locale;
import net.minecraft.class_1294;
import net.minecraft.class_2338;
import java.util.Set;
import java.util.Objects;
import java.util.LinkedHashMap;
import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import java.util.Collections;

public final class SurrogateDisguiseController {
    public static final class DelegateSnapshot {
        public String phase = "";
        public String surrogateIdentity = "null";
        public String delegateIdentity = "null";
        @Nullable
        public String currentPose;
        @Nullable
        public String currentModelClass;
        @Nullable
        public String familyKey;
        @Nullable
        public String primaryAnimation;
        @Nullable
        public String animationSummary;
        @Nullable
        public String assetBinding;
        @Nullable
        public String playbackProbe;
        @Nullable
        public String internalDriverProbe;
        @Nullable
        public String latchedPose;
        @Nullable
        public String controllerDecision;
        public String renderStateSummary = "";
        public String note = "";
    }

    /**
     * The GROUND thresholds apply only when on ground and neither swimming nor flying. Elsewhere
     * the larger AIR_WATER and GENERAL values apply.
     */
    private static final float GROUND_MOVE_THRESHOLD = 0.018F;
    private static final float AIR_WATER_MOVE_THRESHOLD = 0.03F;
    /**
     * These are compared against squared velocity values. 0.00008 corresponds to a speed of about
     * 0.0089, and 0.0004 to 0.02.
     */
    private static final double GROUND_VELOCITY_THRESHOLD_SQUARED = 0.00008D;
    private static final double GENERAL_VELOCITY_THRESHOLD_SQUARED = 0.0004D;
    private static final float LIMB_SPEED_MOVE_THRESHOLD = 0.015F;
    /**
     * For the first 100 player ticks after a rebuild, bindings refresh every 20 ticks, and every
     * 1200 ticks after that. Example: rebuilt at age 500, ages 500–599 return 20 and age 600
     * onward return 1200.
     */
    private static final int LOCAL_BINDING_WARMUP_TICKS = 100;
    private static final int LOCAL_BINDING_WARMUP_REFRESH_TICKS = 20;
    private static final int LOCAL_BINDING_STABLE_REFRESH_TICKS = 1200;

    public static final SurrogateDisguiseController INSTANCE = new SurrogateDisguiseController();

    /**
     * Keys start with classCachePrefix, so classes with the same name from different class loaders
     * never share an entry. Empty Optionals cache misses, and no entry is ever removed.
     */
    private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Field>> RECURSIVE_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> COMPATIBLE_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> DATA_TRACKER_SET_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Object>> POSE_ENUM_CACHE = new ConcurrentHashMap<>();
    /**
     * It is set lazily. Two threads racing only repeat Class.forName.
     */
    @Nullable
    private static volatile Class<?> POSE_TYPE_CLASS_CACHE;
    @Nullable
    private String activeKey;
    /**
     * Integer.MIN_VALUE marks "unset" for this and the other age fields. Every age comparison
     * checks it first.
     */
    private int lastRebuildAge = Integer.MIN_VALUE;
    @Nullable
    private String delegateInitKey;
    @Nullable
    private String delegatePoseKey;
    @Nullable
    private String delegateLastAppliedPoseName;
    private int delegateLastPoseApplyAge = Integer.MIN_VALUE;
    private int delegateBucketAge = Integer.MIN_VALUE;
    private int delegateLastStableBucketAge = Integer.MIN_VALUE;
    private int delegatePoseDriftTicks;
    private boolean delegateSwimPrimed;
    private String delegateLastDecision = "init";
    @Nullable
    private String delegateLastPoseKey;
    private int delegateLastTransitionAge = Integer.MIN_VALUE;
    private boolean delegatePrevLiveSprintIntent;
    private int delegateRunHandoffUntilAge = Integer.MIN_VALUE;
    private int delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
    private boolean delegateDistinctRunLatched;
    private int delegateIdleSettleUntilAge = Integer.MIN_VALUE;
    @Nullable
    private String delegateGroundLocomotionFamily;
    private int delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
    @Nullable
    private class_1297 surrogate;
    private int debugSnapshotCaptureUntilAge = Integer.MIN_VALUE;
    /**
     * Maps a bucket name (WALK, RUN, SWIM, FLY_MOVE…) to the pose name last confirmed for it. It
     * is emptied by rebuild, clear and failed initialisation.
     */
    private final Map<String, String> delegateResolvedPoses = new HashMap<>();

    private final RenderState renderState = new RenderState();
    private final DelegateSnapshot lastTickSnapshot = new DelegateSnapshot();
    private final DelegateSnapshot lastRenderSnapshot = new DelegateSnapshot();
    /**
     * Together with localRenderStatePrepAge, this lets repeated frames in the same tick skip the
     * full state sync.
     */
    @Nullable
    private String localRenderStatePrepSignature;
    private int localRenderStatePrepAge = Integer.MIN_VALUE;

    private SurrogateDisguiseController() {
    }

    /**
     * The order is fixed. Rebuild if the key or world changed, copy the player onto the surrogate,
     * let the surrogate tick, overwrite whatever that tick changed, then drive animation state
     * from a fresh capture.
     */
    public void tick(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            clear("no active disguise");
            return;
        }

        String key = buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), activeRenderProperties());
        // A new world, a new species or properties key, or a missing surrogate all force a
        // rebuild.
        if (surrogate == null || surrogate.method_37908() != client.field_1687 || !key.equals(activeKey)) {
            rebuild(client, key);
        }
        if (surrogate == null) {
            return;
        }

        float tickDelta = client.method_60646().method_60637(true);
        // The tick uses its own RenderState, so it never disturbs the render-path renderState or
        // its prep signature.
        RenderState tickState = new RenderState();
        tickState.capture(client.field_1724);
        syncToPlayer(surrogate, client.field_1724, tickDelta);
        try {
            // Anything the surrogate's own tick throws is swallowed. The forced state below is
            // applied regardless.
            surrogate.method_5773();
        } catch (Throwable ignored) {
        }
        // Re-applied after the surrogate's tick because that tick may have moved or re-flagged it.
        forcePlayerState(surrogate, client.field_1724, tickDelta);
        dampMotion(surrogate, client.field_1724);
        applyAnimationOverride(surrogate, tickState);
        applyCobblemonAnimationBridge(surrogate, tickState);
        tickDelegateAnimationState(surrogate, tickState, tickDelta);
        forceIdleLugiaPoseResetIfNeeded(surrogate, tickState);
        if (shouldCaptureDelegateSnapshots(client.field_1724.field_6012)) {
            captureDelegateSnapshot(lastTickSnapshot, surrogate, "tick", tickState);
        }
    }

    /**
     * Per-frame entry point. It returns null while there is no surrogate or no disguise, and
     * otherwise returns the same surrogate object each time.
     */
    public @Nullable class_1297 getRenderableEntity(class_742 player, float tickDelta) {
        if (player == null || surrogate == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return null;
        }
        long profileStart = PerfDebugProfiler.begin();
        renderState.capture(player);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_CAPTURE_STATE, profileStart);
        // Within one tick an unchanged state only needs the transform refreshed.
        String prepSignature = buildLocalRenderStatePrepSignature(renderState);
        // The signature already contains entityAge. The age check also makes any new tick take the
        // full path.
        boolean stablePrep = prepSignature != null && prepSignature.equals(localRenderStatePrepSignature)
            && player.field_6012 == localRenderStatePrepAge;
        if (stablePrep) {
            PerfDebugProfiler.count(PerfDebugProfiler.LOCAL_PREP_STATE_CACHE_HIT);
            profileStart = PerfDebugProfiler.begin();
            applyRenderTransformOnly(surrogate, player, renderState, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_TRANSFORM_ONLY, profileStart);
        } else {
            PerfDebugProfiler.count(PerfDebugProfiler.LOCAL_PREP_STATE_CACHE_MISS);
            profileStart = PerfDebugProfiler.begin();
            syncToPlayer(surrogate, player, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_SYNC_TO_PLAYER, profileStart);
            profileStart = PerfDebugProfiler.begin();
            applyRenderDrivenState(surrogate, player, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_RENDER_DRIVEN_STATE, profileStart);
            profileStart = PerfDebugProfiler.begin();
            applyAnimationOverride(surrogate, renderState);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_ANIMATION_OVERRIDE, profileStart);
            profileStart = PerfDebugProfiler.begin();
            applyCobblemonAnimationBridge(surrogate, renderState);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_ANIMATION_BRIDGE, profileStart);
            localRenderStatePrepSignature = prepSignature;
            localRenderStatePrepAge = player.field_6012;
        }
        profileStart = PerfDebugProfiler.begin();
        // Delegate pose preparation runs on both the cached and the full path.
        prepareDelegateAnimationState(surrogate, renderState, tickDelta);
        forceIdleLugiaPoseResetIfNeeded(surrogate, renderState);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_STATE, profileStart);
        profileStart = PerfDebugProfiler.begin();
        applyRenderRuntimeOverride(surrogate, renderState, tickDelta);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_RUNTIME_OVERRIDE, profileStart);
        // The final pin runs after preRender, so it is the last pose write before the entity is
        // returned.
        Object delegate = invokeZeroArg(surrogate, "getDelegate");
        if (delegate != null) {
            profileStart = PerfDebugProfiler.begin();
            invokeZeroArg(delegate, "preRender");
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_PRERENDER, profileStart);
            profileStart = PerfDebugProfiler.begin();
            applyFinalRenderPosePin(surrogate, delegate, renderState, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_FINAL_POSE_PIN, profileStart);
        }
        // The held item is part of the signature, so a change of item always lands on this full
        // path.
        if (!stablePrep) {
            applyHeldItemVisualForRender(surrogate, renderState.heldItemVisualStack);
        }
        if (shouldCaptureDelegateSnapshots(player.field_6012)) {
            captureDelegateSnapshot(lastRenderSnapshot, surrogate, "render", renderState);
        }
        return surrogate;
    }

    /**
     * The cheap per-frame path. It refreshes position, rotation, age and velocity from the
     * captured state without touching pose or animation flags. Velocity is zero while sleeping.
     */
    private static void applyRenderTransformOnly(class_1297 entity, class_742 player, RenderState state, float tickDelta) {
        if (entity == null || player == null || state == null) {
            return;
        }
        entity.field_6014 = state.prevX;
        entity.field_6036 = state.prevY;
        entity.field_5969 = state.prevZ;
        entity.field_6038 = state.prevX;
        entity.field_5971 = state.prevY;
        entity.field_5989 = state.prevZ;
        entity.method_5814(state.x, state.y, state.z);
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = state.prevYaw;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = state.prevPitch;
        entity.field_6012 = state.entityAge;
        entity.field_5960 = true;
        entity.method_5875(true);
        entity.method_18799(state.sleeping ? class_243.field_1353 : state.velocity);
        if (entity instanceof class_1309 living) {
            living.field_6283 = state.bodyYaw;
            living.field_6220 = state.prevBodyYaw;
            living.method_5847(state.headYaw);
            living.field_6259 = state.prevHeadYaw;
            living.field_6235 = 0;
            living.field_6213 = 0;
        }
    }

    /**
     * Fields are quantised to thousandths, so changes smaller than 0.0005 keep the cached prep.
     * Example: limbSpeed 0.1234 and 0.1236 both give 124. Null strings become empty.
     */
    private static @Nullable String buildLocalRenderStatePrepSignature(@Nullable RenderState state) {
        if (state == null) {
            return null;
        }
        class_243 velocity = state.velocity == null ? class_243.field_1353 : state.velocity;
        StringBuilder sb = new StringBuilder(192);
        sb.append(state.entityAge).append('|')
            .append(state.disguiseSpecies == null ? "" : state.disguiseSpecies).append('|')
            .append(state.onGround ? '1' : '0')
            .append(state.touchingWater ? '1' : '0')
            .append(state.submerged ? '1' : '0')
            .append(state.swimming ? '1' : '0')
            .append(state.flying ? '1' : '0')
            .append(state.sleeping ? '1' : '0')
            .append(state.moving ? '1' : '0')
            .append(state.sprinting ? '1' : '0')
            .append(state.sneaking ? '1' : '0')
            .append('|').append(state.pose == null ? "" : state.pose.name())
            .append('|').append(quantize(state.movement, 1000.0F))
            .append('|').append(quantize(state.limbPrevSpeed, 1000.0F))
            .append('|').append(quantize(state.limbSpeed, 1000.0F))
            .append('|').append(quantize(state.limbPos, 1000.0F))
            .append('|').append(quantize((float) velocity.field_1352, 1000.0F)).append(',')
            .append(quantize((float) velocity.field_1351, 1000.0F)).append(',')
            .append(quantize((float) velocity.field_1350, 1000.0F))
            .append('|').append(state.heldItemVisualDebug == null ? "" : state.heldItemVisualDebug)
            .append('|').append(state.sleepingSource == null ? "" : state.sleepingSource);
        return sb.toString();
    }

    /**
     * A non-finite value becomes 0. Math.round(float) saturates, so huge values clamp to the int
     * range. Example: 0.0125 × 1000 = 12.5 gives 13.
     */
    private static int quantize(float value, float scale) {
        if (!Float.isFinite(value)) {
            return 0;
        }
        return Math.round(value * scale);
    }

    /**
     * A negative age since the rebuild, as after a player age reset, falls through to the stable
     * rate.
     */
    public int getRenderBindingRefreshTicks(int playerAge) {
        if (lastRebuildAge != Integer.MIN_VALUE) {
            int ageSinceRebuild = playerAge - lastRebuildAge;
            if (ageSinceRebuild >= 0 && ageSinceRebuild < LOCAL_BINDING_WARMUP_TICKS) {
                return LOCAL_BINDING_WARMUP_REFRESH_TICKS;
            }
        }
        return LOCAL_BINDING_STABLE_REFRESH_TICKS;
    }

    public @Nullable class_1297 getSurrogate() {
        return surrogate;
    }

    public @Nullable String getActiveKey() {
        return activeKey;
    }

    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * A static variant for entities this controller does not own. It keeps no per-delegate
     * bookkeeping.
     */
    public static void applyExternalAnimationState(@Nullable class_1297 entity, @Nullable RenderState state) {
        if (entity == null || state == null) {
            return;
        }
        applyAnimationOverride(entity, state);
        applyCobblemonAnimationBridge(entity, state);
    }

    /**
     * Pins the final pose without touching this controller's drift or latch fields.
     */
    public static void applyExternalFinalRenderPosePin(@Nullable class_1297 entity, @Nullable RenderState state, float tickDelta) {
        if (entity == null || state == null) {
            return;
        }
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) {
            return;
        }
        applySharedFinalRenderPosePin(entity, delegate, state, tickDelta);
    }

    /**
     * Always passes a stack, using field_8037 for null or empty. Failures are ignored.
     */
    public static void applyHeldItemVisualForRender(@Nullable class_1297 entity, @Nullable class_1799 stack) {
        if (entity == null) {
            return;
        }
        class_1799 safeStack = normalizeHeldItemVisualStack(stack);
        try {
            invokeFirstCompatible(entity, new String[]{"setShownItem"}, safeStack);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills state from player. The ride-host guard runs before the moving flag is computed so its
     * zeroing takes effect. The sleeping block runs last and overrides everything.
     */
    public static void populateRenderStateFromPlayer(
        SurrogateDisguiseController.RenderState state,
        class_742 player,
        @Nullable String disguiseSpecies,
        boolean canFly
    ) {
        if (state == null || player == null) {
            return;
        }
        state.playerRef = player;
        state.disguiseSpecies = disguiseSpecies;
        state.forcedRenderPoseName = null;
        state.forcedRenderPoseReason = null;
        state.sleepingSource = "none";
        state.heldItemVisualStack = resolveMainHandHeldItemVisual(player);
        state.heldItemVisualDebug = describeItemStack(state.heldItemVisualStack);
        state.heldItemVisualOrientationRule =
            PocketMorphHeldItemVisualTransform.describeOrientationRuleForSpecies(disguiseSpecies);
        state.heldItemVisualFirstPersonRule =
            PocketMorphHeldItemVisualTransform.describeFirstPersonRuleForSpecies(disguiseSpecies);
        state.onGround = player.method_24828();
        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        state.submerged = water.submerged();
        state.touchingWater = water.touchingWater();
        state.swimming = water.swimming();
        // Flying is derived, not read: off ground, able to fly and not touching water.
        state.flying = !state.onGround && canFly && !state.touchingWater;
        state.sprinting = player.method_5624();
        state.sneaking = player.method_5715();
        state.yaw = player.method_36454();
        state.prevYaw = player.field_5982;
        state.pitch = player.method_36455();
        state.prevPitch = player.field_6004;
        state.bodyYaw = player.field_6283;
        state.prevBodyYaw = player.field_6220;
        state.headYaw = player.method_5791();
        state.prevHeadYaw = player.field_6259;
        state.x = player.method_23317();
        state.y = player.method_23318();
        state.z = player.method_23321();
        state.prevX = player.field_6014;
        state.prevY = player.field_6036;
        state.prevZ = player.field_5969;
        state.velocity = player.method_18798();
        state.pose = player.method_18376();
        // Sleeping is detected by several probes. The first one that matches supplies
        // sleepingSource.
        String sleepingSource = resolvePlayerSleepingLikeReason(player);
        state.sleeping = sleepingSource != null;
        state.sleepingSource = sleepingSource == null ? "none" : sleepingSource;
        state.movement = movementMagnitude(player, state.swimming);
        state.entityAge = player.field_6012;
        state.limbPrevSpeed = readFloatField(player.field_42108, "prevSpeed", "field_23238");
        state.limbSpeed = readFloatField(player.field_42108, "speed", "field_23240");
        state.limbPos = readFloatField(player.field_42108, "pos", "field_23239");
        applyRideHostIdleNudgeGuard(player, state);
        state.moving = isMeaningfullyMoving(
            state.movement,
            state.velocity,
            state.sprinting,
            state.limbSpeed,
            state.onGround,
            state.swimming,
            state.flying
        );
        // The sleep override forces the same pose constant that resolvePlayerSleepingLikeReason
        // treats as "entityPose".
        if (state.sleeping) {
            state.touchingWater = false;
            state.submerged = false;
            state.swimming = false;
            state.flying = false;
            state.onGround = true;
            state.moving = false;
            state.sprinting = false;
            state.movement = 0.0F;
            state.limbPrevSpeed = 0.0F;
            state.limbSpeed = 0.0F;
            state.limbPos = 0.0F;
            state.velocity = class_243.field_1353;
            state.pose = class_4050.field_18078;
        }
    }

    private static class_1799 resolveMainHandHeldItemVisual(@Nullable class_742 player) {
        if (player == null) {
            return class_1799.field_8037;
        }
        try {
            class_1799 stack = player.method_6047();
            return normalizeHeldItemVisualStack(stack);
        } catch (Throwable ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns a copy from method_7972. If copying throws, the original stack is returned, so the
     * caller may then hold the live one.
     */
    private static class_1799 normalizeHeldItemVisualStack(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return class_1799.field_8037;
        }
        try {
            return stack.method_7972();
        } catch (Throwable ignored) {
            return stack;
        }
    }

    /**
     * The format is "<item>x<count>". It feeds the prep signature, so changing the item or count
     * breaks the render cache.
     */
    public static String describeItemStack(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        try {
            return String.valueOf(stack.method_7909()) + "x" + stack.method_7947();
        } catch (Throwable ignored) {
            return "present";
        }
    }

    public DelegateSnapshot getLastTickSnapshot() {
        return lastTickSnapshot;
    }

    public DelegateSnapshot getLastRenderSnapshot() {
        return lastRenderSnapshot;
    }

    /**
     * Rebuilds even when the key is unchanged. Unlike tick, it does not require field_1724.
     */
    public void forceRefresh(class_310 client) {
        if (client == null || client.field_1687 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            clear("force refresh without disguise");
            return;
        }
        rebuild(client, buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), activeRenderProperties()));
    }

    /**
     * The window lasts at least 20 ticks and is never shortened. Example: window to 150, request
     * at 100 for 10 ticks: max(150, 120) keeps 150.
     */
    public void requestDebugSnapshots(int currentAge, int durationTicks) {
        int safeDuration = Math.max(20, durationTicks);
        debugSnapshotCaptureUntilAge = Math.max(debugSnapshotCaptureUntilAge, currentAge + safeDuration);
    }

    private boolean shouldCaptureDelegateSnapshots(int currentAge) {
        return currentAge <= debugSnapshotCaptureUntilAge;
    }

    public void forceClearForSessionBoundary(String detail) {
        clear(detail == null || detail.isBlank() ? "session-boundary" : detail);
    }

    /**
     * The old surrogate is deactivated and all delegate state reset before the new preview is
     * built. lastRebuildAge is set even if the build fails. On failure activeKey stays null, so
     * tick retries the rebuild every tick.
     */
    private void rebuild(class_310 client, String key) {
        CobblemonVisualResolver.deactivatePreviewEntity(surrogate);
        surrogate = null;
        activeKey = null;
        lastRebuildAge = Integer.MIN_VALUE;
        delegateInitKey = null;
        delegatePoseKey = null;
        delegateLastAppliedPoseName = null;
        delegateLastPoseApplyAge = Integer.MIN_VALUE;
        delegateBucketAge = Integer.MIN_VALUE;
        delegateLastStableBucketAge = Integer.MIN_VALUE;
        delegatePoseDriftTicks = 0;
        delegateSwimPrimed = false;
        delegateLastDecision = "rebuild";
        delegateLastPoseKey = null;
        delegateLastTransitionAge = Integer.MIN_VALUE;
        delegatePrevLiveSprintIntent = false;
        delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
        delegateDistinctRunLatched = false;
        delegateIdleSettleUntilAge = Integer.MIN_VALUE;
        delegateGroundLocomotionFamily = null;
        delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        delegateResolvedPoses.clear();
        localRenderStatePrepSignature = null;
        localRenderStatePrepAge = Integer.MIN_VALUE;
        lastRebuildAge = client.field_1724 == null ? Integer.MIN_VALUE : client.field_1724.field_6012;

        String renderProperties = activeRenderProperties();
        CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            renderProperties,
            client.field_1687
        );
        if (preview.previewObject() instanceof class_1297 entity) {
            surrogate = entity;
            ShinyEffectResolver.markOwnedSurrogate(entity);
            activeKey = key;
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                renderProperties,
                preview.ready(),
                preview.detail(),
                entity
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(preview.ready(), preview.detail());
        } else {
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                renderProperties,
                false,
                preview.detail(),
                preview.previewObject()
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(false, preview.detail());
        }
    }

    /**
     * This resets less than rebuild does. The applied-pose name, apply age and bucket age keep
     * their values.
     */
    private void clear(String detail) {
        activeKey = null;
        lastRebuildAge = Integer.MIN_VALUE;
        delegateInitKey = null;
        delegatePoseKey = null;
        delegateLastStableBucketAge = Integer.MIN_VALUE;
        delegatePoseDriftTicks = 0;
        delegateSwimPrimed = false;
        delegateLastDecision = "clear:" + detail;
        delegateLastPoseKey = null;
        delegateLastTransitionAge = Integer.MIN_VALUE;
        delegatePrevLiveSprintIntent = false;
        delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
        delegateDistinctRunLatched = false;
        delegateIdleSettleUntilAge = Integer.MIN_VALUE;
        delegateGroundLocomotionFamily = null;
        delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        delegateResolvedPoses.clear();
        localRenderStatePrepSignature = null;
        localRenderStatePrepAge = Integer.MIN_VALUE;
        CobblemonVisualResolver.deactivatePreviewEntity(surrogate);
        surrogate = null;
        PocketMorph.VISUAL_PREVIEW_STATE.update(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            PocketMorph.DISGUISE_STATE.getProperties(),
            false,
            detail,
            null
        );
        PocketMorph.DISGUISE_STATE.setPreviewState(false, detail);
    }

    private static @Nullable String activeRenderProperties() {
        return ClientDisguiseSyncManager.effectiveLocalRenderProperties(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            PocketMorph.DISGUISE_STATE.getProperties()
        );
    }

    /**
     * Null and empty parts give the same key. Example: species "a" with no properties gives "a|".
     */
    private static String buildKey(@Nullable String species, @Nullable String properties) {
        return (species == null ? "" : species) + "|" + (properties == null ? "" : properties);
    }

    /**
     * Copies position, rotation, age and movement flags from the player. Both previous-position
     * groups get the player's previous position. A sleeping player is forced flat, grounded and
     * still.
     */
    private static void syncToPlayer(class_1297 entity, class_742 player, float tickDelta) {
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6014;
        entity.field_5971 = player.field_6036;
        entity.field_5989 = player.field_5969;
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;
        entity.field_6012 = player.field_6012;
        entity.field_5960 = true;
        entity.method_5875(true);

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
            boolean sleeping = isPlayerSleepingLike(player);
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_5796(sleeping ? false : water.swimming());
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());
            living.field_6252 = sleeping ? false : player.field_6252;
            living.field_6279 = sleeping ? 0 : player.field_6279;
            living.field_6251 = sleeping ? 0.0F : player.field_6251;
            living.field_6229 = sleeping ? 0.0F : player.field_6229;
            living.field_6235 = 0;
            living.field_6213 = 0;

            double dx = player.method_23317() - player.field_6014;
            double dz = player.method_23321() - player.field_5969;
            // Example: dx = 0.2, dz = 0.1 gives √0.05 × 4 ≈ 0.89. The 1.5 cap is reached at about
            // 0.375 horizontal per tick.
            float movement = class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 0.0F, 1.5F);
            boolean groundedLocomotion = player.method_24828() && !water.swimming() && !water.touchingWater() && !player.method_31549().field_7479;
            // In water the movement value never drops below 0.8, and while airborne with
            // field_7479 set it never drops below 0.6.
            if (water.swimming() || water.touchingWater()) {
                movement = Math.max(movement, 0.8F);
            }
            if (!player.method_24828() && player.method_31549().field_7479) {
                movement = Math.max(movement, 0.6F);
            }
            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (groundedLocomotion) {
                copyLimbAnimator(player, living);
            } else {
                living.field_42108.method_48567(movement);
                living.field_42108.method_48568(movement, 1.0F);
            }

            boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !water.touchingWater();
            boolean submerged = !sleeping && water.submerged();
            boolean touchingWater = !sleeping && water.touchingWater();
            boolean swimming = !sleeping && water.swimming();
            // Here moving means movement above 0.03 or sprinting, with no ground threshold.
            updateTrackedBoolean(entity, !sleeping && (movement > 0.03F || player.method_5624()), "MOVING", "IS_MOVING");
            updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
            updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
            updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
            updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
            updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
            if (sleeping) {
                updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
            } else if (swimming) {
                updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
            } else if (flying) {
                if (isMeaningfullyMoving(movement, player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), false, swimming, flying)) {
                    updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
                } else {
                    updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
                }
            } else if (isMeaningfullyMoving(movement, player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), true, swimming, flying)) {
                updateTrackedPose(entity, "WALK", "MOVE");
            } else {
                updateTrackedPose(entity, "STAND", "IDLE");
            }
        }

        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
        }
    }

    /**
     * A render-frame sync. Previous positions are not written here; syncToPlayer, called just
     * before it, has already set them.
     */
    private static void applyRenderDrivenState(class_1297 entity, class_742 player, float tickDelta) {
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;

        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        boolean sleeping = isPlayerSleepingLike(player);
        entity.method_24830(sleeping ? true : player.method_24828());
        boolean submerged = !sleeping && water.submerged();
        boolean touchingWater = !sleeping && water.touchingWater();
        boolean swimming = !sleeping && water.swimming();
        boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !touchingWater;
        float movement = sleeping ? 0.0F : movementMagnitude(player, swimming);
        boolean moving = !sleeping && isMeaningfullyMoving(
            movement,
            player.method_18798(),
            player.method_5624(),
            readFloatField(player.field_42108, "speed", "field_23240"),
            player.method_24828(),
            swimming,
            flying
        );

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            living.method_5796(sleeping ? false : swimming);
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());
            living.method_18799(sleeping ? class_243.field_1353 : player.method_18798());

            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (player.method_24828() && !swimming && !flying) {
                copyLimbAnimator(player, living);
            } else {
                // When airborne or in water, a moving player gets a limb speed floor of 0.15.
                living.field_42108.method_48567(Math.max(movement, moving ? 0.15F : 0.0F));
                living.field_42108.method_48568(Math.max(movement, moving ? 0.15F : 0.0F), 1.0F);
            }
        }

        updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
        updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
        updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
        updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
        updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
        updateTrackedBoolean(entity, moving, "MOVING", "IS_MOVING");
        if (sleeping) {
            updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
        } else if (swimming) {
            updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
        } else if (flying) {
            if (moving) {
                updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
            } else {
                updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
            }
        } else if (moving) {
            updateTrackedPose(entity, "WALK", "MOVE");
        } else {
            updateTrackedPose(entity, "STAND", "IDLE");
        }
    }

    /**
     * Undoes the surrogate's own tick. Vertical motion counts toward movement only while swimming.
     */
    private static void forcePlayerState(class_1297 entity, class_742 player, float tickDelta) {
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6014;
        entity.field_5971 = player.field_6036;
        entity.field_5989 = player.field_5969;
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;

        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        boolean sleeping = isPlayerSleepingLike(player);
        entity.method_24830(sleeping ? true : player.method_24828());
        boolean submerged = !sleeping && water.submerged();
        boolean touchingWater = !sleeping && water.touchingWater();
        boolean swimming = !sleeping && water.swimming();
        boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !touchingWater;

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            living.method_5796(sleeping ? false : swimming);
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());

            double dx = player.method_23317() - player.field_6014;
            double dz = player.method_23321() - player.field_5969;
            double dy = player.method_23318() - player.field_6036;
            float movement = class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz + (swimming ? dy * dy : 0.0D)) * 4.0F, 0.0F, 1.5F);
            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (player.method_24828() && !swimming && !flying) {
                copyLimbAnimator(player, living);
            } else if (movement > 0.001F) {
                living.field_42108.method_48568(movement, 1.0F);
                living.field_42108.method_48567(Math.max(movement, 0.2F));
            } else {
                living.field_42108.method_48567(0.0F);
            }
        }

        updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
        updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
        updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
        updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
        updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
        updateTrackedBoolean(entity, !sleeping && isMeaningfullyMoving(movementMagnitude(player, swimming), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), player.method_24828(), swimming, flying), "MOVING", "IS_MOVING");
        if (sleeping) {
            updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
        } else if (swimming) {
            updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
        } else if (flying) {
            if (isMeaningfullyMoving(movementMagnitude(player, swimming), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), false, swimming, flying)) {
                updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
            } else {
                updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
            }
        } else if (isMeaningfullyMoving(movementMagnitude(player, false), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), true, swimming, flying)) {
            updateTrackedPose(entity, "WALK", "MOVE");
        } else {
            updateTrackedPose(entity, "STAND", "IDLE");
        }
    }

    // A grounded ride host that only gets small collision nudges is treated as standing still.
    private static void applyRideHostIdleNudgeGuard(class_742 player, RenderState state) {
        if (player == null || state == null || !TransformedPlayerRideRenderManager.isActiveRideHost(player.method_5667())) {
            return;
        }
        // Sprinting, swimming, flying or airborne ride hosts are never treated as nudged.
        if (!state.onGround || state.swimming || state.flying || state.sprinting) {
            return;
        }
        double horizontalVelocity = state.velocity == null ? 0.0D : state.velocity.method_37268();
        boolean collisionNudge = state.movement <= 0.055F
            && horizontalVelocity <= 0.0121D
            && state.limbSpeed <= 0.65F;
        if (!collisionNudge) {
            return;
        }
        state.movement = 0.0F;
        state.limbPrevSpeed = 0.0F;
        state.limbSpeed = 0.0F;
        state.limbPos = 0.0F;
        state.velocity = class_243.field_1353;
    }

    /**
     * Sprinting always counts as moving. Limb speed counts only on the ground. Example: ground
     * movement 0.02 exceeds 0.018, but the same value in the air must exceed 0.03.
     */
    private static boolean isMeaningfullyMoving(
        float movement,
        class_243 velocity,
        boolean sprinting,
        float limbSpeed,
        boolean onGround,
        boolean swimming,
        boolean flying
    ) {
        if (sprinting) {
            return true;
        }
        double velocityThreshold = onGround && !swimming && !flying ? GROUND_VELOCITY_THRESHOLD_SQUARED : GENERAL_VELOCITY_THRESHOLD_SQUARED;
        float movementThreshold = onGround && !swimming && !flying ? GROUND_MOVE_THRESHOLD : AIR_WATER_MOVE_THRESHOLD;
        if (movement > movementThreshold) {
            return true;
        }
        if (velocity != null && velocity.method_37268() > velocityThreshold) {
            return true;
        }
        return onGround && !swimming && !flying && limbSpeed > LIMB_SPEED_MOVE_THRESHOLD;
    }

    /**
     * The value is clamped to [0, 1.5]. Example: a horizontal step of 0.1 gives 0.4.
     */
    private static float movementMagnitude(class_742 player, boolean includeY) {
        double dx = player.method_23317() - player.field_6014;
        double dz = player.method_23321() - player.field_5969;
        double dy = includeY ? player.method_23318() - player.field_6036 : 0.0D;
        return class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz + dy * dy) * 4.0F, 0.0F, 1.5F);
    }

    private static boolean isPlayerSleepingLike(@Nullable class_742 player) {
        return resolvePlayerSleepingLikeReason(player) != null;
    }

   /**
    * Checks run in order: pose, isSleeping, sleeping position, sleep timer, the local sleep
    * screen. Each probe that fails or throws just moves on to the next.
    */
   @Nullable
   public static String resolvePlayerSleepingLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         try {
            if (player.method_18376() == class_4050.field_18078) {
               return "entityPose";
            }
         } catch (Throwable e) {
         }

         Object sleeping = invokeZeroArg(player, "isSleeping");
         if (sleeping instanceof Boolean && (Boolean)sleeping) {
            return "isSleeping";
         } else {
            String sleepingPositionReason = resolveSleepingPositionLikeReason(player);
            if (sleepingPositionReason != null) {
               return sleepingPositionReason;
            } else {
               String sleepTimerReason = resolveSleepTimerLikeReason(player);
               if (sleepTimerReason != null) {
                  return sleepTimerReason;
               } else {
                  String localSleepScreenReason = resolveLocalClientSleepingScreenReason(player);
                  return localSleepScreenReason != null ? localSleepScreenReason : null;
               }
            }
         }
      }
   }

   @Nullable
   private static String resolveSleepingPositionLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         Object pos = firstNonNull(
            invokeZeroArg(player, "getSleepingPosition"),
            invokeZeroArg(player, "getSleepingPos"),
            invokeZeroArg(player, "getBedPosition"),
            invokeZeroArg(player, "getBedPos"),
            readFieldRecursive(player, "sleepingPosition"),
            readFieldRecursive(player, "sleepingPos"),
            readFieldRecursive(player, "bedPosition"),
            readFieldRecursive(player, "bedPos")
         );
         // A present Optional or a class_2338 value counts as a sleeping position. An empty
         // Optional does not.
         if (pos instanceof Optional<?> optional) {
            return optional.isPresent() ? "sleepingPosition" : null;
         } else {
            return pos instanceof class_2338 ? "sleepingPosition" : null;
         }
      }
   }

   @Nullable
   private static String resolveSleepTimerLikeReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         Object value = firstNonNull(
            invokeZeroArg(player, "getSleepTimer"),
            invokeZeroArg(player, "getSleepingTicks"),
            invokeZeroArg(player, "getSleepTicks"),
            readFieldRecursive(player, "sleepTimer"),
            readFieldRecursive(player, "sleepingTimer"),
            readFieldRecursive(player, "sleepingTicks"),
            readFieldRecursive(player, "sleepTicks")
         );
         // Only a positive number counts. A zero timer or a value that is not a number does not.
         return value instanceof Number && ((Number)value).intValue() > 0 ? "sleepTimer" : null;
      }
   }

   /**
    * Applies only to the local player's open screen. It matches "sleep" in the class names, the
    * exact class_423 name, or "bed" together with "chat" anywhere in the names or toString.
    */
   @Nullable
   private static String resolveLocalClientSleepingScreenReason(@Nullable class_742 player) {
      if (player == null) {
         return null;
      } else {
         try {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 == player) {
               if (client.field_1755 == null) {
                  return null;
               } else {
                  Object screen = client.field_1755;
                  String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
                  String simpleName = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                  if (!className.contains("sleep") && !simpleName.contains("sleep")) {
                     if ("net.minecraft.class_423".equals(className) || "class_423".equals(simpleName)) {
                        return "localSleepScreenClass423";
                     } else {
                        String screenText = String.valueOf(screen).toLowerCase(Locale.ROOT);
                        return (className.contains("bed") || simpleName.contains("bed") || screenText.contains("bed"))
                              && (className.contains("chat") || simpleName.contains("chat") || screenText.contains("chat"))
                           ? "localSleepScreenBedChat"
                           : null;
                     }
                  } else {
                     return "localSleepScreen";
                  }
               }
            } else {
               return null;
            }
         } catch (Throwable ignored) {
            return null;
         }
      }
   }

   private static void dampMotion(class_1297 entity, class_742 player) {
      class_243 pv = player.method_18798();
      // Example: a velocity of 0.4 on an axis becomes 0.26.
      class_243 damped = new class_243(pv.field_1352 * 0.65, pv.field_1351 * 0.65, pv.field_1350 * 0.65);
      entity.method_18799(damped);
      entity.field_6037 = false;
      entity.field_5976 = false;
      entity.field_5992 = false;
      entity.field_36331 = false;
      if (entity instanceof class_1309 living && living.method_6059(class_1294.field_5902)) {
         living.method_6016(class_1294.field_5902);
      }
   }

   /**
    * Names are tried in order. Each is read as a static field, and the first non-null key is set
    * through the tracker's two-argument setter. Any failure, including a name that resolves to an
    * instance field, silently abandons the update.
    */
   private static void updateTrackedBoolean(class_1297 entity, boolean value, String... fieldNames) {
      try {
         Object tracker = entity.method_5841();
         Object tracked = null;

         for (String fieldName : fieldNames) {
            Field field = findField(entity.getClass(), fieldName);
            if (field != null) {
               tracked = field.get(null);
               if (tracked != null) {
                  break;
               }
            }
         }

         if (tracked != null) {
            Method setter = findDataTrackerSetMethod(tracker.getClass(), tracked);
            if (setter != null) {
               setter.invoke(tracker, tracked, value);
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * The tracked POSE_TYPE key is set to the first of poseNames that exists as a constant of the
    * Cobblemon PoseType enum. It does nothing if the key, the constant or the setter is missing.
    */
   private static void updateTrackedPose(class_1297 entity, String... poseNames) {
      try {
         Object tracker = entity.method_5841();
         Field field = findField(entity.getClass(), "POSE_TYPE");
         if (field == null) {
            return;
         }

         Object tracked = field.get(null);
         if (tracked == null) {
            return;
         }

         Object pose = resolvePoseEnum(poseNames);
         if (pose == null) {
            return;
         }

         Method setter = findDataTrackerSetMethod(tracker.getClass(), tracked);
         if (setter != null) {
            setter.invoke(tracker, tracked, pose);
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Hits and misses are cached per enum class and name, so an unknown constant is looked up only
    * once.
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
            if (poseName != null && !poseName.isBlank()) {
               String key = classCachePrefix(enumClass) + "#" + poseName;
               Optional<Object> cached = POSE_ENUM_CACHE.computeIfAbsent(
                  key,
                  ignored -> {
                     try {
                        return Optional.of(Enum.valueOf(enumClass, poseName));
                     } catch (Throwable t) {
                        return Optional.empty();
                     }
                  }
               );
               if (cached.isPresent()) {
                  return cached.get();
               }
            }
         }

         return null;
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * The setter is cached per tracker class and key class. Keys of the same class share one
    * method. Both "set" and "method_12778" are accepted.
    */
   @Nullable
   private static Method findDataTrackerSetMethod(Class<?> trackerClass, Object tracked) {
      if (trackerClass != null && tracked != null) {
         String key = classCachePrefix(trackerClass) + "#set#" + classCachePrefix(tracked.getClass());
         Optional<Method> cached = DATA_TRACKER_SET_METHOD_CACHE.computeIfAbsent(
            key,
            ignored -> {
               for (Method m : trackerClass.getMethods()) {
                  if ((m.getName().equals("set") || m.getName().equals("method_12778")) && m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(tracked)) {
                     try {
                        m.setAccessible(true);
                     } catch (Throwable e) {
                     }

                     return Optional.of(m);
                  }
               }

               return Optional.empty();
            }
         );
         return cached.orElse(null);
      } else {
         return null;
      }
   }

   /**
    * Walks the superclass chain from type and caches the result, misses included. An access
    * failure on one class caches an empty result without trying superclasses.
    */
   private static Field findField(Class<?> type, String name) {
      if (type != null && name != null) {
         String key = classCachePrefix(type) + "#" + name;
         return FIELD_CACHE.computeIfAbsent(
               key,
               ignored -> {
                  Class<?> current = type;

                  while (current != null) {
                     try {
                        Field field = current.getDeclaredField(name);
                        field.setAccessible(true);
                        return Optional.of(field);
                     } catch (NoSuchFieldException ignoredNoField) {
                        current = current.getSuperclass();
                     } catch (Throwable ignoredAccess) {
                        return Optional.empty();
                     }
                  }

                  return Optional.empty();
               }
            )
            .orElse(null);
      } else {
         return null;
      }
   }

    /**
     * Prepares the delegate's animation state for one render: (re)initializes the delegate when needed,
     * picks a pose bucket, and applies or corrects the delegate's pose.
     */
    private void prepareDelegateAnimationState(class_1297 self, RenderState renderState, float tickDelta) {
        Object delegateObj = invokeZeroArg(self, "getDelegate");
        if (delegateObj == null) {
            return;
        }

        Object pokemon = invokeZeroArg(self, "getPokemon");
        invokeFirstCompatible(delegateObj, new String[] { "setCurrentEntity" }, self);
        Object currentModel = readDelegateCurrentModel(delegateObj);
        Object currentPose = readDelegateCurrentPose(delegateObj);
        String currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
        // A missing model or blank pose name forces a full re-initialisation on every call until
        // the delegate reports both.
        boolean brokenInit = currentModel == null || currentPoseName == null;
        boolean needsInit = !java.util.Objects.equals(delegateInitKey, activeKey) || brokenInit;
        if (needsInit) {
            long profileStart = PerfDebugProfiler.begin();
            try {
                if (pokemon != null) {
                    invokeFirstCompatible(delegateObj, new String[] { "changePokemon" }, pokemon);
                }
                invokeFirstCompatible(delegateObj, new String[] { "initialize" }, self);
                Set<String> renderAspects = resolveDelegateRenderableAspects(self, pokemon);
                if (renderAspects != null) {
                    invokeFirstCompatible(delegateObj, new String[] { "setCurrentAspects" }, renderAspects);
                }
                tryPopulateDelegateModel(self, delegateObj);
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
                currentModel = readDelegateCurrentModel(delegateObj);
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                // The init key is recorded even when initialisation failed. Only brokenInit keeps
                // retrying, because delegateInitKey now equals activeKey.
                delegateInitKey = activeKey;
                delegatePoseKey = null;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = Integer.MIN_VALUE;
                delegateBucketAge = Integer.MIN_VALUE;
                delegateLastStableBucketAge = Integer.MIN_VALUE;
                delegatePoseDriftTicks = 0;
                this.delegateSwimPrimed = false;
                delegateLastPoseKey = null;
                delegateLastTransitionAge = Integer.MIN_VALUE;
                // Confirmed poses are kept across a successful re-init and discarded only if the
                // delegate still has no model or pose.
                if (currentModel == null || currentPoseName == null) {
                    delegateResolvedPoses.clear();
                }
            } finally {
                PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_INIT, profileStart);
            }
        }

        invokeFirstCompatible(delegateObj, new String[] { "updateAge" }, self.field_6012);
        invokeFirstCompatible(delegateObj, new String[] { "updatePartialTicks" }, tickDelta);

        boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(renderState, self, delegateObj, currentModel);
        boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(self, delegateObj, currentModel);
        boolean dualAirFlight = renderState.flying && hasDualAirFlightPoseFamilyAny(self, delegateObj, currentModel);
        String dedicatedAirHoverPose = dualAirFlight
                ? firstNonBlank(resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegateObj),
                        resolveDedicatedAirHoverPoseName(self))
                : null;
        String dedicatedAirMovePose = dualAirFlight
                ? firstNonBlank(resolveDedicatedAirMovePoseName(currentModel),
                        resolveDedicatedAirMovePoseName(delegateObj),
                        resolveDedicatedAirMovePoseName(self))
                : null;
        Object poseType = resolvePoseTypeEnum(renderState, distinctGroundRun, hoverOnlyFlight);
        // This is evaluated against the bucket from the previous call, before this call updates
        // delegatePoseKey.
        boolean enteringSwim = renderState.swimming && !java.util.Objects.equals(delegatePoseKey, "SWIM");
        if (!renderState.swimming) {
            this.delegateSwimPrimed = false;
        }

        if (currentPoseName == null) {
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
        }

        // The sleep branch returns early, so the run handoff, bucket resolution and drift
        // correction below never see a sleeping state.
        if (renderState.sleeping) {
            String sleepPoseName = firstNonBlank(
                    resolveContextualSleepPoseNameAny(renderState, currentModel, delegateObj, self),
                    resolveSleepPoseNameAny(currentModel, delegateObj, self),
                    resolveModelPoseForBucket(currentModel, renderState, currentPoseName));
            if (sleepPoseName != null && !sleepPoseName.isBlank()) {
                renderState.forcedRenderPoseName = sleepPoseName;
                renderState.forcedRenderPoseReason = "sleepOverride";
                boolean enteringSleep = !java.util.Objects.equals(delegatePoseKey, "SLEEP");
                boolean currentIsSleep = currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel);
                // Entering sleep applies the pose with transition and stamps the bucket age. While
                // already asleep, the pose is re-applied only when the current pose no longer
                // fits.
                if (enteringSleep) {
                    delegateBucketAge = self.field_6012;
                    applyDelegateSleepPoseByName(delegateObj, sleepPoseName, true, renderState);
                    delegateLastTransitionAge = self.field_6012;
                } else if (!currentIsSleep) {
                    applyDelegateSleepPoseByName(delegateObj, sleepPoseName, false, renderState);
                }
                delegateResolvedPoses.put("SLEEP", sleepPoseName);
                delegateLastPoseKey = delegatePoseKey;
                delegatePoseKey = "SLEEP";
                delegateLastAppliedPoseName = sleepPoseName;
                delegateLastPoseApplyAge = self.field_6012;
                delegateLastStableBucketAge = self.field_6012;
                delegatePoseDriftTicks = 0;
                delegateLastDecision = "prepare:sleepOverride target=" + sleepPoseName + ", source="
                        + renderState.sleepingSource + ", transition=" + enteringSleep
                        + ", current=" + currentPoseName;
                return;
            }
        }

        // This must run before either bucket resolution, because the bucket reads the latch,
        // handoff and remembered family it updates.
        updateDistinctRunHandoff(renderState, distinctGroundRun, currentPoseName);
        String poseKey = resolveMovementPoseBucket(renderState, distinctGroundRun, self, delegateObj, currentModel);
        delegateLastDecision = "prepare:bucket=" + poseKey + ", distinctGroundRun=" + distinctGroundRun;

        if (distinctGroundRun) {
            String seededWalkPose = firstNonBlank(resolveDistinctGroundWalkPoseName(currentModel),
                    resolveDistinctGroundWalkPoseName(delegateObj),
                    resolveDistinctGroundWalkPoseName(self));
            String seededRunPose = firstNonBlank(resolveDistinctGroundRunPoseName(currentModel),
                    resolveDistinctGroundRunPoseName(delegateObj),
                    resolveDistinctGroundRunPoseName(self));
            if (seededWalkPose != null) {
                // putIfAbsent keeps a pose already confirmed for WALK or RUN over the seeded
                // default.
                delegateResolvedPoses.putIfAbsent("WALK", seededWalkPose);
            }
            if (seededRunPose != null) {
                delegateResolvedPoses.putIfAbsent("RUN", seededRunPose);
            }
        }

        int entityAge = self.field_6012;
        // This second resolution is the bucket actually used. The one at 1251 only feeds the
        // decision text. Each call can also expire the remembered family as a side effect.
        poseKey = resolveMovementPoseBucket(renderState, distinctGroundRun, self, delegateObj, currentModel);
        String rememberedGroundFamily = resolveRememberedGroundLocomotionFamily(renderState, distinctGroundRun);
        delegateLastDecision = "prepare:bucket=" + poseKey + ", distinctGroundRun=" + distinctGroundRun
                + ", rememberedFamily=" + rememberedGroundFamily;
        // Once any run signal says RUN, the bucket is forced to RUN and renderState.sprinting is
        // set to true. Every later consumer of this same state object sees the player as
        // sprinting, including wantsDistinctGroundRun and applyAnimationOverride.
        boolean forceDistinctRun = distinctGroundRun
                && renderState.moving
                && !renderState.swimming
                && !renderState.flying
                && ("RUN".equals(rememberedGroundFamily)
                        || wantsDistinctGroundRun(renderState)
                        || hasActiveRunHandoffWindow(entityAge)
                        || hasActiveDistinctRunLatch(renderState, distinctGroundRun));
        if (forceDistinctRun) {
            poseKey = "RUN";
            renderState.sprinting = true;
        }
        String cachedPoseName = delegateResolvedPoses.get(poseKey);
        // A cached pose that no longer strongly matches the state is evicted before it can be used
        // for drift correction.
        if (cachedPoseName != null
                && !poseStronglyMatchesBucket(cachedPoseName, renderState, distinctGroundRun, self, delegateObj,
                        currentModel)) {
            delegateResolvedPoses.remove(poseKey);
            cachedPoseName = null;
        }
        boolean poseBucketChanged = !java.util.Objects.equals(delegatePoseKey, poseKey);
        String modelSuggestedPose = forceDistinctRun
                ? firstNonBlank(resolveDistinctGroundRunPoseName(currentModel),
                        resolveDistinctGroundRunPoseName(delegateObj),
                        resolveDistinctGroundRunPoseName(self),
                        resolveModelPoseForBucket(currentModel, renderState, currentPoseName))
                : resolveModelPoseForBucket(currentModel, renderState, currentPoseName);
        if (dualAirFlight) {
            if ("FLY_HOVER".equals(poseKey) && dedicatedAirHoverPose != null) {
                modelSuggestedPose = dedicatedAirHoverPose;
            } else if ("FLY_MOVE".equals(poseKey) && dedicatedAirMovePose != null) {
                modelSuggestedPose = dedicatedAirMovePose;
            }
        }
        String sparseFloatAirMoveFallbackPose = null;
        if ("FLY_MOVE".equals(poseKey)
                && shouldUseSparseFloatAirMoveFallback(renderState, self, delegateObj, currentModel)) {
            sparseFloatAirMoveFallbackPose = firstNonBlank(
                    resolveSparseFloatAirFallbackPoseName(renderState, currentModel),
                    resolveSparseFloatAirFallbackPoseName(renderState, delegateObj),
                    resolveSparseFloatAirFallbackPoseName(renderState, self));
            if (sparseFloatAirMoveFallbackPose != null && !sparseFloatAirMoveFallbackPose.isBlank()) {
                modelSuggestedPose = sparseFloatAirMoveFallbackPose;
                delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
            }
        }
        // ticksInBucket is 0 on the call that changes bucket. Example: bucket entered at age 100
        // and now age 110. ticksInBucket is 10, so the sticky window (≤ 6) has closed but the hard
        // hold (≤ 14) still applies.
        int ticksInBucket = poseBucketChanged ? 0 : Math.max(0, entityAge - delegateBucketAge);
        boolean stickyWindow = !poseBucketChanged && ticksInBucket <= 6;
        String normalizedCurrentPoseName = currentPoseName == null ? null
                : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean contextualSandLikeMismatch = isDisallowedNonSandGroundPoseOnSandLikeBlock(
                normalizedCurrentPoseName, renderState);
        boolean poseDrifted = contextualSandLikeMismatch
                || currentPoseName == null
                || !poseMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj, currentModel);
        boolean severePoseDrift = contextualSandLikeMismatch
                || (poseDrifted && (currentPoseName == null || isBadPoseName(currentPoseName)));
        // At most one pose application per entity age counts toward drift correction and swim
        // priming.
        boolean canReapplyThisTick = delegateLastPoseApplyAge != entityAge;
        boolean poseLooksStable = currentPoseName != null
                && poseMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj, currentModel)
                && !isBadPoseName(currentPoseName);
        if (poseBucketChanged) {
            delegatePoseDriftTicks = 0;
            delegateLastStableBucketAge = Integer.MIN_VALUE;
        } else if (poseLooksStable) {
            delegatePoseDriftTicks = 0;
            delegateLastStableBucketAge = entityAge;
        } else {
            // The counter rises once per call, not per tick. This method runs from both tick and
            // render, so several frames in one tick each add one. The cap of 1000 keeps it from
            // growing without limit.
            delegatePoseDriftTicks = Math.min(delegatePoseDriftTicks + 1, 1000);
        }
        // A bucket that has never been stable reports Integer.MAX_VALUE. That fails the "since
        // stable" half of the hard hold.
        int ticksSinceStable = delegateLastStableBucketAge == Integer.MIN_VALUE
                ? Integer.MAX_VALUE
                : Math.max(0, entityAge - delegateLastStableBucketAge);
        // The hard hold holds for the first 14 ticks in a bucket, or for 10 ticks after the last
        // stable observation. During it only severe drift may be corrected.
        boolean hardHoldWindow = !poseBucketChanged
                && (ticksInBucket <= 14
                        || ticksSinceStable <= 10);
        // A sand-context mismatch corrects at once. A null or bad pose name needs 2 drifted calls,
        // any other mismatch needs 8.
        boolean allowDriftCorrection = contextualSandLikeMismatch
                || (severePoseDrift
                        ? delegatePoseDriftTicks >= 2
                        : delegatePoseDriftTicks >= 8);

        if (poseBucketChanged) {
            delegateBucketAge = entityAge;
            boolean transitionIntoHover = java.util.Objects.equals(delegatePoseKey, "FLY_MOVE")
                    && java.util.Objects.equals(poseKey, "FLY_HOVER");
            boolean transitionIntoSwim = java.util.Objects.equals(delegatePoseKey, "FLY_MOVE")
                    && java.util.Objects.equals(poseKey, "SWIM");
            boolean locomotionTransition = isDistinctGroundLocomotionBucket(delegatePoseKey, distinctGroundRun)
                    && isDistinctGroundLocomotionBucket(poseKey, distinctGroundRun)
                    && !java.util.Objects.equals(delegatePoseKey, poseKey);
            if (modelSuggestedPose != null) {
                boolean dualAirHoverSettle = dualAirFlight
                        && !renderState.moving
                        && dedicatedAirHoverPose != null
                        && dedicatedAirHoverPose.equalsIgnoreCase(modelSuggestedPose);
                boolean dualAirMoveSettle = dualAirFlight
                        && renderState.moving
                        && dedicatedAirMovePose != null
                        && dedicatedAirMovePose.equalsIgnoreCase(modelSuggestedPose)
                        && (currentPoseName == null
                                || isHoverStylePoseName(currentPoseName)
                                || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self,
                                        delegateObj, currentModel));
                // A transition is used only for FLY_MOVE to FLY_HOVER, FLY_MOVE to SWIM, or WALK
                // to RUN in either direction. Dual-air settles are pinned directly instead.
                boolean useTransition = !dualAirHoverSettle
                        && !dualAirMoveSettle
                        && (transitionIntoHover || transitionIntoSwim || locomotionTransition);
                boolean sparseFloatAirMoveFallbackSettle = sparseFloatAirMoveFallbackPose != null
                        && sparseFloatAirMoveFallbackPose.equalsIgnoreCase(modelSuggestedPose);
                if (dualAirHoverSettle || dualAirMoveSettle || sparseFloatAirMoveFallbackSettle) {
                    applyDelegatePoseDirectByName(delegateObj, modelSuggestedPose, renderState);
                } else {
                    applyDelegatePoseByName(delegateObj, modelSuggestedPose, useTransition, renderState);
                }
                delegateLastDecision = "bucketChange:modelSuggested=" + modelSuggestedPose + ", current="
                        + currentPoseName + ", transition=" + useTransition + ", dualAir="
                        + (dualAirHoverSettle || dualAirMoveSettle)
                        + ", sparseFloatMove=" + sparseFloatAirMoveFallbackSettle;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
                if (useTransition) {
                    delegateLastTransitionAge = entityAge;
                }
            } else if (poseType != null) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "bucketChange:firstSuitable poseType=" + poseType;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
            }
            delegateLastPoseKey = delegatePoseKey;
            delegatePoseKey = poseKey;
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
            // Sand-special players on sand-like ground get the dedicated sand pose pinned at once,
            // and the rest of this call is skipped.
            String dedicatedSandPose = hasSandSpecialContext(renderState)
                    ? resolvePreferredSandLikeGroundPoseNameAny(renderState, currentModel, delegateObj, self)
                    : null;
            if (dedicatedSandPose != null && !dedicatedSandPose.isBlank()) {
                String normalizedCurrent = currentPoseName == null
                        ? ""
                        : currentPoseName.trim().toUpperCase(Locale.ROOT);
                if (!normalizedCurrent.contains("SAND")
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedSandPose, renderState);
                    delegateResolvedPoses.put(poseKey, dedicatedSandPose);
                    delegateLastAppliedPoseName = dedicatedSandPose;
                    delegateLastPoseApplyAge = self.field_6012;
                    delegateLastStableBucketAge = self.field_6012;
                    delegatePoseDriftTicks = 0;
                    delegateLastDecision = "prepare:forceSandPose current=" + currentPoseName + ", target="
                            + dedicatedSandPose;
                    return;
                }
            }

            // After a bucket change into FLY_HOVER, the hover pose is pinned whenever the delegate
            // shows a moving-flight pose, plays a primary animation or does not fit.
            if (dualAirFlight
                    && "FLY_HOVER".equals(poseKey)
                    && dedicatedAirHoverPose != null) {
                boolean primaryActive = firstNonNull(
                        invokeZeroArg(delegateObj, "getPrimaryAnimation"),
                        readFieldRecursive(delegateObj, "primaryAnimation"),
                        readFieldRecursive(delegateObj, "currentAnimation")) != null;
                if (currentPoseName == null
                        || isMovingFlightPoseName(currentPoseName)
                        || primaryActive
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedAirHoverPose, renderState);
                    currentPoseName = dedicatedAirHoverPose;
                    delegateLastAppliedPoseName = dedicatedAirHoverPose;
                    delegateLastPoseApplyAge = entityAge;
                    delegateResolvedPoses.put("FLY_HOVER", dedicatedAirHoverPose);
                }
            } else if (dualAirFlight
                    && "FLY_MOVE".equals(poseKey)
                    && dedicatedAirMovePose != null) {
                if (currentPoseName == null
                        || isHoverStylePoseName(currentPoseName)
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedAirMovePose, renderState);
                    currentPoseName = dedicatedAirMovePose;
                    delegateLastAppliedPoseName = dedicatedAirMovePose;
                    delegateLastPoseApplyAge = entityAge;
                    delegateResolvedPoses.put("FLY_MOVE", dedicatedAirMovePose);
                }
            } else if ("FLY_MOVE".equals(poseKey)
                    && sparseFloatAirMoveFallbackPose != null
                    && !sparseFloatAirMoveFallbackPose.isBlank()
                    && (currentPoseName == null
                            || currentPoseName.toUpperCase(Locale.ROOT).contains("WALK")
                            || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self,
                                    delegateObj, currentModel))) {
                applyDelegatePoseDirectByName(delegateObj, sparseFloatAirMoveFallbackPose, renderState);
                currentPoseName = sparseFloatAirMoveFallbackPose;
                delegateLastAppliedPoseName = sparseFloatAirMoveFallbackPose;
                delegateLastPoseApplyAge = entityAge;
                delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
                delegateLastDecision = (shouldUseJirachiAirWalkHold(renderState, currentModel, delegateObj, self)
                        ? "prepare:jirachiAirWalkHold target="
                        : "prepare:sparseFloatAirMoveFallback target=") + sparseFloatAirMoveFallbackPose;
            }

            // Whatever now strongly matches is adopted as the bucket's confirmed pose and resets
            // the drift bookkeeping.
            if (currentPoseName != null
                    && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                            currentModel)) {
                applyDelegatePoseByName(delegateObj, currentPoseName, false, renderState);
                delegateResolvedPoses.put(poseKey, currentPoseName);
                cachedPoseName = currentPoseName;
                delegateLastAppliedPoseName = currentPoseName;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
            }
        }

        // Correction tries three sources in order: the cached bucket pose, the model's suggestion
        // (only if it differs from the last applied name), then setPoseToFirstSuitable. The last
        // is skipped inside the sticky window.
        if (poseDrifted
                && canReapplyThisTick
                && allowDriftCorrection
                && (!hardHoldWindow || severePoseDrift)) {
            if (cachedPoseName != null) {
                applyDelegatePoseByName(delegateObj, cachedPoseName, false, renderState);
                delegateLastDecision = "driftCorrection:cached=" + cachedPoseName + ", driftTicks="
                        + delegatePoseDriftTicks + ", hardHold=" + hardHoldWindow;
                delegateLastAppliedPoseName = cachedPoseName;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                currentPoseName = cachedPoseName;
            } else if (modelSuggestedPose != null
                    && !java.util.Objects.equals(modelSuggestedPose, delegateLastAppliedPoseName)) {
                applyDelegatePoseByName(delegateObj, modelSuggestedPose, false, renderState);
                delegateLastDecision = "driftCorrection:modelSuggested=" + modelSuggestedPose + ", current="
                        + currentPoseName;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                if (currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    delegateResolvedPoses.put(poseKey, currentPoseName);
                }
            } else if (poseType != null && !stickyWindow) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "driftCorrection:firstSuitable poseType=" + poseType + ", sticky="
                        + stickyWindow;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                if (currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    delegateResolvedPoses.put(poseKey, currentPoseName);
                }
            }
        }

        // enteringSwim was computed before delegatePoseKey was switched to "SWIM" above. Priming
        // therefore happens on the call that enters the swim bucket, and delegateSwimPrimed stops
        // it repeating until the player leaves water.
        if (enteringSwim && !this.delegateSwimPrimed && canReapplyThisTick && !hardHoldWindow) {
            if (modelSuggestedPose != null
                    && !java.util.Objects.equals(modelSuggestedPose, delegateLastAppliedPoseName)) {
                applyDelegatePoseByName(delegateObj, modelSuggestedPose, false, renderState);
                delegateLastDecision = "swimPrime:modelSuggested=" + modelSuggestedPose;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
            } else if (poseType != null && !stickyWindow) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "swimPrime:firstSuitable poseType=" + poseType;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
            }
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
            if (currentPoseName != null && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun,
                    self, delegateObj, currentModel)) {
                delegateResolvedPoses.put(poseKey, currentPoseName);
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
            }
            this.delegateSwimPrimed = true;
        }
    }

    /**
     * A render-only override for two cases: moving in the air with a hover-only family, or
     * simple-flyer species walking on the ground. Every other state is left untouched. The
     * decision text is replaced only when it is empty or came from the post-tick step.
     */
    private void applyRenderRuntimeOverride(@Nullable class_1297 entity, @Nullable RenderState state, float tickDelta) {
        if (entity == null || state == null) {
            return;
        }
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) {
            return;
        }
        Object currentModel = readDelegateCurrentModel(delegate);

        boolean hoverOnlyAirMove = state.flying
                && state.moving
                && !hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel);
        String hoverOnlyAirMovePose = hoverOnlyAirMove
                ? resolveHoverOnlyAirMovePoseNameAny(entity, delegate, currentModel)
                : null;
        if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
            applyDelegatePoseDirectByName(delegate, hoverOnlyAirMovePose, state);
            Float runtimeSeconds = computeHoverOnlyAirMoveAnimTime(state, tickDelta);
            if (runtimeSeconds != null) {
                forceReusableAnimTime(delegate, runtimeSeconds);
                forceFloatRecursive(delegate, runtimeSeconds,
                        "animationSeconds",
                        "currentAnimationSeconds",
                        "walkAnimationSeconds",
                        "movementAnimationSeconds",
                        "seconds");
            }
            forceFloatRecursive(delegate, 1.0F, "poseIntensity");
            this.delegateLastDecision = "renderRuntime:hoverOnlyAirMove pose=" + hoverOnlyAirMovePose
                    + ", reusableAnimTime=" + String.format(Locale.ROOT, "%.3f", runtimeSeconds == null ? 0.0F : runtimeSeconds)
                    + ", limbPos=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbPos))
                    + ", limbSpeed=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbSpeed));
            return;
        }

        if (!isSimpleFlyerGroundState(state)) {
            return;
        }

        String sparsePose = resolveSparseGroundLocomotionPoseName(delegate, state);
        if (sparsePose != null && !sparsePose.isBlank()) {
            applyDelegatePoseByName(delegate, sparsePose, false, state);
        }

        Float runtimeSeconds = computeRenderReusableAnimTime(state, tickDelta);
        if (runtimeSeconds != null) {
            forceReusableAnimTime(delegate, runtimeSeconds);
            forceFloatRecursive(delegate, runtimeSeconds,
                    "animationSeconds",
                    "currentAnimationSeconds",
                    "walkAnimationSeconds",
                    "movementAnimationSeconds",
                    "seconds");
        }
        forceFloatRecursive(delegate, 1.0F, "poseIntensity");

        if (this.delegateLastDecision == null || this.delegateLastDecision.isBlank() || this.delegateLastDecision.startsWith("postTick:")) {
            this.delegateLastDecision = "renderRuntime:reusableAnimTime="
                    + String.format(Locale.ROOT, "%.3f", runtimeSeconds == null ? 0.0F : runtimeSeconds)
                    + ", limbPos=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbPos))
                    + ", limbSpeed=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbSpeed));
        }
    }

    /**
     * A positive limbPos maps directly and is not clamped (5 → 0.6). Otherwise movement × 0.55
     * plus tickDelta × 0.04 is clamped to [0, 1.25]. Example: 0.4 and 0.5 give 0.24.
     */
    @Nullable
    private static Float computeRenderReusableAnimTime(@Nullable RenderState state, float tickDelta) {
        if (state == null || !isSimpleFlyerGroundState(state)) {
            return null;
        }
        float limbPos = Math.max(0.0F, state.limbPos);
        if (limbPos > 0.0F) {
            return limbPos * 0.12F;
        }
        float fallback = (Math.max(0.0F, state.movement) * 0.55F) + (Math.max(0.0F, tickDelta) * 0.04F);
        return Math.max(0.0F, Math.min(1.25F, fallback));
    }

    /**
     * Records the pinned pose as applied and stable, so the next drift check does not undo it.
     */
    private void applyFinalRenderPosePin(@Nullable class_1297 entity,
                                         @Nullable Object delegate,
                                         @Nullable RenderState state,
                                         float tickDelta) {
        String poseName = applySharedFinalRenderPosePin(entity, delegate, state, tickDelta);
        if (poseName == null || poseName.isBlank()) {
            return;
        }
        this.delegateLastAppliedPoseName = poseName;
        this.delegateLastPoseApplyAge = entity == null ? Integer.MIN_VALUE : entity.field_6012;
        this.delegateLastStableBucketAge = entity == null ? Integer.MIN_VALUE : entity.field_6012;
        this.delegatePoseDriftTicks = 0;
        this.delegateLastDecision = "renderFinalPin:pose=" + poseName
                + ", moving=" + (state != null && state.moving)
                + ", movement=" + String.format(Locale.ROOT, "%.3f", state == null ? 0.0F : Math.max(0.0F, state.movement));
    }

    @Nullable
    private static String applySharedFinalRenderPosePin(@Nullable class_1297 entity,
                                                        @Nullable Object delegate,
                                                        @Nullable RenderState state,
                                                        float tickDelta) {
        if (entity == null || delegate == null || state == null) {
            return null;
        }
        Object currentModel = readDelegateCurrentModel(delegate);
        String poseName = resolveFinalRenderPosePinName(entity, delegate, currentModel, state);
        if (poseName == null || poseName.isBlank()) {
            return null;
        }
        if (state.sleeping) {
            state.forcedRenderPoseName = poseName;
            // An earlier sleep reason such as "sleepOverride" is kept.
            if (state.forcedRenderPoseReason == null || state.forcedRenderPoseReason.isBlank()) {
                state.forcedRenderPoseReason = "sleepFinalPin";
            }
            applyDelegateSleepPoseByName(delegate, poseName, false, state);
        } else {
            applyDelegatePoseDirectByName(delegate, poseName, state);
        }

        if (state.flying && state.moving) {
            Float runtimeSeconds = computeHoverOnlyAirMoveAnimTime(state, tickDelta);
            if (runtimeSeconds != null) {
                forceReusableAnimTime(delegate, runtimeSeconds);
                forceFloatRecursive(delegate, runtimeSeconds,
                        "animationSeconds",
                        "currentAnimationSeconds",
                        "walkAnimationSeconds",
                        "movementAnimationSeconds",
                        "seconds");
            }
        }
        // Idle, grounded, non-sand states keep the delegate's own intensity.
        if (state.moving || state.swimming || state.flying || !state.onGround || hasSandSpecialContext(state)) {
            forceFloatRecursive(delegate, 1.0F, "poseIntensity");
        }
        return poseName;
    }

    /**
     * Null means the delegate's own pose is left in place. Checks run in order: sleep, flight
     * (dual-air families are never pinned), airborne, swimming (never pinned), sand, ground
     * movement, idle sand.
     */
    @Nullable
    private static String resolveFinalRenderPosePinName(@Nullable class_1297 entity,
                                                        @Nullable Object delegate,
                                                        @Nullable Object currentModel,
                                                        @Nullable RenderState state) {
        if (state == null || entity == null || delegate == null) {
            return null;
        }
        if (state.sleeping) {
            return firstNonBlank(state.forcedRenderPoseName, resolveSleepPoseNameAny(currentModel, delegate, entity));
        }
        if (state.flying) {
            if (hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return null;
            }
            if (state.moving) {
                String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(entity, delegate, currentModel);
                if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
                    return hoverOnlyAirMovePose;
                }
                if (shouldUseSparseFloatAirMoveFallback(state, entity, delegate, currentModel)) {
                    String fallback = firstNonBlank(
                            resolveSparseFloatAirFallbackPoseName(state, currentModel),
                            resolveSparseFloatAirFallbackPoseName(state, delegate),
                            resolveSparseFloatAirFallbackPoseName(state, entity));
                    if (fallback != null && !fallback.isBlank()) {
                        return fallback;
                    }
                }
                if (matchesSparseBipedReusedWalkCadence(entity, delegate, currentModel)) {
                    return firstNonBlank(
                            resolveDistinctGroundWalkPoseName(currentModel),
                            resolveDistinctGroundWalkPoseName(delegate),
                            resolveDistinctGroundWalkPoseName(entity));
                }
                return null;
            }
            if (resolveHoverOnlyFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity));
            }
            return null;
        }
        if (!state.onGround && !state.swimming) {
            if (resolveHoverOnlyFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity));
            }
            return null;
        }
        if (state.swimming) {
            return null;
        }
        if (hasSandSpecialContext(state)) {
            String sandPose = resolvePreferredSandLikeGroundPoseNameAny(state, currentModel, delegate, entity);
            if (sandPose != null && !sandPose.isBlank()) {
                return sandPose;
            }
        }
        if (state.moving) {
            boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(state, entity, delegate, currentModel);
            if (distinctGroundRun && wantsDistinctGroundRun(state)) {
                String runPose = firstNonBlank(
                        resolveDistinctGroundRunPoseName(currentModel),
                        resolveDistinctGroundRunPoseName(delegate),
                        resolveDistinctGroundRunPoseName(entity));
                if (runPose != null && !runPose.isBlank()) {
                    return runPose;
                }
            }
            return firstNonBlank(
                    resolveSparseGroundLocomotionPoseName(currentModel, state),
                    resolveSparseGroundLocomotionPoseName(delegate, state),
                    resolveSparseGroundLocomotionPoseName(entity, state),
                    resolveDistinctGroundWalkPoseName(currentModel),
                    resolveDistinctGroundWalkPoseName(delegate),
                    resolveDistinctGroundWalkPoseName(entity));
        }
        if (hasSandSpecialContext(state)) {
            return resolvePreferredSandLikeGroundPoseNameAny(state, currentModel, delegate, entity);
        }
        return null;
    }

    /**
     * Example: limbPos 10 gives 1.6, and 15 is capped at 2.0. Without limb position, movement ×
     * 0.72 plus tickDelta × 0.05 is used, capped at 2.
     */
    @Nullable
    private static Float computeHoverOnlyAirMoveAnimTime(@Nullable RenderState state, float tickDelta) {
        if (state == null || !state.flying || !state.moving) {
            return null;
        }
        float limbPos = Math.max(0.0F, state.limbPos);
        if (limbPos > 0.0F) {
            return Math.max(0.0F, Math.min(2.0F, limbPos * 0.16F));
        }
        float fallback = (Math.max(0.0F, state.movement) * 0.72F) + (Math.max(0.0F, tickDelta) * 0.05F);
        return Math.max(0.0F, Math.min(2.0F, fallback));
    }

    // Writes the seconds into the delegate's reusableAnimTime holder through its "value" field.
    private static void forceReusableAnimTime(@Nullable Object delegate, float seconds) {
        if (delegate == null) {
            return;
        }
        Object reusable = readFieldRecursive(delegate, "reusableAnimTime");
        if (reusable == null) {
            return;
        }
        try {
            Field valueField = findFieldRecursive(reusable.getClass(), "value");
            // Only a double or Double "value" field is written. Other types are left alone.
            if (valueField == null || (valueField.getType() != double.class && valueField.getType() != Double.class)) {
                return;
            }
            valueField.setAccessible(true);
            if (valueField.getType() == double.class) {
                valueField.setDouble(reusable, seconds);
            } else {
                valueField.set(reusable, (double) seconds);
            }
        } catch (Throwable ignored) {
        }
    }

    private void tickDelegateAnimationState(class_1297 entity, RenderState state, float tickDelta) {
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) {
            return;
        }
        prepareDelegateAnimationState(entity, state, tickDelta);
        stabilizeDelegatePoseAfterTickConservative(entity, delegate, state);
    }

    /**
     * Runs right after each tick's prepare step. It acts only for swimming, flying or grounded
     * states, and only when the pose the delegate resolved during the tick leaves the bucket. Each
     * branch that acts returns, so at most one correction happens per call.
     */
    private void stabilizeDelegatePoseAfterTickConservative(class_1297 entity, @Nullable Object delegate, RenderState state) {
                if (delegate == null || state == null) {
                    return;
                }
                boolean groundedOverride = state.onGround && !state.swimming && !state.flying;
                // Airborne states that are neither flying nor swimming are left alone.
                if (!state.swimming && !state.flying && !groundedOverride) {
                    delegateLastDecision = "postTick:skip non-air-water groundOverride=skipped";
                    return;
                }

                // Read the delegate's current resolved pose after the tick and only step in
                // where it no longer fits the movement bucket.
                Object currentModel = readDelegateCurrentModel(delegate);
                boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(state, entity, delegate, currentModel);
                String poseKey = resolveMovementPoseBucket(state, distinctGroundRun, entity, delegate, currentModel);
                String latchedPose = delegateResolvedPoses.get(poseKey);
                Object currentPose = readDelegateCurrentPose(delegate);
                String currentPoseName = currentPose instanceof String s && !s.isBlank() ? s : null;
                boolean dualAirFlight = state.flying && hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel);
                String dedicatedAirHoverPose = dualAirFlight
                        ? firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity))
                        : null;
                String dedicatedAirMovePose = dualAirFlight
                        ? firstNonBlank(
                        resolveDedicatedAirMovePoseName(currentModel),
                        resolveDedicatedAirMovePoseName(delegate),
                        resolveDedicatedAirMovePoseName(entity))
                        : null;

                if (dualAirFlight && "FLY_HOVER".equals(poseKey) && dedicatedAirHoverPose != null) {
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (currentPoseName == null
                            || isMovingFlightPoseName(currentPoseName)
                            || primaryActive
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                        applyDelegatePoseDirectByName(delegate, dedicatedAirHoverPose, state);
                        delegateResolvedPoses.put("FLY_HOVER", dedicatedAirHoverPose);
                        delegateLastAppliedPoseName = dedicatedAirHoverPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:dualAirHoverSettle current=" + currentPoseName
                                + ", target=" + dedicatedAirHoverPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                if (dualAirFlight && "FLY_MOVE".equals(poseKey) && dedicatedAirMovePose != null) {
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (currentPoseName == null
                            || isHoverStylePoseName(currentPoseName)
                            || primaryActive
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                        applyDelegatePoseDirectByName(delegate, dedicatedAirMovePose, state);
                        delegateResolvedPoses.put("FLY_MOVE", dedicatedAirMovePose);
                        delegateLastAppliedPoseName = dedicatedAirMovePose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:dualAirMoveSettle current=" + currentPoseName
                                + ", target=" + dedicatedAirMovePose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                if ("FLY_MOVE".equals(poseKey) && shouldUseSparseFloatAirMoveFallback(state, entity, delegate, currentModel)) {
                    String sparseFloatAirMoveFallbackPose = firstNonBlank(
                            resolveSparseFloatAirFallbackPoseName(state, currentModel),
                            resolveSparseFloatAirFallbackPoseName(state, delegate),
                            resolveSparseFloatAirFallbackPoseName(state, entity));
                    if (sparseFloatAirMoveFallbackPose != null && !sparseFloatAirMoveFallbackPose.isBlank()) {
                        boolean currentIsWalk = currentPoseName != null && currentPoseName.toUpperCase(Locale.ROOT).contains("WALK");
                        boolean primaryActive = firstNonNull(
                                invokeZeroArg(delegate, "getPrimaryAnimation"),
                                readFieldRecursive(delegate, "primaryAnimation"),
                                readFieldRecursive(delegate, "currentAnimation")) != null;
                        if (currentPoseName == null
                                || currentIsWalk
                                || primaryActive
                                || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                            applyDelegatePoseDirectByName(delegate, sparseFloatAirMoveFallbackPose, state);
                            delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
                            delegateLastAppliedPoseName = sparseFloatAirMoveFallbackPose;
                            delegateLastPoseApplyAge = entity.field_6012;
                            delegateLastStableBucketAge = entity.field_6012;
                            delegatePoseDriftTicks = 0;
                            delegateLastDecision = (shouldUseJirachiAirWalkHold(state, currentModel, delegate, entity)
                                    ? "postTick:jirachiAirWalkHold current="
                                    : "postTick:sparseFloatAirMoveFallback current=") + currentPoseName
                                    + ", target=" + sparseFloatAirMoveFallbackPose
                                    + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                            return;
                        }
                    }
                }

                if (latchedPose == null || latchedPose.isBlank()) {
                    return;
                }

                // Only act while the latched pose still fits the current bucket.
                if (!poseMatchesBucket(latchedPose, state, distinctGroundRun, entity, delegate, currentModel)) {
                    return;
                }
                // For 8 ticks after a transition, off-bucket poses are not re-applied from the
                // latch.
                boolean inRecentTransitionWindow =
                        delegateLastTransitionAge != Integer.MIN_VALUE
                                && Math.max(0, entity.field_6012 - delegateLastTransitionAge) <= 8;
                boolean inRunHandoffWindow = distinctGroundRun && hasActiveRunHandoffWindow(entity.field_6012);
                boolean runLatched = hasActiveDistinctRunLatch(state, distinctGroundRun);
                boolean wantsRunNow = distinctGroundRun && "RUN".equals(poseKey);
                boolean wantsWalkNow = distinctGroundRun && "WALK".equals(poseKey);
                if (distinctGroundRun && state.moving && !state.swimming && !state.flying) {
                    boolean wantsRun = wantsEffectiveDistinctGroundRun(state, distinctGroundRun);
                    // The exact short names "walk" and "run" are swapped directly, with the
                    // literal lowercase name, when intent and the latch disagree with what shows.
                    if (isShortWalk(currentPoseName) && isShortRun(latchedPose) && wantsRun) {
                        applyDelegatePoseDirectByName(delegate, "run", state);
                        delegateLastAppliedPoseName = "run";
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:shortNameProtect->run current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                    if (!wantsRun && isShortRun(currentPoseName) && isShortWalk(latchedPose)) {
                        applyDelegatePoseDirectByName(delegate, "walk", state);
                        delegateLastAppliedPoseName = "walk";
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:shortNameProtect->walk current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }
                if (distinctGroundRun && state.moving && !state.swimming && !state.flying && currentPoseName != null) {
                    String normalizedCurrent = currentPoseName.trim().toUpperCase(Locale.ROOT);
                    String normalizedLatched = latchedPose == null ? "" : latchedPose.trim().toUpperCase(Locale.ROOT);
                    boolean currentIsWalk = normalizedCurrent.contains("WALK");
                    boolean currentIsRun = normalizedCurrent.contains("RUN");
                    boolean latchedIsWalk = normalizedLatched.contains("WALK");
                    boolean latchedIsRun = normalizedLatched.contains("RUN");

                    if ((wantsRunNow || runLatched) && currentIsWalk && latchedIsRun) {
                        applyDelegatePoseDirectByName(delegate, latchedPose, state);
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:finalRunOverride current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", runLatched=" + runLatched
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }

                    if (wantsWalkNow && currentIsRun && latchedIsWalk) {
                        applyDelegatePoseDirectByName(delegate, latchedPose, state);
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:finalWalkOverride current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                // The current pose already fits the bucket: keep it, only settling sparse
                // ground bindings and normalizing the animation blend.
                if (currentPoseName != null && poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel) && !isBadPoseName(currentPoseName)) {
                    String sparseGroundPose = firstNonBlank(
                            resolveSparseGroundLocomotionPoseName(currentModel, state),
                            resolveSparseGroundLocomotionPoseName(entity, state),
                            resolveSparseGroundLocomotionPoseName(delegate, state));
                    boolean sparseGroundBinding = sparseGroundPose != null;
                    boolean shiftedSparseGroundBinding = sparseGroundBinding
                            && hasShiftedPoseAliasesAny(entity, delegate, currentModel);
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (shiftedSparseGroundBinding
                            && state.onGround
                            && !state.swimming
                            && !state.flying
                            && state.moving
                            && (primaryActive || !sparseGroundPose.equalsIgnoreCase(currentPoseName))) {
                        applyDelegatePoseDirectByName(delegate, sparseGroundPose, state);
                        delegateResolvedPoses.put(poseKey, sparseGroundPose);
                        delegateLastAppliedPoseName = sparseGroundPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:shiftedSparseGroundSettle current=" + currentPoseName
                                + ", target=" + sparseGroundPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                    boolean normalized = normalizeStableLocomotionBlend(delegate, state, currentPoseName);
                    // Sparse ground bindings stay pinned to the resolved locomotion pose
                    // unless a run is being observed.
                    if (sparseGroundBinding) {
                        boolean protectObservedRun = distinctGroundRun
                                && state.moving
                                && !state.swimming
                                && !state.flying
                                && ((currentPoseName != null && currentPoseName.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || (latchedPose != null && latchedPose.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || (delegateLastAppliedPoseName != null && delegateLastAppliedPoseName.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || "RUN".equals(delegatePoseKey)
                                || "RUN".equals(delegateLastPoseKey));
                        if (!protectObservedRun) {
                            String sparsePose = firstNonBlank(
                                    sparseGroundPose,
                                    resolveSparseGroundLocomotionPoseName(currentModel, state),
                                    resolveSparseGroundLocomotionPoseName(entity, state),
                                    resolveSparseGroundLocomotionPoseName(delegate, state));
                            if (sparsePose != null && !sparsePose.isBlank()) {
                                applyDelegatePoseByName(delegate, sparsePose, false, state);
                                delegateResolvedPoses.put(poseKey, sparsePose);
                                delegateLastAppliedPoseName = sparsePose;
                                delegateLastPoseApplyAge = entity.field_6012;
                                delegateLastDecision = "postTick:sparseGroundPinned current=" + currentPoseName
                                        + ", pinned=" + sparsePose
                                        + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                                return;
                            }
                        }
                    }
                    delegateLastDecision = normalized
                            ? "postTick:blendNormalized current=" + currentPoseName + ", groundOverride=" + (groundedOverride ? "applied" : "n/a")
                            : "postTick:poseOk current=" + currentPoseName + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                    return;
                }

                // Outside a distinct ground run hand-off, re-apply the latched pose when the
                // current one is empty, bad or off-bucket.
                if ((!inRecentTransitionWindow && !inRunHandoffWindow && !runLatched)
                        || !state.moving || state.swimming || state.flying || !distinctGroundRun) {
                    if (!inRecentTransitionWindow && (currentPoseName == null || isBadPoseName(currentPoseName)
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel))) {
                        // The latched pose is not re-applied if the same name was applied this
                        // tick or the one before.
                        if (Objects.equals(latchedPose, delegateLastAppliedPoseName)
                                && delegateLastPoseApplyAge != Integer.MIN_VALUE
                                && Math.max(0, entity.field_6012 - delegateLastPoseApplyAge) <= 1) {
                            delegateLastDecision = "postTick:skip duplicate latched=" + latchedPose
                                    + ", current=" + currentPoseName
                                    + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                            return;
                        }
                        applyDelegatePoseByName(delegate, latchedPose, false, state);
                        delegateLastDecision = "postTick:reapply latched=" + latchedPose
                                + ", current=" + currentPoseName
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                    }
                    return;
                }
                String normalizedCurrent = currentPoseName == null ? "" : currentPoseName.trim().toUpperCase(Locale.ROOT);
                boolean currentIsRun = normalizedCurrent.contains("RUN");
                boolean currentIsWalkOrStand = normalizedCurrent.contains("WALK")
                        || normalizedCurrent.contains("STAND")
                        || normalizedCurrent.contains("IDLE")
                        || normalizedCurrent.contains("BATTLE")
                        || normalizedCurrent.isBlank();
                // During a run handoff only a walk, stand, idle, battle or blank pose is replaced
                // by the latched run pose. Anything else is held.
                if ((!"RUN".equals(poseKey) && !runLatched) || !currentIsWalkOrStand || currentIsRun) {
                    delegateLastDecision = "postTick:transitionHold current=" + currentPoseName
                            + ", latched=" + latchedPose
                            + ", handoff=" + inRunHandoffWindow
                            + ", runLatched=" + runLatched
                            + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                    return;
                }
                applyDelegatePoseDirectByName(delegate, latchedPose, state);
                delegateLastAppliedPoseName = latchedPose;
                delegateLastPoseApplyAge = entity.field_6012;
                delegateLastStableBucketAge = entity.field_6012;
                delegatePoseDriftTicks = 0;
                delegateLastTransitionAge = entity.field_6012;
                delegateLastDecision = "postTick:forceRunBootstrap current=" + currentPoseName
                        + ", latched=" + latchedPose
                        + ", handoff=" + inRunHandoffWindow
                        + ", runLatched=" + runLatched
                        + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
    }

    private static boolean isDistinctGroundLocomotionBucket(@Nullable String bucket, boolean distinctGroundRun) {
        return distinctGroundRun && bucket != null && ("WALK".equals(bucket) || "RUN".equals(bucket));
    }

    /**
     * Returns true when it changed the delegate's blend state. Past the guard at 2156, swimming,
     * flying or groundedOverride is always true, so locomotion is true from there on. As a result
     * shouldNormalize reduces to "a primary animation is present" or the sand-pose case.
     */
    private static boolean normalizeStableLocomotionBlend(@Nullable Object delegate, RenderState state, String currentPoseName) {
        if (delegate == null || state == null || currentPoseName == null || currentPoseName.isBlank()) {
            return false;
        }
        boolean groundedOverride = state.onGround && !state.swimming && !state.flying;
        if (!state.swimming && !state.flying && !groundedOverride) {
            return false;
        }
        if (!poseStronglyMatchesBucket(
                currentPoseName,
                state,
                hasDistinctGroundWalkRunPoses(delegate, state),
                delegate,
                readDelegateCurrentModel(delegate)) || isBadPoseName(currentPoseName)) {
            return false;
        }

        // Read the delegate's animation state via reflection.
        Object primary = firstNonNull(
                invokeZeroArg(delegate, "getPrimaryAnimation"),
                readFieldRecursive(delegate, "primaryAnimation"),
                readFieldRecursive(delegate, "currentAnimation"));
        Float intensity = readFloatish(firstNonNull(
                invokeZeroArg(delegate, "getPoseIntensity"),
                readFieldRecursive(delegate, "poseIntensity")));

        boolean locomotion = state.flying || state.swimming || state.moving || groundedOverride;
        boolean simpleFlyerGround = isSimpleFlyerGroundState(state);
        boolean shiftedGroundMove = state.onGround
                && !state.swimming
                && !state.flying
                && state.moving
                && hasShiftedPoseAliasesAny(delegate, readDelegateCurrentModel(delegate));
        String normalized = currentPoseName == null ? null : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean preferredSandLikePose = isPreferredSandLikeGroundPose(normalized, state);

        // Normalize when a primary animation lingers over a collapsed blend or locomotion,
        // or when a preferred sand-like ground pose is showing.
        boolean shouldNormalize = (primary != null && (intensity != null && intensity <= 0.05f || locomotion || simpleFlyerGround || shiftedGroundMove))
                || (preferredSandLikePose && (intensity == null || intensity <= 0.05f || primary != null));
        if (!shouldNormalize && !simpleFlyerGround && !shiftedGroundMove && !preferredSandLikePose) {
            return false;
        }

        // Simple-flyer ground moves, shifted-alias ground moves and preferred sand poses always
        // clear overlays, even when nothing lingers.
        if (simpleFlyerGround || shiftedGroundMove || preferredSandLikePose) {
            clearDelegateAnimationOverlays(delegate, currentPoseName, state);
            return true;
        }

        // A lone null argument is wrapped in an array. A bare null would reach varargs as a null
        // argument array instead of one null argument.
        try { invokeFirstCompatible(delegate, new String[]{"setPrimaryAnimation"}, new Object[]{null}); } catch (Throwable ignored) {}

        try { invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0f); } catch (Throwable ignored) {}

        try { invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, currentPoseName); } catch (Throwable ignored) {}

        try { invokeZeroArg(delegate, "preRender"); } catch (Throwable ignored) {}
        return locomotion;
    }

    @Nullable
    private static Float readFloatish(@Nullable Object value) {
        if (value instanceof Number number) {
            return number.floatValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Float.parseFloat(String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Buckets are checked in order: SLEEP, SWIM, FLY_MOVE or FLY_HOVER, SAND_MOVE or SAND_IDLE,
     * WALK or RUN, then STAND. A null state yields STAND. It is an instance method because it
     * reads the run latch, the handoff and the remembered-family fields.
     */
    private String resolveMovementPoseBucket(@Nullable RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        if (state == null) {
            return "STAND";
        }
        if (state.sleeping) {
            return "SLEEP";
        }
        if (state.swimming) {
            return "SWIM";
        }
        if (state.flying) {
            boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(sources);
            String hoverOnlyAirMovePose = state.moving ? resolveHoverOnlyAirMovePoseNameAny(sources) : null;
            if (state.moving && hoverOnlyAirMovePose != null) {
                return "FLY_MOVE";
            }
            if (hoverOnlyFlight) {
                return "FLY_HOVER";
            }
            return state.moving ? "FLY_MOVE" : "FLY_HOVER";
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return state.moving ? "SAND_MOVE" : "SAND_IDLE";
        }
        String rememberedGroundFamily = resolveRememberedGroundLocomotionFamily(state, distinctGroundRun);
        boolean liveRunIntent = wantsDistinctGroundRun(state);
        boolean runLatchActive = hasActiveDistinctRunLatch(state, distinctGroundRun);
        boolean runHandoffActive = state != null && hasActiveRunHandoffWindow(state.entityAge);
        // While moving, a remembered WALK family wins at once. A remembered RUN family wins only
        // while live intent, the latch or the handoff still backs it.
        if (distinctGroundRun && state.moving && rememberedGroundFamily != null) {
            if (!"RUN".equals(rememberedGroundFamily)) {
                return rememberedGroundFamily;
            }
            if (liveRunIntent || runLatchActive || runHandoffActive) {
                return "RUN";
            }
        }
        boolean wantsRun = wantsEffectiveDistinctGroundRun(state, distinctGroundRun);
        if (state.moving) {
            return distinctGroundRun && wantsRun ? "RUN" : "WALK";
        }
        return "STAND";
    }

    /**
     * Both a walk name (walk or walking) and a run name (run or running) must exist among the
     * exact lowercase pose names. Sand-special ground never counts.
     */
    private static boolean hasDistinctGroundWalkRunPoses(@Nullable Object source, @Nullable RenderState state) {
        if (source == null || state == null || state.swimming || state.flying) {
            return false;
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return false;
        }
        Set<String> names = collectPoseNamesForSource(source);
        if (names.isEmpty()) {
            return false;
        }
        boolean hasWalk = hasWalkPoseName(names);
        boolean hasRun = hasRunPoseName(names);
        return hasWalk && hasRun;
    }

    private static boolean hasDistinctGroundWalkRunPosesAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || state.swimming || state.flying || sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasDistinctGroundWalkRunPoses(source, state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sprinting counts, and so does the local client's key read through field_1690.field_1867,
     * whichever player playerRef is. A client or option that is missing or throws reads as no
     * intent.
     */
    private static boolean wantsDistinctGroundRun(@Nullable RenderState state) {
        if (state == null || !state.moving || state.swimming || state.flying) {
            return false;
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return false;
        }
        if (state.sprinting) {
            return true;
        }
        class_742 player = state.playerRef;
        if (player == null) {
            return false;
        }
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1690 == null || client.field_1690.field_1867 == null) {
                return false;
            }
            return client.field_1690.field_1867.method_1434();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any one signal suffices: movement ≥ 0.1125, horizontal speed ≥ 0.115, or limb speed ≥ 0.92.
     * Sneaking excludes it.
     */
    private static boolean isSprintLikeGroundMotion(@Nullable RenderState state) {
        if (state == null || !state.onGround || state.swimming || state.flying || !state.moving || state.sneaking) {
            return false;
        }
        double horizontalSpeed = state.velocity == null ? 0.0 : state.velocity.method_37267();
        float limbSignal = Math.max(state.limbSpeed, state.limbPrevSpeed);
        return state.movement >= 0.1125F || horizontalSpeed >= 0.115 || limbSignal >= 0.92F;
    }

    /**
     * An effective run is live intent, or a latch (an unset expiry means open-ended), or an open
     * handoff window.
     */
    private boolean wantsEffectiveDistinctGroundRun(@Nullable RenderState state, boolean distinctGroundRun) {
        if (state == null || !distinctGroundRun || !state.moving || state.swimming || state.flying) {
            return false;
        }
        if (wantsDistinctGroundRun(state)) {
            return true;
        }
        if (delegateDistinctRunLatched
                && (delegateRunLatchPersistUntilAge == Integer.MIN_VALUE
                || state.entityAge <= delegateRunLatchPersistUntilAge)) {
            return true;
        }
        return delegateRunHandoffUntilAge != Integer.MIN_VALUE && state.entityAge <= delegateRunHandoffUntilAge;
    }

    /**
     * Reading an expired family clears it. Callers that only look up a bucket can therefore change
     * this state.
     */
    @Nullable
    private String resolveRememberedGroundLocomotionFamily(@Nullable RenderState state, boolean distinctGroundRun) {
        if (state == null || !distinctGroundRun || state.swimming || state.flying) {
            return null;
        }
        if (delegateGroundLocomotionFamily == null || delegateGroundLocomotionFamily.isBlank()) {
            return null;
        }
        if (delegateGroundLocomotionPersistUntilAge != Integer.MIN_VALUE
                && state.entityAge > delegateGroundLocomotionPersistUntilAge) {
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return null;
        }
        return delegateGroundLocomotionFamily;
    }

    /**
     * A null or blank family clears the memory. holdTicks ≤ 0 means the family never expires.
     * Positive holds only extend the expiry. Example: expiry 120 and a 6-tick hold at age 110
     * leaves the expiry at 120.
     */
    private void rememberGroundLocomotionFamily(@Nullable String family, int entityAge, int holdTicks) {
        if (family == null || family.isBlank()) {
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return;
        }
        delegateGroundLocomotionFamily = family;
        if (holdTicks <= 0) {
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        } else {
            delegateGroundLocomotionPersistUntilAge =
                    Math.max(delegateGroundLocomotionPersistUntilAge, entityAge + holdTicks);
        }
    }

    private boolean hasActiveRunHandoffWindow(int entityAge) {
        return delegateRunHandoffUntilAge != Integer.MIN_VALUE && entityAge <= delegateRunHandoffUntilAge;
    }

    /**
     * The latch only counts while grounded-style moving. Swimming, flying or standing ignore it
     * even if it is still set.
     */
    private boolean hasActiveDistinctRunLatch(@Nullable RenderState state, boolean distinctGroundRun) {
        return state != null
                && distinctGroundRun
                && state.moving
                && !state.swimming
                && !state.flying
                && delegateDistinctRunLatched
                && (delegateRunLatchPersistUntilAge == Integer.MIN_VALUE
                || state.entityAge <= delegateRunLatchPersistUntilAge);
    }

    /**
     * Drives the run latch, the handoff window and the remembered ground family from live sprint
     * intent and the pose the delegate shows now. It must run before resolveMovementPoseBucket,
     * which reads these fields. Example: sprint intent rises at age 200 while "walking" shows. The
     * handoff stays open to 206, the latch to 212, and the remembered RUN family is held to 218.
     * By the end of every call the latch is cleared whenever there is no live sprint intent. A
     * latch that is still set on return therefore always comes with live intent.
     */
    private void updateDistinctRunHandoff(@Nullable RenderState state, boolean distinctGroundRun,
            @Nullable String currentPoseName) {
        if (state == null) {
            delegatePrevLiveSprintIntent = false;
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            delegateIdleSettleUntilAge = Integer.MIN_VALUE;
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return;
        }

        boolean liveSprintIntent = wantsDistinctGroundRun(state);
        String normalizedCurrent = currentPoseName == null ? "" : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean currentLooksWalk = normalizedCurrent.contains("WALK");
        boolean currentLooksRun = normalizedCurrent.contains("RUN");
        boolean currentLooksStandOrIdle = normalizedCurrent.contains("STAND")
                || normalizedCurrent.contains("IDLE")
                || normalizedCurrent.contains("BATTLE");

        // When distinct walk/run poses do not apply, or the player swims or flies, all run and
        // family state is dropped. Only the previous-intent edge detector is kept.
        if (!distinctGroundRun || state.swimming || state.flying) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            delegateIdleSettleUntilAge = Integer.MIN_VALUE;
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            delegatePrevLiveSprintIntent = liveSprintIntent;
            return;
        }

        // On stopping, the idle-settle window opens for 4 ticks, but only if a run state was
        // active. During that window scorePoseNameForBucket penalises BATTLE names. A held sprint
        // key remembers RUN for 18 ticks. Otherwise a walk or stand pose remembers WALK for 6
        // ticks.
        if (!state.moving) {
            if (delegateDistinctRunLatched
                    || delegateRunHandoffUntilAge != Integer.MIN_VALUE
                    || delegateRunLatchPersistUntilAge != Integer.MIN_VALUE) {
                delegateIdleSettleUntilAge = Math.max(delegateIdleSettleUntilAge, state.entityAge + 4);
            }
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            if (liveSprintIntent) {
                rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
            } else if (currentLooksWalk
                    || currentLooksStandOrIdle) {
                rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 6 : 6);
            }
            delegatePrevLiveSprintIntent = liveSprintIntent;
            return;
        }

        // Rising edge of sprint intent while a walk pose shows: open a short handoff so the run
        // pose can take over before the delegate reports it.
        if (liveSprintIntent && !delegatePrevLiveSprintIntent) {
            if (currentLooksWalk) {
                delegateRunHandoffUntilAge = state.entityAge + 6;
                delegateRunLatchPersistUntilAge = state.entityAge + 12;
                delegateDistinctRunLatched = true;
                rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
            }
        }

        if (liveSprintIntent) {
            rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
        }

        // With live intent, this latches once when no run pose is showing yet. The latch is
        // skipped if the rising-edge branch above already set it.
        if (liveSprintIntent
                && !currentLooksRun
                && (currentLooksStandOrIdle
                || currentLooksWalk
                || delegateRunHandoffUntilAge == Integer.MIN_VALUE)
                && !delegateDistinctRunLatched) {
            delegateRunHandoffUntilAge = Math.max(delegateRunHandoffUntilAge, state.entityAge + 8);
            delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 14);
            delegateDistinctRunLatched = true;
            rememberGroundLocomotionFamily("RUN", state.entityAge, 20);
        }

        // A run pose already showing keeps the latch only while intent or the handoff lasts.
        // Without either it is demoted to a remembered WALK for 10 ticks and every run window is
        // closed.
        if (currentLooksRun) {
            if (liveSprintIntent || hasActiveRunHandoffWindow(state.entityAge)) {
                delegateDistinctRunLatched = true;
                delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 12);
                rememberGroundLocomotionFamily("RUN", state.entityAge, 20);
                if (liveSprintIntent) {
                    delegateRunHandoffUntilAge = Math.max(delegateRunHandoffUntilAge, state.entityAge + 4);
                }
            } else {
                rememberGroundLocomotionFamily("WALK", state.entityAge, 10);
                delegateRunHandoffUntilAge = Integer.MIN_VALUE;
                delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
                delegateDistinctRunLatched = false;
            }
        } else if (liveSprintIntent) {
            delegateDistinctRunLatched = true;
            delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 6);
            rememberGroundLocomotionFamily("RUN", state.entityAge, 12);
        }

        if (!liveSprintIntent && state.moving) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            if (currentLooksWalk || currentLooksStandOrIdle) {
                rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 12 : 6);
                delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
                delegateDistinctRunLatched = false;
            }
        }

        // The handoff is expired here, so later readers in this call see it as closed once
        // entityAge passes its end.
        if (delegateRunHandoffUntilAge != Integer.MIN_VALUE && state.entityAge > delegateRunHandoffUntilAge) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        }

        String rememberedFamily = resolveRememberedGroundLocomotionFamily(state, distinctGroundRun);
        boolean holdingRememberedRun = "RUN".equals(rememberedFamily)
                && (liveSprintIntent || hasActiveRunHandoffWindow(state.entityAge) || delegateDistinctRunLatched);
        // WALK is remembered whenever no remembered RUN is still being held by intent, handoff or
        // latch.
        if (!liveSprintIntent
                && (currentLooksWalk || currentLooksStandOrIdle || currentLooksRun)
                && !holdingRememberedRun) {
            rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 12 : 8);
        }

        if (!liveSprintIntent && delegateDistinctRunLatched) {
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
        }

        delegatePrevLiveSprintIntent = liveSprintIntent;
    }

    private static boolean poseMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun) {
        return poseMatchesBucket(poseName, state, distinctGroundRun, (Object[]) null);
    }

    /**
     * Matching is by substring on the trimmed, upper-cased name. Jump poses, sand mismatches and
     * blank names are rejected before the per-state rules. With null sources every family check is
     * false.
     */
    private static boolean poseMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        String normalized = poseName.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        if (isGroundJumpPoseMismatch(normalized, state)) {
            return false;
        }
        if (isDisallowedContextualSandPose(normalized, state)) {
            return false;
        }
        if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
            return false;
        }
        if (isPreferredSandLikeGroundPose(normalized, state)) {
            return true;
        }
        // A sleeping state also accepts idle, stand and none poses.
        if (state.sleeping) {
            return normalized.contains("SLEEP") || normalized.contains("REST") || normalized.contains("IDLE")
                    || normalized.contains("STAND") || normalized.contains("NONE");
        }
        if (state.swimming) {
            return normalized.contains("SWIM") || normalized.contains("FLOAT") || normalized.contains("WATER")
                    || isFallbackSwimCompatiblePoseName(normalized, state, sources);
        }
        if (state.flying) {
            boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(sources);
            if (hasShiftedPoseAliasesAny(sources)) {
                if (state.moving) {
                    return normalized.contains("WALK");
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR");
            }
            if (state.moving && shouldUseJirachiAirWalkHold(state, sources)) {
                return normalized.contains("WALK") || normalized.contains("MOVE");
            }
            if (state.moving && shouldUseSparseFloatAirMoveFallback(state, sources)) {
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE")
                        || normalized.contains("BATTLE") || normalized.contains("SWIM") || normalized.contains("WATER");
            }
            if (groundedOnlyAirFlight) {
                if (state.moving) {
                    return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN");
                }
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE");
            }
            if (state.moving) {
                String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(sources);
                if (hoverOnlyAirMovePose != null) {
                    String expected = hoverOnlyAirMovePose.trim().toUpperCase(Locale.ROOT);
                    return normalized.contains(expected);
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR")
                        || normalized.contains("HOVER") || normalized.contains("FLOAT");
            }
            return normalized.contains("HOVER") || normalized.contains("FLOAT") || normalized.contains("FLY");
        }
        if (state.moving) {
            if (hasShiftedPoseAliasesAny(sources) && !distinctGroundRun) {
                return normalized.contains("HOVER") || normalized.contains("FLOAT");
            }
            if (distinctGroundRun) {
                if (wantsDistinctGroundRun(state)) {
                    return normalized.contains("RUN") || normalized.contains("MOVE")
                            || normalized.contains("GROUND_RUN");
                }
                return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("GROUND_WALK");
            }
            return normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")
                    || normalized.contains("GROUND_WALK") || normalized.contains("GROUND_RUN");
        }
        return normalized.contains("IDLE") || normalized.contains("STAND") || normalized.contains("SLEEP")
                || normalized.contains("NONE");
    }

    private static boolean poseMatchesBucket(String poseName, RenderState state) {
        return poseMatchesBucket(poseName, state, false, (Object[]) null);
    }

    /**
     * Stricter than poseMatchesBucket in flight: hover or float poses satisfy a moving flyer only
     * for hover-only families. Ground states fall back to poseMatchesBucket without the sources.
     */
    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        String normalized = poseName == null ? "" : poseName.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        if (isGroundJumpPoseMismatch(normalized, state)) {
            return false;
        }
        if (isDisallowedContextualSandPose(normalized, state)) {
            return false;
        }
        if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
            return false;
        }
        if (isPreferredSandLikeGroundPose(normalized, state)) {
            return true;
        }

        if (state.sleeping) {
            return normalized.contains("SLEEP")
                    || normalized.contains("REST")
                    || normalized.contains("IDLE")
                    || normalized.contains("STAND")
                    || normalized.contains("NONE");
        }

        if (state.swimming) {
            return normalized.contains("SWIM")
                    || normalized.contains("FLOAT")
                    || normalized.contains("WATER")
                    || isFallbackSwimCompatiblePoseName(normalized, state, sources);
        }

        if (state.flying) {
            boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(sources);
            boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(sources);
            String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(sources);
            boolean shiftedAliases = hasShiftedPoseAliasesAny(sources);
            if (shiftedAliases) {
                if (state.moving) {
                    return normalized.contains("WALK");
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR");
            }
            if (state.moving && shouldUseJirachiAirWalkHold(state, sources)) {
                return normalized.contains("WALK") || normalized.contains("MOVE");
            }
            if (state.moving && shouldUseSparseFloatAirMoveFallback(state, sources)) {
                return normalized.contains("STAND")
                        || normalized.contains("IDLE")
                        || normalized.contains("NONE")
                        || normalized.contains("BATTLE")
                        || normalized.contains("SWIM")
                        || normalized.contains("WATER");
            }
            if (groundedOnlyAirFlight) {
                if (state.moving) {
                    return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN");
                }
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE");
            }
            if (state.moving) {
                if (hoverOnlyAirMovePose != null) {
                    String expected = hoverOnlyAirMovePose.trim().toUpperCase(Locale.ROOT);
                    return normalized.contains(expected);
                }
                return normalized.contains("FLY")
                        || normalized.contains("GLIDE")
                        || normalized.contains("SOAR")
                        // Hover-only actors also accept hover/float poses while moving.
                        || (hoverOnlyFlight
                        && (normalized.contains("HOVER") || normalized.contains("FLOAT")));
            }
            return normalized.contains("HOVER")
                    || normalized.contains("FLOAT")
                    || (hoverOnlyFlight
                    && (normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR")));
        }

        if (state.moving && !state.swimming && !state.flying && hasShiftedPoseAliasesAny(sources)) {
            if (distinctGroundRun && wantsDistinctGroundRun(state)) {
                return normalized.contains("RUN") || normalized.contains("MOVE") || normalized.contains("GROUND_RUN");
            }
            return normalized.contains("HOVER") || normalized.contains("FLOAT");
        }

        return poseMatchesBucket(poseName, state, distinctGroundRun);
    }

    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun) {
        return poseStronglyMatchesBucket(poseName, state, distinctGroundRun, state);
    }

    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state) {
        return poseStronglyMatchesBucket(poseName, state, false, state);
    }

    /**
     * The pose is set, then overlays are cleared. The clear sets the pose again and ends with
     * preRender.
     */
    private static void applyDelegatePoseDirectByName(Object delegate, String poseName, @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }
        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
        } catch (Throwable ignored) {
        }
        clearDelegateAnimationOverlays(delegate, poseName, state);
    }

    private static void applyDelegateSleepPoseByName(Object delegate, String poseName, boolean transition,
            @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }

        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
        } catch (Throwable ignored) {
        }

        try {
            invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
        } catch (Throwable ignored) {
        }

        forceObjectRecursive(delegate, null,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        forceFloatRecursive(delegate, 1.0F,
                "poseIntensity"
        );

        try {
            invokeZeroArg(delegate, "preRender");
        } catch (Throwable ignored) {
        }

        // Re-apply the sleep pose and clear animations again after preRender.
        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
        } catch (Throwable ignored) {
        }

        forceObjectRecursive(delegate, null,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        forceFloatRecursive(delegate, 1.0F,
                "poseIntensity"
        );
    }

    /**
     * Three paths. Special families pin directly and clear overlays. Transitions and any
     * locomotion or airborne state use setPose. Otherwise setCurrentPose is used and the primary
     * animation cleared.
     */
    private static void applyDelegatePoseByName(Object delegate, String poseName, boolean transition,
            @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }
        boolean swim = state != null && state.swimming;
        boolean fly = state != null && state.flying;
        boolean airMove = fly && state != null && state.moving;
        boolean airIdle = fly && state != null && !state.moving;
        boolean landMove = state != null && !state.swimming && !state.flying && state.moving;
        boolean locomotion = state != null && (state.swimming || state.flying || state.moving);
        boolean simpleFlyerGround = isSimpleFlyerGroundState(state);
        Object currentModel = readDelegateCurrentModel(delegate);
        String hoverOnlyAirMovePose = airMove ? resolveHoverOnlyAirMovePoseNameAny(delegate, currentModel) : null;
        boolean hoverOnlyAirMove = airMove
                && hasHoverOnlyFlightPoseFamilyAny(delegate, currentModel)
                && isHoverStylePoseName(poseName);
        boolean hoverOnlySharedAirMove = airMove
                && hoverOnlyAirMovePose != null
                && hoverOnlyAirMovePose.equalsIgnoreCase(poseName);
        boolean groundedOnlyAirMove = airMove
                && resolveGroundedOnlyAirPoseFamilyAny(delegate, currentModel)
                && (poseName.toUpperCase(java.util.Locale.ROOT).contains("WALK")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("MOVE")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("RUN"));
        boolean groundedOnlyAirIdle = airIdle
                && resolveGroundedOnlyAirPoseFamilyAny(delegate, currentModel)
                && (poseName.toUpperCase(java.util.Locale.ROOT).contains("STAND")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("IDLE")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("NONE"));
        boolean shiftedGroundMove = landMove && hasShiftedPoseAliasesAny(delegate, currentModel);
        boolean directSwimFallback = swim && shouldDirectPinFallbackSwimPose(poseName);
        boolean jirachiAirWalkHold = airMove
                && poseName.toUpperCase(java.util.Locale.ROOT).contains("WALK")
                && shouldUseJirachiAirWalkHold(state, delegate, currentModel);
        if (simpleFlyerGround || hoverOnlyAirMove || hoverOnlySharedAirMove || groundedOnlyAirMove || groundedOnlyAirIdle || shiftedGroundMove
                || directSwimFallback || jirachiAirWalkHold) {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
            clearDelegateAnimationOverlays(delegate, poseName, state);
            return;
        }
        if (transition
                || swim
                || landMove
                || airMove
                || airIdle) {
            invokeFirstCompatible(delegate, new String[]{"setPose"}, poseName);
        } else {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
            try {
                invokeFirstCompatible(delegate, new String[]{"setPrimaryAnimation"}, new Object[]{null});
            } catch (Throwable ignored) {
            }
        }
        if (locomotion) {
            try {
                invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
            } catch (Throwable ignored) {
            }
        }
        try {
            invokeZeroArg(delegate, "preRender");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks run in order: sleep override, swim override, keeping the current pose if it fits,
     * family fallbacks, the shifted walk alias, then scoring. A candidate needs a score above 0.
     * On a tie the first entry in the map's iteration order wins.
     */
    @Nullable
    private String resolveModelPoseForBucket(@Nullable Object model, RenderState state, @Nullable String currentPoseName) {
        if (model == null) {
            return null;
        }
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses)) {
            return null;
        }
        if (state.sleeping) {
            String sleepPose = resolveSleepPoseOverride(poses);
            if (sleepPose != null && !sleepPose.isBlank()) {
                return sleepPose;
            }
        }
        String swimOverridePose = resolveSwimPoseOverride(poses, state);
        if (swimOverridePose != null && !swimOverridePose.isBlank()) {
            return swimOverridePose;
        }
        boolean distinctGroundRun = hasDistinctGroundWalkRunPoses(model, state);
        // Keep the current pose when it strongly matches the state and is not a bad pose.
        if (currentPoseName != null
                && poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, model)
                && !isBadPoseName(currentPoseName)) {
            return currentPoseName;
        }
        boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(model);
        boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(model);
        if (state.flying
                && state.moving
                && shouldUseSparseFloatAirMoveFallback(state, model)) {
            String fallback = resolveSparseFloatAirFallbackPoseName(state, model);
            if (fallback != null && !fallback.isBlank()) {
                return fallback;
            }
        }
        if (state.flying && groundedOnlyAirFlight) {
            LinkedHashMap<String, String> canonicalNames = collectCanonicalPoseNames(poses);
            if (state.moving) {
                String groundedAirMovePose = firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "running",
                        "run",
                        "standing",
                        "stand",
                        "idle",
                        "battle-standing",
                        "battle_standing",
                        "none"
                );
                if (groundedAirMovePose != null && !groundedAirMovePose.isBlank()) {
                    return groundedAirMovePose;
                }
            } else {
                String groundedAirPose = firstCanonicalMatchingPose(canonicalNames,
                        "standing",
                        "stand",
                        "idle",
                        "battle-standing",
                        "battle_standing",
                        "none",
                        "walking",
                        "walk",
                        "move",
                        "moving"
                );
                if (groundedAirPose != null && !groundedAirPose.isBlank()) {
                    return groundedAirPose;
                }
            }
        }
        if (state.flying && state.moving) {
            String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(model);
            if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
                return hoverOnlyAirMovePose;
            }
        }

        // Ground movement without distinct walk/run poses uses the model's shifted walk alias, if any.
        if (state.moving && !state.swimming && !state.flying && !distinctGroundRun) {
            String shiftedGroundWalk = resolveShiftedPoseRequestName(model, "walk");
            if (shiftedGroundWalk != null && !shiftedGroundWalk.isBlank()) {
                return shiftedGroundWalk;
            }
        }

        String best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            Object key = entry.getKey();
            if (key == null) {
                continue;
            }
            String name = String.valueOf(key);
            int score = scorePoseCandidate(name, entry.getValue(), state, distinctGroundRun, hoverOnlyFlight, groundedOnlyAirFlight);
            if (score > bestScore) {
                bestScore = score;
                best = name;
            }
        }

        return bestScore > 0 ? best : null;
    }

    @Nullable
    private String resolveSleepPoseOverride(Map<?, ?> poses) {
        if (poses == null || poses.isEmpty()) {
            return null;
        }
        String explicitSleep = resolveBestSleepPoseName(poses);
        if (explicitSleep != null && !explicitSleep.isBlank()) {
            return explicitSleep;
        }
        LinkedHashMap<String, String> names = collectCanonicalPoseNames(poses);
        if (names.isEmpty()) {
            return null;
        }
        return firstCanonicalMatchingPose(names,
                "stand",
                "standing",
                "idle",
                "none"
        );
    }

    /**
     * Later sources overwrite earlier ones for the same lowercase name. Water sleep is tried
     * first, then air, then sand.
     */
    @Nullable
    private static String resolveContextualSleepPoseNameAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || sources == null || sources.length == 0) {
            return null;
        }
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            Object posesObj = invokeZeroArg(source, "getPoses");
            if (posesObj instanceof Map<?, ?> poses) {
                merged.putAll(collectCanonicalPoseNames(poses));
            }
        }
        if (merged.isEmpty()) {
            return null;
        }
        if (state.swimming || state.submerged || state.touchingWater) {
            String water = firstCanonicalMatchingPose(merged,
                    "surfacewater-sleep",
                    "surfacewater_sleep",
                    "surfacewatersleep",
                    "underwater-sleep",
                    "underwater_sleep",
                    "underwatersleep",
                    "water-sleep",
                    "water_sleep",
                    "watersleep"
            );
            if (water != null && !water.isBlank()) {
                return water;
            }
        }
        if (state.flying) {
            String air = firstCanonicalMatchingPose(merged,
                    "air-sleep",
                    "air_sleep",
                    "airsleep",
                    "fly-sleep",
                    "fly_sleep",
                    "flysleep",
                    "hover-sleep",
                    "hover_sleep",
                    "hoversleep"
            );
            if (air != null && !air.isBlank()) {
                return air;
            }
        }
        if (hasSandSpecialContext(state)) {
            String sand = firstCanonicalMatchingPose(merged,
                    "sand-sleeping",
                    "sand_sleeping",
                    "sandsleeping",
                    "sand-sleep",
                    "sand_sleep",
                    "sandsleep"
            );
            if (sand != null && !sand.isBlank()) {
                return sand;
            }
        }
        return null;
    }

    @Nullable
    private static String resolveSleepPoseNameAny(@Nullable Object... sources) {
        if (sources == null || sources.length == 0) {
            return null;
        }
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            Object posesObj = invokeZeroArg(source, "getPoses");
            if (posesObj instanceof Map<?, ?> poses) {
                String sleepPose = resolveBestSleepPoseName(poses);
                if (sleepPose != null && !sleepPose.isBlank()) {
                    return sleepPose;
                }
            }
        }
        return null;
    }

    /**
     * Exact sleep names win. Otherwise scoring applies. Example: "sleep_battle" tagged SLEEP
     * scores 500 + 280 − 45 = 735. A positive score is required.
     */
    @Nullable
    private static String resolveBestSleepPoseName(Map<?, ?> poses) {
        if (poses == null || poses.isEmpty()) {
            return null;
        }

        LinkedHashMap<String, String> canonicalNames = collectCanonicalPoseNames(poses);
        String exact = firstCanonicalMatchingPose(canonicalNames,
                "sleep",
                "sleeping",
                "rest",
                "resting",
                "asleep"
        );
        if (exact != null && !exact.isBlank()) {
            return exact;
        }

        String best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String name = String.valueOf(entry.getKey()).trim();
            if (name.isEmpty()) {
                continue;
            }

            Object poseEntry = entry.getValue();
            Set<String> poseTypes = readPoseTypes(poseEntry);
            String normalized = name.toUpperCase(java.util.Locale.ROOT);
            boolean sleepTagged = poseTypes.contains("SLEEP") || poseTypes.contains("REST");
            boolean battlePose = readBooleanMetadata(poseEntry, new String[]{"isBattle", "battle", "getIsBattle", "getBattle"})
                    || normalized.contains("BATTLE");

            int score = 0;
            if (sleepTagged) {
                score += 500;
            }
            if (normalized.contains("SLEEP")) {
                score += 280;
            }
            if (normalized.contains("REST")) {
                score += 220;
            }
            if (normalized.contains("ASLEEP")) {
                score += 220;
            }
            if (battlePose) {
                score -= 45;
            }
            if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("SWIM") || poseTypes.contains("FLY")) {
                score -= 180;
            }

            if (score > bestScore) {
                bestScore = score;
                best = name;
            }
        }
        return bestScore > 0 ? best : null;
    }

    @Nullable
    private String resolveSwimPoseOverride(Map<?, ?> poses, @Nullable RenderState state) {
        if (poses == null || poses.isEmpty() || state == null || !state.swimming) {
            return null;
        }
        LinkedHashMap<String, String> names = collectCanonicalPoseNames(poses);
        if (names.isEmpty()) {
            return null;
        }

        return resolveFallbackSwimPoseName(names, state);
    }

    /**
     * Maps each lowercase name to its original spelling. On a case-only collision the first
     * spelling wins.
     */
    private static LinkedHashMap<String, String> collectCanonicalPoseNames(Map<?, ?> poses) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (poses == null) {
            return out;
        }
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String raw = String.valueOf(entry.getKey()).trim();
            if (raw.isEmpty()) {
                continue;
            }
            out.putIfAbsent(raw.toLowerCase(java.util.Locale.ROOT), raw);
        }
        return out;
    }

    /**
     * Candidate order is the priority order. The original spelling is returned.
     */
    @Nullable
    private static String firstCanonicalMatchingPose(Map<String, String> canonicalNames, String... candidates) {
        if (canonicalNames == null || canonicalNames.isEmpty() || candidates == null) {
            return null;
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            String matched = canonicalNames.get(candidate.trim().toLowerCase(java.util.Locale.ROOT));
            if (matched != null && !matched.isBlank()) {
                return matched;
            }
        }
        return null;
    }
    /**
     * "Explicit swim" means any name containing swim, water or surface. The sparse-bird and
     * hover-walker families have no swim pose, so they reuse walk or stand poses in water.
     */
    @Nullable
    private static String resolveFallbackSwimPoseName(Map<String, String> canonicalNames, @Nullable RenderState state) {
        if (canonicalNames == null || canonicalNames.isEmpty() || state == null || !state.swimming) {
            return null;
        }
        boolean hasExplicitSwim = canonicalNames.keySet().stream()
                .anyMatch(name -> name.contains("swim")
                        || name.contains("water")
                        || name.contains("surface"));
        boolean hasFlyPose = canonicalNames.keySet().stream()
                .anyMatch(name -> name.equals("fly")
                        || name.equals("flying")
                        || name.contains("glide")
                        || name.contains("soar"));
        boolean hasHoverPose = canonicalNames.keySet().stream()
                .anyMatch(name -> name.equals("hover")
                        || name.equals("hovering")
                        || name.equals("float")
                        || name.equals("floating"));
        boolean hasStandingPose = canonicalNames.containsKey("standing")
                || canonicalNames.containsKey("stand")
                || canonicalNames.containsKey("idle");
        boolean hasWalkingPose = canonicalNames.containsKey("walking")
                || canonicalNames.containsKey("walk")
                || canonicalNames.containsKey("move")
                || canonicalNames.containsKey("moving");
        boolean sparseBirdSwimFallback = !hasExplicitSwim
                && hasFlyPose
                && hasHoverPose
                && hasStandingPose
                && hasWalkingPose;
        boolean hoverWalkerSwimFallback = !hasExplicitSwim
                && !hasFlyPose
                && hasHoverPose
                && hasStandingPose
                && hasWalkingPose;

        if (state.moving) {
            if (hasExplicitSwim) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "surface_swim",
                        "swimming",
                        "swim",
                        "water_swim",
                        "water",
                        "surface_idle",
                        "float",
                        "floating"
                );
            }
            if (sparseBirdSwimFallback) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "standing",
                        "stand",
                        "idle"
                );
            }
            if (hoverWalkerSwimFallback) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "standing",
                        "stand"
                );
            }
            if (hasStandingPose && (hasFlyPose || hasHoverPose)) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "standing",
                        "stand",
                        "idle",
                        "walking",
                        "walk"
                );
            }
            return firstCanonicalMatchingPose(canonicalNames,
                    "walking",
                    "walk",
                    "move",
                    "moving",
                    "standing",
                    "stand",
                    "float",
                    "floating",
                    "hover",
                    "hovering"
            );
        }
        if (hasExplicitSwim) {
            return firstCanonicalMatchingPose(canonicalNames,
                    "surface_idle",
                    "surface_swim",
                    "swimming",
                    "swim",
                    "water",
                    "float",
                    "floating"
            );
        }
        if (sparseBirdSwimFallback
                || hoverWalkerSwimFallback
                || (hasStandingPose && (hasFlyPose || hasHoverPose))) {
            return firstCanonicalMatchingPose(canonicalNames,
                    "standing",
                    "stand",
                    "idle",
                    "walking",
                    "walk"
            );
        }
        return firstCanonicalMatchingPose(canonicalNames,
                "standing",
                "stand",
                "idle",
                "float",
                "floating",
                "hover",
                "hovering",
                "walking",
                "walk"
        );
    }

    /**
     * A name is accepted if it contains the fallback swim pose chosen from the sources' own names.
     */
    private static boolean isFallbackSwimCompatiblePoseName(@Nullable String normalizedPoseName, @Nullable RenderState state, @Nullable Object... sources) {
        if (normalizedPoseName == null || normalizedPoseName.isBlank() || state == null || !state.swimming) {
            return false;
        }
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        if (sources != null) {
            for (Object source : sources) {
                Set<String> poseNames = collectPoseNamesForSource(source);
                for (String poseName : poseNames) {
                    if (poseName == null || poseName.isBlank()) {
                        continue;
                    }
                    names.putIfAbsent(poseName.trim().toLowerCase(java.util.Locale.ROOT), poseName);
                }
            }
        }
        if (names.isEmpty()) {
            return false;
        }
        String fallback = resolveFallbackSwimPoseName(names, state);
        if (fallback == null || fallback.isBlank()) {
            return false;
        }
        String expected = fallback.trim().toUpperCase(java.util.Locale.ROOT);
        return normalizedPoseName.contains(expected);
    }

    private static boolean shouldDirectPinFallbackSwimPose(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toUpperCase(java.util.Locale.ROOT);
        return !normalized.contains("SWIM")
                && !normalized.contains("WATER")
                && !normalized.contains("SURFACE");
    }

    /**
     * Tag scores add on top of the name score. Example: a distinct walk/run ground walk named
     * "walking" and tagged WALK scores 150 + 185 = 335.
     */
    private int scorePoseCandidate(String poseName, @Nullable Object poseEntry, RenderState state, boolean distinctGroundRun,
        boolean hoverOnlyFlight, boolean groundedOnlyAirFlight) {
    int score = scorePoseNameForBucket(poseName, state, distinctGroundRun, hoverOnlyFlight, groundedOnlyAirFlight);
    if (poseEntry == null) {
        return score;
    }

    Set<String> poseTypes = readPoseTypes(poseEntry);
    boolean waterTagged = readBooleanMetadata(poseEntry, new String[]{
        "isTouchingWater",
        "touchingWater",
        "getIsTouchingWater",
        "getTouchingWater"});

    boolean sleepTagged = poseTypes.contains("SLEEP") || poseTypes.contains("REST");
    boolean swimTagged = poseTypes.contains("SWIM") || poseTypes.contains("FLOAT") || poseTypes.contains("WATER");
    boolean flyTagged = poseTypes.contains("FLY") || poseTypes.contains("HOVER") || poseTypes.contains("SOAR") || poseTypes.contains("GLIDE");
    boolean landMoveTagged = poseTypes.contains("WALK") || poseTypes.contains("MOVE")
        || poseTypes.contains("RUN") || poseTypes.contains("STAND") || poseTypes.contains("IDLE");

    if (state.sleeping) {
        if (sleepTagged) {
        score += 240;
        }
        if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
        score += 35;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 140;
        }
        if (swimTagged || flyTagged || waterTagged) {
        score -= 90;
        }
        return score;
    }

    if (state.swimming) {
        if (waterTagged) {
        score += 140;
        }
        if (poseTypes.contains("SWIM")) {
        score += 180;
        }
        if (poseTypes.contains("FLOAT")) {
        score += 120;
        }
        if (poseTypes.contains("WATER")) {
        score += 110;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 140;
        }
        if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
        score -= 90;
        }
        if (flyTagged) {
        score -= 120;
        }
        if (landMoveTagged && !swimTagged && !waterTagged) {
        score -= 100;
        }
        return score;
    }

    if (state.flying) {
        if (groundedOnlyAirFlight) {
        if (state.moving) {
            if (poseTypes.contains("WALK")) {
            score += 220;
            }
            if (poseTypes.contains("MOVE")) {
            score += 190;
            }
            if (poseTypes.contains("RUN")) {
            score += 135;
            }
            if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
            score -= 80;
            }
        } else {
            if (poseTypes.contains("IDLE")) {
            score += 185;
            }
            if (poseTypes.contains("STAND")) {
            score += 165;
            }
            if (poseTypes.contains("WALK") || poseTypes.contains("MOVE") || poseTypes.contains("RUN")) {
            score -= 80;
            }
        }
        } else if (state.moving) {
        if (poseTypes.contains("FLY")) {
            score += 190;
        }
        if (poseTypes.contains("SOAR") || poseTypes.contains("GLIDE")) {
            score += 170;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("MOVE")) {
            score += hoverOnlyFlight ? 215 : 35;
        }
        if (poseTypes.contains("HOVER")) {
            score += hoverOnlyFlight ? 170 : 30;
        }
        if (poseTypes.contains("FLOAT")) {
            score += hoverOnlyFlight ? 145 : 10;
        }
        } else {
        if (poseTypes.contains("HOVER")) {
            score += 190;
        }
        if (poseTypes.contains("FLOAT")) {
            score += 160;
        }
        if (poseTypes.contains("FLY")) {
            score += 50;
        }
        if (poseTypes.contains("SOAR") || poseTypes.contains("GLIDE")) {
            score += 25;
        }
        }

        if (swimTagged || waterTagged) {
        score -= 120;
        }
        if (landMoveTagged && !flyTagged) {
        score -= groundedOnlyAirFlight ? 0 : (hoverOnlyFlight ? 0 : 70);
        }
        return score;
    }

    if (state.moving) {
        if (distinctGroundRun && wantsEffectiveDistinctGroundRun(state, distinctGroundRun)) {
        if (poseTypes.contains("RUN")) {
            score += 180;
        }
        if (poseTypes.contains("WALK")) {
            score += 70;
        }
        if (poseTypes.contains("MOVE")) {
            score += 100;
        }
        } else if (distinctGroundRun) {
        if (poseTypes.contains("WALK")) {
            score += 185;
        }
        if (poseTypes.contains("MOVE")) {
            score += 115;
        }
        if (poseTypes.contains("RUN")) {
            score += 35;
        }
        } else {
        if (poseTypes.contains("RUN")) {
            score += 150;
        }
        if (poseTypes.contains("WALK")) {
            score += 130;
        }
        if (poseTypes.contains("MOVE")) {
            score += 100;
        }
        }

        if (swimTagged || waterTagged) {
        score -= 140;
        }
        if (flyTagged) {
        score -= 110;
        }
        return score;
    }

    if (poseTypes.contains("IDLE")) {
        score += 140;
    }
    if (poseTypes.contains("STAND")) {
        score += 120;
    }
    if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 90;
    }
    if (swimTagged || waterTagged || flyTagged) {
        score -= 110;
    }
    return score;
    }

    /**
     * The first non-empty source wins. It always returns a set, possibly empty, never null.
     */
    private static Set<String> resolveDelegateRenderableAspects(@Nullable class_1297 entity, @Nullable Object pokemon) {
        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        collectAspectStrings(aspects, pokemon == null ? null : invokeChain(pokemon, "asRenderablePokemon", "getAspects"));
        if (aspects.isEmpty()) {
            collectAspectStrings(aspects, pokemon == null ? null : invokeZeroArg(pokemon, "getAspects"));
        }
        if (aspects.isEmpty()) {
            collectAspectStrings(aspects, entity == null ? null : invokeZeroArg(entity, "getAspects"));
        }
        return aspects;
    }

    private static void collectAspectStrings(Set<String> out, @Nullable Object raw) {
        if (out == null || raw == null) {
            return;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (value == null) {
                    continue;
                }
                String cleaned = String.valueOf(value).trim();
                if (!cleaned.isEmpty()) {
                    out.add(cleaned);
                }
            }
            return;
        }
        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                Object value = Array.get(raw, i);
                if (value == null) {
                    continue;
                }
                String cleaned = String.valueOf(value).trim();
                if (!cleaned.isEmpty()) {
                    out.add(cleaned);
                }
            }
        }
    }

    private static Set<String> readPoseTypes(@Nullable Object poseEntry) {
        Set<String> out = new LinkedHashSet<>();
        if (poseEntry == null) {
        return out;
        }
        Object raw = firstNonNull(
            invokeZeroArg(poseEntry, "getPoseTypes"),
            readFieldRecursive(poseEntry, "poseTypes"),
            readFieldRecursive(poseEntry, "types"));
        if (raw instanceof Iterable<?> iterable) {
        for (Object value : iterable) {
            if (value != null) {
            out.add(String.valueOf(value).trim().toUpperCase(Locale.ROOT));
            }
        }
        return out;
        }
        if (raw != null && raw.getClass().isArray()) {
        int length = Array.getLength(raw);
        for (int i = 0; i < length; i++) {
            Object value = Array.get(raw, i);
            if (value != null) {
            out.add(String.valueOf(value).trim().toUpperCase(Locale.ROOT));
            }
        }
        }
        return out;
    }

    /**
     * The first name that produces a Boolean decides the result, false included. A method
     * returning false stops the search before any same-named field or later name is tried.
     */
    private static boolean readBooleanMetadata(@Nullable Object target, String[] names) {
        if (target == null || names == null) {
        return false;
        }
        for (String name : names) {
        if (name == null || name.isBlank()) {
            continue;
        }
        try {
            Object value = invokeZeroArg(target, name);
            if (value instanceof Boolean b) {
            return b;
            }
        } catch (Throwable ignored) {
            // Try field fallback.
        }
        try {
            Object value = readFieldRecursive(target, name);
            if (value instanceof Boolean b) {
            return b;
            }
        } catch (Throwable ignored) {
            // Try next name.
        }
        }
        return false;
    }

    /**
     * Blank names score Integer.MIN_VALUE. It is an instance method because the idle-settle window
     * reads controller state. Example: "battle_idle" while idle inside that window scores −140 −
     * 180 + 120 = −200 and is never chosen.
     */
    private int scorePoseNameForBucket(String poseName, RenderState state, boolean distinctGroundRun,
        boolean hoverOnlyFlight, boolean groundedOnlyAirFlight) {
    if (poseName == null || poseName.isBlank()) {
        return Integer.MIN_VALUE;
    }
    String normalized = poseName.trim().toUpperCase(Locale.ROOT);
    int score = 0;

    if (isBadPoseName(normalized)) {
        score -= 100;
    }

    if (isGroundJumpPoseMismatch(normalized, state)) {
        score -= 220;
    }

    if (isDisallowedContextualSandPose(normalized, state)) {
        score -= 320;
    } else if (isPreferredContextualSandPose(normalized, state)) {
        score += 120;
    }

    if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
        score -= 320;
    } else if (isPreferredSandLikeGroundPose(normalized, state)) {
        score += state.moving ? 220 : 180;
    }

    if (normalized.contains("BATTLE") || normalized.contains("ATTACK") || normalized.contains("FIGHT") || normalized.contains("EMOTE")) {
        score -= state.moving ? 30 : 140;
    }

    if (state.sleeping) {
        if (normalized.contains("SLEEP") || normalized.contains("REST")) {
        score += 260;
        }
        if (normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE")) {
        score += 20;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")) {
        score -= 130;
        }
        if (normalized.contains("SWIM") || normalized.contains("FLY") || normalized.contains("HOVER") || normalized.contains("FLOAT")) {
        score -= 90;
        }
        return score;
    }

    if (normalized.contains("SLEEP") || normalized.contains("FAINT")) {
        score -= 40;
    }

    if (state.swimming) {
        if (normalized.contains("SWIM")) {
        score += 120;
        }
        if (normalized.contains("FLOAT")) {
        score += 70;
        }
        if (normalized.contains("WATER")) {
        score += 60;
        }
        if (normalized.contains("SURFACE")) {
        score += 25;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 30;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN")) {
        score -= 35;
        }
        return score;
    }

    if (state.flying) {
        if (groundedOnlyAirFlight) {
        if (state.moving) {
            if (normalized.contains("WALK")) {
            score += 205;
            }
            if (normalized.contains("MOVE")) {
            score += 170;
            }
            if (normalized.contains("RUN")) {
            score += 120;
            }
            if (normalized.contains("STAND")) {
            score -= 95;
            }
            if (normalized.contains("IDLE")) {
            score -= 75;
            }
            if (normalized.contains("NONE")) {
            score -= 20;
            }
        } else {
            if (normalized.contains("STAND")) {
            score += 165;
            }
            if (normalized.contains("IDLE")) {
            score += 110;
            }
            if (normalized.contains("NONE")) {
            score += 25;
            }
            if (normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN")) {
            score -= 95;
            }
        }
        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
            score -= 35;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER") || normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score -= 25;
        }
        return score;
        }

        if (state.moving) {
        if (normalized.contains("FLY")) {
            score += 130;
        }
        if (normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score += 110;
        }
        if (normalized.contains("WALK") || normalized.contains("MOVE")) {
            score += hoverOnlyFlight ? 155 : 10;
        }
        if (normalized.contains("HOVER")) {
            score += hoverOnlyFlight ? 120 : 20;
        }
        if (normalized.contains("FLOAT")) {
            score += hoverOnlyFlight ? 95 : 5;
        }
        } else {
        if (normalized.contains("HOVER")) {
            score += 130;
        }
        if (normalized.contains("FLOAT")) {
            score += 105;
        }
        if (normalized.contains("FLY")) {
            score += 45;
        }
        if (normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score += 15;
        }
        }

        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
        score -= 35;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN")) {
        score -= hoverOnlyFlight ? 0 : 25;
        }
        return score;
    }

    if (state.moving) {
        if (distinctGroundRun && wantsEffectiveDistinctGroundRun(state, distinctGroundRun)) {
        if (normalized.contains("RUN")) {
            score += 145;
        }
        if (normalized.contains("WALK")) {
            score += 80;
        }
        if (normalized.contains("MOVE")) {
            score += 95;
        }
        } else if (distinctGroundRun) {
        if (normalized.contains("WALK")) {
            score += 150;
        }
        if (normalized.contains("MOVE")) {
            score += 100;
        }
        if (normalized.contains("RUN")) {
            score += 25;
        }
        } else {
        if (normalized.contains("RUN")) {
            score += 110;
        }
        if (normalized.contains("WALK")) {
            score += 100;
        }
        if (normalized.contains("MOVE")) {
            score += 85;
        }
        }
        if (normalized.contains("GROUND")) {
        score += 20;
        }

        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
        score -= 40;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 35;
        }
        if (normalized.contains("IDLE") || normalized.contains("STAND")) {
        score -= 20;
        }
        return score;
    }

    if (delegateIdleSettleUntilAge != Integer.MIN_VALUE && state.entityAge <= delegateIdleSettleUntilAge) {
        if (normalized.contains("BATTLE")) {
        score -= 180;
        }
    }

    if (normalized.contains("IDLE")) {
        score += 120;
    }
    if (normalized.contains("STAND")) {
        score += 100;
    }
    if (normalized.contains("NONE")) {
        score += 30;
    }
    if (normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")) {
        score -= 25;
    }
    if (normalized.contains("SWIM") || normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 35;
    }
    return score;
    }

    // ── Sand-special pose selection ──────────────────────────────────────────

    private static boolean isDisallowedContextualSandPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        // For sand-special species, sand-named poses are rejected unless the player stands on a
        // sand-like block.
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!isCurrentSpeciesSandSpecial(state)) {
            return false;
        }
        if (!normalizedPoseName.contains("SAND")) {
            return false;
        }

        return !isPlayerOnSandLikeBlock(state);
    }

    private static boolean isPreferredContextualSandPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }

        return normalizedPoseName.contains("SAND");
    }

    /**
     * On sand/sand-like blocks for sand specials, avoid non-sand pose names in ground
     * buckets. Let sand pose names win deterministically.
     */
    private static boolean isDisallowedNonSandGroundPoseOnSandLikeBlock(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }
        if (state.swimming || state.flying) {
            return false;
        }

        if (normalizedPoseName.contains("SAND")) {
            return false;
        }

        if (state.moving) {
            return normalizedPoseName.contains("WALK")
                || normalizedPoseName.contains("RUN")
                || normalizedPoseName.contains("MOVE")
                || normalizedPoseName.contains("GROUND");
        }

        return normalizedPoseName.contains("IDLE")
            || normalizedPoseName.contains("STAND")
            || normalizedPoseName.contains("NONE");
    }

    private static boolean isPreferredSandLikeGroundPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }
        if (!normalizedPoseName.contains("SAND")) {
            return false;
        }
        if (state.swimming || state.flying) {
            return false;
        }

        if (state.moving) {
            return normalizedPoseName.contains("SWIM")
                || normalizedPoseName.contains("WALK")
                || normalizedPoseName.contains("RUN")
                || normalizedPoseName.contains("MOVE");
        }
        return normalizedPoseName.contains("IDLE")
            || normalizedPoseName.contains("STAND")
            || normalizedPoseName.contains("NONE");
    }

    @Nullable
    private static String resolvePreferredSandLikeGroundPoseNameAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || sources == null || !hasSandSpecialContext(state)) {
            return null;
        }
        for (Object source : sources) {
            String resolved = resolvePreferredSandLikeGroundPoseName(source, state);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        return null;
    }

    @Nullable
    private static String resolvePreferredSandLikeGroundPoseName(@Nullable Object source, @Nullable RenderState state) {
        if (source == null || state == null || !hasSandSpecialContext(state)) {
            return null;
        }

        LinkedHashSet<String> names = new LinkedHashSet<>(collectPoseNamesForSource(source));
        if (names.isEmpty()) {
            return null;
        }

        LinkedHashMap<String, String> canonical = new LinkedHashMap<>();
        for (String raw : names) {
            if (raw == null) {
                continue;
            }
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            canonical.putIfAbsent(trimmed.toLowerCase(Locale.ROOT), trimmed);
        }
        if (canonical.isEmpty()) {
            return null;
        }

        if (state.moving) {
            return firstCanonicalMatchingPose(canonical,
                "sand-swim", "sand_swim", "sandswim",
                "sand-walking", "sand_walking", "sandwalking",
                "sand-walk", "sand_walk", "sandwalk",
                "sand-running", "sand_running", "sandrunning",
                "sand-run", "sand_run", "sandrun",
                "sand-moving", "sand_moving", "sandmoving",
                "sand-move", "sand_move", "sandmove");
        }

        return firstCanonicalMatchingPose(canonical,
            "sand-idle", "sand_idle", "sandidle",
            "sand-standing", "sand_standing", "sandstanding",
            "sand-stand", "sand_stand", "sandstand",
            "sand-none", "sand_none", "sandnone");
    }

    /**
     * The state's species is preferred, then the global disguise species.
     */
    private static boolean isCurrentSpeciesSandSpecial(@Nullable RenderState state) {
        String species = state == null ? null : state.disguiseSpecies;
        if (species == null || species.isBlank()) {
            try {
                species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            } catch (Throwable ignored) {
                species = null;
            }
        }
        return RemoteSandSpecialAnimationRegistry.isSandSpecialSpecies(species);
    }

    private static boolean hasSandSpecialContext(@Nullable RenderState state) {
        return isCurrentSpeciesSandSpecial(state) && isPlayerOnSandLikeBlock(state);
    }

    private static boolean isUnifiedSandSpecialGroundMoveState(@Nullable RenderState state) {
        return state != null
            && state.onGround
            && !state.swimming
            && !state.flying
            && hasSandSpecialContext(state);
    }

    private static boolean isPlayerOnSandLikeBlock(@Nullable RenderState state) {
        return sampleSupportingBlocks(state, SurrogateDisguiseController::isSandLike);
    }

    /**
     * Null and blank names count as bad too.
     */
    private static boolean isBadPoseName(String poseName) {
        if (poseName == null) {
            return true;
        }
        String p = poseName.trim().toUpperCase(java.util.Locale.ROOT);
        if (p.isEmpty()) {
            return true;
        }
        // These appear as "bad" when they get stuck as the delegate current pose.
        return p.contains("PORTRAIT") || p.contains("PROFILE") || p.contains("ICON");
    }

    /**
     * The enum class is loaded on every call, unlike resolvePoseEnum. The first candidate that
     * exists wins, and null is returned if none do.
     */
    private Object resolvePoseTypeEnum(RenderState state, boolean distinctGroundRun, boolean hoverOnlyFlight) {
        try {
            Class<?> poseTypeClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends Enum> enumClass = (Class<? extends Enum>) poseTypeClass.asSubclass(Enum.class);
            String[] candidates = state.sleeping
                    ? new String[] {"SLEEP", "STAND", "IDLE", "NONE"}
                    : state.swimming
                    ? new String[] {"SWIM", "FLOAT", "WATER"}
                    : state.flying
                    ? (state.moving && hoverOnlyFlight
                    ? new String[] {"WALK", "MOVE", "HOVER", "FLOAT", "FLY", "GLIDE", "SOAR"}
                    : (state.moving && !hoverOnlyFlight
                    ? new String[] {"FLY", "GLIDE", "SOAR", "HOVER", "FLOAT"}
                    : new String[] {"HOVER", "FLOAT", "FLY", "GLIDE", "SOAR"}))
                    : state.moving
                    ? (distinctGroundRun && wantsEffectiveDistinctGroundRun(state, distinctGroundRun)
                    ? new String[] {"RUN", "RUNNING", "MOVE", "WALK"}
                    : new String[] {"WALK", "WALKING", "MOVE", "RUN"})
                    : new String[] {"STAND", "IDLE"};
            for (String candidate : candidates) {
                try {
                    Object value = Enum.valueOf(enumClass, candidate);
                    if (value != null) {
                        return value;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Steps run in order: aspects, a pose reset to null, the model lookup through the repository's
     * getPoser when no model is set, the first suitable pose, then refreshRiding. Any exception
     * silently abandons the remaining steps.
     */
    private static void tryPopulateDelegateModel(class_1297 surrogate, Object delegate) {
        try {
            Object pokemon = invokeZeroArg(surrogate, "getPokemon");
            Object species = pokemon == null ? null : invokeZeroArg(pokemon, "getSpecies");
            Object speciesId = species == null ? null : invokeZeroArg(species, "getResourceIdentifier");
            if (speciesId == null) {
                return;
            }

            Set<String> nextAspects = resolveDelegateRenderableAspects(surrogate, pokemon);
            if (nextAspects != null) {
                invokeFirstCompatible(delegate, new String[]{"setCurrentAspects"}, nextAspects);
            }
            // The cast to Object passes one null argument rather than a null varargs array.
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, (Object) null);

            Object currentModel = readDelegateCurrentModel(delegate);
            if (currentModel == null) {
                Class<?> repositoryClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
                Field instanceField = repositoryClass.getDeclaredField("INSTANCE");
                instanceField.setAccessible(true);
                Object repository = instanceField.get(null);
                if (repository == null) {
                    return;
                }

                Object poser = null;
                for (Method method : repositoryClass.getMethods()) {
                    if (!method.getName().equals("getPoser") || method.getParameterCount() != 2) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    // Only a two-argument getPoser that accepts the species identifier and then
                    // the delegate is used. The first one that matches wins.
                    if (!params[0].isInstance(speciesId) || !params[1].isInstance(delegate)) {
                        continue;
                    }
                    poser = method.invoke(repository, speciesId, delegate);
                    break;
                }
                if (poser != null) {
                    invokeFirstCompatible(delegate, new String[]{"setCurrentModel"}, poser);
                }
            }

            Object poseType = firstNonNull(
                    invokeZeroArg(surrogate, "getCurrentPoseType"),
                    readTrackedValue(surrogate, "POSE_TYPE")
            );
            if (poseType != null) {
                invokeFirstCompatible(delegate, new String[]{"setPoseToFirstSuitable"}, poseType);
            }
            invokeZeroArg(surrogate, "refreshRiding");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only a public getDataTracker is found. The first public one-argument "get" that accepts the
     * static key is invoked. Any failure yields null.
     */
    @Nullable
    private static Object readTrackedValue(class_1297 surrogate, String fieldName) {
        if (surrogate == null) {
            return null;
        }
        try {
            Method getDataTracker = surrogate.getClass().getMethod("getDataTracker");
            Object tracker = getDataTracker.invoke(surrogate);
            if (tracker == null) {
                return null;
            }

            Field field = findFieldRecursive(surrogate.getClass(), fieldName);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object data = field.get(null);
            if (data == null) {
                return null;
            }

            for (Method method : tracker.getClass().getMethods()) {
                if (!method.getName().equals("get") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (!param.isInstance(data)) {
                    continue;
                }
                return method.invoke(tracker, data);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean shouldThrottleIdleTick(@Nullable RenderState state, @Nullable class_742 player) {
        if (state == null || player == null) {
            return false;
        }

        if (state.moving || state.swimming || state.flying || player.field_6252 || player.method_6115()) {
            return false;
        }

        class_243 velocity = player.method_18798();
        double speedSq = velocity.method_1027();
        return speedSq < 0.0004;
    }

    /**
     * Applies only when idle and the namespace-stripped species is exactly "lugia". It acts only
     * when a walk, run or move pose shows. Stand and then idle are requested, so idle is final if
     * both are accepted.
     */
    private static void forceIdleLugiaPoseResetIfNeeded(@Nullable class_1297 surrogate, @Nullable RenderState state) {
        if (surrogate == null || state == null) {
            return;
        }
        if (state.moving || state.swimming || state.flying) {
            return;
        }

        String speciesName = normalizeSpeciesName(surrogate);
        if (!"lugia".equals(speciesName)) {
            return;
        }

        Object delegate = invokeZeroArg(surrogate, "getDelegate");
        if (delegate == null) {
            return;
        }

        String currentPose = String.valueOf(readDelegateCurrentPose(delegate)).toUpperCase(java.util.Locale.ROOT);
        if (!currentPose.contains("WALK")
                && !currentPose.contains("RUN")
                && !currentPose.contains("MOVE")) {
            return;
        }

        clearFieldRecursive(delegate, "primaryAnimation");
        clearCollectionFieldRecursive(delegate, "activeAnimations", "poseParticles", "renderQueue");

        invokeSetter(delegate, "setCurrentPose", "stand");
        invokeSetter(delegate, "setPose", "stand");
        invokeSetter(delegate, "setCurrentPose", "idle");
        invokeSetter(delegate, "setPose", "idle");

        invokeZeroArg(delegate, "preRender");
    }

    /**
     * Strips a namespace: "ns:name" gives "name". When nothing is found, the literal text "null"
     * is returned, not null.
     */
    @Nullable
    private static String normalizeSpeciesName(@Nullable Object surrogate) {
        Object pokemon = invokeZeroArg(surrogate, "getPokemon");
        if (pokemon == null) {
            return null;
        }

        Object species = invokeZeroArg(pokemon, "getSpecies");
        Object raw = species == null ? null : firstNonNull(
                invokeZeroArg(species, "getName"),
                invokeZeroArg(species, "getResourceIdentifier")
        );
        if (raw == null) {
            raw = firstNonNull(invokeZeroArg(pokemon, "getSpecies"), readFieldRecursive(pokemon, "species"));
        }
        String normalized = String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT);
        int colonIndex = normalized.lastIndexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            return normalized.substring(colonIndex + 1);
        }
        return normalized;
    }

    @Nullable
    private static Object readDelegateCurrentPose(Object delegate) {
        if (delegate == null) {
            return null;
        }
        Object getter = invokeZeroArg(delegate, "getCurrentPose");
        if (getter != null) {
            return getter;
        }
        return readFieldRecursive(delegate, "currentPose");
    }

    /**
     * The first one-argument method of that name that accepts the value is used. Null goes only to
     * reference parameters.
     */
    private static void invokeSetter(@Nullable Object target, String methodName, @Nullable Object arg) {
        if (target == null || methodName == null) {
            return;
        }
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            if (arg == null && !type.isPrimitive()) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, arg);
                    return;
                } catch (Throwable ignored) {
                }
            } else if (arg != null && (type.isInstance(arg) || type == String.class)) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, arg);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Nullable
    private static Object readDelegateCurrentModel(Object delegate) {
        if (delegate == null) {
            return null;
        }
        Object getter = invokeZeroArg(delegate, "getCurrentModel");
        if (getter != null) {
            return getter;
        }
        return readFieldRecursive(delegate, "currentModel");
    }

    @Nullable
    private static Object readFieldRecursive(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        try {
            Field field = findFieldRecursive(target.getClass(), fieldName);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Primitive fields are left unchanged.
     */
    private static void clearFieldRecursive(@Nullable Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return;
        }
        try {
            Field field = findFieldRecursive(target.getClass(), fieldName);
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            if (!field.getType().isPrimitive()) {
                field.set(target, null);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void clearCollectionFieldRecursive(@Nullable Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }
        for (String fieldName : fieldNames) {
            try {
                Field field = findFieldRecursive(target.getClass(), fieldName);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Collection<?> collection) {
                    collection.clear();
                } else if (value instanceof Map<?, ?> map) {
                    map.clear();
                } else if (value instanceof java.util.concurrent.ConcurrentLinkedQueue<?> queue) {
                    queue.clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Nullable
    private static Field findFieldRecursive(Class<?> type, String fieldName) {
        if (type == null || fieldName == null) {
            return null;
        }
        String cacheKey = classCachePrefix(type) + "#recursive#" + fieldName;
        return RECURSIVE_FIELD_CACHE.computeIfAbsent(cacheKey, ignored -> {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (NoSuchFieldException ignoredNoField) {
                    current = current.getSuperclass();
                } catch (Throwable ignoredAccess) {
                    return Optional.<Field>empty();
                }
            }
            return Optional.<Field>empty();
        }).orElse(null);
    }

    /**
     * Includes non-public methods and superclasses. It is not cached and returns the first
     * zero-argument match.
     */
    @Nullable
    private static Method findMethodRecursive(Class<?> type, String methodName) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * latchedPose records the last applied pose name, not the delegateResolvedPoses entry.
     */
    private void captureDelegateSnapshot(
            DelegateSnapshot out,
            @Nullable class_1297 surrogate,
            String phase,
            RenderState state
    ) {
        out.phase = phase;
        out.surrogateIdentity = surrogate == null
                ? "null"
                : surrogate.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(surrogate));

        out.renderStateSummary = state == null
                ? "null"
                : "moving=" + state.moving + ", swim=" + state.swimming + ", fly=" + state.flying
                + ", pose=" + state.pose + ", movement=" + state.movement;
        out.controllerDecision = delegateLastDecision;
        out.latchedPose = delegateLastAppliedPoseName;

        if (surrogate == null) {
            out.delegateIdentity = "null";
            out.currentPose = null;
            out.currentModelClass = null;
            out.primaryAnimation = null;
            out.animationSummary = null;
            out.note = "no surrogate";
            return;
        }

        Object delegate = invokeZeroArg(surrogate, "getDelegate");
        out.delegateIdentity = delegate == null
                ? "null"
                : delegate.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(delegate));

        Object currentPose = delegate == null ? null : readDelegateCurrentPose(delegate);
        Object currentModel = delegate == null ? null : readDelegateCurrentModel(delegate);
        out.currentPose = currentPose == null ? null : String.valueOf(currentPose);
        out.currentModelClass = currentModel == null ? null : currentModel.getClass().getName();
        out.familyKey = buildDelegateFamilyKey(surrogate, delegate, currentModel);
        out.primaryAnimation = delegate == null ? null : safeToString(firstNonNull(
                invokeZeroArg(delegate, "getPrimaryAnimation"),
                readFieldRecursive(delegate, "primaryAnimation"),
                readFieldRecursive(delegate, "currentAnimation")
        ));
        out.animationSummary = delegate == null ? null : summarizeDelegateAnimation(delegate);
        out.assetBinding = delegate == null ? null : summarizeDelegateAssetBinding(surrogate, delegate, currentModel, out.currentPose);
        out.playbackProbe = delegate == null ? null : summarizeDelegatePlaybackProbe(delegate, out.currentPose);
        out.internalDriverProbe = delegate == null ? null : summarizeInternalGroundDriver(surrogate, delegate, currentModel, out.currentPose, state);
        out.note = delegate == null ? "delegate-null" : "ok";
    }

    /**
     * Example result: "species=x|delegate=A|model=B". It is null when nothing is known.
     */
    @Nullable
    private static String buildDelegateFamilyKey(
            @Nullable class_1297 surrogate,
            @Nullable Object delegate,
            @Nullable Object currentModel
    ) {
        List<String> parts = new ArrayList<>();
        String species = safeToString(firstNonNull(
                surrogate == null ? null : invokeChain(surrogate, "getPokemon", "getSpecies", "getName"),
                surrogate == null ? null : invokeChain(surrogate, "getPokemon", "getSpecies", "getResourceIdentifier")
        ));
        if (species != null) {
            parts.add("species=" + species);
        }
        if (delegate != null) {
            parts.add("delegate=" + simplifyFamilyName(delegate.getClass()));
        }
        if (currentModel != null) {
            parts.add("model=" + simplifyFamilyName(currentModel.getClass()));
        }
        Object poser = resolveRuntimePoser(surrogate, delegate);
        if (poser != null) {
            parts.add("poser=" + simplifyFamilyName(poser.getClass()));
        }
        Object behaviour = surrogate == null ? null : firstNonNull(
                invokeChain(surrogate, "getPokemon", "getBehaviour"),
                invokeChain(surrogate, "getPokemon", "getBehavior"),
                invokeChain(surrogate, "getPokemon", "getForm", "getBehaviour"),
                invokeChain(surrogate, "getPokemon", "getForm", "getBehavior")
        );
        if (behaviour != null) {
            parts.add("behaviour=" + simplifyFamilyName(behaviour.getClass()));
        }
        return parts.isEmpty() ? null : String.join("|", parts);
    }

    /**
     * Checks run in order: two fixed blocks, sand tags, then the block id path. The name
     * exclusions do not apply to tag matches. Examples: "red_sand" and "suspicious_sand" match,
     * "sandstone" and "soul_sand" do not.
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
            String path = id.method_12832();
            if (path == null || path.isBlank()) {
                return false;
            }
            String normalized = path.toLowerCase(java.util.Locale.ROOT);
            if (normalized.equals("sand") || normalized.equals("red_sand")) {
                return true;
            }
            if (normalized.contains("sandstone")
                    || normalized.contains("sandy")
                    || normalized.contains("soulsand")
                    || normalized.contains("soul_sand")) {
                return false;
            }

            // Only treat blocks explicitly named *_sand (or dedicated variants) as active sand.
            return normalized.endsWith("_sand")
                    || normalized.startsWith("sand_")
                    || normalized.contains("_sand_")
                    || normalized.contains("-sand")
                    || normalized.contains("sand-");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isInSandLikeBlockTag(@Nullable class_2680 state) {
        if (state == null) {
            return false;
        }
        // Block tags are consulted before falling back to the block identity.
        return isInBlockTag(state, "minecraft", "sand")
                || isInBlockTag(state, "minecraft", "sands")
                || isInBlockTag(state, "c", "sand")
                || isInBlockTag(state, "c", "sands")
                || isInBlockTag(state, "forge", "sand")
                || isInBlockTag(state, "forge", "sands");
    }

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
     * Samples a 3×3 grid, inset 0.001 from the box edges and 0.05 below its bottom, plus the block
     * under each point and the block under the player's position. That is at most 19 lookups, and
     * the first match wins.
     */
    private static boolean sampleSupportingBlocks(@Nullable RenderState state, BlockStatePredicate predicate) {
        if (state == null || predicate == null || state.playerRef == null || state.playerRef.method_37908() == null) {
            return false;
        }
        try {
            class_238 box = state.playerRef.method_5829();
            double minX = box.field_1323 + 0.001;
            double maxX = box.field_1320 - 0.001;
            double midX = (box.field_1323 + box.field_1320) * 0.5;
            double minZ = box.field_1321 + 0.001;
            double maxZ = box.field_1324 - 0.001;
            double midZ = (box.field_1321 + box.field_1324) * 0.5;
            double[] xs = new double[] { minX, midX, maxX };
            double[] zs = new double[] { minZ, midZ, maxZ };
            double y = box.field_1322 - 0.05;

            for (double x : xs) {
                for (double z : zs) {
                    class_2338 pos = class_2338.method_49637(x, y, z);
                    if (predicate.test(state.playerRef.method_37908().method_8320(pos))) {
                        return true;
                    }
                    if (predicate.test(state.playerRef.method_37908().method_8320(pos.method_10074()))) {
                        return true;
                    }
                }
            }
            return predicate.test(state.playerRef.method_37908().method_8320(state.playerRef.method_24515().method_10074()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A jump pose counts as stale on ground only while |vy| stays below 0.18.
     */
    private static boolean isGroundJumpPoseMismatch(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (state.swimming || state.flying || !state.onGround) {
            return false;
        }
        if (!state.moving) {
            return false;
        }
        if (!normalizedPoseName.contains("JUMP")) {
            return false;
        }
        double vy = state.velocity == null ? 0.0 : state.velocity.field_1351;
        // If vertical velocity is near zero, this jump pose is likely stale.
        return Math.abs(vy) < 0.18;
    }

    @FunctionalInterface
    private interface BlockStatePredicate {
        boolean test(@Nullable class_2680 state);
    }

    private static final class PlaybackProbeState {
        @Nullable String pose;
        @Nullable Float seconds;
        @Nullable Float ticks;
        @Nullable Float entered;
    }

    // Looks up the poser for the entity's species through the model repository, via reflection.
    @Nullable
    private static Object resolveRuntimePoser(@Nullable class_1297 entity, @Nullable Object delegate) {
        if (entity == null || delegate == null) {
            return null;
        }
        try {
            Object pokemon = invokeZeroArg(entity, "getPokemon");
            Object species = pokemon == null ? null : invokeZeroArg(pokemon, "getSpecies");
            Object baseId = species == null ? null : invokeZeroArg(species, "getResourceIdentifier");
            if (baseId == null) {
                return null;
            }
            Class<?> repoClass = Class.forName(
                    "com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
            Field instanceField = repoClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object repo = instanceField.get(null);
            if (repo == null) {
                return null;
            }
            for (Method method : repoClass.getMethods()) {
                if (method.getName().equals("getPoser")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isInstance(baseId)
                        && method.getParameterTypes()[1].isInstance(delegate)) {
                    return method.invoke(repo, baseId, delegate);
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Anonymous classes have a blank simple name and fall back to the full name.
     */
    private static String simplifyFamilyName(Class<?> type) {
        if (type == null) {
            return "null";
        }
        String name = type.getSimpleName();
        if (name == null || name.isBlank()) {
            name = type.getName();
        }
        return name;
    }

    /**
     * Blank text becomes null. A toString that throws yields the class name.
     */
    @Nullable
    private static String safeToString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        try {
            String s = String.valueOf(value);
            return s != null && !s.isBlank() ? s : null;
        } catch (Throwable ignored) {
            return value.getClass().getName();
        }
    }

    /**
     * Keyed by identity hash and never pruned. A different delegate with the same hash would read
     * the other's previous probe.
     */
    private static final Map<Integer, PlaybackProbeState> PLAYBACK_PROBE = new HashMap<>();

    @Nullable
    private static String summarizeDelegateAssetBinding(@Nullable class_1297 entity, @Nullable Object delegate,
            @Nullable Object currentModel,
            @Nullable String currentPose) {
        List<String> bits = new ArrayList<>();
        Object poser = resolveRuntimePoser(entity, delegate);
        addPlaybackBit(bits, "pose", currentPose);
        String modelBindings = summarizeBindingSurface(currentModel, currentPose);
        String poserBindings = summarizeBindingSurface(poser, currentPose);
        if (modelBindings != null) {
            bits.add("modelBinding=" + modelBindings);
        }
        if (poserBindings != null) {
            bits.add("poserBinding=" + poserBindings);
        }
        return bits.isEmpty() ? null : String.join(", ", bits);
    }

    @Nullable
    private static String summarizeBindingSurface(@Nullable Object source, @Nullable String currentPose) {
        if (source == null) {
            return null;
        }
        LinkedHashMap<String, Object> candidates = new LinkedHashMap<>();
        collectBindingCandidate(candidates, source, "getAnimations");
        collectBindingCandidate(candidates, source, "getPoses");
        collectBindingCandidate(candidates, source, "getPoseTypes");
        collectBindingCandidate(candidates, source, "getStatefulAnimations");
        collectBindingCandidate(candidates, source, "getIdleAnimations");
        collectBindingCandidate(candidates, source, "getMovingAnimations");
        collectFieldBindingCandidate(candidates, source, "animations");
        collectFieldBindingCandidate(candidates, source, "namedAnimations");
        collectFieldBindingCandidate(candidates, source, "animationMap");
        collectFieldBindingCandidate(candidates, source, "animationSets");
        collectFieldBindingCandidate(candidates, source, "poses");
        collectFieldBindingCandidate(candidates, source, "poseTypes");
        collectFieldBindingCandidate(candidates, source, "poseAnimations");
        collectFieldBindingCandidate(candidates, source, "statefulAnimations");
        if (candidates.isEmpty()) {
            return null;
        }
        List<String> bits = new ArrayList<>();
        for (Map.Entry<String, Object> entry : candidates.entrySet()) {
            String surface = summarizeBindingCandidate(entry.getKey(), entry.getValue(), currentPose);
            if (surface != null && !surface.isBlank()) {
                bits.add(surface);
            }
        }
        return bits.isEmpty() ? null : String.join("; ", bits);
    }

    private static void collectBindingCandidate(Map<String, Object> out, Object source, String methodName) {
        Object value = invokeZeroArg(source, methodName);
        if (value != null) {
            out.put(methodName, value);
        }
    }

    private static void collectFieldBindingCandidate(Map<String, Object> out, Object source, String fieldName) {
        Object value = readFieldRecursive(source, fieldName);
        if (value != null) {
            out.put(fieldName, value);
        }
    }

    @Nullable
    private static String summarizeBindingCandidate(String label, @Nullable Object value,
            @Nullable String currentPose) {
        if (value instanceof Map<?, ?> map) {
            List<String> keys = new ArrayList<>();
            for (Object key : map.keySet()) {
                if (key == null) {
                    continue;
                }
                String s = String.valueOf(key);
                if (s != null && !s.isBlank()) {
                    keys.add(s);
                }
            }
            if (keys.isEmpty()) {
                return null;
            }
            Collections.sort(keys);
            List<String> interesting = filterInterestingKeys(keys);
            String matched = findBestBindingKey(keys, currentPose);
            return label
                    + "Keys="
                    + limitStrings(interesting.isEmpty() ? keys : interesting, 10)
                    + (matched == null ? "" : (" matched=" + matched));
        }
        if (value instanceof Collection<?> collection) {
            List<String> names = new ArrayList<>();
            for (Object element : collection) {
                String s = extractBindingName(element);
                if (s != null && !s.isBlank()) {
                    names.add(s);
                }
            }
            if (names.isEmpty()) {
                return null;
            }
            Collections.sort(names);
            List<String> interesting = filterInterestingKeys(names);
            String matched = findBestBindingKey(names, currentPose);
            return label
                    + "Entries="
                    + limitStrings(interesting.isEmpty() ? names : interesting, 10)
                    + (matched == null ? "" : (" matched=" + matched));
        }
        return null;
    }

    private static List<String> filterInterestingKeys(List<String> keys) {
        List<String> interesting = new ArrayList<>();
        for (String key : keys) {
            String normalized = key.toLowerCase(Locale.ROOT);
            if (normalized.contains("walk")
                    || normalized.contains("run")
                    || normalized.contains("idle")
                    || normalized.contains("stand")
                    || normalized.contains("fly")
                    || normalized.contains("hover")
                    || normalized.contains("swim")
                    || normalized.contains("move")
                    || normalized.contains("ground")) {
                interesting.add(key);
            }
        }
        return interesting;
    }

    /**
     * An exact case-insensitive match wins first, then the first containment in either direction.
     */
    @Nullable
    private static String findBestBindingKey(List<String> keys, @Nullable String currentPose) {
        if (currentPose == null || currentPose.isBlank()) {
            return null;
        }
        String poseNorm = currentPose.toLowerCase(Locale.ROOT);
        for (String key : keys) {
            if (key != null && key.toLowerCase(Locale.ROOT).equals(poseNorm)) {
                return key;
            }
        }
        for (String key : keys) {
            String norm = key == null ? "" : key.toLowerCase(Locale.ROOT);
            if (!norm.isBlank() && (norm.contains(poseNorm) || poseNorm.contains(norm))) {
                return key;
            }
        }
        return null;
    }

    @Nullable
    private static String extractBindingName(@Nullable Object element) {
        if (element == null) {
            return null;
        }
        if (element instanceof String s) {
            return s;
        }
        Object named = firstNonNull(
                invokeZeroArg(element, "getName"),
                invokeZeroArg(element, "getPoseName"),
                invokeZeroArg(element, "getIdentifier"),
                readFieldRecursive(element, "name"),
                readFieldRecursive(element, "identifier"));
        if (named != null) {
            return safeToString(named);
        }
        return safeToString(element);
    }

    /**
     * Example: 13 values with limit 10 give 10 entries plus "...+3". Skipped blanks are included
     * in that remainder.
     */
    private static String limitStrings(List<String> values, int limit) {
        List<String> out = new ArrayList<>();
        int count = 0;
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            out.add(value);
            count++;
            if (count >= limit) {
                break;
            }
        }
        if (values.size() > out.size()) {
            out.add("...+" + (values.size() - out.size()));
        }
        return out.toString();
    }

    /**
     * The heuristics compare against the previous probe of the same delegate. Seconds that rewind
     * by more than 0.0001 suggest a reset, and deltas above 1.15 seconds or 2.25 ticks suggest
     * fast playback.
     */
    @Nullable
    private static String summarizeDelegatePlaybackProbe(@Nullable Object delegate, @Nullable String currentPose) {
        if (delegate == null) {
            return null;
        }
        Float seconds = coerceFloat(firstNonNull(
                invokeZeroArg(delegate, "getAnimationSeconds"),
                readFieldRecursive(delegate, "animationSeconds"),
                readFieldRecursive(delegate, "currentAnimationSeconds")));
        Float ticks = coerceFloat(firstNonNull(
                invokeZeroArg(delegate, "getAnimationTicks"),
                readFieldRecursive(delegate, "animationTicks"),
                readFieldRecursive(delegate, "currentAnimationTicks")));
        Float entered = coerceFloat(firstNonNull(
                readFieldRecursive(delegate, "timeEnteredPose"),
                readFieldRecursive(delegate, "poseEnteredTime"),
                readFieldRecursive(delegate, "enteredPoseAt")));
        if (seconds == null && ticks == null && entered == null) {
            return null;
        }
        int key = System.identityHashCode(delegate);
        PlaybackProbeState prev = PLAYBACK_PROBE.get(key);
        PlaybackProbeState next = new PlaybackProbeState();
        next.pose = currentPose;
        next.seconds = seconds;
        next.ticks = ticks;
        next.entered = entered;
        PLAYBACK_PROBE.put(key, next);
        List<String> bits = new ArrayList<>();
        addPlaybackBit(bits, "pose", currentPose);
        addPlaybackBit(bits, "seconds", seconds);
        addPlaybackBit(bits, "ticks", ticks);
        addPlaybackBit(bits, "entered", entered);
        if (prev != null) {
            Float ds = delta(seconds, prev.seconds);
            Float dt = delta(ticks, prev.ticks);
            Float de = delta(entered, prev.entered);
            addPlaybackBit(bits, "deltaSeconds", ds);
            addPlaybackBit(bits, "deltaTicks", dt);
            addPlaybackBit(bits, "deltaEntered", de);
            boolean samePose = java.util.Objects.equals(currentPose, prev.pose);
            if (samePose && seconds != null && prev.seconds != null && (seconds + 0.0001F) < prev.seconds) {
                bits.add("resetLikely=secondsRewound");
            }
            if (samePose && entered != null && prev.entered != null && !java.util.Objects.equals(entered, prev.entered)) {
                bits.add("relatchLikely=enteredChanged");
            }
            if (samePose && ds != null && ds > 1.15F) {
                bits.add("speedLikely=deltaSecondsHigh");
            }
            if (samePose && dt != null && dt > 2.25F) {
                bits.add("speedLikely=deltaTicksHigh");
            }
            if (!samePose && prev.pose != null && currentPose != null) {
                bits.add("poseChanged=" + prev.pose + "->" + currentPose);
            }
        } else {
            bits.add("probe=seeded");
        }
        return String.join(", ", bits);
    }

    @Nullable
    private static Float delta(@Nullable Float now, @Nullable Float prev) {
        if (now == null || prev == null) {
            return null;
        }
        return now - prev;
    }

    @Nullable
    private static Float coerceFloat(@Nullable Object value) {
        if (value instanceof Number n) {
            return n.floatValue();
        }
        if (value instanceof String s) {
            try {
                return Float.parseFloat(s);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private static String summarizeInternalGroundDriver(@Nullable class_1297 entity, @Nullable Object delegate,
            @Nullable Object currentModel,
            @Nullable String currentPose,
            @Nullable RenderState state) {
        List<String> bits = new ArrayList<>();
        addPlaybackBit(bits, "pose", currentPose);
        if (state != null) {
            bits.add("playerGround=" + state.onGround);
            bits.add("playerFly=" + state.flying);
            bits.add("playerSwim=" + state.swimming);
            bits.add("playerMove=" + state.moving);
        }
        Object poser = resolveRuntimePoser(entity, delegate);
        summarizeDriverCandidate(bits, "delegate", delegate, currentPose);
        summarizeDriverCandidate(bits, "model", currentModel, currentPose);
        summarizeDriverCandidate(bits, "poser", poser, currentPose);
        return bits.isEmpty() ? null : String.join(", ", bits);
    }

    private static void summarizeDriverCandidate(List<String> bits, String label, @Nullable Object source,
            @Nullable String currentPose) {
        if (source == null) {
            return;
        }
        String prefix = label + ".";
        addPlaybackBit(bits, prefix + "type", simplifyFamilyName(source.getClass()));
        addPlaybackBit(bits, prefix + "controller", extractDriverValue(source,
                "getAnimationController", "getAnimationState", "getLocomotionController", "getWalkController",
                "getStateMachine"));
        addPlaybackBit(bits, prefix + "clip", extractDriverValue(source,
                "getCurrentAnimation", "getCurrentClip", "getCurrentAnimationClip", "getCurrentTrack", "getAnimation"));
        addPlaybackBit(bits, prefix + "walk", extractDriverValue(source,
                "getWalkAnimation", "getWalkState", "getWalkCycle", "getLocomotionAnimation", "getMovementAnimation"));
        addPlaybackBit(bits, prefix + "rate", extractDriverValue(source,
                "getAnimationSpeed", "getAnimationRate", "getPlaybackRate", "getMovementSpeed", "getSpeed"));
        addPlaybackBit(bits, prefix + "blend", extractDriverValue(source,
                "getBlend", "getBlendWeight", "getPoseIntensity", "getTransitionProgress", "getAnimationProgress"));
        addPlaybackBit(bits, prefix + "trackers", summarizeInterestingMembers(source, currentPose));
    }

    @Nullable
    private static String extractDriverValue(Object source, String... methods) {
        for (String method : methods) {
            Object value = invokeZeroArg(source, method);
            if (value != null) {
                return safeToString(value);
            }
        }
        return null;
    }

    @Nullable
    private static String summarizeInterestingMembers(Object source, @Nullable String currentPose) {
        List<String> sample = new ArrayList<>();
        collectInterestingFields(sample, source, currentPose, 8);
        if (sample.isEmpty()) {
            collectInterestingGetters(sample, source, currentPose, 8);
        }
        return sample.isEmpty() ? null : sample.toString();
    }

    private static void collectInterestingFields(List<String> out, Object source, @Nullable String currentPose,
            int limit) {
        Set<String> seen = new LinkedHashSet<>();
        for (Class<?> cur = source.getClass(); cur != null && out.size() < limit; cur = cur.getSuperclass()) {
            for (Field field : cur.getDeclaredFields()) {
                if (out.size() >= limit) {
                    break;
                }
                String name = field.getName();
                if (!isInterestingDriverName(name, currentPose) || !seen.add(name)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(source);
                    String text = safeToString(compactProbeValue(value));
                    if (text != null) {
                        out.add(name + "=" + text);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void collectInterestingGetters(List<String> out, Object source, @Nullable String currentPose,
            int limit) {
        Set<String> seen = new LinkedHashSet<>();
        for (Method method : source.getClass().getMethods()) {
            if (out.size() >= limit) {
                break;
            }
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName();
            if ((!name.startsWith("get") && !name.startsWith("is")) || !isInterestingDriverName(name, currentPose)) {
                continue;
            }
            if (!seen.add(name)) {
                continue;
            }
            try {
                Object value = method.invoke(source);
                String text = safeToString(compactProbeValue(value));
                if (text != null) {
                    out.add(name + "=" + text);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isInterestingDriverName(@Nullable String name, @Nullable String currentPose) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String norm = name.toLowerCase(Locale.ROOT);
        if (currentPose != null && !currentPose.isBlank() && norm.contains(currentPose.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return norm.contains("anim")
                || norm.contains("pose")
                || norm.contains("walk")
                || norm.contains("move")
                || norm.contains("locom")
                || norm.contains("track")
                || norm.contains("clip")
                || norm.contains("blend")
                || norm.contains("speed")
                || norm.contains("state")
                || norm.contains("ground")
                || norm.contains("fly")
                || norm.contains("hover")
                || norm.contains("swim");
    }

    /**
     * Maps and iterables are sampled to 4 entries. Other objects become "Name@hash".
     */
    @Nullable
    private static Object compactProbeValue(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String || value.getClass().isEnum()) {
            return value;
        }
        if (value instanceof Map<?, ?> map) {
            List<String> sample = new ArrayList<>();
            int i = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sample.add(e.getKey() + "=" + simplifyValue(e.getValue()));
                if (++i >= 4) {
                    break;
                }
            }
            if (map.size() > 4) {
                sample.add("\u2026+" + (map.size() - 4));
            }
            return sample;
        }
        if (value instanceof Iterable<?> iterable) {
            List<String> sample = new ArrayList<>();
            int i = 0;
            for (Object e : iterable) {
                sample.add(simplifyValue(e));
                if (++i >= 4) {
                    break;
                }
            }
            return sample;
        }
        return simplifyFamilyName(value.getClass()) + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    private static String simplifyValue(@Nullable Object value) {
        String text = safeToString(compactProbeValue(value));
        return text == null ? "null" : text;
    }

	@Nullable
	private static String summarizeDelegateAnimation(Object delegate) {
		if (delegate == null) {
			return null;
		}
		List<String> bits = new ArrayList<>();
		addPlaybackBit(bits, "primary", firstNonNull(invokeZeroArg(delegate, "getPrimaryAnimation"), readFieldRecursive(delegate, "primaryAnimation")));
		addPlaybackBit(bits, "current", firstNonNull(invokeZeroArg(delegate, "getCurrentAnimation"), readFieldRecursive(delegate, "currentAnimation")));
		addPlaybackBit(bits, "stateful", firstNonNull(invokeZeroArg(delegate, "getStatefulAnimations"), readFieldRecursive(delegate, "statefulAnimations"), readFieldRecursive(delegate, "currentStatefulAnimations")));
		addPlaybackBit(bits, "seconds", firstNonNull(invokeZeroArg(delegate, "getAnimationSeconds"), readFieldRecursive(delegate, "animationSeconds"), readFieldRecursive(delegate, "currentAnimationSeconds")));
		addPlaybackBit(bits, "ticks", firstNonNull(invokeZeroArg(delegate, "getAnimationTicks"), readFieldRecursive(delegate, "animationTicks"), readFieldRecursive(delegate, "currentAnimationTicks")));
		addPlaybackBit(bits, "progress", firstNonNull(invokeZeroArg(delegate, "getAnimationProgress"), readFieldRecursive(delegate, "animationProgress"), readFieldRecursive(delegate, "poseProgress")));
		addPlaybackBit(bits, "entered", firstNonNull(readFieldRecursive(delegate, "timeEnteredPose"), readFieldRecursive(delegate, "poseEnteredTime"), readFieldRecursive(delegate, "enteredPoseAt")));
		addPlaybackBit(bits, "poseIntensity", invokeZeroArg(delegate, "getPoseIntensity"));
		addPlaybackBit(bits, "partial", invokeZeroArg(delegate, "getPartialTicks"));
		addPlaybackBit(bits, "age", readFieldRecursive(delegate, "age"));
		Object active = firstNonNull(invokeZeroArg(delegate, "getAllActiveAnimations"), invokeZeroArg(delegate, "getActiveAnimations"));
		if (active instanceof Iterable<?> iterable) {
			List<String> sample = new ArrayList<>();
			for (Object anim : iterable) {
				if (anim == null) continue;
				sample.add(anim.getClass().getSimpleName());
				if (sample.size() >= 6) break;
			}
			if (!sample.isEmpty()) {
				bits.add("active=" + sample);
			}
		}
		Object numbers = invokeZeroArg(delegate, "getNumbers");
		if (numbers instanceof Map<?, ?> map && !map.isEmpty()) {
			List<String> sample = new ArrayList<>();
			int i = 0;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				sample.add(String.valueOf(e.getKey()) + "=" + String.valueOf(e.getValue()));
				if (++i >= 6) break;
			}
			if (map.size() > 6) {
				sample.add("\u2026+" + (map.size() - 6));
			}
			bits.add("numbers=" + sample);
		}
		return bits.isEmpty() ? null : String.join(", ", bits);
	}


	private static void addPlaybackBit(List<String> bits, String label, @Nullable Object value) {
		String text = safeToString(value);
		if (text != null) {
			bits.add(label + "=" + text);
		}
	}

	/**
	 * Up to five animator values are copied, each scaled. Every copy is attempted even after one
	 * succeeds. If none copy, a fallback speed of max(method_6029, 0.20 when sprinting or else
	 * 0.08) is used.
	 */
	private static void copyLimbAnimator(@Nullable class_1309 from, class_1309 to) {
		if (from == null) {
			return;
		}
		try {
			Object src = from.field_42108;
			Object dst = to.field_42108;
			if (src == null || dst == null) {
				return;
			}
			// Simple-flyer species on the ground get a slowed copy of the player's limb cadence.
			float cadenceScale = groundedCadenceScaleForCurrentSpecies();
			boolean copied = false;
			copied |= copyAnimatorFloat(src, dst, cadenceScale, new String[]{"speed", "field_23240"}, new String[]{"getSpeed", "speed"});
			copied |= copyAnimatorFloat(src, dst, cadenceScale, new String[]{"lastSpeed"}, new String[]{"getLastSpeed", "lastSpeed"});
			copied |= copyAnimatorFloat(src, dst, cadenceScale, new String[]{"prevSpeed", "field_23238"}, new String[]{"getPrevSpeed", "prevSpeed"});
			copied |= copyAnimatorFloat(src, dst, cadenceScale, new String[]{"pos", "field_23239"}, new String[]{"getPos", "pos"});
			copied |= copyAnimatorFloat(src, dst, cadenceScale, new String[]{"prevPos"}, new String[]{"getPrevPos", "prevPos"});
			if (!copied) {
				float fallbackSpeed = Math.max(from.method_6029(), from.method_5624() ? 0.20f : 0.08f);
				if (cadenceScale < 0.999f) {
					fallbackSpeed *= cadenceScale;
				}
				try {
					to.field_42108.method_48567(fallbackSpeed);
					to.field_42108.method_48568(fallbackSpeed, 1.0f);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private static boolean copyAnimatorFloat(Object src, Object dst, float scale, String[] fieldNames, String[] methodNames) {
		Float value = readAnimatorFloat(src, fieldNames, methodNames);
		if (value == null) {
			return false;
		}
		// Scales of 0.999 or above are treated as 1.
		if (scale < 0.999f) {
			value = value * scale;
		}
		return writeAnimatorFloat(dst, value, fieldNames);
	}

	/**
	 * Zero-argument methods are tried before fields. Only numeric results count.
	 */
	@Nullable
	private static Float readAnimatorFloat(Object target, String[] fieldNames, String[] methodNames) {
		if (target == null) {
			return null;
		}
		for (String methodName : methodNames) {
			try {
				Method method = findMethodRecursive(target.getClass(), methodName);
				if (method == null || method.getParameterCount() != 0) {
					continue;
				}
				method.setAccessible(true);
				Object value = method.invoke(target);
				if (!(value instanceof Number number)) {
					continue;
				}
				return number.floatValue();
			} catch (Throwable ignored) {
			}
		}
		for (String fieldName : fieldNames) {
			try {
				Field field = findFieldRecursive(target.getClass(), fieldName);
				if (field == null) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(target);
				if (!(value instanceof Number number)) {
					continue;
				}
				return number.floatValue();
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * Only the first float field among fieldNames is written.
	 */
	private static boolean writeAnimatorFloat(Object target, float value, String[] fieldNames) {
		if (target == null) {
			return false;
		}
		for (String fieldName : fieldNames) {
			try {
				Field field = findFieldRecursive(target.getClass(), fieldName);
				if (field == null) {
					continue;
				}
				field.setAccessible(true);
				if (field.getType() != float.class && field.getType() != Float.class) {
					continue;
				}
				field.setFloat(target, value);
				return true;
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	private static float groundedCadenceScaleForCurrentSpecies() {
		try {
			String species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
			if (species == null) {
				return 1.0f;
			}
			String normalized = species.trim().toLowerCase(java.util.Locale.ROOT);
			if (!isSimpleFlyerGroundLoopSpecies(normalized)) {
				return 1.0f;
			}
			// Simple-flyer grounded loops run at a reduced cadence.
			return 0.45f;
		} catch (Throwable ignored) {
			return 1.0f;
		}
	}


	/**
	 * The sprint flag follows wantsDistinctGroundRun, so a held sprint key counts. The limb
	 * fallback gives a moving state at least 0.35, or the live limb speed if higher.
	 */
	private static void applyAnimationOverride(class_1297 entity, RenderState state) {
		entity.method_24830(state.onGround);
		forceEntityBoolean(entity, state.onGround, "onGround", "field_5952");
		forceEntityBoolean(entity, state.touchingWater, "touchingWater");
		forceEntityBoolean(entity, state.submerged, "submergedInWater");
		entity.field_5982 = state.prevYaw;
		entity.method_36456(state.yaw);
		entity.field_6004 = state.prevPitch;
		entity.method_36457(state.pitch);
		entity.field_6014 = state.prevX;
		entity.field_6036 = state.prevY;
		entity.field_5969 = state.prevZ;
		entity.method_5814(state.x, state.y, state.z);
		entity.field_6038 = state.prevX;
		entity.field_5971 = state.prevY;
		entity.field_5989 = state.prevZ;
		entity.method_18799(state.velocity);
		if (entity instanceof class_1309 living) {
			living.field_6220 = state.prevBodyYaw;
			living.field_6283 = state.bodyYaw;
			living.field_6259 = state.prevHeadYaw;
			living.method_5847(state.headYaw);
			living.method_24830(state.onGround);
			living.method_5796(state.sleeping ? false : state.swimming);
			living.method_5728(state.sleeping ? false : wantsDistinctGroundRun(state));
			living.method_5660(state.sleeping ? false : state.sneaking);
			living.method_18380(state.sleeping ? class_4050.field_18078 : state.pose);
			if (state.sleeping) {
				living.field_42108.method_48567(0.0f);
				living.field_42108.method_48568(0.0f, 1.0f);
				forceFloatRecursive(living.field_42108, 0.0f, "prevSpeed", "field_23238");
				forceFloatRecursive(living.field_42108, 0.0f, "speed", "field_23240");
				forceFloatRecursive(living.field_42108, 0.0f, "pos", "field_23239");
			} else {
				// Moving through the air with only a hover pose available: borrow the player's live limb cadence.
				boolean hoverOnlyAirMoveLimbMirror = state.playerRef != null
					&& state.flying
					&& state.moving
					&& resolveHoverOnlyAirMovePoseNameAny(entity) != null
					&& !hasDualAirFlightPoseFamilyAny(entity);
				// Sparse bipeds reusing walk rows get their own steadier cadence instead of the live mirror.
				boolean sparseBipedCadence = matchesSparseBipedReusedWalkCadence(entity) && isSparseBipedCadenceMovementState(state);
				if (sparseBipedCadence) {
					float limb = sparseBipedCadenceSpeed(state);
					living.field_42108.method_48567(limb);
					living.field_42108.method_48568(limb, 0.42f);
					applySparseBipedCadenceOverride(living.field_42108, state);
				} else if (shouldMirrorLiveLimbAnimator(state, hoverOnlyAirMoveLimbMirror)) {
					copyLimbAnimator(state.playerRef, living);
				} else {
					float limb = Math.max(state.movement, state.moving ? 0.35f : 0.0f);
					if (state.moving && state.limbSpeed > 0.01f) {
						limb = Math.max(limb, state.limbSpeed);
					}
					living.field_42108.method_48567(limb);
					living.field_42108.method_48568(limb, 1.0f);
				}
			}
		}
		updateTrackedBoolean(entity, state.touchingWater, "TOUCHING_WATER", "IN_WATER");
		updateTrackedBoolean(entity, state.submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
		updateTrackedBoolean(entity, state.onGround, "ON_GROUND", "GROUNDED");
		updateTrackedBoolean(entity, state.swimming, "SWIMMING", "IS_SWIMMING");
		updateTrackedBoolean(entity, state.flying, "FLYING", "IS_FLYING", "CAN_FLY");
		updateTrackedBoolean(entity, state.moving, "MOVING", "IS_MOVING");
		if (state.sleeping) {
			updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
		} else if (state.swimming) {
			updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
		} else if (state.flying) {
			if (state.moving) {
				updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
			} else {
				updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
			}
		} else if (state.moving) {
			if (useSimpleFlyerGroundFamilyOverride(state)) {
				String sparsePose = resolveSparseGroundLocomotionPoseName(entity, state);
				if (sparsePose != null && !sparsePose.isBlank()) {
					updateTrackedPose(entity, sparsePose);
				} else {
					updateTrackedPose(entity, "WALK", "WALKING", "MOVE");
				}
			} else if (hasDistinctGroundWalkRunPoses(entity, state)) {
				if (wantsDistinctGroundRun(state)) {
					updateTrackedPose(entity, "RUN", "RUNNING", "MOVE", "WALK");
				} else {
					updateTrackedPose(entity, "WALK", "WALKING", "MOVE");
				}
			} else {
				updateTrackedPose(entity, "WALK", "MOVE");
			}
		} else {
			updateTrackedPose(entity, "STAND", "IDLE");
		}
	}



	/**
	 * Ground states, and hover-only air movement, normally mirror the player's limbs.
	 */
	private static boolean shouldMirrorLiveLimbAnimator(@Nullable RenderState state, boolean hoverOnlyAirMoveLimbMirror) {
		if (state == null || state.playerRef == null) {
			return false;
		}
		boolean normallyMirrored = (state.onGround && !state.swimming && !state.flying) || hoverOnlyAirMoveLimbMirror;
		if (!normallyMirrored) {
			return false;
		}
		// A moving ride host whose own limb cadence is stalled keeps the living cadence instead.
		if (state.moving && state.limbSpeed <= 0.01f && state.limbPrevSpeed <= 0.01f
			&& (TransformedPlayerRideRenderManager.isActiveRideHost(state.playerRef.method_5667())
				|| TransformedPlayerRideRenderManager.isRecentRideHost(state.playerRef.method_5667()))) {
			return false;
		}
		return true;
	}


	/**
	 * The same flags go to the entity, its behaviour and its pokemon. The simple-flyer ground
	 * override replaces the speed setter with pinned ground timing.
	 */
	private static void applyCobblemonAnimationBridge(class_1297 entity, RenderState state) {
		Object pokemon = invokeZeroArg(entity, "getPokemon");
		Object behaviour = pokemon == null
			? null
			: firstNonNull(
				invokeZeroArg(pokemon, "getBehaviour"),
				invokeZeroArg(pokemon, "getBehavior"),
				invokeChain(pokemon, "getForm", "getBehaviour"),
				invokeChain(pokemon, "getForm", "getBehavior")
			);
		// Sparse bipeds reusing walk rows use a capped cadence instead of the raw bridged movement.
		boolean sparseBipedCadence = (matchesSparseBipedReusedWalkCadence(entity, behaviour, pokemon) && isSparseBipedCadenceMovementState(state));
		float bridgedMovement = sparseBipedCadence
			? sparseBipedCadenceSpeed(state)
			: bridgedMovementForState(state);
		boolean familyGroundOverride = useSimpleFlyerGroundFamilyOverride(state);
		if (familyGroundOverride) {
			applyTrueGroundStateInjection(entity, state, true);
		}
		invokeFirstCompatible(entity, new String[]{"setMoving", "setIsMoving"}, state.moving);
		invokeFirstCompatible(entity, new String[]{"setSwimming", "setIsSwimming"}, state.swimming);
		invokeFirstCompatible(entity, new String[]{"setFlying", "setIsFlying"}, state.flying);
		invokeFirstCompatible(entity, new String[]{"setTouchingWater", "setInWater", "setIsTouchingWater"}, state.touchingWater);
		invokeFirstCompatible(entity, new String[]{"setSubmerged", "setSubmergedInWater", "setIsSubmerged"}, state.submerged);
		invokeFirstCompatible(entity, new String[]{"setOnGround", "setGrounded", "setIsGrounded"}, state.onGround);
		if (!familyGroundOverride) {
			invokeFirstCompatible(entity, new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"}, bridgedMovement);
			if (sparseBipedCadence) {
				applySparseBipedCadenceOverride(entity, state);
			}
		} else {
			applySparseGroundBindingOverride(entity, state);
		}
		if (behaviour != null) {
			if (familyGroundOverride) {
				applyTrueGroundStateInjection(behaviour, state, false);
			}
			invokeFirstCompatible(behaviour, new String[]{"setMoving", "setIsMoving"}, state.moving);
			invokeFirstCompatible(behaviour, new String[]{"setSwimming", "setIsSwimming"}, state.swimming);
			invokeFirstCompatible(behaviour, new String[]{"setFlying", "setIsFlying"}, state.flying);
			invokeFirstCompatible(behaviour, new String[]{"setTouchingWater", "setInWater", "setIsTouchingWater"}, state.touchingWater);
			invokeFirstCompatible(behaviour, new String[]{"setSubmerged", "setSubmergedInWater", "setIsSubmerged"}, state.submerged);
			invokeFirstCompatible(behaviour, new String[]{"setOnGround", "setGrounded", "setIsGrounded"}, state.onGround);
			if (!familyGroundOverride) {
				invokeFirstCompatible(behaviour, new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"}, bridgedMovement);
				if (sparseBipedCadence) {
					applySparseBipedCadenceOverride(behaviour, state);
				}
			} else {
				applyGroundAnimationSecondsOverride(behaviour, state);
			}
		}
		if (pokemon != null) {
			if (familyGroundOverride) {
				applyTrueGroundStateInjection(pokemon, state, false);
			}
			invokeFirstCompatible(pokemon, new String[]{"setMoving", "setIsMoving"}, state.moving);
			invokeFirstCompatible(pokemon, new String[]{"setSwimming", "setIsSwimming"}, state.swimming);
			invokeFirstCompatible(pokemon, new String[]{"setFlying", "setIsFlying"}, state.flying);
			invokeFirstCompatible(pokemon, new String[]{"setTouchingWater", "setInWater", "setIsTouchingWater"}, state.touchingWater);
			invokeFirstCompatible(pokemon, new String[]{"setSubmerged", "setSubmergedInWater", "setIsSubmerged"}, state.submerged);
			invokeFirstCompatible(pokemon, new String[]{"setOnGround", "setGrounded", "setIsGrounded"}, state.onGround);
			if (!familyGroundOverride) {
				invokeFirstCompatible(pokemon, new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"}, bridgedMovement);
				if (sparseBipedCadence) {
					applySparseBipedCadenceOverride(pokemon, state);
				}
			} else {
				applyGroundAnimationSecondsOverride(pokemon, state);
			}
		}
	}

	private static void applyGroundAnimationSecondsOverride(@Nullable Object target, @Nullable RenderState state) {
		if (target == null || state == null) {
			return;
		}
		// Only for grounded, moving simple-flyer families: tie the animation clock to the player's limb motion.
		if (!state.onGround || state.swimming || state.flying || !state.moving || !useSimpleFlyerGroundFamilyOverride(state)) {
			return;
		}
		// Example: limbPos 8 gives 2.8. Without limb position, age × clamp(movement × 0.18, 0.035,
		// 0.22) is used. The speed is movement × 1.6 clamped to [0.2, 1.2], so 0.5 gives 0.8.
		float progression = state.limbPos > 0.0f
			? state.limbPos * 0.35f
			: state.entityAge * Math.max(0.035f, Math.min(0.22f, state.movement * 0.18f));
		float speed = Math.max(0.20f, Math.min(1.20f, state.movement * 1.6f));
		invokeFirstCompatible(target, new String[]{"setAnimationSeconds", "setCurrentAnimationSeconds", "setWalkAnimationSeconds", "setMovementAnimationSeconds"}, progression);
		invokeFirstCompatible(target, new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"}, speed);
		forceFloatRecursive(target, progression,
			"animationSeconds",
			"currentAnimationSeconds",
			"walkAnimationSeconds",
			"movementAnimationSeconds",
			"seconds"
		);
	}

	private static void applySparseGroundBindingOverride(@Nullable Object target, @Nullable RenderState state) {
		if (target == null || state == null) {
			return;
		}
		// Only for grounded, moving simple-flyer families.
		if (!state.onGround || state.swimming || state.flying || !state.moving || !useSimpleFlyerGroundFamilyOverride(state)) {
			return;
		}
		String sparsePose = resolveSparseGroundLocomotionPoseName(target, state);
		// Speed mirrors limbSpeed × 0.85, or else movement × 0.72 clamped to [0.16, 0.62].
		float mirroredSpeed = state.limbSpeed > 0.0f
			? state.limbSpeed * 0.85f
			: Math.max(0.16f, Math.min(0.62f, state.movement * 0.72f));
		float mirroredPos = state.limbPos > 0.0f
			? state.limbPos * 0.18f
			: state.entityAge * Math.max(0.02f, Math.min(0.07f, state.movement * 0.045f));
		if (sparsePose != null && !sparsePose.isBlank()) {
			invokeFirstCompatible(target,
				new String[]{"setCurrentPose", "setPose", "setAnimationPose"},
				sparsePose
			);
		}
		invokeFirstCompatible(target,
			new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"},
			mirroredSpeed
		);
		forceFloatRecursive(target, mirroredSpeed,
			"animationSpeed",
			"moveSpeed",
			"walkSpeed",
			"limbSpeed"
		);
		forceFloatRecursive(target, mirroredPos,
			"animationSeconds",
			"currentAnimationSeconds",
			"walkAnimationSeconds",
			"movementAnimationSeconds",
			"seconds"
		);
	}


	private static boolean hasWalkPoseName(@Nullable Set<String> names) {
		if (names == null) {
			return false;
		}
		return names.contains("walk") || names.contains("walking");
	}

	private static boolean isShortWalkRunName(@Nullable String poseName) {
		if (poseName == null) {
			return false;
		}
		String normalized = poseName.trim().toLowerCase(Locale.ROOT);
		return normalized.equals("walk") || normalized.equals("run");
	}

	private static boolean isShortWalk(@Nullable String poseName) {
		return poseName != null && poseName.trim().equalsIgnoreCase("walk");
	}

	private static boolean isShortRun(@Nullable String poseName) {
		return poseName != null && poseName.trim().equalsIgnoreCase("run");
	}

    private static boolean hasRunPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("run") || poseNames.contains("running"));
    }

    private static boolean hasHoverPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("hover")
                || poseNames.contains("hovering")
                || poseNames.contains("float")
                || poseNames.contains("floating"));
    }

    private static boolean hasMovingFlightPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("fly")
                || poseNames.contains("flying")
                || poseNames.contains("glide")
                || poseNames.contains("soar"));
    }

    private static boolean hasHoverOnlyFlightPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        return !poseNames.isEmpty()
                && hasHoverPoseName(poseNames)
                && !hasMovingFlightPoseName(poseNames);
    }

    private static boolean hasHoverOnlyFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasHoverOnlyFlightPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the per-source check, a moving-flight pose in any source cancels hover-only for all
     * of them.
     */
    private static boolean resolveHoverOnlyFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        boolean hasHover = false;
        boolean hasMovingFlight = false;
        for (Object source : sources) {
            Set<String> poseNames = collectPoseNamesForSource(source);
            if (poseNames.isEmpty()) {
                continue;
            }
            if (hasHoverPoseName(poseNames)) {
                hasHover = true;
            }
            if (hasMovingFlightPoseName(poseNames)) {
                hasMovingFlight = true;
            }
        }
        return hasHover && !hasMovingFlight;
    }

    /**
     * Ground idle and ground movement names with no hover or flight name at all.
     */
    private static boolean hasGroundedOnlyAirPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return false;
        }
        boolean hasGroundIdle = poseNames.contains("standing")
                || poseNames.contains("stand")
                || poseNames.contains("battle-standing")
                || poseNames.contains("battle_standing");
        boolean hasGroundMovement = poseNames.contains("walking")
                || poseNames.contains("walk")
                || poseNames.contains("move")
                || poseNames.contains("running")
                || poseNames.contains("run");
        boolean hasAirPose = hasHoverPoseName(poseNames) || hasMovingFlightPoseName(poseNames);
        return hasGroundIdle && hasGroundMovement && !hasAirPose;
    }

    private static boolean resolveGroundedOnlyAirPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasGroundedOnlyAirPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHoverStylePoseName(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("hover") || normalized.contains("float");
    }

    private static boolean isMovingFlightPoseName(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("fly")
                || normalized.contains("glide")
                || normalized.contains("soar");
    }

    private static boolean hasDualAirFlightPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        return !poseNames.isEmpty()
                && hasHoverPoseName(poseNames)
                && hasMovingFlightPoseName(poseNames);
    }

    private static boolean hasDualAirFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasDualAirFlightPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldUseSparseFloatAirMoveFallback(
            @Nullable RenderState state,
            @Nullable Object... sources
    ) {
        if (state == null || !state.flying || !state.moving || sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (matchesSparseFloatAirMoveWalkLoopFamily(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires at most 7 poses, with standing and walking present and no run or air pose. The walk
     * entry's animations must include "bedrockposeanimation" and neither biped nor quadruped walk,
     * matched in the lowercase class name and text.
     */
    private static boolean matchesSparseFloatAirMoveWalkLoopFamily(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 7) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalking = poses.containsKey("walking")
                || poses.containsKey("walk")
                || poses.containsKey("move")
                || poses.containsKey("moving");
        boolean hasRunning = poses.containsKey("running") || poses.containsKey("run");
        boolean hasAirPose = poses.containsKey("fly")
                || poses.containsKey("flying")
                || poses.containsKey("hover")
                || poses.containsKey("hovering")
                || poses.containsKey("float")
                || poses.containsKey("floating")
                || poses.containsKey("glide")
                || poses.containsKey("soar");
        if (!hasStandingPose || !hasWalking || hasRunning || hasAirPose) {
            return false;
        }

        Object walkPose = firstNonNull(
                poses.get("walking"),
                poses.get("walk"),
                poses.get("move"),
                poses.get("moving")
        );
        if (walkPose == null) {
            return false;
        }
        Set<String> walkTypes = readPoseTypesLower(walkPose);
        if (containsAny(walkTypes, "fly", "flying", "hover", "float")) {
            return false;
        }

        String animations = summarizePoseAnimationsLower(walkPose);
        if (!animations.contains("bedrockposeanimation")) {
            return false;
        }
        return !animations.contains("bipedwalk") && !animations.contains("quadrupedwalk");
    }

    @Nullable
    private static String resolveSparseFloatAirFallbackPoseName(
            @Nullable RenderState state,
            @Nullable Object source
    ) {
        if (shouldUseJirachiAirWalkHold(state, source)) {
            Map<String, Object> poses = collectPoseEntriesForSource(source);
            for (String poseName : new String[]{"walking", "walk", "move", "moving"}) {
                if (poses.containsKey(poseName)) {
                    return poseName;
                }
            }
        }
        return resolveSparseFloatAirMoveFallbackPoseName(source);
    }

    /**
     * Needs the disguise species to contain "jirachi" and a source matching the walk-only family.
     */
    private static boolean shouldUseJirachiAirWalkHold(
            @Nullable RenderState state,
            @Nullable Object... sources
    ) {
        if (state == null || !state.flying || !state.moving || sources == null) {
            return false;
        }
        String species = state.disguiseSpecies == null
                ? ""
                : state.disguiseSpecies.trim().toLowerCase(java.util.Locale.ROOT);
        if (!species.contains("jirachi")) {
            return false;
        }
        for (Object source : sources) {
            if (matchesJirachiSparseFloatWalkOnlyFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesJirachiSparseFloatWalkOnlyFamily(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 7) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalking = poses.containsKey("walking")
                || poses.containsKey("walk")
                || poses.containsKey("move")
                || poses.containsKey("moving");
        boolean hasSwim = poses.containsKey("swimming")
                || poses.containsKey("swim")
                || poses.containsKey("surfacewater-swim")
                || poses.containsKey("surfacewater_swim")
                || poses.containsKey("water-swim")
                || poses.containsKey("water_swim")
                || poses.containsKey("water");
        boolean hasAirPose = poses.containsKey("fly")
                || poses.containsKey("flying")
                || poses.containsKey("hover")
                || poses.containsKey("hovering")
                || poses.containsKey("float")
                || poses.containsKey("floating")
                || poses.containsKey("glide")
                || poses.containsKey("soar");
        boolean hasRunning = poses.containsKey("running") || poses.containsKey("run");
        if (!hasStandingPose || !hasWalking || hasSwim || hasAirPose || hasRunning) {
            return false;
        }

        Object walkPose = firstNonNull(
                poses.get("walking"),
                poses.get("walk"),
                poses.get("move"),
                poses.get("moving")
        );
        String animations = summarizePoseAnimationsLower(walkPose);
        if (!animations.contains("bedrockposeanimation")) {
            return false;
        }
        return !animations.contains("bipedwalk") && !animations.contains("quadrupedwalk");
    }

    @Nullable
    private static String resolveSparseFloatAirMoveFallbackPoseName(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return null;
        }

        // Reuse swim/float-style locomotion cadence for moving flight instead of guessing a ground walk.
        String[] priority = new String[]{
                "swimming",
                "swim",
                "surfacewater-swim",
                "surfacewater_swim",
                "water-swim",
                "water_swim",
                "water",
                "battle-standing",
                "battle_standing",
                "standing",
                "stand",
                "idle",
                "none"
        };
        for (String poseName : priority) {
            if (poses.containsKey(poseName)) {
                return poseName;
            }
        }
        return null;
    }

    @Nullable
    private static String resolveDedicatedAirHoverPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        String shifted = resolveShiftedPoseRequestName(source, "hover");
        if (shifted != null) {
            return shifted;
        }
        if (poseNames.contains("hover")) {
            return "hover";
        }
        if (poseNames.contains("hovering")) {
            return "hovering";
        }
        if (poseNames.contains("float")) {
            return "float";
        }
        if (poseNames.contains("floating")) {
            return "floating";
        }
        return null;
    }

    @Nullable
    private static String resolveDedicatedAirMovePoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        String shifted = resolveShiftedPoseRequestName(source, "fly");
        if (shifted != null) {
            return shifted;
        }
        if (poseNames.contains("fly")) {
            return "fly";
        }
        if (poseNames.contains("flying")) {
            return "flying";
        }
        if (poseNames.contains("glide")) {
            return "glide";
        }
        if (poseNames.contains("soar")) {
            return "soar";
        }
        if (resolveHoverOnlyFlightPoseFamilyAny(source)) {
            // Hover-only families fall back to the walking/walk cadence for airborne movement
            // instead of a hover idle pose.
            if (poseNames.contains("walking")) {
                return "walking";
            }
            if (poseNames.contains("walk")) {
                return "walk";
            }
        }
        return null;
    }

    /**
     * The hover pose is preferred only when hover looks airborne and walk looks ground-only.
     * Floating-walker families are excluded.
     */
    private static boolean shouldPreferHoverPoseForSparseAirMove(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return false;
        }

        Object hoverPose = firstNonNull(
                poses.get("hover"),
                poses.get("hovering"),
                poses.get("float"),
                poses.get("floating")
        );
        Object walkPose = firstNonNull(poses.get("walking"), poses.get("walk"));
        if (hoverPose == null || walkPose == null) {
            return false;
        }

        Set<String> hoverTypes = readPoseTypesLower(hoverPose);
        Set<String> walkTypes = readPoseTypesLower(walkPose);
        boolean hoverLooksAirborne = containsAny(hoverTypes, "hover", "fly", "flying", "float", "swim");
        boolean walkLooksAirborne = containsAny(walkTypes, "fly", "flying", "hover", "float");
        boolean walkLooksGroundOnly = containsAny(walkTypes, "walk") && !walkLooksAirborne;

        if (isFloatingWalkerAirMoveFamily(poses, hoverTypes, walkTypes)) {
            return false;
        }

        return hoverLooksAirborne && walkLooksGroundOnly;
    }

    private static boolean matchesSparseBipedReusedWalkCadence(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (matchesSparseBipedReusedWalkCadence(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires at most 5 poses, standing and walk present, no run, and a walk animation text
     * containing bipedwalk but not quadrupedwalk.
     */
    private static boolean matchesSparseBipedReusedWalkCadence(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 5) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalkPose = poses.containsKey("walking") || poses.containsKey("walk");
        boolean hasRunPose = poses.containsKey("running") || poses.containsKey("run");
        if (!hasStandingPose || !hasWalkPose || hasRunPose) {
            return false;
        }

        Object walkPose = firstNonNull(poses.get("walking"), poses.get("walk"));
        if (walkPose == null) {
            return false;
        }

        String walkAnimationBlob = summarizePoseAnimationsLower(walkPose);
        return walkAnimationBlob.contains("bipedwalk")
                && !walkAnimationBlob.contains("quadrupedwalk");
    }

    private static boolean isSparseBipedCadenceMovementState(@Nullable RenderState state) {
        if (state == null || !state.moving) {
            return false;
        }
        return state.flying
                || state.swimming
                || state.submerged
                || state.touchingWater
                || state.onGround;
    }

    /**
     * Example: ground movement 0.5 gives 0.5 × 0.26 = 0.13. The result is clamped to [0.045,
     * 0.30].
     */
    private static float sparseBipedCadenceSpeed(@Nullable RenderState state) {
        if (state == null) {
            return 0.0F;
        }
        float base = Math.max(0.0F, state.movement);
        if (state.limbSpeed > 0.01F) {
            base = Math.max(base, state.limbSpeed);
        }
        float scale;
        if (state.flying) {
            scale = 0.18F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            scale = 0.21F;
        } else {
            scale = 0.26F;
        }
        return Math.max(0.045F, Math.min(0.30F, base * scale));
    }

    /**
     * Example: ground limbPos 20 gives 1.0. The age fallback grows until the cap: past age 90 the
     * ground value stays at 1.45.
     */
    private static float sparseBipedCadenceSeconds(@Nullable RenderState state) {
        if (state == null) {
            return 0.0F;
        }
        float cycle;
        if (state.flying) {
            cycle = 0.038F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            cycle = 0.048F;
        } else {
            cycle = 0.050F;
        }

        float ageScale;
        if (state.flying) {
            ageScale = 0.012F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            ageScale = 0.015F;
        } else {
            ageScale = 0.016F;
        }

        float maxSeconds = state.flying ? 1.25F : 1.45F;
        if (state.limbPos > 0.0F) {
            return Math.max(0.0F, Math.min(maxSeconds, state.limbPos * cycle));
        }
        return Math.max(0.0F, Math.min(maxSeconds, state.entityAge * ageScale));
    }

    private static void applySparseBipedCadenceOverride(
            @Nullable Object bedrockEntity,
            @Nullable RenderState state
    ) {
        if (bedrockEntity == null || !isSparseBipedCadenceMovementState(state)) {
            return;
        }

        float speed = sparseBipedCadenceSpeed(state);
        float seconds = sparseBipedCadenceSeconds(state);
        invokeFirstCompatible(
                bedrockEntity,
                new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"},
                speed
        );
        invokeFirstCompatible(
                bedrockEntity,
                new String[]{
                        "setAnimationSeconds",
                        "setCurrentAnimationSeconds",
                        "setWalkAnimationSeconds",
                        "setMovementAnimationSeconds"
                },
                seconds
        );
        forceFloatRecursive(bedrockEntity, speed, "animationSpeed", "moveSpeed", "walkSpeed", "limbSpeed", "speed");
        forceFloatRecursive(
                bedrockEntity,
                seconds,
                "animationSeconds",
                "currentAnimationSeconds",
                "walkAnimationSeconds",
                "movementAnimationSeconds",
                "seconds"
        );
    }

    private static Set<String> readPoseTypesLower(@Nullable Object pose) {
        Set<String> out = new LinkedHashSet<>();
        Object values = invokeZeroArg(pose, "getPoseTypes");
        if (values instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (value != null) {
                    out.add(String.valueOf(value).trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return out;
    }

    /**
     * Only array results are read. Anything else yields an empty string.
     */
    private static String summarizePoseAnimationsLower(@Nullable Object pose) {
        Object animations = invokeZeroArg(pose, "getAnimations");
        if (animations == null || !animations.getClass().isArray()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int length = Array.getLength(animations);
        for (int i = 0; i < length; i++) {
            Object animation = Array.get(animations, i);
            if (animation == null) {
                continue;
            }
            out.append(animation.getClass().getSimpleName())
                    .append(' ')
                    .append(String.valueOf(animation))
                    .append(' ');
        }
        return out.toString().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean containsAny(Set<String> values, String... needles) {
        if (values == null || values.isEmpty() || needles == null) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && values.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String resolveHoverOnlyAirMovePoseNameAny(@Nullable Object... sources) {
        if (sources == null) {
            return null;
        }
        for (Object source : sources) {
            if (source == null || !resolveHoverOnlyFlightPoseFamilyAny(source)) {
                continue;
            }
            if (shouldPreferHoverPoseForSparseAirMove(source)) {
                String hover = resolveDedicatedAirHoverPoseName(source);
                if (hover != null && !hover.isBlank()) {
                    return hover;
                }
            }
            String candidate = resolveDedicatedAirMovePoseName(source);
            if (candidate != null && (candidate.equalsIgnoreCase("walk") || candidate.equalsIgnoreCase("walking"))) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isFloatingWalkerAirMoveFamily(
            Map<String, Object> poses,
            Set<String> hoverOrFlightTypes,
            Set<String> walkTypes
    ) {
        if (poses == null || poses.isEmpty()) {
            return false;
        }
        boolean hasWalk = poses.containsKey("walking") || poses.containsKey("walk") || poses.containsKey("move") || poses.containsKey("moving");
        boolean hasHover = poses.containsKey("hover") || poses.containsKey("hovering");
        boolean hasFloat = poses.containsKey("float") || poses.containsKey("floating");
        boolean hasSwim = poses.containsKey("swim") || poses.containsKey("swimming") || poses.containsKey("surfacewater-swim") || poses.containsKey("surfacewater_swim");
        boolean hasExplicitFlight = poses.containsKey("fly") || poses.containsKey("flying") || poses.containsKey("glide") || poses.containsKey("soar");
        boolean walkLooksGroundOnly = containsAny(walkTypes, "walk") && !containsAny(walkTypes, "fly", "flying", "hover", "float", "swim");
        boolean hoverLooksFloating = containsAny(hoverOrFlightTypes, "hover", "fly", "flying", "float");
        return hasWalk && hasHover && hasFloat && hasSwim && !hasExplicitFlight && walkLooksGroundOnly && hoverLooksFloating;
    }

    @Nullable
    private static String resolveDistinctGroundWalkPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        if (poseNames.contains("walking")) {
            return "walking";
        }
        if (poseNames.contains("walk")) {
            return "walk";
        }
        return null;
    }

    @Nullable
    private static String resolveDistinctGroundRunPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        if (poseNames.contains("running")) {
            return "running";
        }
        if (poseNames.contains("run")) {
            return "run";
        }
        return null;
    }

    @Nullable
    private static String firstNonBlank(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Requires stand, fly and hover names, a walk name and no run. A detected shifted alias takes
     * priority over the canonical walk name.
     */
    @Nullable
    private static String resolveSparseGroundLocomotionPoseName(
            @Nullable Object source,
            @Nullable RenderState state
    ) {
        if (source == null || state == null || !state.onGround || state.swimming || state.flying || !state.moving) {
            return null;
        }
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        boolean hasWalk = poseNames.contains("walk");
        boolean hasWalking = poseNames.contains("walking");
        boolean hasStand = poseNames.contains("standing") || poseNames.contains("stand") || poseNames.contains("idle");
        boolean hasFly = poseNames.contains("fly");
        boolean hasHover = poseNames.contains("hover");
        boolean hasRun = hasRunPoseName(poseNames);
        boolean sparseFamily = hasStand
                && hasFly
                && hasHover
                && !hasRun
                && (hasWalk || hasWalking);
        if (!sparseFamily) {
            return null;
        }
        String canonical = hasWalking ? "walking" : (hasWalk ? "walk" : null);
        String scoped = resolveShiftedPoseRequestName(source, "walk");
        return scoped != null ? scoped : canonical;
    }

    private static boolean hasShiftedPoseAliasesAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasShiftedPoseAliases(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasShiftedPoseAliases(@Nullable Object source) {
        return resolveShiftedPoseRequestName(source, "walk") != null
                || resolveShiftedPoseRequestName(source, "hover") != null
                || resolveShiftedPoseRequestName(source, "fly") != null;
    }

    /**
     * Detects a model whose pose map is rotated by one against its own walk, hover and fly fields.
     * It compares object identity, not names. In that case the map entry "hover" holds the model's
     * walk pose. A request for "walk" returns "hover", "hover" returns "fly", and "fly" returns
     * "walk". It returns null unless all three fields exist and the rotation matches exactly.
     */
    @Nullable
    private static String resolveShiftedPoseRequestName(@Nullable Object source, @Nullable String canonicalPoseName) {
        if (source == null || canonicalPoseName == null || canonicalPoseName.isBlank()) {
            return null;
        }

        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return null;
        }

        // source is non-null here, so firstNonNull always yields source itself. The other lookups
        // are evaluated but never used.
        Object model = firstNonNull(source, invokeZeroArg(source, "getModel"), invokeZeroArg(source, "getCurrentModel"), invokeChain(source, "getDelegate", "getModel"));
        Object fieldWalk = model == null ? null : readFieldRecursive(model, "walk");
        Object fieldHover = model == null ? null : readFieldRecursive(model, "hover");
        Object fieldFly = model == null ? null : readFieldRecursive(model, "fly");
        if (fieldWalk == null || fieldHover == null || fieldFly == null) {
            return null;
        }

        // The pose map is rotated by one against the model's own pose fields.
        Object mapWalk = poses.get("walk");
        Object mapHover = poses.get("hover");
        Object mapFly = poses.get("fly");
        boolean shiftedCycle = mapWalk == fieldFly && mapHover == fieldWalk && mapFly == fieldHover;
        if (!shiftedCycle) {
            return null;
        }

        return switch (canonicalPoseName.trim().toLowerCase(Locale.ROOT)) {
            case "walk", "walking" -> "hover";
            case "hover", "float" -> "fly";
            case "fly", "flying", "glide", "soar" -> "walk";
            default -> null;
        };
    }

    /**
     * Keys are trimmed and lowercased. The source's own poses win over its model's for the same
     * key.
     */
    private static Map<String, Object> collectPoseEntriesForSource(@Nullable Object source) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (source == null) {
            return out;
        }

        Object poseMap = invokeZeroArg(source, "getPoses");
        if (poseMap instanceof Map<?, ?> poses) {
            for (Map.Entry<?, ?> entry : poses.entrySet()) {
                if (entry.getKey() != null) {
                    out.put(String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT), entry.getValue());
                }
            }
        }

        Object model = firstNonNull(invokeZeroArg(source, "getModel"), invokeZeroArg(source, "getCurrentModel"), invokeChain(source, "getDelegate", "getModel"));
        if (model != null && model != source) {
            Object modelPoses = invokeZeroArg(model, "getPoses");
            if (modelPoses instanceof Map<?, ?> poses) {
                for (Map.Entry<?, ?> entry : poses.entrySet()) {
                    if (entry.getKey() != null) {
                        out.putIfAbsent(String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT), entry.getValue());
                    }
                }
            }
        }

        return out;
    }

    private static Set<String> collectPoseNamesForSource(@Nullable Object source) {
        Set<String> out = new LinkedHashSet<>();
        if (source == null) {
            return out;
        }

        Object poseMap = invokeZeroArg(source, "getPoses");
        if (poseMap instanceof Map<?, ?> poses) {
            for (Object key : poses.keySet()) {
                if (key != null) {
                    out.add(String.valueOf(key).trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        Object model = firstNonNull(invokeZeroArg(source, "getModel"), invokeZeroArg(source, "getCurrentModel"), invokeChain(source, "getDelegate", "getModel"));
        if (model != null && model != source) {
            Object modelPoses = invokeZeroArg(model, "getPoses");
            if (modelPoses instanceof Map<?, ?> poses) {
                for (Object key : poses.keySet()) {
                    if (key != null) {
                        out.add(String.valueOf(key).trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        return out;
    }

    /**
     * Only the first listed name that resolves to a float or Float field is written, then the
     * method returns. The other names keep their old values. For example, with "animationSeconds"
     * present, "seconds" is never touched. The lookup goes through findField, so fields declared
     * on superclasses count.
     */
    private static void forceFloatRecursive(@Nullable Object target, float value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }

        for (String name : fieldNames) {
            try {
                Field f = findField(target.getClass(), name);
                if (f == null || (f.getType() != float.class && f.getType() != Float.class)) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getType() == float.class) {
                    f.setFloat(target, value);
                } else {
                    f.set(target, value);
                }
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    private static float bridgedMovementForState(@Nullable RenderState state) {
        if (state == null) {
            return 0.0F;
        }
        float movement = state.movement;
        if (state.onGround && !state.swimming && !state.flying) {
            movement *= groundedBridgeMovementScaleForCurrentSpecies();
        }
        return movement;
    }

    private static float groundedBridgeMovementScaleForCurrentSpecies() {
        try {
            String species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            if (species == null) {
                return 1.0F;
            }
            String normalized = species.trim().toLowerCase(Locale.ROOT);
            if (!isSimpleFlyerGroundLoopSpecies(normalized)) {
                return 1.0F;
            }
            return 0.45F;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    private static boolean currentSpeciesIsSimpleFlyerGroundLoop() {
        try {
            String species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            if (species == null) {
                return false;
            }
            return isSimpleFlyerGroundLoopSpecies(species.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isProblemGroundCadenceSpecies() {
        return currentSpeciesIsSimpleFlyerGroundLoop();
    }

    static boolean isProblemGroundCadenceSpecies(@Nullable String species) {
        try {
            if (species == null) {
                return false;
            }
            return isSimpleFlyerGroundLoopSpecies(species.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSimpleFlyerGroundLoopSpecies(@Nullable String normalizedSpecies) {
        if (normalizedSpecies == null || normalizedSpecies.isBlank()) {
            return false;
        }
        return normalizedSpecies.contains("articuno")
                || normalizedSpecies.contains("zapdos")
                || normalizedSpecies.contains("moltres")
                || normalizedSpecies.contains("banette")
                || normalizedSpecies.contains("marowak");
    }

    private static boolean useSimpleFlyerGroundFamilyOverride(@Nullable RenderState state) {
        if (state == null || !state.onGround || state.swimming || state.flying || !state.moving) {
            return false;
        }
        try {
            String species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            if (species == null) {
                return false;
            }
            return isSimpleFlyerGroundLoopSpecies(species.trim().toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSimpleFlyerGroundState(@Nullable RenderState state) {
        return state != null
                && state.onGround
                && !state.swimming
                && !state.flying
                && state.moving
                && useSimpleFlyerGroundFamilyOverride(state);
    }

    /**
     * Progression is written to only the first existing field. Simple-flyer ground uses limbPos ×
     * 0.08 (10 → 0.8). Others use limbPos × 0.20, or age × clamp(movement × 0.06, 0.02, 0.08).
     * preRender always runs last.
     */
    private static void clearDelegateAnimationOverlays(@Nullable Object delegate, @Nullable String poseName, @Nullable RenderState state) {
        if (delegate == null) {
            return;
        }

        try {
            invokeFirstCompatible(delegate, new String[]{"setPrimaryAnimation"}, (Object) null);
        } catch (Throwable ignored) {
        }
        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentAnimation"}, (Object) null);
        } catch (Throwable ignored) {
        }
        forceObjectRecursive(delegate, null,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState");

        if (poseName != null && !poseName.isBlank()) {
            try {
                invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
            } catch (Throwable ignored) {
            }
        }
        try {
            invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
        } catch (Throwable ignored) {
        }
        forceFloatRecursive(delegate, 1.0F, "poseIntensity");

        if (state != null) {
            boolean simpleFlyerGround = isSimpleFlyerGroundState(state);
            float progression;
            if (simpleFlyerGround) {
                progression = state.limbPos > 0.0F ? state.limbPos * 0.08F : 0.0F;
            } else {
                progression = state.limbPos > 0.0F
                        ? state.limbPos * 0.20F
                        : state.entityAge * Math.max(0.02F, Math.min(0.08F, state.movement * 0.06F));
            }
            forceFloatRecursive(delegate, progression,
                    "animationSeconds",
                    "currentAnimationSeconds",
                    "walkAnimationSeconds",
                    "movementAnimationSeconds");
        }

        try {
            invokeZeroArg(delegate, "preRender");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the float version, every listed non-primitive field is written.
     */
    private static void forceObjectRecursive(@Nullable Object target, @Nullable Object value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }

        for (String name : fieldNames) {
            try {
                Field f = findField(target.getClass(), name);
                if (f == null || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                f.set(target, value);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Every listed boolean field found is written. Failures are skipped one by one.
     */
    private static void forceBooleanRecursive(@Nullable Object target, boolean value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }

        for (String name : fieldNames) {
            try {
                Field f = findFieldRecursive(target.getClass(), name);
                if (f == null) {
                    continue;
                }
                Class<?> type = f.getType();
                if (type == boolean.class || type == Boolean.class) {
                    f.setAccessible(true);
                    f.set(target, value);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * It acts only when the state is grounded, not swimming or flying, and the species uses the
     * simple-flyer ground override.
     */
    private static void applyTrueGroundStateInjection(@Nullable Object target, @Nullable RenderState state, boolean entityTarget) {
        if (target == null || state == null) {
            return;
        }

        boolean allowGroundInjection = state.onGround && !state.swimming && !state.flying;
        if (allowGroundInjection) {
            allowGroundInjection = useSimpleFlyerGroundFamilyOverride(state);
        }
        if (!allowGroundInjection) {
            return;
        }

        invokeFirstCompatible(target, new String[]{"setOnGround", "setGrounded", "setIsGrounded"}, true);
        invokeFirstCompatible(target, new String[]{"setFlying", "setIsFlying"}, false);
        invokeFirstCompatible(target, new String[]{"setAirborne", "setIsAirborne", "setInAir", "setIsInAir"}, false);
        invokeFirstCompatible(target, new String[]{"setHovering", "setIsHovering", "setGliding", "setIsGliding"}, false);
        invokeFirstCompatible(target, new String[]{"setSwimming", "setIsSwimming"}, false);

        forceBooleanRecursive(target, true,
                "onGround",
                "grounded",
                "isGrounded",
                "ON_GROUND",
                "GROUNDED");
        forceBooleanRecursive(target, false,
                "flying",
                "isFlying",
                "FLYING",
                "IS_FLYING",
                "CAN_FLY",
                "airborne",
                "isAirborne",
                "inAir",
                "isInAir",
                "hovering",
                "isHovering",
                "gliding",
                "isGliding",
                "swimming",
                "isSwimming",
                "SWIMMING",
                "IS_SWIMMING");

        if (entityTarget && target instanceof class_1297 entity) {
            entity.method_24830(true);
            forceEntityBoolean(entity, true, "onGround", "field_5952");
            updateTrackedBoolean(entity, true, "ON_GROUND", "GROUNDED");
            updateTrackedBoolean(entity, false, "FLYING", "IS_FLYING", "CAN_FLY");
            updateTrackedBoolean(entity, false, "SWIMMING", "IS_SWIMMING");
        }
    }

    private static Object invokeChain(Object target, String... methods) {
        Object cur = target;
        for (String m : methods) {
            if (cur == null) return null;
            cur = invokeZeroArg(cur, m);
        }
        return cur;
    }

    private static Object firstNonNull(Object... values) {
        for (Object v : values) {
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Only primitive float fields are read. A missing field reads as 0, which looks the same as a
     * real 0.
     */
    private static float readFloatField(@Nullable Object target, String... names) {
        if (target == null) {
            return 0.0F;
        }
        for (String name : names) {
            try {
                Field f = findFieldRecursive(target.getClass(), name);
                if (f == null || f.getType() != float.class) {
                    continue;
                }
                f.setAccessible(true);
                return f.getFloat(target);
            } catch (Throwable ignored) {
            }
        }
        return 0.0F;
    }

    /**
     * Only public methods are found. A method that throws, or one that is missing, both yield
     * null.
     */
    private static Object invokeZeroArg(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }
        try {
            String key = classCachePrefix(target.getClass()) + "#zero#" + methodName;
            Optional<Method> cached = ZERO_ARG_METHOD_CACHE.computeIfAbsent(key, ignored -> {
                try {
                    Method method = target.getClass().getMethod(methodName);
                    method.setAccessible(true);
                    return Optional.of(method);
                } catch (Throwable ignored2) {
                    return Optional.empty();
                }
            });
            return cached.isPresent() ? cached.get().invoke(target) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes the first public method, by name order, whose parameters accept the arguments after
     * convertArg. The cache key combines the class identity, the joined names and the argument
     * kinds. A cached miss returns at once without searching again. If a cached method rejects the
     * arguments or throws, its entry is dropped and the method is resolved and invoked again
     * within the same call. A throwing setter can therefore run twice for one request.
     */
    private static void invokeFirstCompatible(Object target, String[] methodNames, Object... args) {
        if (target == null || methodNames == null) {
            return;
        }
        String key = classCachePrefix(target.getClass()) + "#compat#" + String.join(",", methodNames) + "#" + compatibleArgSignature(args);
        Optional<Method> cached = COMPATIBLE_METHOD_CACHE.get(key);
        if (cached != null) {
            if (cached.isEmpty()) {
                return;
            }
            try {
                Method method = cached.get();
                Object[] converted = convertArgs(method.getParameterTypes(), args);
                if (converted != null) {
                    method.invoke(target, converted);
                    return;
                }
                COMPATIBLE_METHOD_CACHE.remove(key);
            } catch (Throwable ignored) {
                COMPATIBLE_METHOD_CACHE.remove(key);
            }
        }
        Method resolved = resolveFirstCompatibleMethod(target.getClass(), methodNames, args);
        COMPATIBLE_METHOD_CACHE.put(key, Optional.ofNullable(resolved));
        if (resolved == null) {
            return;
        }
        try {
            Object[] converted = convertArgs(resolved.getParameterTypes(), args);
            if (converted != null) {
                resolved.invoke(target, converted);
            }
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    private static Method resolveFirstCompatibleMethod(Class<?> targetClass, String[] methodNames, Object[] args) {
        if (targetClass == null || methodNames == null) {
            return null;
        }
        for (String name : methodNames) {
            for (Method m : targetClass.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                    continue;
                }
                try {
                    Object[] converted = convertArgs(m.getParameterTypes(), args);
                    if (converted == null) {
                        continue;
                    }
                    m.setAccessible(true);
                    return m;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Float and Double share "floating", so one cached method serves both. Example: one float
     * argument gives "1|floating".
     */
    private static String compatibleArgSignature(Object[] args) {
        if (args == null || args.length == 0) {
            return "0";
        }
        StringBuilder out = new StringBuilder();
        out.append(args.length);
        for (Object arg : args) {
            out.append('|');
            if (arg == null) {
                out.append("null");
            } else if (arg instanceof Boolean) {
                out.append("boolean");
            } else if (arg instanceof Float || arg instanceof Double) {
                out.append("floating");
            } else if (arg instanceof Number) {
                out.append("number");
            } else if (arg instanceof String) {
                out.append("string");
            } else {
                out.append(classCachePrefix(arg.getClass()));
            }
        }
        return out.toString();
    }

    private static String classCachePrefix(Class<?> type) {
        return type.getName() + "@" + System.identityHashCode(type);
    }

    private static Object[] convertArgs(Class<?>[] paramTypes, Object[] args) {
        if (paramTypes.length != args.length) {
            return null;
        }
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Class<?> t = paramTypes[i];
            Object cvt = convertArg(t, arg);
            if (cvt == Incompatible.INSTANCE) {
                return null;
            }
            out[i] = cvt;
        }
        return out;
    }

    /**
     * Null goes only to reference parameters. Numbers convert to float, double, int or long, so
     * 1.7 becomes 1 for an int. A String maps to an enum only by exact constant name.
     */
    private static Object convertArg(Class<?> targetType, Object arg) {
        if (arg == null) {
            return targetType.isPrimitive() ? Incompatible.INSTANCE : null;
        }
        if (targetType.isInstance(arg)) {
            return arg;
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            return arg instanceof Boolean b ? b : Incompatible.INSTANCE;
        }
        if (Number.class.isAssignableFrom(arg.getClass()) || arg.getClass().isPrimitive()) {
            Number n = (Number) arg;
            if (targetType == float.class || targetType == Float.class) return n.floatValue();
            if (targetType == double.class || targetType == Double.class) return n.doubleValue();
            if (targetType == int.class || targetType == Integer.class) return n.intValue();
            if (targetType == long.class || targetType == Long.class) return n.longValue();
        }
        if (arg instanceof String s && targetType.isEnum()) {
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                Object e = Enum.valueOf((Class<? extends Enum>) targetType.asSubclass(Enum.class), s);
                return e;
            } catch (Throwable ignored) {
                return Incompatible.INSTANCE;
            }
        }
        return Incompatible.INSTANCE;
    }

    /**
     * A sentinel distinct from null, because null is itself a valid converted argument.
     */
    private enum Incompatible {
        INSTANCE
    }

    /**
     * Writes only the first primitive boolean field that matches.
     */
    private static void forceEntityBoolean(class_1297 entity, boolean value, String... fieldNames) {
        for (String name : fieldNames) {
            try {
                Field f = findField(entity.getClass(), name);
                if (f == null || f.getType() != boolean.class) {
                    continue;
                }
                f.setAccessible(true);
                f.setBoolean(entity, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A mutable snapshot of one player's state. Prepare steps can rewrite its fields, for example
     * sprinting and the forced pose name, after capture.
     */
    public static final class RenderState {
        @Nullable
        public class_742 playerRef;
        @Nullable
        public String disguiseSpecies;
        public boolean onGround;
        public boolean touchingWater;
        public boolean submerged;
        public boolean swimming;
        public boolean flying;
        public boolean sleeping;
        public boolean moving;
        public boolean sprinting;
        public boolean sneaking;
        public float yaw;
        public float prevYaw;
        public float pitch;
        public float prevPitch;
        public float bodyYaw;
        public float prevBodyYaw;
        public float headYaw;
        public float prevHeadYaw;
        public float movement;
        public int entityAge;
        public float limbPrevSpeed;
        public float limbSpeed;
        public float limbPos;
        public double x;
        public double y;
        public double z;
        public double prevX;
        public double prevY;
        public double prevZ;
        @Nullable
        public String forcedRenderPoseName;
        @Nullable
        public String forcedRenderPoseReason;
        public class_1799 heldItemVisualStack = class_1799.field_8037;
        public String heldItemVisualDebug = "empty";
        public String heldItemVisualOrientationRule = "unknown";
        public String heldItemVisualFirstPersonRule = "unknown";
        public String sleepingSource = "none";
        public class_243 velocity = class_243.field_1353;
        public class_4050 pose = class_4050.field_18076;

        public void capture(class_742 player) {
            SurrogateDisguiseController.populateRenderStateFromPlayer(this, player, PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies(), player != null && player.method_31549() != null && player.method_31549().field_7479);
        }
    }

}
