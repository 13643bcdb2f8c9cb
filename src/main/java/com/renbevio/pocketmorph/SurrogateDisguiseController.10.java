package com.renbevio.pocketmorph;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private static final ConcurrentMap<String, Optional<Field>> RECURSIVE_FIELD_CACHE = new ConcurrentHashMap<>();

    @Nullable
    private String delegateLastAppliedPoseName;

    private String delegateLastDecision = "init";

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
            Object refreshRidingTarget = surrogate;
            invokeZeroArg(refreshRidingTarget, "refreshRiding");
        } catch (Throwable ignored) {
        }
    }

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

    public static final class DelegateSnapshot {
        public String phase = "";
        public String surrogateIdentity = "null";
        public String delegateIdentity = "null";
        @Nullable public String currentPose;
        @Nullable public String currentModelClass;
        @Nullable public String familyKey;
        @Nullable public String primaryAnimation;
        @Nullable public String animationSummary;
        @Nullable public String assetBinding;
        @Nullable public String playbackProbe;
        @Nullable public String internalDriverProbe;
        @Nullable public String latchedPose;
        @Nullable public String controllerDecision;
        public String renderStateSummary = "";
        public String note = "";
    }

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

}
