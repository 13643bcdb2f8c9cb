/*
 * Intercepts the target model's method_2819 at its head and, for disguise surrogates whose pose
 * set fits a "sparse ground cadence" pattern, runs the model's animation step itself with a
 * shrunken limb angle, then cancels the original call. Surrogate status comes from the local
 * SurrogateDisguiseController or from RemoteDisguiseRenderManager, and movement flags come from a
 * RenderState fetched from either of them. Every call into the target types goes through the
 * reflective helpers at the bottom. Those helpers turn a missing method or a failed call into
 * null, so an absent API mostly means an early return and the original method runs unchanged.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;
import com.renbevio.pocketmorph.SurrogateDisguiseController;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.render.models.blockbench.PosableEntityModel", remap = false)
public abstract class CobblemonPosableEntityModelMixin {
    // Scale applied to the limb angle of moving sparse ground-cadence surrogates.
    private static final float LIMB_ANGLE_SCALE = 0.05F;

    @Inject(method = "method_2819", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$clampSparseGroundCadenceLimbAngle(
            @Coerce Object entity,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        // The pose-name lookup runs on every call, but it is only reached after the cheaper
        // surrogate identity checks have passed.
        if (!(entity instanceof class_1297 mcEntity) || !pocketmorph$isActiveSparseGroundCadenceSurrogate(mcEntity)) {
            return;
        }

        // Remote-managed surrogates never use the local controller's state. Local state is also
        // dropped when no disguise is active or the preview is not ready, and the remote manager's
        // state is used instead.
        SurrogateDisguiseController.RenderState state = RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)
                ? null
                : SurrogateDisguiseController.INSTANCE.getRenderState();
        if (state == null || !PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            state = RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity);
        }
        // Stationary surrogates keep the original animation path.
        if (state == null || !state.moving) {
            return;
        }

        // A flying state always returns early. A swimming state counts even off the ground, while
        // the walking case needs onGround.
        boolean groundedSparseWalk = state.onGround
                && !state.swimming
                && !state.flying;
        boolean swimSparseWalk = state.swimming && !state.flying;
        if (!groundedSparseWalk && !swimSparseWalk) {
            return;
        }

        // Any Throwable from this block is swallowed. If it happens before ci.cancel(), the
        // original method still runs.
        try {
            // The return value is ignored, and a missing setupEntityTypeContext overload is
            // skipped silently.
            pocketmorph$invokeCompatible(this, new String[]{"setupEntityTypeContext"}, entity);
            Object delegate = pocketmorph$invokeZero(entity, "getDelegate");
            if (delegate == null) {
                return;
            }

            // Falls back to animationProgress when getTicksForAnimation is absent or returns
            // something that is not a Number.
            float ticksForAnimation = animationProgress;
            Object ticks = pocketmorph$invokeCompatible(this, new String[]{"getTicksForAnimation"},
                    entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
            if (ticks instanceof Number number) {
                ticksForAnimation = number.floatValue();
            }

            // Only the limb angle is scaled, for example 20.0 becomes 1.0. limbDistance and both
            // head angles pass through unchanged.
            float clampedLimbAngle = limbAngle * LIMB_ANGLE_SCALE;
            Object model = pocketmorph$invokeZero(this, "getPosableModel");
            if (model == null) {
                return;
            }

            // The first public applyAnimations with seven parameters that accept these argument
            // types is used. The floats are coerced to whatever numeric types that overload
            // declares.
            pocketmorph$invokeCompatible(model, new String[]{"applyAnimations"},
                    entity,
                    delegate,
                    clampedLimbAngle,
                    limbDistance,
                    ticksForAnimation,
                    headYaw,
                    headPitch
            );
            // Reached whenever a model was found, because invokeCompatible returns null rather
            // than throwing when no applyAnimations matches.
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A local surrogate matches by reference, by equal method_5628 values, or by equal non-null
     * method_5667 UUIDs. Local matching is only tried while a disguise is active and the preview
     * is ready. Otherwise the remote manager decides, and either way the pose trait must also
     * match.
     */
    private static boolean pocketmorph$isActiveSparseGroundCadenceSurrogate(class_1297 entity) {
        if (entity == null) {
            return false;
        }

        boolean isActive = false;
        if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate != null) {
                isActive = entity == surrogate || entity.method_5628() == surrogate.method_5628();
                if (!isActive) {
                    UUID entityUuid = entity.method_5667();
                    UUID surrogateUuid = surrogate.method_5667();
                    isActive = entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid);
                }
            }
        }

        if (!isActive) {
            isActive = RemoteDisguiseRenderManager.isManagedSurrogate(entity);
        }

        return isActive && pocketmorph$matchesSparseGroundCadenceTrait(entity);
    }

    /**
     * For example, {idle, walk, fly, hover} matches and adding "run" makes it fail. {stand, walk,
     * flying} matches because "flying" satisfies both the fly check and the hover alternative. An
     * empty set never matches.
     */
    private static boolean pocketmorph$matchesSparseGroundCadenceTrait(Object entity) {
        Set<String> names = pocketmorph$collectPoseNamesForSource(entity);
        if (names.isEmpty()) {
            return false;
        }
        boolean hasWalk = names.contains("walk") || names.contains("walking");
        boolean hasStanding = names.contains("standing")
                || names.contains("stand")
                || names.contains("idle");
        boolean hasFly = names.contains("fly") || names.contains("flying");
        boolean hasHover = names.contains("hover");
        boolean hasRun = names.contains("run") || names.contains("running");
        boolean hasSwim = names.contains("swim")
                || names.contains("floating")
                || names.contains("float")
                || names.contains("water");
        return hasStanding && hasFly && !hasRun && !hasSwim && hasWalk && (hasHover || names.contains("flying"));
    }

    /**
     * Poses are gathered from the source, then from its delegate, then from the first non-null
     * model among four getters. The LinkedHashSet merges duplicates across these sources.
     */
    private static Set<String> pocketmorph$collectPoseNamesForSource(Object source) {
        Set<String> out = new LinkedHashSet<>();
        if (source == null) {
            return out;
        }

        pocketmorph$collectPoseNames(out, pocketmorph$invokeZero(source, "getPoses"));

        // delegate may be null. invokeZero returns null for a null target, so the later calls just
        // contribute nothing.
        Object delegate = pocketmorph$invokeZero(source, "getDelegate");
        pocketmorph$collectPoseNames(out, pocketmorph$invokeZero(delegate, "getPoses"));

        Object model = pocketmorph$firstNonNull(
                pocketmorph$invokeZero(source, "getModel"),
                pocketmorph$invokeZero(source, "getCurrentModel"),
                pocketmorph$invokeZero(delegate, "getModel"),
                pocketmorph$invokeZero(delegate, "getCurrentModel")
        );
        pocketmorph$collectPoseNames(out, pocketmorph$invokeZero(model, "getPoses"));
        return out;
    }

    /**
     * Results that are not a Map add nothing. Keys are trimmed and lower-cased with Locale.ROOT,
     * so " Walk " is stored as "walk".
     */
    private static void pocketmorph$collectPoseNames(Set<String> out, Object poseMap) {
        if (!(poseMap instanceof Map<?, ?> poses)) {
            return;
        }
        for (Object key : poses.keySet()) {
            if (key != null) {
                out.add(String.valueOf(key).trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    private static Object pocketmorph$firstNonNull(Object... values) {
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
     * getMethod only finds public zero-argument methods, including inherited ones. A missing
     * method, an exception, and a genuine null return all come back as null.
     */
    private static Object pocketmorph$invokeZero(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Names are tried in order, and within each name every public overload with the right arity
     * and compatible types is tried. An overload that throws falls through to the next candidate.
     * The first one that returns gives the result, and null comes back if none succeed.
     */
    private static Object pocketmorph$invokeCompatible(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }

        Method[] methods = target.getClass().getMethods();
        for (String name : names) {
            for (Method method : methods) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (!pocketmorph$compatible(params, args)) {
                    continue;
                }

                try {
                    method.setAccessible(true);
                    return method.invoke(target, pocketmorph$coerce(params, args));
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A null argument only fits a reference parameter. A primitive parameter accepts any Number,
     * and a Boolean for boolean. A boxed numeric parameter accepts any Number, so a Float argument
     * passes for a double or Integer parameter.
     */
    private static boolean pocketmorph$compatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (arg == null) {
                if (param.isPrimitive()) {
                    return false;
                }
                continue;
            }

            if (param.isPrimitive()) {
                if (arg instanceof Number || (param == boolean.class && arg instanceof Boolean)) {
                    continue;
                }
                return false;
            }

            if (!param.isInstance(arg) && !(Number.class.isAssignableFrom(param) && arg instanceof Number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts each Number to the declared numeric type, because Method.invoke rejects narrowing
     * conversions. For example, 1.5f for an int parameter becomes Integer 1. Non-numeric arguments
     * pass through as they are.
     */
    private static Object[] pocketmorph$coerce(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (param == float.class || param == Float.class) {
                out[i] = ((Number) arg).floatValue();
            } else if (param == double.class || param == Double.class) {
                out[i] = ((Number) arg).doubleValue();
            } else if (param == int.class || param == Integer.class) {
                out[i] = ((Number) arg).intValue();
            } else if (param == long.class || param == Long.class) {
                out[i] = ((Number) arg).longValue();
            } else if (param == boolean.class || param == Boolean.class) {
                out[i] = arg;
            } else {
                out[i] = arg;
            }
        }
        return out;
    }
}
