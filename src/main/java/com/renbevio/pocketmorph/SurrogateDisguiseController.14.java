package com.renbevio.pocketmorph;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private static final ConcurrentMap<String, Optional<Method>> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Optional<Method>> COMPATIBLE_METHOD_CACHE = new ConcurrentHashMap<>();

    @Nullable
    private static String resolveShiftedPoseRequestName(@Nullable Object source, @Nullable String canonicalPoseName) {
        if (source == null || canonicalPoseName == null || canonicalPoseName.isBlank()) {
            return null;
        }

        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return null;
        }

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

    @FunctionalInterface
    private interface BlockStatePredicate {
        boolean test(@Nullable class_2680 blockState);
    }

    private enum Incompatible {
        INSTANCE
    }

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

    private static final class PlaybackProbeState {
        @Nullable
        String pose;
        @Nullable
        Float seconds;
        @Nullable
        Float ticks;
        @Nullable
        Float entered;
    }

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
