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

    private static final float GROUND_MOVE_THRESHOLD = 0.018F;
    private static final float AIR_WATER_MOVE_THRESHOLD = 0.03F;
    private static final double GROUND_VELOCITY_THRESHOLD_SQUARED = 0.00008D;
    private static final double GENERAL_VELOCITY_THRESHOLD_SQUARED = 0.0004D;
    private static final float LIMB_SPEED_MOVE_THRESHOLD = 0.015F;
    private static final int LOCAL_BINDING_WARMUP_TICKS = 100;
    private static final int LOCAL_BINDING_WARMUP_REFRESH_TICKS = 20;
    private static final int LOCAL_BINDING_STABLE_REFRESH_TICKS = 1200;

    public static final SurrogateDisguiseController INSTANCE = new SurrogateDisguiseController();

    private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Field>> RECURSIVE_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> COMPATIBLE_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> DATA_TRACKER_SET_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Object>> POSE_ENUM_CACHE = new ConcurrentHashMap<>();
    @Nullable
    private static volatile Class<?> POSE_TYPE_CLASS_CACHE;
    @Nullable
    private String activeKey;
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
    private final Map<String, String> delegateResolvedPoses = new HashMap<>();

    private final RenderState renderState = new RenderState();
    private final DelegateSnapshot lastTickSnapshot = new DelegateSnapshot();
    private final DelegateSnapshot lastRenderSnapshot = new DelegateSnapshot();
    @Nullable
    private String localRenderStatePrepSignature;
    private int localRenderStatePrepAge = Integer.MIN_VALUE;

    private SurrogateDisguiseController() {
    }

    public void tick(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            clear("no active disguise");
            return;
        }

        String key = buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), activeRenderProperties());
        if (surrogate == null || surrogate.method_37908() != client.field_1687 || !key.equals(activeKey)) {
            rebuild(client, key);
        }
        if (surrogate == null) {
            return;
        }

        float tickDelta = client.method_60646().method_60637(true);
        RenderState tickState = new RenderState();
        tickState.capture(client.field_1724);
        syncToPlayer(surrogate, client.field_1724, tickDelta);
        try {
            surrogate.method_5773();
        } catch (Throwable ignored) {
        }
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

    public @Nullable class_1297 getRenderableEntity(class_742 player, float tickDelta) {
        if (player == null || surrogate == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return null;
        }
        long profileStart = PerfDebugProfiler.begin();
        renderState.capture(player);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_CAPTURE_STATE, profileStart);
        // Within one tick an unchanged state only needs the transform refreshed.
        String prepSignature = buildLocalRenderStatePrepSignature(renderState);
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
        prepareDelegateAnimationState(surrogate, renderState, tickDelta);
        forceIdleLugiaPoseResetIfNeeded(surrogate, renderState);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_STATE, profileStart);
        profileStart = PerfDebugProfiler.begin();
        applyRenderRuntimeOverride(surrogate, renderState, tickDelta);
        PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_RUNTIME_OVERRIDE, profileStart);
        Object delegate = invokeZeroArg(surrogate, "getDelegate");
        if (delegate != null) {
            profileStart = PerfDebugProfiler.begin();
            invokeZeroArg(delegate, "preRender");
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_PRERENDER, profileStart);
            profileStart = PerfDebugProfiler.begin();
            applyFinalRenderPosePin(surrogate, delegate, renderState, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_FINAL_POSE_PIN, profileStart);
        }
        if (!stablePrep) {
            applyHeldItemVisualForRender(surrogate, renderState.heldItemVisualStack);
        }
        if (shouldCaptureDelegateSnapshots(player.field_6012)) {
            captureDelegateSnapshot(lastRenderSnapshot, surrogate, "render", renderState);
        }
        return surrogate;
    }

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

    private static int quantize(float value, float scale) {
        if (!Float.isFinite(value)) {
            return 0;
        }
        return Math.round(value * scale);
    }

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

    public static void applyExternalAnimationState(@Nullable class_1297 entity, @Nullable RenderState state) {
        if (entity == null || state == null) {
            return;
        }
        applyAnimationOverride(entity, state);
        applyCobblemonAnimationBridge(entity, state);
    }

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

    public void forceRefresh(class_310 client) {
        if (client == null || client.field_1687 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            clear("force refresh without disguise");
            return;
        }
        rebuild(client, buildKey(PocketMorph.DISGUISE_STATE.getSpecies(), activeRenderProperties()));
    }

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

}
