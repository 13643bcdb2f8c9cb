/*
 * Computes camera adjustments for a disguised player from the size of its disguise body: for tall
 * bodies, a third-person anchor height and extra distance, and for any sized body, a first-person
 * anchor, forward offset and model offsets. Body size comes from resolveState, which picks between
 * the server echo and the local disguise, then from resolveBody, which turns visual dimensions or
 * hitbox scales into bounded numbers. The obstruction methods raycast the player's world to stop
 * the camera short of blocks and keep their last result as debug state.
 * buildFirstPersonCameraDebugLines reads that state along with a ring of up to eight probe lines.
 */
package com.renbevio.pocketmorph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class MorphCameraResolver {
    private static final double VANILLA_PLAYER_WIDTH = 0.60D;
    private static final double VANILLA_PLAYER_HEIGHT = 1.80D;
    private static final double MODEL_VERTICAL_BASE_OFFSET = 0.12D;
    private static final double MODEL_VERTICAL_HEIGHT_FACTOR = 0.05D;
    /**
     * Largest step back from a hit point; a shorter step is used when the hit lies closer to the
     * segment's start.
     */
    private static final double OBSTRUCTION_MARGIN = 0.25D;
    private static final int PROBE_LINE_LIMIT = 8;

    private static final ArrayDeque<String> PROBE_LINES = new ArrayDeque<>();
    /**
     * These hold either a "reset: ..." string or the last result record, and the debug lines print
     * whichever is present.
     */
    private static Object lastFirstPersonObstruction = "none";
    private static Object lastThirdPersonObstruction = "none";
    private static Object lastThirdPersonStabilization = "none";

    private MorphCameraResolver() {
    }

    /**
     * Returns NONE when visuals are missing or disabled, when no body resolves, or when the body
     * is shorter than largeMorphCameraHeightThreshold.
     */
    public static CameraAdjustment resolve(class_742 player) {
        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        if (visuals == null || !visuals.enableLargeMorphCameraAdjustments) {
            return CameraAdjustment.NONE;
        }
        Body body = resolveBody(player);
        if (body == null || body.height() < visuals.largeMorphCameraHeightThreshold) {
            return CameraAdjustment.NONE;
        }
        double anchorHeight = TransformedItemRaycastResolver.resolveAnchorHeight(body.height(), body.eyeHeight());
        // Example: threshold 2.0, height 3.6 and multiplier 0.5 give 0.8, which method_15350 then
        // bounds between 0 and largeMorphCameraMaxDistanceBonus.
        double distanceBonus = class_3532.method_15350(
                (body.height() - visuals.largeMorphCameraHeightThreshold) * visuals.largeMorphCameraZoomMultiplier,
                0.0D,
                visuals.largeMorphCameraMaxDistanceBonus
        );
        return new CameraAdjustment(true, anchorHeight, distanceBonus);
    }

    /**
     * Unlike resolve, this is not gated by enableLargeMorphCameraAdjustments or the height
     * threshold: any resolved body gets it.
     */
    public static FirstPersonAdjustment resolveFirstPerson(class_742 player) {
        Body body = resolveBody(player);
        if (body == null) {
            return FirstPersonAdjustment.NONE;
        }
        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        double configuredForward = visuals == null
                ? PocketMorphConfig.DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET
                : visuals.firstPersonMorphCameraForwardOffset;
        double anchorHeight = TransformedItemRaycastResolver.resolveAnchorHeight(body.height(), body.eyeHeight());
        // The configured value adds only its difference from the default, so leaving it at the
        // default keeps the resolver's offset unchanged; the sum is bounded between 0 and
        // MAX_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET.
        double forwardOffset = class_3532.method_15350(
                TransformedItemRaycastResolver.resolveForwardOffset(body.width(), body.scale(), 0.0D, body.height(), body.species())
                        + configuredForward - PocketMorphConfig.DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET,
                0.0D,
                PocketMorphConfig.MAX_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET
        );
        // Example: height 3.6 gives 0.12 + 3.6 * 0.05 = 0.30 before the bound.
        double modelVerticalOffset = class_3532.method_15350(
                MODEL_VERTICAL_BASE_OFFSET + body.height() * MODEL_VERTICAL_HEIGHT_FACTOR,
                0.0D,
                ThrowOriginResolver.FIRST_PERSON_MODEL_OFFSET_Y_CLAMP
        );
        // Push the body back so the camera never sits behind the front of the model.
        double modelBackwardOffset = class_3532.method_15350(
                body.width() * 0.5D - forwardOffset,
                0.0D,
                ThrowOriginResolver.FIRST_PERSON_MODEL_OFFSET_Z_CLAMP
        );
        return new FirstPersonAdjustment(true, anchorHeight, forwardOffset, body.height(), modelVerticalOffset, modelBackwardOffset);
    }

    public static ThirdPersonObstructionClip resolveThirdPersonObstructionClip(
            class_742 player,
            class_243 anchor,
            class_243 intended,
            class_243 viewDirection
    ) {
        // A null player or a non-finite anchor or intended position makes the clip inactive, with
        // null positions.
        boolean valid = player != null && isFinite(anchor) && isFinite(intended);
        class_3965 hit = valid ? raycast(player, anchor, intended) : null;
        ThirdPersonObstructionClip clip;
        if (!valid) {
            clip = new ThirdPersonObstructionClip(null, false, null, "invalid-input", false, false, "none");
        } else if (hit == null) {
            clip = new ThirdPersonObstructionClip(intended, false, anchor, "clear", true, false, "none");
        } else {
            // viewDirection is used when finite and its method_1027 exceeds 1.0E-6; otherwise the
            // direction comes from anchor and intended.
            class_243 towardAnchor = isFinite(viewDirection) && viewDirection.method_1027() > 1.0E-6D
                    ? viewDirection.method_1029()
                    : anchor.method_1020(intended).method_1029();
            double room = hit.method_17784().method_1022(anchor);
            // The step is the smaller of OBSTRUCTION_MARGIN and room: with room 0.1 the step is
            // 0.1, with room 2.0 it is 0.25.
            class_243 safe = hit.method_17784().method_1019(towardAnchor.method_1021(Math.min(OBSTRUCTION_MARGIN, room)));
            // Only the simple class name of the hit block's method_26204 result is kept, for the
            // debug output.
            String blocker = player.method_37908().method_8320(hit.method_17777()).method_26204().getClass().getSimpleName();
            clip = new ThirdPersonObstructionClip(safe, true, anchor, "blocked", true, true, blocker);
        }
        lastThirdPersonObstruction = clip;
        return clip;
    }

    public static FirstPersonObstructionClip resolveFirstPersonObstructionClip(
            class_742 player,
            class_243 base,
            class_243 desired,
            class_243 fallbackSafeBase,
            class_243 horizontalLook,
            class_243 look
    ) {
        FirstPersonObstructionClip clip;
        if (player == null || !isFinite(base) || !isFinite(desired) || !isFinite(fallbackSafeBase)) {
            clip = new FirstPersonObstructionClip(null, "invalid-input", false, false);
        } else {
            // Two clips in order: first fallbackSafeBase to base, then from the resulting point to
            // desired. A hit on the first segment also shifts where the second one starts.
            class_243 safeBase = clipSegment(player, fallbackSafeBase, base);
            class_243 finalPosition = clipSegment(player, safeBase, desired);
            // These tests rely on clipSegment returning its to argument itself when nothing is
            // hit, so any new vector, even one equal in value, counts as blocked. The anchor is
            // reported in preference to the forward segment when both hit.
            String reason = safeBase != base ? "anchor-blocked" : (finalPosition != desired ? "forward-blocked" : "clear");
            clip = new FirstPersonObstructionClip(finalPosition, reason, true, finalPosition != desired);
        }
        lastFirstPersonObstruction = clip;
        return clip;
    }

    public static boolean cameraUpdateProbeEnabled() {
        return PerfDebugProfiler.isEnabled();
    }

    /**
     * Once eight lines are held, the oldest is dropped before the new one is added.
     */
    public static void recordCameraUpdateProbe(String line) {
        if (PROBE_LINES.size() >= PROBE_LINE_LIMIT) {
            PROBE_LINES.removeFirst();
        }
        PROBE_LINES.addLast(line);
    }

    public static void resetFirstPersonObstructionDebug(String reason) {
        lastFirstPersonObstruction = "reset: " + reason;
    }

    public static void resetThirdPersonObstructionDebug(String reason) {
        lastThirdPersonObstruction = "reset: " + reason;
    }

    public static void recordThirdPersonStabilization(
            String reason,
            double targetDistance,
            double stabilizedDistance,
            boolean outwardWaiting,
            double clearMilliseconds
    ) {
        lastThirdPersonStabilization = new Stabilization(reason, targetDistance, stabilizedDistance, outwardWaiting, clearMilliseconds);
    }

    public static List<String> buildFirstPersonCameraDebugLines(class_310 client) {
        List<String> lines = new ArrayList<>();
        class_742 player = client == null ? null : client.field_1724;
        if (player == null) {
            lines.add("[PocketMorph] camera: no local player");
            return lines;
        }
        lines.add("[PocketMorph] camera body=" + resolveBody(player));
        lines.add("[PocketMorph] camera " + resolveFirstPerson(player));
        lines.add("[PocketMorph] camera " + resolve(player));
        lines.add("[PocketMorph] camera first-person obstruction=" + lastFirstPersonObstruction);
        lines.add("[PocketMorph] camera third-person obstruction=" + lastThirdPersonObstruction);
        lines.add("[PocketMorph] camera third-person stabilization=" + lastThirdPersonStabilization);
        lines.add("[PocketMorph] camera probe enabled=" + cameraUpdateProbeEnabled() + " recent=" + PROBE_LINES.size());
        for (String probe : PROBE_LINES) {
            lines.add("[PocketMorph] camera probe " + probe);
        }
        lines.addAll(TransformedClientBlockHitResolver.buildDebugLines());
        return lines;
    }

    // The local player's server echo is used while it matches the local disguise; otherwise the local state.
    private static @Nullable SyncedDisguiseData resolveState(class_742 player) {
        // Other players always get their synced state as is; the checks below apply only to the
        // local player.
        UUID uuid = player.method_5667();
        SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(uuid);
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || !uuid.equals(client.field_1724.method_5667())) {
            return synced;
        }
        // With no local disguise, the local player has no body, even if a server echo remains.
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return null;
        }
        boolean echoMatches = synced != null && ClientDisguiseSyncManager.isSyncedStateCompatibleWithLocal(synced);
        if (echoMatches && synced.visualDimensionsActive()) {
            return synced;
        }
        SyncedDisguiseData local = SyncedDisguiseData.fromLocal(PocketMorph.DISGUISE_STATE, PocketMorphConfig.getClient(), uuid);
        // Truth table: a compatible echo with visual dimensions wins above; a compatible echo
        // without them is kept when the local state has none either; in every other case the
        // freshly built local state is used.
        return echoMatches && !local.visualDimensionsActive() ? synced : local;
    }

    private static @Nullable Body resolveBody(class_742 player) {
        SyncedDisguiseData state = player == null ? null : resolveState(player);
        if (state == null || state.species() == null || state.species().isBlank()) {
            return null;
        }
        double width;
        double height;
        double eyeHeight;
        // Visual dimensions take priority over hitbox scales; with neither active there is no body
        // and every adjustment is NONE.
        if (state.visualDimensionsActive()) {
            width = state.visualWidth();
            height = state.visualHeight();
            eyeHeight = state.visualEyeHeight();
        } else if (state.hitboxOverrideActive()) {
            // Example: both hitbox scales at 2.0 give width 1.2 and height 3.6, with eye height
            // scaled from VANILLA_PLAYER_EYE_HEIGHT the same way.
            width = VANILLA_PLAYER_WIDTH * state.hitboxWidthScale();
            height = VANILLA_PLAYER_HEIGHT * state.hitboxHeightScale();
            eyeHeight = ThrowOriginResolver.VANILLA_PLAYER_EYE_HEIGHT * state.hitboxHeightScale();
        } else {
            return null;
        }
        // Width is never below 0.60; height and eye height are bounded between 0.10 and
        // MAX_VERTICAL_ANCHOR_HEIGHT by method_15350.
        return new Body(
                state.species(),
                TransformedItemRaycastResolver.resolveRequestedScale(state.properties()),
                Math.max(VANILLA_PLAYER_WIDTH, width),
                class_3532.method_15350(height, 0.10D, ThrowOriginResolver.MAX_VERTICAL_ANCHOR_HEIGHT),
                class_3532.method_15350(eyeHeight, 0.10D, ThrowOriginResolver.MAX_VERTICAL_ANCHOR_HEIGHT)
        );
    }

    /**
     * Returns to itself when the segment is clear. Otherwise it steps back from the hit toward
     * from by the same min(OBSTRUCTION_MARGIN, room) rule as the third-person clip.
     */
    private static class_243 clipSegment(class_742 player, class_243 from, class_243 to) {
        class_3965 hit = raycast(player, from, to);
        if (hit == null) {
            return to;
        }
        double room = hit.method_17784().method_1022(from);
        return hit.method_17784().method_1019(from.method_1020(to).method_1029().method_1021(Math.min(OBSTRUCTION_MARGIN, room)));
    }

    private static @Nullable class_3965 raycast(class_742 player, class_243 from, class_243 to) {
        class_1937 world = player.method_37908();
        // Endpoints closer than the 1.0E-8 method_1025 threshold, or a missing world, count as no
        // hit.
        if (world == null || from.method_1025(to) < 1.0E-8D) {
            return null;
        }
        class_3965 hit = world.method_17742(new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
        ));
        // A result of type field_1333 is reported as null, so callers see only real hits.
        return hit == null || hit.method_17783() == class_239.class_240.field_1333 ? null : hit;
    }

    /**
     * Rejects null and any NaN or infinite component.
     */
    private static boolean isFinite(class_243 vec) {
        return vec != null && Double.isFinite(vec.field_1352) && Double.isFinite(vec.field_1351) && Double.isFinite(vec.field_1350);
    }

    /**
     * NONE is returned when the adjustment does not apply; active is true only for computed
     * adjustments.
     */
    public record CameraAdjustment(boolean active, double anchorHeight, double thirdPersonDistanceBonus) {
        static final CameraAdjustment NONE = new CameraAdjustment(false, 0.0D, 0.0D);
    }

    public record FirstPersonAdjustment(
            boolean active,
            double anchorHeight,
            double forwardOffset,
            double effectiveHeight,
            double modelVerticalOffset,
            double modelBackwardOffset
    ) {
        static final FirstPersonAdjustment NONE = new FirstPersonAdjustment(false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Invalid input gives active false with null positions; a clear path gives active true,
     * clipped false; a hit sets desiredUnsafe, active and clipped, and names the blocker class.
     */
    public record ThirdPersonObstructionClip(
            @Nullable class_243 finalPosition,
            boolean desiredUnsafe,
            @Nullable class_243 anchorPosition,
            String reason,
            boolean active,
            boolean clipped,
            String blockerClass
    ) {
    }

    /**
     * clipped is true whenever the final position is not the desired vector itself, which includes
     * every anchor-blocked case.
     */
    public record FirstPersonObstructionClip(@Nullable class_243 finalPosition, String reason, boolean active, boolean clipped) {
    }

    /**
     * Dimensions here are already bounded, and scale comes from the properties text, not from the
     * size fields.
     */
    private record Body(String species, double scale, double width, double height, double eyeHeight) {
    }

    private record Stabilization(
            String reason,
            double targetDistance,
            double stabilizedDistance,
            boolean outwardWaiting,
            double clearMilliseconds
    ) {
    }
}
