/*
 * Repositions the camera for the local player at the end of every class_4184.method_19321 call,
 * after that method has placed the camera. The handler at the injection point chooses exactly one
 * path: the mounted-rider camera, the self-battler battle camera, the third-person morph camera,
 * the first-person morph camera, or a reset-and-return. Instance fields carry smoothed anchor
 * heights, distance bonuses and forward offsets, plus a time-based third-person distance
 * stabilizer. NaN or Long.MIN_VALUE in those fields means "unset", so the next use seeds straight
 * from its target. Each third-person path sets an anchor with method_19327, offsets it with
 * method_19324, and reads the result back with method_19326. It then applies MorphCameraResolver's
 * obstruction clip and the stabilizer before the final method_19327 call.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.LocalTransformationConvergenceController;
import com.renbevio.pocketmorph.MorphCameraResolver;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.SelfBattlerBattleCameraController;
import com.renbevio.pocketmorph.TransformedPlayerRideRenderManager;

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    /**
     * Lower bound on the distance measured from the incoming camera position to the player
     * reference point. With a measured 2.5 the paths use 4.0, and with 6.0 they use 6.0, before
     * any morph bonus is added.
     */
    private static final double MIN_CAMERA_DISTANCE = 4.0D;
    /**
     * Fraction of the remaining gap that the third-person anchor height closes on each call, not
     * each second. With a smoothed value of 1.0 and a target of 2.0, one call yields 1.0 + 1.0 ×
     * 0.35 = 1.35.
     */
    @Unique
    private static final double ANCHOR_SMOOTHING_FACTOR = 0.35D;
    /**
     * Per-call fraction for the third-person distance bonus. Going from 0.0 toward a bonus of 2.0,
     * successive calls give 0.5, then 0.875, and so on.
     */
    @Unique
    private static final double DISTANCE_SMOOTHING_FACTOR = 0.25D;
    /**
     * Per-call fraction for the first-person anchor height. At 0.55, more than half of any gap
     * closes on each call.
     */
    @Unique
    private static final double FIRST_PERSON_ANCHOR_SMOOTHING_FACTOR = 0.55D;
    /**
     * Per-call fraction for the first-person forward offset, with the same arithmetic as the
     * anchor factor: 0.0 toward 0.4 gives 0.22 after one call.
     */
    @Unique
    private static final double FIRST_PERSON_FORWARD_SMOOTHING_FACTOR = 0.55D;
    /**
     * An outward target must stay beyond the dead zone for 120 ms of System.nanoTime before the
     * stabilized distance starts moving out.
     */
    @Unique
    private static final long THIRD_PERSON_OUTWARD_RELEASE_DELAY_NANOS = 120_000_000L;
    /**
     * Outward easing uses alpha = 1 − exp(−dt/0.20). For a 16.7 ms frame, alpha ≈ 0.080, so about
     * 8% of the remaining gap closes that frame.
     */
    @Unique
    private static final double THIRD_PERSON_OUTWARD_TIME_CONSTANT_SECONDS = 0.20D;
    /**
     * Inward easing for obstructions that are not flagged desiredUnsafe. For a 16.7 ms frame,
     * alpha = 1 − exp(−0.167) ≈ 0.154.
     */
    @Unique
    private static final double THIRD_PERSON_SOFT_INWARD_TIME_CONSTANT_SECONDS = 0.10D;
    /**
     * The target must exceed the stabilized distance by more than 0.09 to count as an outward
     * move. Smaller outward differences leave the stabilized distance where it is.
     */
    @Unique
    private static final double THIRD_PERSON_DISTANCE_DEAD_ZONE = 0.09D;
    /**
     * Inward threshold and snap tolerance. Targets within 0.002 below the stabilized value snap to
     * it, and easing that gets within 0.002 snaps to the target.
     */
    @Unique
    private static final double THIRD_PERSON_STABILIZATION_MIN_STEP = 0.002D;
    /**
     * NaN makes pocketmorph$smoothAnchorHeight adopt its next target unchanged instead of easing
     * toward it.
     */
    @Unique
    private double pocketmorph$smoothedAnchorHeight = Double.NaN;
    @Unique
    private double pocketmorph$smoothedDistanceBonus = Double.NaN;
    @Unique
    private double pocketmorph$smoothedFirstPersonAnchorHeight = Double.NaN;
    @Unique
    private double pocketmorph$smoothedFirstPersonForwardOffset = Double.NaN;
    /**
     * Distance from the anchor that the stabilizer last produced. NaN means the next stabilizer
     * call seeds it from the target distance.
     */
    @Unique
    private double pocketmorph$stabilizedThirdPersonDistance = Double.NaN;
    /**
     * System.nanoTime at which an outward target was first seen. Long.MIN_VALUE means no outward
     * wait is running.
     */
    @Unique
    private long pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
    /**
     * Time of the previous stabilizer call, used to derive the frame delta. Long.MIN_VALUE makes
     * the next delta 0, which blocks easing for that call.
     */
    @Unique
    private long pocketmorph$thirdPersonLastUpdateNanos = Long.MIN_VALUE;
    /**
     * Starts at Long.MIN_VALUE, so the first frame resets all smoothing unless the controller's
     * epoch is also Long.MIN_VALUE.
     */
    @Unique
    private long pocketmorph$lastConvergenceCameraResetEpoch = Long.MIN_VALUE;

    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    @Shadow
    protected abstract void method_19324(float x, float y, float z);

    @Shadow
    public abstract class_243 method_19326();

    /**
     * Exposes method_19318. Callers pass the distance they want and apply the returned float,
     * negated, through method_19324 as the distance actually used.
     */
    @Invoker("method_19318")
    protected abstract float pocketmorph$clipToSpace(float desiredDistance);

    /**
     * Runs at the TAIL of method_19321 with order 30000, which puts it after injectors at the
     * default order of 1000 at the same point. The position method_19326 reports on entry is
     * therefore what the target method produced. The order of the checks sets precedence: missing
     * player, convergence epoch, method_6113, non-local first person, rider camera, battle camera,
     * disguise readiness, then the third- or first-person morph path.
     */
    @Inject(method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V", at = @At("TAIL"), order = 30000)
    private void pocketmorph$adjustCameraForMorph(
            class_1922 area,
            class_1297 focusedEntity,
            boolean thirdPerson,
            boolean inverseView,
            float tickDelta,
            CallbackInfo ci
    ) {
        class_310 client = class_310.method_1551();
        // Without a client or a local player there is no smoothing to continue, so all state is
        // cleared. The first real frame afterwards then seeds fresh values.
        if (client == null || client.field_1724 == null) {
            pocketmorph$resetCameraSmoothing();
            return;
        }

        long convergenceEpoch = LocalTransformationConvergenceController.cameraResetEpoch();
        // A changed epoch from LocalTransformationConvergenceController clears every smoothed
        // value once. The next frame then starts from raw targets instead of easing from stale
        // ones.
        if (convergenceEpoch != pocketmorph$lastConvergenceCameraResetEpoch) {
            pocketmorph$lastConvergenceCameraResetEpoch = convergenceEpoch;
            pocketmorph$resetCameraSmoothing();
        }

        // Entities are matched by method_5628 ids rather than by reference. Any non-matching focus
        // falls back to client.field_1724 as the player used for all later math.
        boolean focusedOnLocalPlayer = focusedEntity instanceof class_742 focusedPlayer
                && focusedPlayer.method_5628() == client.field_1724.method_5628();
        class_742 player = focusedOnLocalPlayer ? (class_742) focusedEntity : client.field_1724;
        // When method_6113 reports true on the chosen player, the camera left by method_19321 is
        // kept and smoothing is cleared.
        if (player.method_6113()) {
            pocketmorph$resetCameraSmoothing();
            return;
        }

        class_5498 perspective = client.field_1690.method_31044();
        boolean perspectiveFirstPerson = perspective == class_5498.field_26664;
        // Third person counts if either the injected flag says so or the live perspective is
        // anything other than field_26664. The two sources can disagree, and either one is enough.
        boolean actualThirdPerson = thirdPerson || !perspectiveFirstPerson;

        // Debug probe text is only built when probing is enabled, which avoids the String.format
        // cost on every frame.
        if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
            MorphCameraResolver.recordCameraUpdateProbe(String.format(
                    java.util.Locale.ROOT,
                    "enter focused=%s focusedLocal=%s fallbackLocal=%s thirdArg=%s inverse=%s livePerspective=%s perspectiveFirst=%s actualThird=%s cameraPos=%s player=%s",
                    pocketmorph$describeEntity(focusedEntity),
                    focusedOnLocalPlayer,
                    !focusedOnLocalPlayer,
                    thirdPerson,
                    inverseView,
                    String.valueOf(perspective),
                    perspectiveFirstPerson,
                    actualThirdPerson,
                    pocketmorph$formatVec(method_19326()),
                    pocketmorph$describeEntity(player)
            ));
        }

        // A first-person view focused on another entity is left exactly as method_19321 placed it.
        // Smoothing and the first-person obstruction debug are cleared.
        if (!focusedOnLocalPlayer && !actualThirdPerson) {
            if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
                MorphCameraResolver.recordCameraUpdateProbe(
                        "skip non-local-first-person-camera focused="
                                + pocketmorph$describeEntity(focusedEntity)
                                + " livePerspective="
                                + perspective
                                + " cameraPos="
                                + pocketmorph$formatVec(method_19326())
                );
            }
            pocketmorph$resetCameraSmoothing();
            MorphCameraResolver.resetFirstPersonObstructionDebug("non-local-first-person-camera-skipped");
            return;
        }

        // The rider camera wins over the battle camera and over the morph adjustments. Each branch
        // returns, so no two adjustments stack in one frame.
        TransformedPlayerRideRenderManager.MountedRiderCameraAdjustment riderCamera =
                TransformedPlayerRideRenderManager.resolveMountedRiderCamera(player, tickDelta, actualThirdPerson);
        if (riderCamera.active()) {
            if (actualThirdPerson) {
                pocketmorph$applyMountedRiderThirdPersonCamera(player, tickDelta, riderCamera);
            } else {
                pocketmorph$applyMountedRiderFirstPersonCamera(riderCamera);
            }
            return;
        }

        // Resolved only when no rider camera is active. It takes the client rather than the
        // player.
        SelfBattlerBattleCameraController.BattleCameraAdjustment battleCamera =
                SelfBattlerBattleCameraController.resolveBattleCamera(client, tickDelta, actualThirdPerson);
        if (battleCamera.active()) {
            pocketmorph$applySelfBattlerBattleCamera(player, battleCamera);
            return;
        }

        // Morph adjustments need both an active disguise and a ready preview. Otherwise the
        // position from method_19321 stands and smoothing restarts on the next eligible frame.
        if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
                MorphCameraResolver.recordCameraUpdateProbe("skip no-disguise-or-preview cameraPos=" + pocketmorph$formatVec(method_19326()));
            }
            pocketmorph$resetCameraSmoothing();
            return;
        }

        if (actualThirdPerson) {
            pocketmorph$applyThirdPersonCamera(player, tickDelta);
            return;
        }

        pocketmorph$applyFirstPersonCamera(player, tickDelta);
    }

    /**
     * Discards all morph smoothing and places the camera at the controller's anchor. It then
     * offsets by the clipped distance, negated, on the first axis of method_19324. No stabilizer
     * is involved, so distance changes apply within the same frame.
     */
    @Unique
    private void pocketmorph$applySelfBattlerBattleCamera(
            class_742 player,
            SelfBattlerBattleCameraController.BattleCameraAdjustment adjustment
    ) {
        pocketmorph$resetCameraSmoothing();
        MorphCameraResolver.resetFirstPersonObstructionDebug("self-battler-battle-camera-active");

        class_243 anchor = adjustment.anchor();
        method_19327(anchor.field_1352, anchor.field_1351, anchor.field_1350);
        float clippedDistance = pocketmorph$clipToSpace(adjustment.distance());
        method_19324(-clippedDistance, 0.0F, 0.0F);

        if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
            MorphCameraResolver.recordCameraUpdateProbe(String.format(
                    java.util.Locale.ROOT,
                    "self-battler-battle-camera-applied player=%s entity=%s pokemonUuid=%s anchor=%s desiredDistance=%.4f clippedDistance=%.4f final=%s",
                    pocketmorph$describeEntity(player),
                    pocketmorph$describeEntity(adjustment.entity()),
                    String.valueOf(adjustment.pokemonUuid()),
                    pocketmorph$formatVec(anchor),
                    (double) adjustment.distance(),
                    (double) clippedDistance,
                    pocketmorph$formatVec(method_19326())
            ));
        }
    }

    /**
     * Clears first-person smoothing and the distance stabilizer, but keeps the third-person anchor
     * and bonus smoothing for the morph path. The distance is the measured distance, floored at
     * 4.0, plus a bonus clamped to non-negative. For example, a measured 3.0 and a bonus of 1.5
     * give 4.0 + 1.5 = 5.5 before clipping.
     */
    @Unique
    private void pocketmorph$applyMountedRiderThirdPersonCamera(
            class_742 player,
            float tickDelta,
            TransformedPlayerRideRenderManager.MountedRiderCameraAdjustment adjustment
    ) {
        pocketmorph$resetFirstPersonCameraSmoothing();
        pocketmorph$resetThirdPersonDistanceStabilization();

        class_243 mountedCameraPos = adjustment.cameraPos();
        class_243 vanillaReference = player.method_5836(tickDelta);
        class_243 currentPos = method_19326();
        // Measured before method_19327 moves the camera. Measuring afterwards would give the
        // distance from the mounted position instead.
        double vanillaDistance = Math.max(MIN_CAMERA_DISTANCE, currentPos.method_1022(vanillaReference));
        method_19327(mountedCameraPos.field_1352, mountedCameraPos.field_1351, mountedCameraPos.field_1350);
        double desiredDistance = vanillaDistance + Math.max(0.0D, adjustment.thirdPersonDistanceBonus());
        float clippedDistance = pocketmorph$clipToSpace((float) desiredDistance);
        method_19324(-clippedDistance, 0.0F, 0.0F);
    }

    /**
     * The first-person rider view uses the mounted position directly, with no distance offset or
     * clipping, and clears all smoothing.
     */
    @Unique
    private void pocketmorph$applyMountedRiderFirstPersonCamera(
            TransformedPlayerRideRenderManager.MountedRiderCameraAdjustment adjustment
    ) {
        pocketmorph$resetCameraSmoothing();
        class_243 mountedCameraPos = adjustment.cameraPos();
        method_19327(mountedCameraPos.field_1352, mountedCameraPos.field_1351, mountedCameraPos.field_1350);
    }

    /**
     * Builds the morph third-person camera. It chooses an anchor, computes an unclipped intended
     * position, asks MorphCameraResolver for an obstruction clip, and picks a target: the clip's
     * position when desiredUnsafe is set, otherwise the clipped or incoming position. That target
     * passes through the distance stabilizer before the single committed placement.
     */
    @Unique
    private void pocketmorph$applyThirdPersonCamera(class_742 player, float tickDelta) {
        MorphCameraResolver.CameraAdjustment adjustment = MorphCameraResolver.resolve(player);
        pocketmorph$resetFirstPersonCameraSmoothing();
        MorphCameraResolver.resetFirstPersonObstructionDebug("third-person-active");

        class_243 playerCameraPos = player.method_5836(tickDelta);
        float playerEyeHeight = player.method_18381(player.method_18376());
        // Base height for the morph anchor, taken as the reference point's Y minus the value held
        // in playerEyeHeight. With a Y of 65.62 and a height of 1.62, the base is 65.0, and an
        // anchor height of 2.5 places the anchor at 67.5.
        double playerBaseY = playerCameraPos.field_1351 - playerEyeHeight;
        class_243 currentPos = method_19326();

        // With no active morph adjustment, only obstruction handling and stabilization apply. The
        // anchor/bonus smoothing is cleared, but the stabilizer keeps running, so distance changes
        // still ease across frames.
        if (!adjustment.active()) {
            pocketmorph$smoothedAnchorHeight = Double.NaN;
            pocketmorph$smoothedDistanceBonus = Double.NaN;
            class_243 anchorPos = new class_243(playerCameraPos.field_1352, playerCameraPos.field_1351, playerCameraPos.field_1350);
            double intendedDistance = Math.max(MIN_CAMERA_DISTANCE, currentPos.method_1022(anchorPos));
            // The camera is moved here only to read back the intended position. The next restore
            // returns it to currentPos, so nothing is committed until finalCameraPos is set.
            method_19327(anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350);
            method_19324((float) -intendedDistance, 0.0F, 0.0F);
            class_243 intendedCameraPos = method_19326();
            method_19327(currentPos.field_1352, currentPos.field_1351, currentPos.field_1350);
            class_243 thirdPersonViewDirection = pocketmorph$resolveThirdPersonViewDirection(anchorPos, intendedCameraPos, player, tickDelta);
            MorphCameraResolver.ThirdPersonObstructionClip obstructionClip =
                    MorphCameraResolver.resolveThirdPersonObstructionClip(player, anchorPos, intendedCameraPos, thirdPersonViewDirection);
            // A clip without a final position falls back to the unclipped intended position.
            class_243 hardSafeCameraPos = obstructionClip.finalPosition() == null
                    ? intendedCameraPos
                    : obstructionClip.finalPosition();
            // If the clip does not flag desiredUnsafe, the target stays at the position
            // method_19321 produced.
            class_243 safeCameraPos = obstructionClip.desiredUnsafe() ? hardSafeCameraPos : currentPos;
            // An anchor supplied by the clip replaces the local one. Direction and distance are
            // then measured from where the clip resolved its geometry.
            class_243 finalCameraPos = pocketmorph$stabilizeThirdPersonCameraPosition(
                    obstructionClip.anchorPosition() == null ? anchorPos : obstructionClip.anchorPosition(),
                    intendedCameraPos,
                    safeCameraPos,
                    obstructionClip
            );
            method_19327(finalCameraPos.field_1352, finalCameraPos.field_1351, finalCameraPos.field_1350);

            if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
                MorphCameraResolver.recordCameraUpdateProbe(String.format(
                        java.util.Locale.ROOT,
                        "third-person-safety-only player=%s playerCamera=%s anchor=%s intended=%s vanilla=%s hardSafe=%s target=%s final=%s obstructionReason=%s obstructionActive=%s obstructionClipped=%s blocker=%s",
                        pocketmorph$describeEntity(player),
                        pocketmorph$formatVec(playerCameraPos),
                        pocketmorph$formatVec(anchorPos),
                        pocketmorph$formatVec(intendedCameraPos),
                        pocketmorph$formatVec(currentPos),
                        pocketmorph$formatVec(hardSafeCameraPos),
                        pocketmorph$formatVec(safeCameraPos),
                        pocketmorph$formatVec(finalCameraPos),
                        obstructionClip.reason(),
                        obstructionClip.active(),
                        obstructionClip.clipped(),
                        obstructionClip.blockerClass()
                ));
            }
            return;
        }

        // Both values are smoothed per call before use. The first call after any reset returns the
        // raw targets.
        double smoothedAnchorHeight = pocketmorph$smoothAnchorHeight(adjustment.anchorHeight());
        double smoothedDistanceBonus = pocketmorph$smoothDistanceBonus(adjustment.thirdPersonDistanceBonus());
        // Measured from the reference point, not the raised anchor, and before the camera is
        // moved. The morph bonus is added on top of this floored distance.
        double vanillaDistance = Math.max(MIN_CAMERA_DISTANCE, currentPos.method_1022(playerCameraPos));
        class_243 anchorPos = new class_243(playerCameraPos.field_1352, playerBaseY + smoothedAnchorHeight, playerCameraPos.field_1350);

        // First placement: anchor plus the full desired distance with no clipping. method_19326
        // then yields the unclipped position that the obstruction clip and the view direction are
        // computed from.
        method_19327(anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350);
        double desiredDistance = vanillaDistance + smoothedDistanceBonus;
        method_19324((float) -desiredDistance, 0.0F, 0.0F);
        class_243 intendedCameraPos = method_19326();

        // The camera must go back to the anchor because the previous offset moved it. Offsetting
        // again without this would stack both distances.
        method_19327(anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350);
        float clippedDistance = pocketmorph$clipToSpace((float) desiredDistance);
        method_19324(-clippedDistance, 0.0F, 0.0F);
        class_243 postVanillaClipPos = method_19326();
        class_243 thirdPersonViewDirection = pocketmorph$resolveThirdPersonViewDirection(anchorPos, intendedCameraPos, player, tickDelta);
        MorphCameraResolver.ThirdPersonObstructionClip obstructionClip =
                MorphCameraResolver.resolveThirdPersonObstructionClip(player, anchorPos, intendedCameraPos, thirdPersonViewDirection);
        class_243 hardSafeCameraPos = obstructionClip.finalPosition() == null
                ? intendedCameraPos
                : obstructionClip.finalPosition();
        // When the clip flags desiredUnsafe, its position (or the intended one) is the target.
        // Otherwise the target is the result of pocketmorph$clipToSpace.
        class_243 safeCameraPos = obstructionClip.desiredUnsafe() ? hardSafeCameraPos : postVanillaClipPos;
        class_243 finalCameraPos = pocketmorph$stabilizeThirdPersonCameraPosition(
                obstructionClip.anchorPosition() == null ? anchorPos : obstructionClip.anchorPosition(),
                intendedCameraPos,
                safeCameraPos,
                obstructionClip
        );
        // The only committed position for this frame. Every earlier placement in this method was a
        // probe that is overwritten here.
        method_19327(finalCameraPos.field_1352, finalCameraPos.field_1351, finalCameraPos.field_1350);

        if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
            MorphCameraResolver.recordCameraUpdateProbe(String.format(
                    java.util.Locale.ROOT,
                    "third-person-applied player=%s currentBefore=%s playerCamera=%s anchor=%s intended=%s vanillaClip=%s hardSafe=%s target=%s final=%s vanillaDistance=%.4f desiredDistance=%.4f clippedDistance=%.4f obstructionReason=%s obstructionActive=%s obstructionClipped=%s blocker=%s",
                    pocketmorph$describeEntity(player),
                    pocketmorph$formatVec(currentPos),
                    pocketmorph$formatVec(playerCameraPos),
                    pocketmorph$formatVec(anchorPos),
                    pocketmorph$formatVec(intendedCameraPos),
                    pocketmorph$formatVec(postVanillaClipPos),
                    pocketmorph$formatVec(hardSafeCameraPos),
                    pocketmorph$formatVec(safeCameraPos),
                    pocketmorph$formatVec(finalCameraPos),
                    vanillaDistance,
                    desiredDistance,
                    (double) clippedDistance,
                    obstructionClip.reason(),
                    obstructionClip.active(),
                    obstructionClip.clipped(),
                    obstructionClip.blockerClass()
            ));
        }
    }

    /**
     * Re-reads the client and its live perspective instead of trusting the handler's flags. The
     * adjustment is skipped unless the perspective is exactly field_26664.
     */
    @Unique
    private void pocketmorph$applyFirstPersonCamera(class_742 player, float tickDelta) {
        class_310 liveClient = class_310.method_1551();
        if (liveClient == null || liveClient.field_1690 == null || liveClient.field_1690.method_31044() != class_5498.field_26664) {
            if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
                MorphCameraResolver.recordCameraUpdateProbe(
                        "skip first-person-not-live livePerspective="
                                + (liveClient == null || liveClient.field_1690 == null ? "null" : String.valueOf(liveClient.field_1690.method_31044()))
                                + " cameraPos="
                                + pocketmorph$formatVec(method_19326())
                );
            }
            pocketmorph$resetFirstPersonCameraSmoothing();
            MorphCameraResolver.resetFirstPersonObstructionDebug("not-live-first-person");
            return;
        }

        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        // A missing visuals section counts as disabled, the same as the flag being off.
        if (visuals == null || !visuals.enableFirstPersonMorphCameraAdjustments) {
            pocketmorph$resetFirstPersonCameraSmoothing();
            MorphCameraResolver.resetFirstPersonObstructionDebug("first-person-camera-disabled");
            return;
        }

        MorphCameraResolver.FirstPersonAdjustment adjustment = MorphCameraResolver.resolveFirstPerson(player);
        if (!adjustment.active()) {
            pocketmorph$resetFirstPersonCameraSmoothing();
            MorphCameraResolver.resetFirstPersonObstructionDebug("first-person-adjustment-inactive");
            return;
        }
        // Entering the first-person path discards third-person smoothing and the stabilizer.
        // Returning to third person then starts from raw targets rather than easing from an old
        // distance.
        pocketmorph$resetThirdPersonCameraSmoothing();
        MorphCameraResolver.resetThirdPersonObstructionDebug("first-person-active");

        // Each coordinate comes from class_3532.method_16436 with tickDelta and a field/method
        // pair. These raw coordinates carry no height offset, so the smoothed anchor height is
        // added directly to rawY.
        double rawX = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        double rawY = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        double rawZ = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
        double smoothedAnchorHeight = pocketmorph$smoothFirstPersonAnchorHeight(adjustment.anchorHeight());
        double smoothedForwardOffset = pocketmorph$smoothFirstPersonForwardOffset(adjustment.forwardOffset());
        class_243 look = player.method_5828(tickDelta);
        // A non-finite look vector is replaced with field_1353. This keeps NaN out of the
        // horizontal facing and out of the obstruction clip.
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350)) {
            look = class_243.field_1353;
        }
        class_243 horizontalLook = pocketmorph$resolveHorizontalFacing(player, tickDelta, look);

        // Example: raw (10, 64, 20), anchor 1.2, facing (0, 0, 1), offset 0.3. The base is (10,
        // 65.2, 20) and the desired position is (10, 65.2, 20.3), because the forward offset uses
        // only horizontal facing.
        class_243 baseCameraPos = new class_243(rawX, rawY + smoothedAnchorHeight, rawZ);
        class_243 desiredCameraPos = new class_243(
                rawX + (horizontalLook.field_1352 * smoothedForwardOffset),
                rawY + smoothedAnchorHeight,
                rawZ + (horizontalLook.field_1350 * smoothedForwardOffset)
        );
        // A second base at the height given by method_18381, handed to the obstruction clip as an
        // alternative to the morph base.
        class_243 fallbackSafeCameraBase = new class_243(rawX, rawY + player.method_18381(player.method_18376()), rawZ);
        MorphCameraResolver.FirstPersonObstructionClip obstructionClip =
                MorphCameraResolver.resolveFirstPersonObstructionClip(
                        player,
                        baseCameraPos,
                        desiredCameraPos,
                        fallbackSafeCameraBase,
                        horizontalLook,
                        look
                );
        // No clip position means the desired position is applied as is. Unlike third person, there
        // is no stabilizer here; only the per-call smoothing applies.
        class_243 finalCameraPos = obstructionClip.finalPosition() == null
                ? desiredCameraPos
                : obstructionClip.finalPosition();
        method_19327(finalCameraPos.field_1352, finalCameraPos.field_1351, finalCameraPos.field_1350);

        if (MorphCameraResolver.cameraUpdateProbeEnabled()) {
            MorphCameraResolver.recordCameraUpdateProbe(String.format(
                    java.util.Locale.ROOT,
                    "first-person-applied player=%s base=%s desired=%s final=%s raw=(%.4f, %.4f, %.4f) anchor=%.4f forward=%.4f obstructionReason=%s obstructionActive=%s obstructionClipped=%s",
                    pocketmorph$describeEntity(player),
                    pocketmorph$formatVec(baseCameraPos),
                    pocketmorph$formatVec(desiredCameraPos),
                    pocketmorph$formatVec(finalCameraPos),
                    rawX,
                    rawY,
                    rawZ,
                    smoothedAnchorHeight,
                    smoothedForwardOffset,
                    obstructionClip.reason(),
                    obstructionClip.active(),
                    obstructionClip.clipped()
            ));
        }
    }

    /**
     * Moves inward at once for hard occluders, eases inward for soft clutter, and eases back
     * outward only after the way has stayed clear for a short delay.
     */
    @Unique
    private class_243 pocketmorph$stabilizeThirdPersonCameraPosition(
            class_243 anchorPosition,
            class_243 desiredPosition,
            class_243 safeTargetPosition,
            MorphCameraResolver.ThirdPersonObstructionClip obstructionClip
    ) {
        // Stabilizes distance along a fixed direction from the anchor. Any non-finite input clears
        // the stabilizer and returns the target if it is finite, otherwise the desired position.
        if (!pocketmorph$isFinite(anchorPosition) || !pocketmorph$isFinite(desiredPosition) || !pocketmorph$isFinite(safeTargetPosition)) {
            pocketmorph$resetThirdPersonDistanceStabilization();
            MorphCameraResolver.recordThirdPersonStabilization("invalid-position", 0.0D, 0.0D, false, 0.0D);
            return pocketmorph$isFinite(safeTargetPosition) ? safeTargetPosition : desiredPosition;
        }

        // Both distances are measured from the same anchor, so comparing them tells inward from
        // outward.
        class_243 desiredOffset = desiredPosition.method_1020(anchorPosition);
        double desiredDistance = desiredOffset.method_1033();
        class_243 targetOffset = safeTargetPosition.method_1020(anchorPosition);
        double targetDistance = targetOffset.method_1033();
        if (!Double.isFinite(desiredDistance) || !Double.isFinite(targetDistance)) {
            pocketmorph$resetThirdPersonDistanceStabilization();
            MorphCameraResolver.recordThirdPersonStabilization("invalid-distance", 0.0D, 0.0D, false, 0.0D);
            return safeTargetPosition;
        }

        class_243 direction;
        // Direction comes from the desired offset, or else from the target offset. When both are
        // effectively zero, the result is the anchor itself and the stabilized distance is pinned
        // at 0.
        if (desiredDistance > 1.0E-6D) {
            direction = desiredOffset.method_1021(1.0D / desiredDistance);
        } else if (targetDistance > 1.0E-6D) {
            direction = targetOffset.method_1021(1.0D / targetDistance);
        } else {
            pocketmorph$stabilizedThirdPersonDistance = 0.0D;
            pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
            pocketmorph$thirdPersonLastUpdateNanos = System.nanoTime();
            MorphCameraResolver.recordThirdPersonStabilization("zero-distance", 0.0D, 0.0D, false, 0.0D);
            return anchorPosition;
        }

        long now = System.nanoTime();
        double deltaSeconds = 0.0D;
        // The frame delta is capped at 0.10 s, so a long stall eases at most alpha ≈ 0.39 outward
        // or 0.63 inward. It stays 0 on the first call or when the clock has not advanced.
        if (pocketmorph$thirdPersonLastUpdateNanos != Long.MIN_VALUE && now > pocketmorph$thirdPersonLastUpdateNanos) {
            deltaSeconds = Math.min(0.10D, (now - pocketmorph$thirdPersonLastUpdateNanos) / 1_000_000_000.0D);
        }
        pocketmorph$thirdPersonLastUpdateNanos = now;

        String stabilizationReason = "stable";
        // After a reset, the first frame adopts the target distance outright with no easing.
        if (!Double.isFinite(pocketmorph$stabilizedThirdPersonDistance)) {
            pocketmorph$stabilizedThirdPersonDistance = targetDistance;
            pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
            stabilizationReason = "initialized";
        } else if (targetDistance < pocketmorph$stabilizedThirdPersonDistance - THIRD_PERSON_STABILIZATION_MIN_STEP) {
            boolean hardOccluder = obstructionClip != null && obstructionClip.desiredUnsafe();
            if (hardOccluder) {
                pocketmorph$stabilizedThirdPersonDistance = targetDistance;
                stabilizationReason = "hard-occluder-immediate-inward";
            } else if (deltaSeconds > 0.0D) {
                double alpha = 1.0D - Math.exp(-deltaSeconds / THIRD_PERSON_SOFT_INWARD_TIME_CONSTANT_SECONDS);
                double remaining = pocketmorph$stabilizedThirdPersonDistance - targetDistance;
                pocketmorph$stabilizedThirdPersonDistance -= remaining * class_3532.method_15350(alpha, 0.0D, 1.0D);
                if (pocketmorph$stabilizedThirdPersonDistance - targetDistance <= THIRD_PERSON_STABILIZATION_MIN_STEP) {
                    pocketmorph$stabilizedThirdPersonDistance = targetDistance;
                }
                stabilizationReason = "soft-clutter-smoothed-inward";
            } else {
                stabilizationReason = "soft-clutter-awaiting-frame-time";
            }
            // Any inward movement cancels a pending outward wait, so the 120 ms delay restarts
            // from the next outward frame.
            pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
        } else if (targetDistance > pocketmorph$stabilizedThirdPersonDistance + THIRD_PERSON_DISTANCE_DEAD_ZONE) {
            if (pocketmorph$thirdPersonOutwardClearSinceNanos == Long.MIN_VALUE) {
                pocketmorph$thirdPersonOutwardClearSinceNanos = now;
            }
            stabilizationReason = "outward-release-delay";
            long clearNanos = Math.max(0L, now - pocketmorph$thirdPersonOutwardClearSinceNanos);
            if (clearNanos >= THIRD_PERSON_OUTWARD_RELEASE_DELAY_NANOS && deltaSeconds > 0.0D) {
                double alpha = 1.0D - Math.exp(-deltaSeconds / THIRD_PERSON_OUTWARD_TIME_CONSTANT_SECONDS);
                double remaining = targetDistance - pocketmorph$stabilizedThirdPersonDistance;
                pocketmorph$stabilizedThirdPersonDistance += remaining * class_3532.method_15350(alpha, 0.0D, 1.0D);
                if (targetDistance - pocketmorph$stabilizedThirdPersonDistance <= THIRD_PERSON_STABILIZATION_MIN_STEP) {
                    pocketmorph$stabilizedThirdPersonDistance = targetDistance;
                }
                stabilizationReason = "outward-release-smoothed";
            }
        } else {
            // Inside the band from 0.002 below to 0.09 above. The outward timer is cleared, small
            // inward gaps snap to the target, and small outward gaps are ignored.
            pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
            if (targetDistance < pocketmorph$stabilizedThirdPersonDistance) {
                pocketmorph$stabilizedThirdPersonDistance = targetDistance;
            }
        }

        // Clamps the result to between 0 and the larger of the target and desired distances. This
        // bounds the stabilized value whichever branch ran.
        pocketmorph$stabilizedThirdPersonDistance = class_3532.method_15350(
                pocketmorph$stabilizedThirdPersonDistance,
                0.0D,
                Math.max(targetDistance, desiredDistance)
        );
        // Reported to the resolver's debug record. It does not affect the returned position.
        boolean outwardWaiting = targetDistance > pocketmorph$stabilizedThirdPersonDistance + THIRD_PERSON_DISTANCE_DEAD_ZONE;
        double clearMilliseconds = pocketmorph$thirdPersonOutwardClearSinceNanos == Long.MIN_VALUE
                ? 0.0D
                : Math.max(0L, now - pocketmorph$thirdPersonOutwardClearSinceNanos) / 1_000_000.0D;
        if (outwardWaiting && "stable".equals(stabilizationReason)) {
            stabilizationReason = "outward-release-delay-or-smoothing";
        }
        MorphCameraResolver.recordThirdPersonStabilization(
                stabilizationReason,
                targetDistance,
                pocketmorph$stabilizedThirdPersonDistance,
                outwardWaiting,
                clearMilliseconds
        );
        // Result: anchor + direction × stabilized distance. Only the distance is smoothed, so the
        // camera follows the current direction immediately.
        return anchorPosition.method_1019(direction.method_1021(pocketmorph$stabilizedThirdPersonDistance));
    }

    @Unique
    private void pocketmorph$resetThirdPersonDistanceStabilization() {
        pocketmorph$stabilizedThirdPersonDistance = Double.NaN;
        pocketmorph$thirdPersonOutwardClearSinceNanos = Long.MIN_VALUE;
        pocketmorph$thirdPersonLastUpdateNanos = Long.MIN_VALUE;
    }

    /**
     * Unit vector from the intended camera toward the anchor. If the two points nearly coincide or
     * are non-finite, it falls back to the player's method_5828, and then to field_1353.
     */
    @Unique
    private class_243 pocketmorph$resolveThirdPersonViewDirection(class_243 anchorPosition, class_243 intendedCameraPosition, class_742 player, float tickDelta) {
        if (pocketmorph$isFinite(anchorPosition) && pocketmorph$isFinite(intendedCameraPosition)) {
            class_243 towardAnchor = anchorPosition.method_1020(intendedCameraPosition);
            if (towardAnchor.method_1027() > 1.0E-6D) {
                return towardAnchor.method_1029();
            }
        }

        class_243 fallback = player == null ? class_243.field_1353 : player.method_5828(tickDelta);
        return pocketmorph$isFinite(fallback) ? fallback : class_243.field_1353;
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    @Unique
    private boolean pocketmorph$isFinite(class_243 vec) {
        return vec != null && Double.isFinite(vec.field_1352) && Double.isFinite(vec.field_1351) && Double.isFinite(vec.field_1350);
    }

    @Unique
    private String pocketmorph$describeEntity(class_1297 entity) {
        if (entity == null) {
            return "null";
        }

        // Class name plus method_5628 id, e.g. "SomeEntity#42", to tell entities apart in probe
        // text.
        return entity.getClass().getName() + "#" + entity.method_5628();
    }

    @Unique
    private String pocketmorph$formatVec(class_243 vec) {
        if (vec == null) {
            return "null";
        }

        // Locale.ROOT keeps a '.' decimal separator in probe text whatever the default locale is.
        return String.format(java.util.Locale.ROOT, "(%.4f, %.4f, %.4f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    /**
     * Returns a unit vector in the horizontal plane. When the look vector is nearly vertical, its
     * horizontal part is too short to normalize, so facing is rebuilt from the yaw as (−sin, 0,
     * cos). For example, 90 degrees gives (−1, 0, 0).
     */
    @Unique
    private class_243 pocketmorph$resolveHorizontalFacing(class_742 player, float tickDelta, class_243 look) {
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0E-6D) {
            return horizontalLook.method_1029();
        }

        float yaw = class_3532.method_16439(tickDelta, player.field_5982, player.method_36454());
        double yawRadians = Math.toRadians(yaw);
        double x = -Math.sin(yawRadians);
        double z = Math.cos(yawRadians);
        class_243 yawFacing = new class_243(x, 0.0D, z);
        if (yawFacing.method_1027() > 1.0E-6D) {
            return yawFacing.method_1029();
        }

        return class_243.field_1353;
    }

    @Unique
    private double pocketmorph$smoothAnchorHeight(double target) {
        // An unset (NaN) value takes the target directly. Later calls move by the factor's share
        // of the gap.
        if (!Double.isFinite(pocketmorph$smoothedAnchorHeight)) {
            pocketmorph$smoothedAnchorHeight = target;
        } else {
            pocketmorph$smoothedAnchorHeight += (target - pocketmorph$smoothedAnchorHeight) * ANCHOR_SMOOTHING_FACTOR;
        }

        return pocketmorph$smoothedAnchorHeight;
    }

    @Unique
    private double pocketmorph$smoothDistanceBonus(double target) {
        if (!Double.isFinite(pocketmorph$smoothedDistanceBonus)) {
            pocketmorph$smoothedDistanceBonus = target;
        } else {
            pocketmorph$smoothedDistanceBonus += (target - pocketmorph$smoothedDistanceBonus) * DISTANCE_SMOOTHING_FACTOR;
        }

        return pocketmorph$smoothedDistanceBonus;
    }

    @Unique
    private double pocketmorph$smoothFirstPersonAnchorHeight(double target) {
        // Same seed-then-ease rule as the third-person helpers, with the larger 0.55 factor.
        if (!Double.isFinite(pocketmorph$smoothedFirstPersonAnchorHeight)) {
            pocketmorph$smoothedFirstPersonAnchorHeight = target;
        } else {
            pocketmorph$smoothedFirstPersonAnchorHeight += (target - pocketmorph$smoothedFirstPersonAnchorHeight)
                    * FIRST_PERSON_ANCHOR_SMOOTHING_FACTOR;
        }

        return pocketmorph$smoothedFirstPersonAnchorHeight;
    }

    @Unique
    private double pocketmorph$smoothFirstPersonForwardOffset(double target) {
        if (!Double.isFinite(pocketmorph$smoothedFirstPersonForwardOffset)) {
            pocketmorph$smoothedFirstPersonForwardOffset = target;
        } else {
            pocketmorph$smoothedFirstPersonForwardOffset += (target - pocketmorph$smoothedFirstPersonForwardOffset)
                    * FIRST_PERSON_FORWARD_SMOOTHING_FACTOR;
        }

        return pocketmorph$smoothedFirstPersonForwardOffset;
    }

    /**
     * Clears third-person anchor and bonus smoothing together with the distance stabilizer.
     */
    @Unique
    private void pocketmorph$resetThirdPersonCameraSmoothing() {
        pocketmorph$smoothedAnchorHeight = Double.NaN;
        pocketmorph$smoothedDistanceBonus = Double.NaN;
        pocketmorph$resetThirdPersonDistanceStabilization();
    }

    /**
     * Leaves the third-person state and the stabilizer untouched.
     */
    @Unique
    private void pocketmorph$resetFirstPersonCameraSmoothing() {
        pocketmorph$smoothedFirstPersonAnchorHeight = Double.NaN;
        pocketmorph$smoothedFirstPersonForwardOffset = Double.NaN;
    }

    /**
     * Full reset. It also clears the third-person obstruction debug but not the first-person one,
     * which callers reset themselves where needed.
     */
    @Unique
    private void pocketmorph$resetCameraSmoothing() {
        pocketmorph$resetThirdPersonCameraSmoothing();
        pocketmorph$resetFirstPersonCameraSmoothing();
        MorphCameraResolver.resetThirdPersonObstructionDebug("camera-reset");
    }
}
