/*
 * Draws an entity as if it held the values of a SurrogateDisguiseController.RenderState, then puts
 * its own values back. render captures a RenderSnapshot, writes the state onto the entity through
 * direct fields, methods and reflection, hands the entity to the renderer, and restores the
 * snapshot in a finally block, so the entity's values come back even when rendering throws.
 * Reflective writes go through a shared cached field lookup and quietly do nothing when a class
 * lacks the field or its type differs. Each phase is timed through PerfDebugProfiler.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_8080;
import net.minecraft.class_897;
import net.minecraft.class_922;

/**
 * Renders a disguise entity with a temporary render state applied to it.
 * <p>
 * The entity's own state is captured before rendering and restored afterwards,
 * including Cobblemon pose data when present.
 */
public final class CustomRenderBridge {
    private CustomRenderBridge() {
    }

    /**
     * Keyed by class name plus "#" plus field name, for example "SomeEntity#speed". A miss is
     * stored as Optional.empty, so a field a class lacks is searched for only once per class and
     * name.
     */
    private static final ConcurrentMap<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Returns true only when the delegate render call finishes. It returns false for a null
     * renderer, entity or state, and for any Throwable raised while applying the state or
     * rendering.
     */
    @SuppressWarnings("unchecked")
    public static boolean render(class_897<? super class_1297> renderer, class_1297 entity, SurrogateDisguiseController.RenderState state, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (renderer == null || entity == null || state == null) {
            return false;
        }

        long pocketmorph$totalStart = PerfDebugProfiler.begin();
        long pocketmorph$snapshotStart = PerfDebugProfiler.begin();
        // Capture runs before any write, so restore sees the entity's own values. It sits outside
        // the try, so an exception here reaches the caller, and nothing needs restoring because
        // nothing has been changed yet.
        RenderSnapshot snapshot = RenderSnapshot.capture(entity);
        PerfDebugProfiler.record(PerfDebugProfiler.CUSTOM_RENDER_SNAPSHOT_CAPTURE, pocketmorph$snapshotStart);
        try {
            long pocketmorph$applyStart = PerfDebugProfiler.begin();
            applyForRender(entity, state, tickDelta);
            PerfDebugProfiler.record(PerfDebugProfiler.CUSTOM_RENDER_APPLY_STATE, pocketmorph$applyStart);
            long pocketmorph$delegateStart = PerfDebugProfiler.begin();
            // The (Object) cast lets the instanceof test against class_922 compile despite the
            // generic bound. Both branches pass state.bodyYaw as the yaw argument, and only a
            // class_1309 entity with a class_922 renderer takes method_4054.
            if ((Object) renderer instanceof class_922<?> && entity instanceof class_1309 living) {
                @SuppressWarnings("unchecked")
                class_922<class_1309> livingRenderer = (class_922<class_1309>) (Object) renderer;
                livingRenderer.method_4054(living, state.bodyYaw, tickDelta, matrices, vertexConsumers, light);
            } else {
                ((class_897<class_1297>) renderer).method_3936(entity, state.bodyYaw, tickDelta, matrices, vertexConsumers, light);
            }
            PerfDebugProfiler.record(PerfDebugProfiler.CUSTOM_RENDER_DELEGATE, pocketmorph$delegateStart);
            return true;
        } catch (Throwable ignored) {
            // Swallowing the Throwable is what turns a failed render into a false result; the
            // finally block still restores the entity.
            return false;
        } finally {
            // The finally block runs after success, after a caught Throwable and after the early
            // false return, so the entity never keeps the disguise values past this call.
            long pocketmorph$restoreStart = PerfDebugProfiler.begin();
            snapshot.restore(entity);
            PerfDebugProfiler.record(PerfDebugProfiler.CUSTOM_RENDER_RESTORE_STATE, pocketmorph$restoreStart);
            PerfDebugProfiler.record(PerfDebugProfiler.CUSTOM_RENDER_TOTAL, pocketmorph$totalStart);
        }
    }

    /**
     * Writes the state in a fixed order: positions and rotations, ground and velocity, then
     * reflective writes of same-named fields, held item, pose type, forced pose, and last the
     * living-only fields and limb animator. A null state.velocity becomes class_243.field_1353 in
     * both velocity writes.
     */
    private static void applyForRender(class_1297 entity, SurrogateDisguiseController.RenderState state, float tickDelta) {
        // Previous and last-render positions both take the state's previous position,
        // so interpolation runs from there to the current position.
        entity.field_6014 = state.prevX;
        entity.field_6036 = state.prevY;
        entity.field_5969 = state.prevZ;
        entity.field_6038 = state.prevX;
        entity.field_5971 = state.prevY;
        entity.field_5989 = state.prevZ;
        entity.method_5814(state.x, state.y, state.z);
        entity.field_5982 = state.prevYaw;
        entity.field_6004 = state.prevPitch;
        entity.field_6012 = state.entityAge;
        entity.method_36456(state.yaw);
        entity.method_36457(state.pitch);
        entity.method_24830(state.onGround);
        entity.method_18799(state.velocity == null ? class_243.field_1353 : state.velocity);

        // Second pass that writes the backing fields by name. Each call is skipped when the entity
        // class has no field of that name and exact type, so these lines only add effect where
        // such fields exist.
        forceBoolean(entity, "onGround", state.onGround);
        forceBoolean(entity, "touchingWater", state.touchingWater);
        forceBoolean(entity, "submergedInWater", state.submerged);
        forceFloat(entity, "yaw", state.yaw);
        forceFloat(entity, "pitch", state.pitch);
        forceObject(entity, "velocity", state.velocity == null ? class_243.field_1353 : state.velocity);
        // Movement-derived fields, written directly when the entity class has them.
        forceFloat(entity, "horizontalSpeed", state.movement);
        forceFloat(entity, "prevHorizontalSpeed", state.movement);
        forceFloat(entity, "speed", state.movement);
        // distanceTraveled is eight times the movement value: movement 0.25 gives 2.0.
        forceFloat(entity, "distanceTraveled", state.movement * 8.0f);
        SurrogateDisguiseController.applyHeldItemVisualForRender(entity, state.heldItemVisualStack);

        // Pose type is synced before the forced pose, so for a sleeping state the forced model
        // pose is applied on top of the tracked pose type.
        syncPokemonPoseType(entity, state);
        applyForcedPoseForRender(entity, state);

        if (entity instanceof class_1309 living) {
            living.field_6220 = state.prevBodyYaw;
            living.field_6283 = state.bodyYaw;
            living.field_6259 = state.prevHeadYaw;
            living.field_6241 = state.headYaw;
            // Sleeping overrides the state: swimming, sprinting and sneaking become false and the
            // pose becomes class_4050.field_18078, whatever state.pose holds.
            living.method_5796(state.sleeping ? false : state.swimming);
            living.method_5728(state.sleeping ? false : state.sprinting);
            living.method_5660(state.sleeping ? false : state.sneaking);
            living.method_18380(state.sleeping ? class_4050.field_18078 : state.pose);
            // Clear hurt/death timers and hand-swing progress so no swing or hurt animation plays.
            living.field_6235 = 0;
            living.field_6213 = 0;
            forceFloat(living, "lastHandSwingProgress", 0.0f);
            forceFloat(living, "handSwingProgress", 0.0f);
            // Runs last and is the only step here that uses tickDelta.
            patchLimbAnimator(living.field_42108, state, tickDelta);
        }
    }

    /**
     * Feeds the limb animator from the render state.  Both the previous and the current
     * stride speed are set, falling back to values derived from movement when the state
     * carries no limb data.  Sleeping zeroes the animator.
     */
    private static void patchLimbAnimator(class_8080 animator, SurrogateDisguiseController.RenderState state, float tickDelta) {
        // A null animator returns at once, which is the case for a class_1309 whose field_42108 is
        // null.
        if (animator == null || state == null) {
            return;
        }

        // Each method call has its own try, so a failure in method_48567 still lets method_48568
        // run. The direct field writes that follow set prevSpeed, speed and pos to zero regardless
        // of what those calls did.
        if (state.sleeping) {
            try {
                animator.method_48567(0.0f);
            } catch (Throwable ignored) {
            }
            try {
                animator.method_48568(0.0f, 1.0f);
            } catch (Throwable ignored) {
            }
            forceFloat(animator, "prevSpeed", 0.0f);
            forceFloat(animator, "speed", 0.0f);
            forceFloat(animator, "pos", 0.0f);
            return;
        }

        // Negative limb values are clamped to zero, so they count as "no data" and fall through to
        // the derived values below, exactly like zero.
        float sourcePrevSpeed = Math.max(0.0f, state.limbPrevSpeed);
        float sourceSpeed = Math.max(0.0f, state.limbSpeed);
        float sourcePos = Math.max(0.0f, state.limbPos);
        // True only for a grounded, non-swimming, non-flying disguise whose species
        // isProblemGroundCadenceSpecies accepts. It selects a slower fallback stride speed and
        // position.
        boolean simpleFlyerGround = state.onGround
                && !state.swimming
                && !state.flying
                && SurrogateDisguiseController.isProblemGroundCadenceSpecies(state.disguiseSpecies);
        // Fallback speed is zero when not moving. When moving, movement 0.05 gives max(0.05, 0.35)
        // = 0.35, or max(0.05, 0.12) = 0.12 in the simpleFlyerGround case; movement above the
        // floor is used as is.
        float fallbackSpeed = state.moving
                ? Math.max(state.movement, simpleFlyerGround ? 0.12f : 0.35f)
                : 0.0f;
        float speed = sourceSpeed > 0.0f ? sourceSpeed : fallbackSpeed;
        // Without a previous speed the current one is reused, so prevSpeed equals speed and no
        // change between frames is implied.
        float prevSpeed = sourcePrevSpeed > 0.0f ? sourcePrevSpeed : speed;
        // Without a source position and while moving, movement 0.2 and tickDelta 0.5 give 0.2 * 6
        // + 0.5 = 1.7, or 0.2 * 2.25 + 0.5 * 0.15 = 0.525 in the simpleFlyerGround case. Not
        // moving gives 0.
        float pos = sourcePos > 0.0f
                ? sourcePos
                : state.moving ? state.movement * (simpleFlyerGround ? 2.25f : 6.0f) + (simpleFlyerGround ? tickDelta * 0.15f : tickDelta) : 0.0f;

        // The method calls come first and the direct field writes after them, so the animator ends
        // with the computed prevSpeed, speed and pos whatever the methods changed.
        try {
            animator.method_48567(speed);
        } catch (Throwable ignored) {
        }
        try {
            animator.method_48568(speed, 1.0f);
        } catch (Throwable ignored) {
        }
        forceFloat(animator, "prevSpeed", prevSpeed);
        forceFloat(animator, "speed", speed);
        forceFloat(animator, "pos", pos);
    }

    /**
     * While sleeping, forces the named model pose on the entity's render delegate and
     * clears its running animations, both before and after the delegate's pre-render step.
     */
    private static void applyForcedPoseForRender(class_1297 entity, SurrogateDisguiseController.RenderState state) {
        // Only a sleeping state with a non-blank forcedRenderPoseName does anything; any other
        // state leaves the delegate untouched.
        if (entity == null || state == null || !state.sleeping) {
            return;
        }
        String poseName = state.forcedRenderPoseName;
        if (poseName == null || poseName.isBlank()) {
            return;
        }
        try {
            // The delegate is found through a public no-argument getDelegate; if the entity class
            // has none, the result is null and the method stops.
            Object delegate = invokeZeroArg(entity, "getDelegate");
            if (delegate == null) {
                return;
            }
            // setCurrentPose is tried first, then setAnimationPose; the first public one-argument
            // method that accepts the String and invokes without throwing is used.
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
            invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0f);
            forceObject(delegate, "primaryAnimation", null);
            forceObject(delegate, "currentAnimation", null);
            forceObject(delegate, "secondaryAnimation", null);
            forceObject(delegate, "blendAnimation", null);
            forceObject(delegate, "animationState", null);
            // preRender may pick a new pose or animation. The same pose set and animation clearing
            // is therefore repeated after it, so the forced pose and empty animation fields are
            // what the render sees.
            invokeZeroArg(delegate, "preRender");
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
            invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0f);
            forceObject(delegate, "primaryAnimation", null);
            forceObject(delegate, "currentAnimation", null);
            forceObject(delegate, "secondaryAnimation", null);
            forceObject(delegate, "blendAnimation", null);
            forceObject(delegate, "animationState", null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the static POSE_TYPE tracked-data key from the entity class and its superclasses,
     * picks a pose type for the state, and writes it through the first public two-argument method
     * on the method_5841 result that accepts the key and value and invokes without throwing. Any
     * missing piece ends the method without a write.
     */
    private static void syncPokemonPoseType(class_1297 entity, SurrogateDisguiseController.RenderState state) {
        if (entity == null || state == null) {
            return;
        }

        try {
            final Field trackedField = findField(entity.getClass(), "POSE_TYPE");
            if (trackedField == null) {
                return;
            }
            trackedField.setAccessible(true);
            // get(null) reads a static field; an instance field of that name throws, and the outer
            // catch ends the method.
            final Object trackedData = trackedField.get(null);
            if (trackedData == null) {
                return;
            }

            final Object poseType = resolvePoseTypeEnum(state);
            if (poseType == null) {
                return;
            }

            final Object tracker = entity.method_5841();
            if (tracker == null) {
                return;
            }

            // Class.getMethods returns methods in no fixed order, so when several two-argument
            // methods match, which one is tried first is not fixed; a throwing candidate only
            // moves the loop on to the next.
            for (Method m : tracker.getClass().getMethods()) {
                if (m.getParameterCount() != 2) {
                    continue;
                }
                final Class<?>[] params = m.getParameterTypes();
                if (params[0].isInstance(trackedData)
                        && (params[1].isInstance(poseType) || params[1].isAssignableFrom(poseType.getClass()))) {
                    try {
                        m.invoke(tracker, trackedData, poseType);
                        break;
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Keep the entity from recalculating its pose type over the one set above.
            forceBoolean(entity, "enablePoseTypeRecalculation", false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Loads the PoseType enum by class name and returns the first candidate name it defines, or
     * null when the class cannot be loaded or no name matches. Sleeping is checked first, then
     * swimming, flying and moving: a flying state that is not moving tries HOVER, FLY, FLOAT in
     * that order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object resolvePoseTypeEnum(SurrogateDisguiseController.RenderState state) {
        try {
            final Class<?> poseClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            final Class<? extends Enum> enumClass = (Class<? extends Enum>) poseClass.asSubclass(Enum.class);
            final String[] poseNames;
            if (state.sleeping) {
                // Candidate names are tried in order; a name the enum lacks is skipped.
                poseNames = new String[]{"SLEEP", "STAND", "IDLE", "NONE"};
            } else if (state.swimming) {
                poseNames = new String[]{"SWIM", "FLOAT", "WATER"};
            } else if (state.flying) {
                poseNames = state.moving
                        ? new String[]{"FLY", "HOVER", "FLOAT"}
                        : new String[]{"HOVER", "FLY", "FLOAT"};
            } else if (state.moving) {
                poseNames = new String[]{"WALK", "MOVE", "STAND"};
            } else {
                poseNames = new String[]{"STAND", "IDLE", "NONE"};
            }
            for (String name : poseNames) {
                try {
                    // Enum.valueOf throws IllegalArgumentException for a name the enum lacks; only
                    // that is caught here, so the loop moves on to the next candidate.
                    return Enum.valueOf(enumClass, name);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches public methods, inherited ones included, and returns the result of the first
     * no-argument method of that name that invokes without throwing. Null is returned for no
     * match, a failing call, or a method that returns null or void, and callers cannot tell these
     * apart.
     */
    private static Object invokeZeroArg(Object target, String name) {
        if (target == null || name == null) {
            return null;
        }
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getName().equals(name)) {
                    try {
                        return m.invoke(target);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Names are tried in the given order, and within a name each public one-argument method; the
     * first call that completes returns true. A null arg matches any one-argument method, and a
     * primitive parameter then throws on invoke, so the search goes on.
     */
    private static boolean invokeFirstCompatible(Object target, String[] names, Object arg) {
        if (target == null || names == null) {
            return false;
        }
        try {
            for (String name : names) {
                if (name == null || name.isBlank()) continue;
                for (Method m : target.getClass().getMethods()) {
                    if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
                    Class<?> param = m.getParameterTypes()[0];
                    // wrap lets a primitive parameter accept its boxed argument: a float parameter
                    // matches the autoboxed 1.0f passed for setPoseIntensity.
                    if (arg == null || wrap(param).isInstance(arg)) {
                        try {
                            m.invoke(target, arg);
                            return true;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Maps a primitive to its wrapper so that isInstance works on boxed arguments. Null maps to
     * Object.class, and non-primitive types and void.class come back unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (type == null || !type.isPrimitive()) return type == null ? Object.class : type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Writes only when the field's type is exactly boolean; a Boolean field of that name is left
     * alone. A null target throws inside the try and is ignored.
     */
    private static void forceBoolean(Object target, String fieldName, boolean value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field == null || field.getType() != boolean.class) {
                return;
            }
            field.setAccessible(true);
            field.setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes only when the field's type is exactly float, so a Float or double field of that name
     * is skipped.
     */
    private static void forceFloat(Object target, String fieldName, float value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field == null || field.getType() != float.class) {
                return;
            }
            field.setAccessible(true);
            field.setFloat(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * No type check here: a value of the wrong type makes Field.set throw, which is ignored, so
     * nothing is written. A null value clears the field.
     */
    private static void forceObject(Object target, String fieldName, Object value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            field.set(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null type or a blank name returns null without touching the cache.
     */
    private static Field findField(Class<?> type, String name) {
        if (type == null || name == null || name.isBlank()) {
            return null;
        }
        final String key = type.getName() + "#" + name;
        // The Optional wrapper is needed because ConcurrentHashMap holds no null values, so a null
        // result from the mapping function would store nothing and the miss would be searched
        // again on every call.
        return FIELD_CACHE.computeIfAbsent(key, ignored -> Optional.ofNullable(findFieldUncached(type, name))).orElse(null);
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared match, so a
     * subclass field hides a superclass field of the same name. Any failure other than
     * NoSuchFieldException returns null, and findField then caches that as a miss.
     */
    private static Field findFieldUncached(Class<?> type, String name) {
        Class<?> cur = type;
        while (cur != null) {
            try {
                Field field = cur.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Holds the entity's own values between capture and restore. Values always present are
     * primitives or plain references; boxed fields are null when the value could not be read or
     * the entity is not a class_1309, and restore skips those.
     */
    private static final class RenderSnapshot {
        final double prevX;
        final double prevY;
        final double prevZ;
        final double lastRenderX;
        final double lastRenderY;
        final double lastRenderZ;
        final int age;
        final float prevYaw;
        final float prevPitch;
        final float yaw;
        final float pitch;
        final boolean onGround;
        final boolean touchingWater;
        final boolean submerged;
        /**
         * Kept as read, so restore hands method_18799 the same object that method_18798 returned
         * at capture.
         */
        final class_243 velocity;
        final Float horizontalSpeed;
        final Float prevHorizontalSpeed;
        final Float speed;
        final Float distanceTraveled;
        final Float bodyYaw;
        final Float prevBodyYaw;
        final Float headYaw;
        final Float prevHeadYaw;
        final Boolean swimming;
        final Boolean sprinting;
        final Boolean sneaking;
        final class_4050 pose;
        final Float limbPrevSpeed;
        final Float limbSpeed;
        final Float limbPos;
        final Object pokemonPoseType;
        final Boolean enablePoseTypeRecalculation;

        private RenderSnapshot(class_1297 entity) {
            prevX = entity.field_6014;
            prevY = entity.field_6036;
            prevZ = entity.field_5969;
            lastRenderX = entity.field_6038;
            lastRenderY = entity.field_5971;
            lastRenderZ = entity.field_5989;
            age = entity.field_6012;
            prevYaw = entity.field_5982;
            prevPitch = entity.field_6004;
            yaw = entity.method_36454();
            pitch = entity.method_36455();
            onGround = entity.method_24828();
            // readBoolean returns false when the field is absent, so this is false rather than
            // null; restore's forceBoolean then skips an absent field anyway.
            touchingWater = readBoolean(entity, "touchingWater");
            submerged = readBoolean(entity, "submergedInWater");
            velocity = entity.method_18798();
            horizontalSpeed = readFloatBoxed(entity, "horizontalSpeed");
            prevHorizontalSpeed = readFloatBoxed(entity, "prevHorizontalSpeed");
            speed = readFloatBoxed(entity, "speed");
            distanceTraveled = readFloatBoxed(entity, "distanceTraveled");
            // The body and head yaws, movement flags, pose and limb values exist only for
            // class_1309; other entities get nulls so restore leaves these untouched.
            if (entity instanceof class_1309 living) {
                bodyYaw = living.field_6283;
                prevBodyYaw = living.field_6220;
                headYaw = living.field_6241;
                prevHeadYaw = living.field_6259;
                swimming = living.method_5681();
                sprinting = living.method_5624();
                sneaking = living.method_5715();
                pose = living.method_18376();
                // If field_42108 is null, readFloatBoxed catches the failure and these three stay
                // null.
                limbPrevSpeed = readFloatBoxed(living.field_42108, "prevSpeed");
                limbSpeed = readFloatBoxed(living.field_42108, "speed");
                limbPos = readFloatBoxed(living.field_42108, "pos");
            } else {
                bodyYaw = prevBodyYaw = headYaw = prevHeadYaw = null;
                swimming = sprinting = sneaking = null;
                pose = null;
                limbPrevSpeed = limbSpeed = limbPos = null;
            }
            pokemonPoseType = readPokemonPoseType(entity);
            // Captured after the pose type so restorePokemonPoseType can write the pose first and
            // reset this flag after it, undoing the false set by syncPokemonPoseType.
            enablePoseTypeRecalculation = readBooleanBoxed(entity, "enablePoseTypeRecalculation");
        }

        static RenderSnapshot capture(class_1297 entity) {
            return new RenderSnapshot(entity);
        }

        /**
         * Undoes applyForRender field by field. Boxed values are written only when non-null, and
         * the pose type and recalculation flag come last, in the same order render applied them.
         */
        void restore(class_1297 entity) {
            entity.field_6014 = prevX;
            entity.field_6036 = prevY;
            entity.field_5969 = prevZ;
            entity.field_6038 = lastRenderX;
            entity.field_5971 = lastRenderY;
            entity.field_5989 = lastRenderZ;
            entity.field_6012 = age;
            entity.field_5982 = prevYaw;
            entity.field_6004 = prevPitch;
            entity.method_36456(yaw);
            entity.method_36457(pitch);
            entity.method_24830(onGround);
            entity.method_18799(velocity);
            forceBoolean(entity, "touchingWater", touchingWater);
            forceBoolean(entity, "submergedInWater", submerged);
            if (horizontalSpeed != null) forceFloat(entity, "horizontalSpeed", horizontalSpeed);
            if (prevHorizontalSpeed != null) forceFloat(entity, "prevHorizontalSpeed", prevHorizontalSpeed);
            if (speed != null) forceFloat(entity, "speed", speed);
            if (distanceTraveled != null) forceFloat(entity, "distanceTraveled", distanceTraveled);
            if (entity instanceof class_1309 living) {
                if (bodyYaw != null) living.field_6283 = bodyYaw;
                if (prevBodyYaw != null) living.field_6220 = prevBodyYaw;
                if (headYaw != null) living.field_6241 = headYaw;
                if (prevHeadYaw != null) living.field_6259 = prevHeadYaw;
                if (swimming != null) living.method_5796(swimming);
                if (sprinting != null) living.method_5728(sprinting);
                if (sneaking != null) living.method_5660(sneaking);
                if (pose != null) living.method_18380(pose);
                if (limbPrevSpeed != null) forceFloat(living.field_42108, "prevSpeed", limbPrevSpeed);
                if (limbSpeed != null) forceFloat(living.field_42108, "speed", limbSpeed);
                if (limbPos != null) forceFloat(living.field_42108, "pos", limbPos);
            }
            restorePokemonPoseType(entity, pokemonPoseType, enablePoseTypeRecalculation);
        }

        /**
         * Has no type check; a field of another type makes getBoolean throw, and the catch gives
         * false, as does a missing field.
         */
        private static boolean readBoolean(Object target, String name) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) return false;
                field.setAccessible(true);
                return field.getBoolean(target);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Has no type check either; Field.getFloat widens smaller numeric types and throws for the
         * others, which gives null here.
         */
        private static Float readFloatBoxed(Object target, String name) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) return null;
                field.setAccessible(true);
                return field.getFloat(target);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Returns null unless the field is exactly boolean, so restore can tell "not present"
         * apart from false.
         */
        private static Boolean readBooleanBoxed(Object target, String name) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null || field.getType() != boolean.class) return null;
                field.setAccessible(true);
                return field.getBoolean(target);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Reads the current pose type through the first public one-argument method on the tracker
         * that takes the POSE_TYPE key, has a non-primitive return type and invokes without
         * throwing. Because getMethods has no fixed order, which such method answers is not fixed.
         * Null means the pose type is not captured.
         */
        private static Object readPokemonPoseType(class_1297 target) {
            try {
                final Field poseField = findField(target.getClass(), "POSE_TYPE");
                if (poseField == null) {
                    return null;
                }
                poseField.setAccessible(true);
                final Object trackedData = poseField.get(null);
                if (trackedData == null) {
                    return null;
                }
                final Object tracker = target.method_5841();
                if (tracker == null) {
                    return null;
                }
                for (Method m : tracker.getClass().getMethods()) {
                    // Skipping primitive return types leaves out getters that cannot return an
                    // enum value.
                    if (m.getParameterCount() != 1 || m.getReturnType().isPrimitive()) continue;
                    final Class<?> paramType = m.getParameterTypes()[0];
                    if (!paramType.isInstance(trackedData)) continue;
                    try {
                        return m.invoke(tracker, trackedData);
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Uses the same setter search as syncPokemonPoseType. A null poseType skips the pose
         * write, and the recalculation flag is written after the pose, and only when it was
         * captured.
         */
        private static void restorePokemonPoseType(class_1297 target, Object poseType, Boolean enableRecalc) {
            if (target == null) {
                return;
            }
            if (poseType != null) {
                try {
                    final Field poseField = findField(target.getClass(), "POSE_TYPE");
                    if (poseField != null) {
                        poseField.setAccessible(true);
                        final Object trackedData = poseField.get(null);
                        final Object tracker = target.method_5841();
                        if (trackedData != null && tracker != null) {
                            for (Method m : tracker.getClass().getMethods()) {
                                if (m.getParameterCount() != 2) continue;
                                final Class<?>[] params = m.getParameterTypes();
                                if (params[0].isInstance(trackedData)
                                        && (params[1].isInstance(poseType) || params[1].isAssignableFrom(poseType.getClass()))) {
                                    try {
                                        m.invoke(tracker, trackedData, poseType);
                                        break;
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // A null flag means the entity class had no boolean field of that name at capture, so
            // nothing is written back.
            if (enableRecalc != null) {
                forceBoolean(target, "enablePoseTypeRecalculation", enableRecalc);
            }
        }
    }
}
