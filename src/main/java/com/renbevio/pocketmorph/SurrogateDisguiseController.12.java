package com.renbevio.pocketmorph;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4050;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {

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
		if (scale < 0.999f) {
			value = value * scale;
		}
		return writeAnimatorFloat(dst, value, fieldNames);
	}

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
}
