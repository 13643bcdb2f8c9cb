/*
 * Steers which pose Cobblemon's PosableModel uses for disguise surrogate entities by injecting at
 * the head of validatePose and at the head and tail of applyAnimations. Each injector first finds
 * a SurrogateDisguiseController.RenderState for the class_1297, from RemoteDisguiseRenderManager
 * for remote surrogates or from the local surrogate. It then reads the sleeping, swimming, flying,
 * onGround and moving flags to choose a pose family. Pose names are gathered by reflection from
 * the state, the model, the entity and any getDelegate result, lowercased into a set, and matched
 * against ordered candidate lists, so the first listed name that exists wins. The chosen pose is
 * written through whichever setter invokeCompatible accepts, and then the backing fields are
 * overwritten so the animation fields become null and poseIntensity becomes 1.0. The sleep paths
 * also store the chosen name in the render state's forcedRenderPoseName, which later frames read
 * back.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;
import com.renbevio.pocketmorph.RemoteSandSpecialAnimationRegistry;
import com.renbevio.pocketmorph.SurrogateDisguiseController;
import com.renbevio.pocketmorph.SyncedDisguiseData;
import com.renbevio.pocketmorph.TransformedPlayerRideRenderManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/PosableModel", remap = false)
public abstract class CobblemonPosableModelMixin {
    /**
     * Runs before validatePose. For a sleeping managed surrogate it supplies the sleep pose as the
     * return value, which cancels the original body, so validation cannot replace the sleep pose
     * with a different one.
     */
    @Inject(method = "validatePose", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$keepManagedSleepPoseValid(@Coerce Object posableEntity, @Coerce Object state, CallbackInfoReturnable<Object> cir) {
        // With no state there is nothing to hold, so validation is left to the original method.
        if (state == null) {
            return;
        }
        // The entity is taken from the posable argument when that is a class_1297, and otherwise
        // from the state's getEntity. If neither gives one, the surrogate cannot be identified and
        // nothing is forced.
        class_1297 mcEntity = posableEntity instanceof class_1297 entity ? entity : null;
        if (mcEntity == null) {
            Object stateEntity = invokeZero(state, "getEntity");
            if (stateEntity instanceof class_1297 stateMcEntity) {
                mcEntity = stateMcEntity;
            }
        }
        if (mcEntity == null) {
            return;
        }

        // getManagedRenderState returns null for any entity that is neither a remote surrogate nor
        // the local surrogate, so only managed surrogates that are asleep go past this point.
        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(mcEntity);
        if (renderState == null || !renderState.sleeping) {
            return;
        }

        // Once forcedRenderPoseName is set, resolveSleepPoseName returns it without scanning pose
        // names, so the same sleep pose is reused on every later frame until something else clears
        // that field.
        String desiredPose = pocketmorph$resolveSleepPoseName(renderState, state, this, posableEntity, mcEntity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        // The model's getPose is looked up by the chosen name. A null result means no pose object
        // was obtained, and validation then runs normally without the name being recorded on the
        // render state.
        Object pose = invokeCompatible(this, new String[]{"getPose"}, desiredPose);
        if (pose == null) {
            return;
        }

        // Storing the name on the shared render state makes the applyAnimations sleep pins resolve
        // to the same pose. A reason already written elsewhere is kept; only a blank one is filled
        // in.
        renderState.forcedRenderPoseName = desiredPose;
        if (renderState.forcedRenderPoseReason == null || renderState.forcedRenderPoseReason.isBlank()) {
            renderState.forcedRenderPoseReason = "sleepValidateHold";
        }

        // The pose is written to the state and, when the entity exposes getDelegate, to the
        // delegate as well, before the model's pose object is handed back as the validated result.
        pocketmorph$forceStableSleepPoseOnTarget(state, desiredPose);
        Object delegate = invokeZero(mcEntity, "getDelegate");
        if (delegate != null) {
            pocketmorph$forceStableSleepPoseOnTarget(delegate, desiredPose);
        }

        cir.setReturnValue(pose);
    }

    /**
     * Pins the sleep pose before animations run, and lets the delegate's preRender run between the
     * delegate write and the state write.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$pinManagedSleepPoseBeforeAnimations(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$pinManagedSleepPose(mcEntity, state, this, entity, true);
    }

    /**
     * Pins the sleep pose again after animations, this time without calling preRender on the
     * delegate, so any pose change made during applyAnimations is replaced at the end of the call.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$pinManagedSleepPoseAfterAnimations(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$pinManagedSleepPose(mcEntity, state, this, entity, false);
    }

    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$pinMountedTransformedRiderIdlePoseHead(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$applyMountedTransformedRiderIdlePose(mcEntity, state, this, entity);
    }

    /**
     * The mounted rider pose is applied at both head and tail, so a pose or movement value changed
     * during applyAnimations is overwritten again before rendering.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$pinMountedTransformedRiderIdlePoseTail(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$applyMountedTransformedRiderIdlePose(mcEntity, state, this, entity);
    }

    /**
     * Handles only remote surrogates that stand on the ground and are not sleeping, swimming or
     * flying. The species must be sand-special and a sand-like block must lie under the player;
     * otherwise the model's own choice stands.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$preRenderRemoteSandSpecialPose(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null || !RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity);
        if (renderState == null || renderState.sleeping || renderState.swimming || renderState.flying || !renderState.onGround) {
            return;
        }
        if (!pocketmorph$isRemoteSandSpecialSandLike(renderState)) {
            return;
        }

        // For sand-special species this returns a sand-family pose, walking when moving and idle
        // otherwise, unless the gmax sparse path picks one first.
        String desiredPose = pocketmorph$resolveRemoteGroundLocomotionPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        // Writes the pose to the state and to the delegate, running the delegate's preRender in
        // between, before this call's animations are applied.
        pocketmorph$applyRemoteSandPoseBeforeAnimation(mcEntity, state, desiredPose);
    }

    /**
     * Remote surrogates that fly in place, not moving, off the ground and not swimming, get a
     * hover-family pose. If the model has none of hover, hovering, float or floating, nothing
     * changes.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$pinRemoteFlyHoverPose(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        if (!pocketmorph$isActiveRemoteFlyHoverSurrogate(mcEntity)) {
            return;
        }

        String hoverPose = pocketmorph$resolveHoverPoseName(state, this, entity);
        if (hoverPose == null || hoverPose.isBlank()) {
            return;
        }

        // The setters are tried first and the backing fields are then written directly, so the
        // result holds whether the state exposes setters, fields or both. The null is wrapped in
        // an array so that it is passed as one argument.
        invokeCompatible(state, new String[]{"setCurrentPose"}, hoverPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * Applies to any managed surrogate, local or remote, that is swimming. It keeps a swim or
     * swim-substitute pose in place before animations.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$normalizeManagedSwimFallbackPose(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(mcEntity);
        if (renderState == null || !renderState.swimming) {
            return;
        }

        String desiredPose = pocketmorph$resolveSharedSwimPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        // A poseIntensity field that cannot be read counts as 0.0, which is below the threshold,
        // so a state without that field is always rewritten.
        float poseIntensity = pocketmorph$readFloatField(state, "poseIntensity");
        Object primaryAnimation = pocketmorph$readField(state, "primaryAnimation", "currentAnimation");
        Object currentPoseValue = pocketmorph$readField(state, "currentPose");
        String currentPose = currentPoseValue == null ? null : pocketmorph$normalizePoseName(String.valueOf(currentPoseValue));
        // The pose is rewritten if any animation is active, the intensity is below 0.85, or the
        // normalized current pose differs. For example, a current pose of "Swim " normalizes to
        // "swim", and with desired pose "swim", no animation and intensity 0.9, nothing is
        // written; at intensity 0.5 it is rewritten.
        boolean shouldNormalize = primaryAnimation != null || poseIntensity < 0.85F || currentPose == null || !currentPose.equals(pocketmorph$normalizePoseName(desiredPose));
        if (!shouldNormalize) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * Runs the gmax sparse normalisation at both head and tail. The head run sets the starting
     * pose and the tail run replaces whatever applyAnimations chose.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$normalizeManagedGmaxSparseLocomotionPoseHead(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$normalizeManagedGmaxSparseLocomotionPose(mcEntity, state, this, entity);
    }

    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$normalizeManagedGmaxSparseLocomotionPoseTail(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        pocketmorph$normalizeManagedGmaxSparseLocomotionPose(mcEntity, state, this, entity);
    }

    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$normalizeLocalGroundLocomotionPose(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        // Remote surrogates are excluded here because the remote injectors further down handle
        // them with their own render state lookup.
        if (mcEntity == null || state == null || RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(mcEntity);
        if (renderState == null || renderState.swimming || renderState.flying || !renderState.onGround) {
            return;
        }
        // The surrogate must be moving, or idle on sand with a sand-special species. Plain idling
        // on ordinary ground is left to the model.
        if (!renderState.moving && !pocketmorph$isRemoteSandSpecialSandLike(renderState)) {
            return;
        }

        String desiredPose = pocketmorph$resolveRemoteGroundLocomotionPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        float poseIntensity = pocketmorph$readFloatField(state, "poseIntensity");
        Object primaryAnimation = pocketmorph$readField(state, "primaryAnimation", "currentAnimation");
        Object currentPoseValue = pocketmorph$readField(state, "currentPose");
        String currentPose = currentPoseValue == null ? null : pocketmorph$normalizePoseName(String.valueOf(currentPoseValue));
        boolean shouldNormalize = primaryAnimation != null || poseIntensity < 0.85F || currentPose == null || !currentPose.equals(pocketmorph$normalizePoseName(desiredPose));
        if (!shouldNormalize) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        // Unlike the swim path, this also clears secondaryAnimation and blendAnimation, so no
        // layered animation remains on top of the ground pose.
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * After animations the local ground pose is rewritten with no shouldNormalize test, so
     * whatever applyAnimations set is replaced outright.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$forceLocalGroundLocomotionAfterAnimations(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null || RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(mcEntity);
        if (renderState == null || renderState.swimming || renderState.flying || !renderState.onGround) {
            return;
        }
        if (!renderState.moving && !pocketmorph$isRemoteSandSpecialSandLike(renderState)) {
            return;
        }

        String desiredPose = pocketmorph$resolveRemoteGroundLocomotionPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * Normalises remote surrogates before animations: moving, swimming, and idle on the ground,
     * each through resolveRemoteLocomotionPoseName.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$normalizeRemoteLocomotionPose(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null || !RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity);
        if (renderState == null || renderState.sleeping) {
            return;
        }
        // groundIdle is true only when the surrogate stands still on the ground without swimming
        // or flying.
        boolean groundIdle = !renderState.moving && !renderState.swimming && !renderState.flying && renderState.onGround;
        // Any other still state, such as hovering in the air, is skipped. For example, with flying
        // true and moving false, groundIdle is false and this check returns.
        if (!renderState.moving && !renderState.swimming && !groundIdle) {
            return;
        }
        // This catches a surrogate that is still and flying while also swimming, which passes the
        // previous check through its swimming flag.
        if (renderState.flying && !renderState.moving) {
            return;
        }

        String desiredPose = pocketmorph$resolveRemoteLocomotionPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        float poseIntensity = pocketmorph$readFloatField(state, "poseIntensity");
        Object primaryAnimation = pocketmorph$readField(state, "primaryAnimation", "currentAnimation");
        Object currentPoseValue = pocketmorph$readField(state, "currentPose");
        String currentPose = currentPoseValue == null ? null : pocketmorph$normalizePoseName(String.valueOf(currentPoseValue));
        boolean shouldNormalize = primaryAnimation != null || poseIntensity < 0.85F || currentPose == null || !currentPose.equals(pocketmorph$normalizePoseName(desiredPose));
        if (!shouldNormalize) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$forceRemoteGroundLocomotionAfterAnimations(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null || !RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity);
        if (renderState == null || renderState.sleeping || renderState.swimming || renderState.flying || !renderState.onGround) {
            return;
        }

        // For an idle remote surrogate on ordinary ground this resolves to null unless the gmax
        // sparse or sand path applies, so the model keeps its own idle pose.
        String desiredPose = pocketmorph$resolveRemoteGroundLocomotionPoseName(renderState, state, this, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * For a remote lugia disguise standing still on the ground, forces a standing or idle pose
     * after animations.
     */
    @Inject(method = "applyAnimations", at = @At("TAIL"), remap = false)
    private void pocketmorph$forceRemoteLugiaIdlePoseAfterAnimations(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null || !RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity);
        if (renderState == null || renderState.sleeping || renderState.moving || renderState.swimming || renderState.flying || !renderState.onGround) {
            return;
        }
        // String.valueOf turns a null species into "null", so only a species equal to lugia,
        // ignoring case, passes.
        if (!"lugia".equalsIgnoreCase(String.valueOf(renderState.disguiseSpecies))) {
            return;
        }

        String desiredPose = pocketmorph$firstMatchingPose(
                pocketmorph$collectPoseNamesForSources(state, this, entity),
                "standing", "stand", "idle"
        );
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        invokeCompatible(state, new String[]{"setCurrentPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * Targets surrogates that fly while moving but whose model has walk and hover poses and no fly
     * pose. The primary animation is cleared so a single pose drives the movement.
     */
    @Inject(method = "applyAnimations", at = @At("HEAD"), remap = false)
    private void pocketmorph$suppressHoverOnlyAirMovePrimary(@Coerce Object entity, @Coerce Object state, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        class_1297 mcEntity = entity instanceof class_1297 ? (class_1297) entity : null;
        if (mcEntity == null || state == null) {
            return;
        }
        if (!pocketmorph$isActiveHoverOnlyAirMoveSurrogate(mcEntity, state, this)) {
            return;
        }

        // Even when no pose name resolves, the primary animation is still cleared and the
        // intensity set to 1.0 below.
        String airMovePose = pocketmorph$resolveSparseFlyerAirMovePoseName(state, this, entity);
        if (airMovePose != null && !airMovePose.isBlank()) {
            invokeCompatible(state, new String[]{"setCurrentPose"}, airMovePose);
        }
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * The shared body of both sleep pins. It resolves the sleep pose, records it on the render
     * state, writes it to the delegate and then to the state.
     */
    private static void pocketmorph$pinManagedSleepPose(class_1297 entity, Object state, Object model, Object originalEntityArg, boolean allowDelegatePreRender) {
        if (entity == null || state == null) {
            return;
        }
        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(entity);
        if (renderState == null || !renderState.sleeping) {
            return;
        }

        String desiredPose = pocketmorph$resolveSleepPoseName(renderState, state, model, originalEntityArg, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        // Recording the name makes later resolveSleepPoseName calls return it directly, which
        // keeps the head, tail and validatePose hooks on one pose.
        renderState.forcedRenderPoseName = desiredPose;
        if (renderState.forcedRenderPoseReason == null || renderState.forcedRenderPoseReason.isBlank()) {
            renderState.forcedRenderPoseReason = "modelSleepPin";
        }

        // The delegate is written first and the state last, so the state holds the sleep pose even
        // if the delegate's preRender changes it.
        Object delegate = invokeZero(entity, "getDelegate");
        if (delegate != null) {
            pocketmorph$forceSleepPoseOnTarget(delegate, desiredPose);
            if (allowDelegatePreRender) {
                try {
                    invokeZero(delegate, "preRender");
                } catch (Throwable ignored) {
                }
            }
        }
        pocketmorph$forceSleepPoseOnTarget(state, desiredPose);
    }

    /**
     * Returns the render state's forced pose name if it has one. Otherwise it returns the first
     * sleep-family candidate present in the gathered names: generic sleep names first, then water,
     * air and sand variants. For example, names {"standing", "air_sleep"} yield "air_sleep".
     */
    @Nullable
    private static String pocketmorph$resolveSleepPoseName(@Nullable SurrogateDisguiseController.RenderState renderState, Object... sources) {
        if (renderState != null && renderState.forcedRenderPoseName != null && !renderState.forcedRenderPoseName.isBlank()) {
            return renderState.forcedRenderPoseName;
        }

        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.isEmpty()) {
            return null;
        }
        return pocketmorph$firstMatchingPose(names,
                "sleep", "sleeping", "rest", "resting", "asleep",
                "surfacewater-sleep", "surfacewater_sleep", "surfacewatersleep",
                "underwater-sleep", "underwater_sleep", "underwatersleep",
                "water-sleep", "water_sleep", "watersleep",
                "air-sleep", "air_sleep", "airsleep",
                "fly-sleep", "fly_sleep", "flysleep",
                "hover-sleep", "hover_sleep", "hoversleep",
                "sand-sleeping", "sand_sleeping", "sandsleeping",
                "sand-sleep", "sand_sleep", "sandsleep"
        );
    }

    /**
     * Forwards to the stable writer, so both sleep paths share one write sequence.
     */
    private static void pocketmorph$forceSleepPoseOnTarget(Object target, String desiredPose) {
        pocketmorph$forceStableSleepPoseOnTarget(target, desiredPose);
    }

    /**
     * Unlike the rider and gmax writers, this does not call setPrimaryAnimation. The animation
     * fields, including animationState, are cleared only through direct field writes.
     */
    private static void pocketmorph$forceStableSleepPoseOnTarget(Object target, String desiredPose) {
        if (target == null || desiredPose == null || desiredPose.isBlank()) {
            return;
        }
        // invokeCompatible returns after the first name whose overload matches and invokes without
        // error, so setAnimationPose is tried only if no setCurrentPose call succeeds.
        invokeCompatible(target, new String[]{"setCurrentPose", "setAnimationPose"}, desiredPose);
        invokeCompatible(target, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(target, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
        pocketmorph$forceFloatField(target, 1.0F, "poseIntensity");
    }

    /**
     * Only surrogates that TransformedPlayerRideRenderManager reports as mounted transformed
     * riders are changed. Any other entity returns at once.
     */
    private static void pocketmorph$applyMountedTransformedRiderIdlePose(class_1297 entity, Object state, Object model, Object originalEntityArg) {
        if (entity == null || state == null) {
            return;
        }
        if (!TransformedPlayerRideRenderManager.isMountedTransformedRiderSurrogate(entity)) {
            return;
        }

        Set<String> names = pocketmorph$collectPoseNamesForSources(state, model, originalEntityArg, entity);
        // The candidates run from idle-like names down to walking, so a model with no idle pose
        // still gets a walk pose instead of nothing.
        String desiredPose = pocketmorph$firstMatchingPose(
                names,
                "standing", "stand", "idle", "none", "default", "rest", "neutral", "walking", "walk"
        );
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        pocketmorph$forceMountedRiderPoseOnTarget(state, desiredPose);
        Object delegate = invokeZero(entity, "getDelegate");
        if (delegate != null) {
            pocketmorph$forceMountedRiderPoseOnTarget(delegate, desiredPose);
        }
    }

    /**
     * Clears animations through both setters and fields and sets intensity to 1.0. The pose setter
     * runs through setCurrentPose, setPose and setAnimationPose in that order until one succeeds.
     */
    private static void pocketmorph$forceMountedRiderPoseOnTarget(Object target, String desiredPose) {
        if (target == null || desiredPose == null || desiredPose.isBlank()) {
            return;
        }
        invokeCompatible(target, new String[]{"setCurrentPose", "setPose", "setAnimationPose"}, desiredPose);
        invokeCompatible(target, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(target, new String[]{"setCurrentAnimation"}, new Object[]{null});
        invokeCompatible(target, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(target, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
        pocketmorph$forceFloatField(target, 1.0F, "poseIntensity");
        // Zero out movement-driven values so the rider stays in a still pose.
        pocketmorph$forceFloatField(target, 0.0F, "movement", "moveSpeed", "animationSpeed", "limbSpeed", "limbDistance", "limbAngle");
    }

    /**
     * True only for a remote surrogate whose render state says flying, not moving, off the ground
     * and not swimming.
     */
    private static boolean pocketmorph$isActiveRemoteFlyHoverSurrogate(class_1297 entity) {
        if (entity == null || !RemoteDisguiseRenderManager.isManagedSurrogate(entity)) {
            return false;
        }
        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(entity);
        return renderState != null && renderState.flying && !renderState.moving && !renderState.onGround && !renderState.swimming;
    }

    /**
     * Checks the local surrogate before the remote registry, the reverse of getManagedRenderState,
     * so for an entity that matches both, the local render state is the one tested.
     */
    private static boolean pocketmorph$isActiveHoverOnlyAirMoveSurrogate(class_1297 entity, Object state, Object model) {
        if (entity == null) {
            return false;
        }

        boolean isActive = false;
        SurrogateDisguiseController.RenderState renderState = null;

        if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate != null) {
                // An entity counts as the local surrogate if it is the same object, has an equal
                // method_5628 value, or has an equal non-null method_5667 UUID.
                isActive = entity == surrogate || entity.method_5628() == surrogate.method_5628();
                if (!isActive) {
                    UUID entityUuid = entity.method_5667();
                    UUID surrogateUuid = surrogate.method_5667();
                    isActive = entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid);
                }
                if (isActive) {
                    renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
                }
            }
        }

        if (!isActive) {
            isActive = RemoteDisguiseRenderManager.isManagedSurrogate(entity);
            if (isActive) {
                renderState = RemoteDisguiseRenderManager.getRenderStateForSurrogate(entity);
            }
        }

        // Requires flying, moving, off the ground and not swimming; any other movement state
        // returns false before the pose names are read.
        if (!isActive || renderState == null || !renderState.flying || !renderState.moving || renderState.onGround || renderState.swimming) {
            return false;
        }

        Set<String> names = pocketmorph$collectPoseNamesForSources(state, model, entity);
        if (names.isEmpty()) {
            return false;
        }

        // For example, names {"walk", "hover", "standing"} give true. Adding "flying" gives false,
        // because a real fly pose exists and the model can use it.
        boolean hasWalk = names.contains("walk") || names.contains("walking");
        boolean hasHover = names.contains("hover") || names.contains("hovering") || names.contains("float") || names.contains("floating");
        boolean hasFly = names.contains("fly") || names.contains("flying");
        return hasWalk && hasHover && !hasFly;
    }

    /**
     * Checks the hover names in a fixed order, hover, hovering, float, floating, and returns null
     * if none exists.
     */
    private static String pocketmorph$resolveHoverPoseName(Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.contains("hover")) return "hover";
        if (names.contains("hovering")) return "hovering";
        if (names.contains("float")) return "float";
        if (names.contains("floating")) return "floating";
        return null;
    }

    /**
     * Prefers "walking" over "walk" when both exist.
     */
    private static String pocketmorph$resolveWalkPoseName(Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.contains("walking")) return "walking";
        if (names.contains("walk")) return "walk";
        return null;
    }

    /**
     * Looks at each source on its own and returns a hover name from the first source whose pose
     * types favour hovering for air movement. Otherwise it falls back to a walk name gathered from
     * all sources.
     */
    private static String pocketmorph$resolveSparseFlyerAirMovePoseName(Object... sources) {
        if (sources != null) {
            for (Object source : sources) {
                if (source == null) {
                    continue;
                }
                // The hover name is read from this same source, so a source that prefers hover but
                // has no hover name lets the loop go on.
                if (pocketmorph$shouldPreferHoverPoseForSparseAirMove(source)) {
                    String hover = pocketmorph$resolveHoverPoseName(source);
                    if (hover != null && !hover.isBlank()) {
                        return hover;
                    }
                }
            }
        }
        return pocketmorph$resolveWalkPoseName(sources);
    }

    /**
     * Decides from the declared pose types, not the names alone: hover must allow air or swim
     * movement and walk must be a plain ground pose.
     */
    private static boolean pocketmorph$shouldPreferHoverPoseForSparseAirMove(Object source) {
        Map<String, Object> poses = pocketmorph$collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return false;
        }
        // Each lookup uses lowercased keys from collectPoseEntriesForSource; the first non-null
        // entry in the listed order stands for that family.
        Object hover = pocketmorph$firstNonNull(poses.get("hover"), poses.get("hovering"), poses.get("float"), poses.get("floating"));
        Object walk = pocketmorph$firstNonNull(poses.get("walking"), poses.get("walk"));
        if (hover == null || walk == null) {
            return false;
        }

        Set<String> hoverTypes = pocketmorph$readPoseTypesLower(hover);
        Set<String> walkTypes = pocketmorph$readPoseTypesLower(walk);
        boolean hoverSupportsAir = pocketmorph$containsAny(hoverTypes, "hover", "fly", "flying", "float", "swim");
        boolean walkSupportsAir = pocketmorph$containsAny(walkTypes, "fly", "flying", "hover", "float");
        boolean walkIsPlainGround = pocketmorph$containsAny(walkTypes, "walk") && !walkSupportsAir;

        // For example, walk types {"walk"} and hover types {"hover"} would prefer hover, but if
        // the poses also include float and swim and no fly, glide or soar, the floating-walker
        // check returns true and walk is used instead.
        if (pocketmorph$isFloatingWalkerAirMoveFamily(poses, hoverTypes, walkTypes)) {
            return false;
        }

        return hoverSupportsAir && walkIsPlainGround;
    }

    /**
     * Recognises models that have walk, hover, float and swim poses but no explicit fly, glide or
     * soar pose, where walk is ground-only and hover is an air pose. For these, air movement keeps
     * the walk pose.
     */
    private static boolean pocketmorph$isFloatingWalkerAirMoveFamily(Map<String, Object> poses, Set<String> hoverTypes, Set<String> walkTypes) {
        if (poses == null || poses.isEmpty()) {
            return false;
        }

        boolean hasWalk = poses.containsKey("walking") || poses.containsKey("walk") || poses.containsKey("move") || poses.containsKey("moving");
        boolean hasHover = poses.containsKey("hover") || poses.containsKey("hovering");
        boolean hasFloat = poses.containsKey("float") || poses.containsKey("floating");
        boolean hasSwim = poses.containsKey("swim") || poses.containsKey("swimming") || poses.containsKey("surfacewater-swim") || poses.containsKey("surfacewater_swim");
        boolean hasExplicitFly = poses.containsKey("fly") || poses.containsKey("flying") || poses.containsKey("glide") || poses.containsKey("soar");
        boolean walkIsGroundOnly = pocketmorph$containsAny(walkTypes, "walk") && !pocketmorph$containsAny(walkTypes, "fly", "flying", "hover", "float", "swim");
        boolean hoverIsAirIdle = pocketmorph$containsAny(hoverTypes, "hover", "fly", "flying", "float");

        return hasWalk && hasHover && hasFloat && hasSwim && !hasExplicitFly && walkIsGroundOnly && hoverIsAirIdle;
    }

    /**
     * Builds a lowercased name-to-pose map from the source's getPoses, then adds the getPoses
     * entries of its model (getModel, getCurrentModel, or getDelegate then getModel).
     */
    private static Map<String, Object> pocketmorph$collectPoseEntriesForSource(Object source) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (source == null) {
            return out;
        }
        Object poseMap = invokeZero(source, "getPoses");
        if (poseMap instanceof Map<?, ?> poses) {
            for (Map.Entry<?, ?> entry : poses.entrySet()) {
                if (entry.getKey() != null) {
                    // A later key that lowercases to the same name replaces an earlier one here.
                    out.put(String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT), entry.getValue());
                }
            }
        }
        Object model = firstNonNull(invokeZero(source, "getModel"), invokeZero(source, "getCurrentModel"), invokeChain(source, "getDelegate", "getModel"));
        if (model != null && model != source) {
            Object modelPoses = invokeZero(model, "getPoses");
            if (modelPoses instanceof Map<?, ?> modelPoseMap) {
                for (Map.Entry<?, ?> entry : modelPoseMap.entrySet()) {
                    if (entry.getKey() != null) {
                        // putIfAbsent keeps the source's own entry whenever source and model share
                        // a name.
                        out.putIfAbsent(String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT), entry.getValue());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Reads getPoseTypes as any Iterable and stores the trimmed, lowercased String.valueOf of each
     * element, so enum-like types compare by their lowercased string form.
     */
    private static Set<String> pocketmorph$readPoseTypesLower(Object pose) {
        Set<String> out = new LinkedHashSet<>();
        Object types = invokeZero(pose, "getPoseTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) {
                if (type != null) {
                    out.add(String.valueOf(type).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /**
     * An empty or null set never matches, so a pose with no readable types supports no family.
     */
    private static boolean pocketmorph$containsAny(Set<String> values, String... needles) {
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
     * Calls each zero-argument method on the previous result and stops with null at the first
     * missing method or null return.
     */
    private static Object invokeChain(Object target, String... names) {
        Object current = target;
        if (names == null) {
            return current;
        }
        for (String name : names) {
            current = invokeZero(current, name);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Returns the remote render state when the entity is a registered remote surrogate. Otherwise
     * it returns the local controller's render state, but only while a disguise is active, the
     * preview is ready, and the entity matches the local surrogate.
     */
    @Nullable
    private static SurrogateDisguiseController.RenderState pocketmorph$getManagedRenderState(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        if (RemoteDisguiseRenderManager.isManagedSurrogate(entity)) {
            return RemoteDisguiseRenderManager.getRenderStateForSurrogate(entity);
        }
        if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate != null) {
                // A match accepts the same object, an equal method_5628 value, or an equal
                // non-null method_5667 UUID.
                boolean matches = entity == surrogate || entity.method_5628() == surrogate.method_5628();
                if (!matches) {
                    UUID entityUuid = entity.method_5667();
                    UUID surrogateUuid = surrogate.method_5667();
                    matches = entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid);
                }
                if (matches) {
                    return SurrogateDisguiseController.INSTANCE.getRenderState();
                }
            }
        }
        return null;
    }

    /**
     * Rewrites locomotion poses for gmax-like disguises whose pose set is too small to cover the
     * current movement. The pose goes to the state and then to the delegate.
     */
    private static void pocketmorph$normalizeManagedGmaxSparseLocomotionPose(class_1297 entity, Object state, Object model, Object originalEntityArg) {
        if (entity == null || state == null) {
            return;
        }

        SurrogateDisguiseController.RenderState renderState = pocketmorph$getManagedRenderState(entity);
        if (renderState == null || renderState.sleeping) {
            return;
        }
        // Standing still on the ground without swimming or flying is left alone; only movement,
        // swimming or flying reach the resolver.
        if (!renderState.moving && !renderState.swimming && !renderState.flying) {
            return;
        }

        String desiredPose = pocketmorph$resolveGmaxSparseLocomotionPoseName(renderState, state, model, originalEntityArg, entity);
        if (desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        float poseIntensity = pocketmorph$readFloatField(state, "poseIntensity");
        // readField returns the first listed field that exists, even if its value is null, so
        // later names are checked only when earlier fields are absent.
        Object primaryAnimation = pocketmorph$readField(state, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation");
        Object currentPoseValue = pocketmorph$readField(state, "currentPose");
        String currentPose = currentPoseValue == null ? null : pocketmorph$normalizePoseName(String.valueOf(currentPoseValue));
        boolean shouldNormalize = primaryAnimation != null || poseIntensity < 0.85F || currentPose == null || !currentPose.equals(pocketmorph$normalizePoseName(desiredPose));
        if (!shouldNormalize) {
            return;
        }

        pocketmorph$forceGmaxSparsePoseOnTarget(state, desiredPose);
        Object delegate = invokeZero(entity, "getDelegate");
        if (delegate != null) {
            pocketmorph$forceGmaxSparsePoseOnTarget(delegate, desiredPose);
        }
    }

    /**
     * Writes the pose and clears animations through both setters and fields, then sets intensity
     * to 1.0.
     */
    private static void pocketmorph$forceGmaxSparsePoseOnTarget(Object target, String desiredPose) {
        if (target == null || desiredPose == null || desiredPose.isBlank()) {
            return;
        }
        invokeCompatible(target, new String[]{"setCurrentPose", "setAnimationPose"}, desiredPose);
        invokeCompatible(target, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(target, new String[]{"setCurrentAnimation"}, new Object[]{null});
        invokeCompatible(target, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(target, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
        pocketmorph$forceFloatField(target, 1.0F, "poseIntensity");
    }

    /**
     * Returns a pose only when the disguise appears gmax-like and its pose family is sparse for
     * the current movement; otherwise it returns null so callers fall through to their normal
     * choice.
     */
    @Nullable
    private static String pocketmorph$resolveGmaxSparseLocomotionPoseName(@Nullable SurrogateDisguiseController.RenderState renderState, Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.isEmpty() || renderState == null || renderState.sleeping || !pocketmorph$isGmaxLikeAppearance(renderState, sources)) {
            return null;
        }
        if (!pocketmorph$isSparseOrFallbackGmaxPoseFamily(names, renderState)) {
            return null;
        }

        // Swimming is checked first. When moving, the order is surface and plain swim, water,
        // walk, fly and hover, then standing. For example, names {"walk", "fly", "standing"} give
        // "walk".
        if (renderState.swimming) {
            if (renderState.moving) {
                return pocketmorph$firstMatchingPose(names,
                        "surfacewater-swim", "surfacewater_swim", "surfacewaterswim",
                        "surface-swim", "surface_swim", "surfaceswim",
                        "swimming", "swim",
                        "water-swim", "water_swim", "waterswim",
                        "water",
                        "walking", "walk", "moving", "move",
                        "flying", "fly", "battle-flying", "battle_flying", "battleflying", "hovering", "hover", "floating", "float",
                        "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
                );
            }
            return pocketmorph$firstMatchingPose(names,
                    "surfacewater-float", "surfacewater_float", "surfacewaterfloat",
                    "surfacewater-swim", "surfacewater_swim", "surfacewaterswim",
                    "floating", "float", "swimming", "swim", "water",
                    "hovering", "hover",
                    "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
            );
        }

        // The air branch covers flying and also any off-ground state. When moving it prefers fly
        // names, and when still it prefers hover names, falling back to standing.
        if (renderState.flying || !renderState.onGround) {
            if (renderState.moving) {
                return pocketmorph$firstMatchingPose(names,
                        "flying", "fly", "battle-flying", "battle_flying", "battleflying", "glide", "soar",
                        "hovering", "hover", "floating", "float",
                        "walking", "walk", "moving", "move",
                        "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
                );
            }
            return pocketmorph$firstMatchingPose(names,
                    "hovering", "hover", "floating", "float",
                    "flying", "fly", "battle-flying", "battle_flying", "battleflying",
                    "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
            );
        }

        // On the ground, moving prefers run and then walk names. Still returns the first standing
        // or idle name.
        if (renderState.moving) {
            return pocketmorph$firstMatchingPose(names,
                    "running", "run",
                    "walking", "walk", "moving", "move",
                    "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
            );
        }
        return pocketmorph$firstMatchingPose(names,
                "standing", "stand", "battle-standing", "battle_standing", "battlestanding", "battle-idle", "battle_idle", "battleidle", "idle"
        );
    }

    /**
     * Decides whether the gathered pose names lack the family the current movement needs, which is
     * the condition for the gmax fallback.
     */
    private static boolean pocketmorph$isSparseOrFallbackGmaxPoseFamily(Set<String> names, @Nullable SurrogateDisguiseController.RenderState renderState) {
        if (names == null || names.isEmpty() || renderState == null) {
            return false;
        }

        boolean hasWalk = names.contains("walking") || names.contains("walk") || names.contains("running") || names.contains("run") || names.contains("moving") || names.contains("move");
        boolean hasAir = names.contains("flying") || names.contains("fly") || names.contains("battle-flying") || names.contains("battle_flying") || names.contains("battleflying")
                || names.contains("hover") || names.contains("hovering") || names.contains("float") || names.contains("floating")
                || names.contains("glide") || names.contains("soar");
        // Swim support is a substring test, so names such as "surfacewater_idle" or "underwater"
        // count.
        boolean hasSwim = names.stream().anyMatch(name -> name.contains("swim") || name.contains("water") || name.contains("surface"));
        boolean hasPortrait = names.contains("portrait") || names.contains("profile");

        // Small pose sets missing a locomotion family are treated as sparse.
        if (names.size() <= 5 && (hasPortrait || !hasWalk || !hasAir || !hasSwim)) {
            // For example, {"standing", "walk", "fly", "portrait"} has four names and a portrait,
            // so it is sparse whatever the movement.
            return true;
        }

        // Larger sets are sparse only when the needed family is absent: swim for swimming, air for
        // flying or off-ground, walk for ground movement. A portrait or profile name counts as
        // sparse in the air and moving cases.
        if (renderState.swimming) {
            return !hasSwim;
        }
        if (renderState.flying || !renderState.onGround) {
            return !hasAir || hasPortrait;
        }
        if (renderState.moving) {
            return !hasWalk || hasPortrait;
        }
        return false;
    }

    /**
     * Picks a pose for a swimming surrogate. A gmax sparse result comes first; otherwise the
     * choice follows whether the model has any swim-like pose or only air and ground poses.
     */
    @Nullable
    private static String pocketmorph$resolveSharedSwimPoseName(SurrogateDisguiseController.RenderState renderState, Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.isEmpty() || renderState == null || !renderState.swimming) {
            return null;
        }

        boolean hasExplicitSwim = names.stream().anyMatch(name -> name.contains("swim") || name.contains("water") || name.contains("surface"));
        boolean hasFlyPose = names.contains("flying") || names.contains("fly") || names.contains("glide") || names.contains("soar");
        boolean hasHoverPose = names.contains("hovering") || names.contains("hover") || names.contains("floating") || names.contains("float");
        boolean hasStandingPose = names.contains("standing") || names.contains("stand") || names.contains("idle");
        boolean hasWalkingPose = names.contains("walking") || names.contains("walk") || names.contains("moving") || names.contains("move");
        // The bird fallback needs fly, hover, standing and walking names and no swim-like name;
        // the hover-walker fallback is the same without a fly pose.
        boolean sparseBirdSwimFallback = !hasExplicitSwim && hasFlyPose && hasHoverPose && hasStandingPose && hasWalkingPose;
        boolean hoverWalkerSwimFallback = !hasExplicitSwim && !hasFlyPose && hasHoverPose && hasStandingPose && hasWalkingPose;
        boolean gmaxFlyerSwimFallback = !hasExplicitSwim
                && pocketmorph$isGmaxLikeAppearance(renderState, sources)
                && (hasFlyPose || hasHoverPose || hasWalkingPose || hasStandingPose);
        // The flags above are computed before this call but used only when it returns nothing.
        String gmaxSparsePose = pocketmorph$resolveGmaxSparseLocomotionPoseName(renderState, sources);
        if (gmaxSparsePose != null && !gmaxSparsePose.isBlank()) {
            return gmaxSparsePose;
        }
        // A moving swimmer tries an explicit swim pose first, then the gmax flyer, bird and
        // hover-walker fallbacks. For example, {"fly", "hover", "standing", "walk"} for a non-gmax
        // disguise gives "walk".
        if (renderState.moving) {
            if (hasExplicitSwim) {
                return pocketmorph$firstMatchingPose(names, "surface_swim", "swimming", "swim", "water_swim", "water", "surface_idle", "floating", "float");
            }
            if (gmaxFlyerSwimFallback) {
                return pocketmorph$firstMatchingPose(names, "walking", "walk", "moving", "move", "flying", "fly", "glide", "soar", "hovering", "hover", "standing", "stand");
            }
            if (sparseBirdSwimFallback) {
                return pocketmorph$firstMatchingPose(names, "walking", "walk", "moving", "move", "standing", "stand", "idle");
            }
            if (hoverWalkerSwimFallback) {
                return pocketmorph$firstMatchingPose(names, "walking", "walk", "moving", "move", "standing", "stand");
            }
            // A model with standing plus air poses and no other match prefers standing while
            // moving in water.
            if (hasStandingPose && (hasFlyPose || hasHoverPose)) {
                return pocketmorph$firstMatchingPose(names, "standing", "stand", "idle", "walking", "walk");
            }
            return pocketmorph$firstMatchingPose(names, "walking", "walk", "moving", "move", "standing", "stand", "floating", "float", "hovering", "hover");
        }

        if (hasExplicitSwim) {
            return pocketmorph$firstMatchingPose(names, "surface_idle", "surface_swim", "swimming", "swim", "water", "floating", "float");
        }
        // When not moving, the same model {"fly", "hover", "standing", "walk"} gives "standing".
        if (sparseBirdSwimFallback || hoverWalkerSwimFallback || hasStandingPose && (hasFlyPose || hasHoverPose)) {
            return pocketmorph$firstMatchingPose(names, "standing", "stand", "idle", "walking", "walk");
        }
        return pocketmorph$firstMatchingPose(names, "standing", "stand", "idle", "floating", "float", "hovering", "hover", "walking", "walk");
    }

    /**
     * A substring test over the built appearance text, so any token containing gmax, gigantamax,
     * dmax or dynamax counts.
     */
    private static boolean pocketmorph$isGmaxLikeAppearance(@Nullable SurrogateDisguiseController.RenderState renderState, Object... sources) {
        String appearance = pocketmorph$describeGmaxAppearance(renderState, sources);
        return appearance.contains("gmax")
                || appearance.contains("gigantamax")
                || appearance.contains("dmax")
                || appearance.contains("dynamax");
    }

    /**
     * Builds one lowercased, space-separated text from the synced render properties, the local
     * disguise properties and the pokemon, aspect and form data reachable from each source.
     */
    private static String pocketmorph$describeGmaxAppearance(@Nullable SurrogateDisguiseController.RenderState renderState, Object... sources) {
        StringBuilder out = new StringBuilder();
        try {
            // A failure while reading synced or client data is swallowed, so the sources are still
            // scanned.
            if (renderState != null && renderState.playerRef != null) {
                SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(renderState.playerRef.method_5667());
                if (synced != null && synced.renderProperties() != null) {
                    out.append(' ').append(synced.renderProperties());
                }
                try {
                    class_310 client = class_310.method_1551();
                    // Local disguise properties are added only when the field_1724 of
                    // class_310.method_1551() has the same method_5667 UUID as the render state's
                    // playerRef.
                    if (client != null
                            && client.field_1724 != null
                            && client.field_1724.method_5667().equals(renderState.playerRef.method_5667())
                            && PocketMorph.DISGUISE_STATE != null
                            && PocketMorph.DISGUISE_STATE.getProperties() != null) {
                        out.append(' ').append(PocketMorph.DISGUISE_STATE.getProperties());
                    }
                } catch (Throwable ignoredClientProps) {
                }
            }
        } catch (Throwable ignored) {
        }
        if (sources != null) {
            for (Object source : sources) {
                pocketmorph$appendGmaxAppearance(out, source);
                // invokeZero returns null for a null target and appendGmaxAppearance ignores null,
                // so a missing pokemon or form just adds nothing.
                Object pokemon = invokeZero(source, "getPokemon");
                pocketmorph$appendGmaxAppearance(out, pokemon);
                pocketmorph$appendGmaxAppearance(out, invokeZero(pokemon, "getAspects"));
                pocketmorph$appendGmaxAppearance(out, invokeZero(pokemon, "getForcedAspects"));
                Object renderable = invokeZero(pokemon, "asRenderablePokemon");
                pocketmorph$appendGmaxAppearance(out, invokeZero(renderable, "getAspects"));
                Object form = invokeZero(pokemon, "getForm");
                pocketmorph$appendGmaxAppearance(out, form);
                pocketmorph$appendGmaxAppearance(out, invokeZero(form, "getName"));
                pocketmorph$appendGmaxAppearance(out, invokeZero(form, "getShowdownId"));
                pocketmorph$appendGmaxAppearance(out, invokeZero(form, "getFormOnlyShowdownId"));
                pocketmorph$appendGmaxAppearance(out, invokeZero(form, "getAspects"));
            }
        }
        // Lowercasing here lets isGmaxLikeAppearance compare with lowercase substrings.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Flattens Iterables and arrays recursively and appends the String.valueOf of every other
     * value with a leading space. A toString that throws is skipped.
     */
    private static void pocketmorph$appendGmaxAppearance(StringBuilder out, @Nullable Object value) {
        if (out == null || value == null) {
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                pocketmorph$appendGmaxAppearance(out, entry);
            }
            return;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                pocketmorph$appendGmaxAppearance(out, Array.get(value, i));
            }
            return;
        }
        try {
            out.append(' ').append(String.valueOf(value));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null unless the surrogate stands on the ground without sleeping, swimming or flying.
     * A still surrogate on ordinary ground also gets null, unless the gmax path picks a pose.
     */
    @Nullable
    private static String pocketmorph$resolveRemoteGroundLocomotionPoseName(SurrogateDisguiseController.RenderState renderState, Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.isEmpty() || renderState == null || renderState.sleeping || renderState.swimming || renderState.flying || !renderState.onGround) {
            return null;
        }

        // The gmax sparse pose takes priority over both the sand and the ordinary ground choices.
        String gmaxSparsePose = pocketmorph$resolveGmaxSparseLocomotionPoseName(renderState, sources);
        if (gmaxSparsePose != null && !gmaxSparsePose.isBlank()) {
            return gmaxSparsePose;
        }

        // Sand-special species on sand prefer the sand variants: sand-swim and sand-walk when
        // moving, sand-idle and sand-standing when still, and plain names last.
        if (pocketmorph$isRemoteSandSpecialSandLike(renderState)) {
            if (renderState.moving) {
                return pocketmorph$firstMatchingPose(names,
                        "sand-swim", "sand_swim", "sandswim",
                        "sand-walking", "sand_walking", "sandwalking",
                        "sand-walk", "sand_walk", "sandwalk",
                        "sand-running", "sand_running", "sandrunning",
                        "sand-run", "sand_run", "sandrun",
                        "swimming", "swim", "walking", "walk", "move"
                );
            }
            return pocketmorph$firstMatchingPose(names,
                    "sand-idle", "sand_idle", "sandidle",
                    "sand-standing", "sand_standing", "sandstanding",
                    "sand-stand", "sand_stand", "sandstand",
                    "standing", "stand", "idle"
            );
        }

        // A moving surrogate that wants to run tries run names first. If none exist it uses walk
        // names with run last, so {"run"} alone still gives "run".
        if (renderState.moving) {
            if (pocketmorph$wantsGroundRun(renderState)) {
                String run = pocketmorph$firstMatchingPose(names, "running", "run", "walking", "walk", "move");
                if (run != null) {
                    return run;
                }
            }
            return pocketmorph$firstMatchingPose(names, "walking", "walk", "move", "running", "run");
        }

        return null;
    }

    /**
     * Running needs ground movement without swimming, flying or sneaking; sneaking always prevents
     * the run pose, even while sprinting.
     */
    private static boolean pocketmorph$wantsGroundRun(@Nullable SurrogateDisguiseController.RenderState renderState) {
        if (renderState == null || !renderState.onGround || renderState.swimming || renderState.flying || !renderState.moving || renderState.sneaking) {
            return false;
        }
        if (renderState.sprinting) {
            return true;
        }

        // For the local player, a held sprint key also counts.
        try {
            class_310 client = class_310.method_1551();
            return client != null
                    && client.field_1724 != null
                    && renderState.playerRef != null
                    && client.field_1724.method_5667().equals(renderState.playerRef.method_5667())
                    && client.field_1690 != null
                    && client.field_1690.field_1867 != null
                    && client.field_1690.field_1867.method_1434();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when the render state has a player and a species,
     * RemoteSandSpecialAnimationRegistry lists the species, and either sampled block is sand-like.
     */
    private static boolean pocketmorph$isRemoteSandSpecialSandLike(@Nullable SurrogateDisguiseController.RenderState renderState) {
        if (renderState == null || renderState.playerRef == null || renderState.disguiseSpecies == null) {
            return false;
        }
        if (!RemoteSandSpecialAnimationRegistry.isSandSpecialSpecies(renderState.disguiseSpecies)) {
            return false;
        }

        // Check the block just below the feet and the one beneath it.
        return pocketmorph$isSandLike(renderState.playerRef.method_37908().method_8320(class_2338.method_49637(
                renderState.playerRef.method_23317(),
                renderState.playerRef.method_5829().field_1322 - 0.05D,
                renderState.playerRef.method_23321()
        ))) || pocketmorph$isSandLike(renderState.playerRef.method_37908().method_8320(class_2338.method_49637(
                renderState.playerRef.method_23317(),
                renderState.playerRef.method_5829().field_1322 - 1.05D,
                renderState.playerRef.method_23321()
        )));
    }

    /**
     * Tests two class_2246 blocks directly, then the sand block tags, then the method_12832 string
     * of the block's registry id. Each stage that throws falls through to the next, or to false.
     */
    private static boolean pocketmorph$isSandLike(@Nullable class_2680 state) {
        if (state == null) {
            return false;
        }
        try {
            if (state.method_27852(class_2246.field_10102) || state.method_27852(class_2246.field_10534)) {
                return true;
            }
        } catch (Throwable ignoredVanilla) {
        }
        if (pocketmorph$isInSandLikeBlockTag(state)) {
            return true;
        }
        try {
            class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
            if (id == null || id.method_12832() == null) {
                return false;
            }
            String normalized = id.method_12832().toLowerCase(Locale.ROOT);
            // Exact "sand" and "red_sand" ids always count.
            if (normalized.equals("sand") || normalized.equals("red_sand")) {
                return true;
            }
            // These exclusions run before the suffix and prefix tests, so "soul_sand", which ends
            // with "_sand", is rejected here.
            if (normalized.contains("sandstone")
                    || normalized.contains("sandy")
                    || normalized.contains("soulsand")
                    || normalized.contains("soul_sand")) {
                return false;
            }
            // For example, "suspicious_sand" ends with "_sand" and counts, and "sandstone" was
            // already rejected above.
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
     * Checks the sand and sands tags in the minecraft, c and forge namespaces; any one of them is
     * enough.
     */
    private static boolean pocketmorph$isInSandLikeBlockTag(@Nullable class_2680 state) {
        if (state == null) {
            return false;
        }
        return pocketmorph$isInBlockTag(state, "minecraft", "sand")
                || pocketmorph$isInBlockTag(state, "minecraft", "sands")
                || pocketmorph$isInBlockTag(state, "c", "sand")
                || pocketmorph$isInBlockTag(state, "c", "sands")
                || pocketmorph$isInBlockTag(state, "forge", "sand")
                || pocketmorph$isInBlockTag(state, "forge", "sands");
    }

    /**
     * Builds the tag key on every call. An invalid id or any other failure gives false.
     */
    private static boolean pocketmorph$isInBlockTag(@Nullable class_2680 state, String namespace, String path) {
        try {
            class_2960 id = class_2960.method_60655(namespace, path);
            class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, id);
            return state != null && state.method_26164(tag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void pocketmorph$applyRemoteSandPoseBeforeAnimation(class_1297 entity, Object state, String desiredPose) {
        if (state == null || desiredPose == null || desiredPose.isBlank()) {
            return;
        }

        // The same set of calls and field writes is applied to the state, then to the delegate,
        // and then to the state again.
        invokeCompatible(state, new String[]{"setCurrentPose", "setPose", "setAnimationPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setCurrentAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");

        // The delegate gets the same pose so its own pose logic agrees with the state before its
        // preRender runs.
        Object delegate = invokeZero(entity, "getDelegate");
        if (delegate != null) {
            invokeCompatible(delegate, new String[]{"setCurrentPose", "setPose", "setAnimationPose"}, desiredPose);
            invokeCompatible(delegate, new String[]{"setPrimaryAnimation"}, new Object[]{null});
            invokeCompatible(delegate, new String[]{"setCurrentAnimation"}, new Object[]{null});
            invokeCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
            pocketmorph$forceObjectField(delegate, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
            pocketmorph$forceFloatField(delegate, 1.0F, "poseIntensity");
            try {
                invokeZero(delegate, "preRender");
            } catch (Throwable ignored) {
            }
        }

        // Reapply after the delegate's preRender, which may have reset the state.
        invokeCompatible(state, new String[]{"setCurrentPose", "setPose", "setAnimationPose"}, desiredPose);
        invokeCompatible(state, new String[]{"setPrimaryAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setCurrentAnimation"}, new Object[]{null});
        invokeCompatible(state, new String[]{"setPoseIntensity"}, 1.0F);
        pocketmorph$forceObjectField(state, null, "primaryAnimation", "currentAnimation", "secondaryAnimation", "blendAnimation", "animationState");
        pocketmorph$forceFloatField(state, 1.0F, "poseIntensity");
    }

    /**
     * Tries in priority order: sleep, gmax sparse, sand, swim, flying, moving on the ground, then
     * idle on the ground. It returns null when nothing matches.
     */
    @Nullable
    private static String pocketmorph$resolveRemoteLocomotionPoseName(SurrogateDisguiseController.RenderState renderState, Object... sources) {
        Set<String> names = pocketmorph$collectPoseNamesForSources(sources);
        if (names.isEmpty() || renderState == null) {
            return null;
        }

        if (renderState.sleeping) {
            return pocketmorph$resolveSleepPoseName(renderState, sources);
        }

        String gmaxSparsePose = pocketmorph$resolveGmaxSparseLocomotionPoseName(renderState, sources);
        if (gmaxSparsePose != null && !gmaxSparsePose.isBlank()) {
            return gmaxSparsePose;
        }

        // Sand poses are tried only in the pure ground case, matching the preconditions of
        // resolveRemoteGroundLocomotionPoseName.
        if (!renderState.swimming && !renderState.flying && renderState.onGround && pocketmorph$isRemoteSandSpecialSandLike(renderState)) {
            String sandPose = pocketmorph$resolveRemoteGroundLocomotionPoseName(renderState, sources);
            if (sandPose != null && !sandPose.isBlank()) {
                return sandPose;
            }
        }

        if (renderState.swimming) {
            String pose = pocketmorph$resolveSharedSwimPoseName(renderState, sources);
            if (pose != null) {
                return pose;
            }
        }

        // A flight branch that finds no name falls through, so a moving flyer with no fly, walk or
        // hover name can still get standing from the moving branch.
        if (renderState.flying) {
            if (renderState.moving) {
                String pose = pocketmorph$firstMatchingPose(names, "flying", "fly", "glide", "soar", "walking", "walk", "hovering", "hover", "floating", "float");
                if (pose != null) {
                    return pose;
                }
            } else {
                String pose = pocketmorph$firstMatchingPose(names, "hovering", "hover", "floating", "float", "fly", "flying");
                if (pose != null) {
                    return pose;
                }
            }
        }

        if (renderState.moving) {
            if (pocketmorph$wantsGroundRun(renderState)) {
                String run = pocketmorph$firstMatchingPose(names, "running", "run", "walking", "walk", "move");
                if (run != null) {
                    return run;
                }
            }
            // Unlike the ground-only resolver, the moving fallback includes standing names, so a
            // model without walk poses still gets a pose.
            String walk = pocketmorph$firstMatchingPose(names, "walking", "walk", "move", "standing", "stand");
            if (walk != null) {
                return walk;
            }
        }

        // A still surrogate on the ground prefers standing or idle and falls back to walk names.
        if (!renderState.swimming && !renderState.flying && renderState.onGround) {
            String idle = pocketmorph$firstMatchingPose(names, "standing", "stand", "idle", "walking", "walk");
            if (idle != null) {
                return idle;
            }
        }
        return null;
    }

    /**
     * Returns the first candidate, in candidate order, whose normalized form is in the name set;
     * the order of the set itself does not matter. For example, names {"walk", "standing"} with
     * candidates "standing", "walk" give "standing".
     */
    @Nullable
    private static String pocketmorph$firstMatchingPose(Set<String> names, String... candidates) {
        if (names == null || candidates == null) {
            return null;
        }
        for (String candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            // The names in the set are already trimmed and lowercased, so the candidate is
            // normalized the same way before the lookup.
            String normalized = pocketmorph$normalizePoseName(candidate);
            if (normalized != null && names.contains(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Trims and lowercases, and returns null for null or blank input so that a blank current pose
     * never equals a desired pose.
     */
    @Nullable
    private static String pocketmorph$normalizePoseName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * For each source it merges the pose-map keys of the source, of its getDelegate result, and of
     * the first model found through getCurrentModel or getModel on the source or the delegate.
     * Repeated names collapse in the ordered set.
     */
    private static Set<String> pocketmorph$collectPoseNamesForSources(Object... sources) {
        Set<String> out = new LinkedHashSet<>();
        if (sources == null) {
            return out;
        }
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            pocketmorph$collectPoseNames(out, invokeZero(source, "getPoses"));
            Object delegate = invokeZero(source, "getDelegate");
            pocketmorph$collectPoseNames(out, invokeZero(delegate, "getPoses"));
            // Only the first non-null model is read, so the source's own current model takes
            // priority over the delegate's.
            Object currentModel = firstNonNull(invokeZero(source, "getCurrentModel"), invokeZero(source, "getModel"), invokeZero(delegate, "getCurrentModel"), invokeZero(delegate, "getModel"));
            pocketmorph$collectPoseNames(out, invokeZero(currentModel, "getPoses"));
        }
        return out;
    }

    /**
     * Anything that is not a Map contributes no names, and null keys are skipped.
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
     * Calls a public zero-argument method by name. A null target, an absent method or any
     * exception from the call gives null.
     */
    private static Object invokeZero(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, including inherited ones.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each name in order and invokes the first overload whose parameter count and types
     * accept the arguments. It returns that result, or null if nothing succeeds, and also null
     * from a void setter.
     */
    private static Object invokeCompatible(Object target, String[] names, Object... args) {
        if (target == null || names == null) {
            return null;
        }
        Method[] methods = target.getClass().getMethods();
        for (String name : names) {
            for (Method method : methods) {
                // Passing new Object[]{null} makes args hold a single null argument, so only
                // one-parameter methods with a non-primitive parameter match.
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!compatible(params, args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // A failed invoke is swallowed and the search moves on to the next overload or
                    // name.
                    return method.invoke(target, coerce(params, args));
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns 0.0F when the field is absent or not a Number, which callers treat as an intensity
     * below their 0.85 threshold.
     */
    private static float pocketmorph$readFloatField(Object target, String... fieldNames) {
        Object value = pocketmorph$readField(target, fieldNames);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

    /**
     * Searches the class, then its superclasses, for each name in turn and returns the value of
     * the first field found.
     */
    @Nullable
    private static Object pocketmorph$readField(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return null;
        }
        for (String fieldName : fieldNames) {
            try {
                // Only NoSuchFieldException starts the superclass walk; any other failure moves on
                // to the next name.
                Field field = target.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                Class<?> cursor = target.getClass().getSuperclass();
                while (cursor != null) {
                    try {
                        Field field = cursor.getDeclaredField(fieldName);
                        field.setAccessible(true);
                        return field.get(target);
                    } catch (NoSuchFieldException nested) {
                        cursor = cursor.getSuperclass();
                    } catch (Throwable ignoredInner) {
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * A null argument fits only a non-primitive parameter. A primitive parameter accepts any
     * Number, or a Boolean for boolean. A boxed numeric parameter accepts any Number.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (arg == null) {
                if (param.isPrimitive()) {
                    return false;
                }
            } else if (param.isPrimitive()) {
                if (!(arg instanceof Number) && !(param == boolean.class && arg instanceof Boolean)) {
                    return false;
                }
            } else if (!param.isInstance(arg) && !(Number.class.isAssignableFrom(param) && arg instanceof Number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts Number arguments to the parameter's numeric type; for example 1.0F passed to a
     * double parameter becomes 1.0d. Other arguments are passed unchanged.
     */
    private static Object[] coerce(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (arg == null) {
                out[i] = null;
            } else if (param == float.class || param == Float.class) {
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

    /**
     * Sets each named field found on the class or its superclasses. Primitive fields are skipped,
     * so null can never be written into one.
     */
    private static void pocketmorph$forceObjectField(Object target, Object value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }
        for (String name : fieldNames) {
            try {
                Field field = pocketmorph$findField(target.getClass(), name);
                if (field == null || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                field.set(target, value);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes only fields declared as float or Float; a field of any other type, or one that is not
     * found, is left unchanged without error.
     */
    private static void pocketmorph$forceFloatField(Object target, float value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }
        for (String name : fieldNames) {
            try {
                Field field = pocketmorph$findField(target.getClass(), name);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == float.class || type == Float.class) {
                    field.set(target, value);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name, or null.
     */
    private static Field pocketmorph$findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }
}
