/*
 * Computes a server-side spawn point for a thrown Cobblemon empty Poke Ball, so that the ball
 * leaves from where a disguised player's body appears to look from instead of from the vanilla eye
 * point. resolveThrowOriginDetailed tries each source in turn and stops at the first that yields a
 * result: an active self-battler battle entity, then a preview entity built from the synced
 * species and properties, then synced visual dimensions, then synced hitbox scales, and last
 * species data read by reflection. The preview, visual, hitbox and species-data sources feed
 * shared anchor-height and forward-offset curves, while the battle source uses its own simpler
 * formulas. Each source places a camera base point and sets the origin one block further along the
 * view direction. shouldApply then gates the result, and the two entry points either replace
 * Cobblemon's final position or move the ball entity before it spawns.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4048;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves where Cobblemon should spawn thrown Poke Balls for a disguised player.
 *
 * The origin is computed from Cobblemon's preview/species data or the synced disguise dimensions,
 * and is applied to the EmptyPokeBallEntity position only when the disguise differs enough from
 * the vanilla player shape.
 */
public final class ThrowOriginResolver {
    /**
     * Reference eye height for an undisguised player; anchors that land within MIN_USEFUL_DELTA of
     * it snap to exactly this value, and shouldApply measures anchor drop against it.
     */
    static final double VANILLA_PLAYER_EYE_HEIGHT = 1.62D;
    /**
     * Subtracted from every camera base Y, so the origin sits a little below the resolved anchor,
     * matching the vanilla base built in the debug report.
     */
    static final double VANILLA_THROW_DOWN_BIAS = 0.10D;
    /**
     * Anchor heights closer than this to the vanilla eye height are treated as vanilla, so
     * near-player-sized forms keep a 1.62 anchor.
     */
    private static final double MIN_USEFUL_DELTA = 0.04D;
    /**
     * Requested scales from about 2 upward always apply, whatever the resolved heights are.
     */
    private static final double MANUAL_SCALE_APPLY_THRESHOLD = 1.999D;
    /**
     * A resolved apparent height at or above this applies the origin by itself.
     */
    private static final double LARGE_VISUAL_APPLY_HEIGHT = 2.15D;
    /**
     * An anchor at or above this height applies the origin by itself.
     */
    private static final double LARGE_VISUAL_APPLY_EYE_HEIGHT = 1.95D;
    /**
     * An anchor at least this far below 1.62, that is at or below 1.44, also applies, so short
     * forms move the ball down.
     */
    private static final double SMALL_THROW_ANCHOR_DROP_APPLY_THRESHOLD = 0.18D;
    /**
     * Synced visual dimensions at or below this height always win over the preview entity in
     * shouldPreferSyncedVisualDimensions.
     */
    private static final double LOW_EYE_SYNCED_VISUAL_MAX_HEIGHT = 1.30D;
    /**
     * Absolute height gap between synced visuals and the preview entity that counts as a mismatch.
     */
    private static final double SYNCED_PREVIEW_HEIGHT_MISMATCH = 0.30D;
    /**
     * Absolute eye-height gap that counts as a mismatch.
     */
    private static final double SYNCED_PREVIEW_EYE_MISMATCH = 0.24D;
    /**
     * Absolute width gap that counts as a mismatch.
     */
    private static final double SYNCED_PREVIEW_WIDTH_MISMATCH = 0.40D;
    /**
     * Larger-to-smaller ratio that counts as a mismatch even when the absolute gap is under its
     * threshold.
     */
    private static final double SYNCED_PREVIEW_RATIO_MISMATCH = 1.35D;
    /**
     * Forward offset bounds, applied once before and once after the small-form multiplier.
     */
    private static final double MIN_FORWARD_OFFSET = 0.45D;
    private static final double MAX_FORWARD_OFFSET = 10.50D;
    /**
     * Fixed forward bias added to the 0.15 base in resolveCameraLikeForwardOffset.
     */
    private static final double FIRST_PERSON_BASE_FORWARD_BIAS = 0.275D;
    /**
     * Extra forward distance per block of apparent width beyond 0.80.
     */
    private static final double FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR = 0.16D;
    /**
     * Bounds on the scale compensation term; the low bound lets models with a negative camera Z
     * pull the origin back.
     */
    private static final double FIRST_PERSON_SCALE_FORWARD_MIN = -0.45D;
    private static final double FIRST_PERSON_SCALE_FORWARD_MAX = 10.50D;
    /**
     * Clamp for the model's first-person camera Z offset; package-visible, like the Y clamp below.
     */
    static final double FIRST_PERSON_MODEL_OFFSET_Z_CLAMP = 0.90D;
    static final double FIRST_PERSON_MODEL_OFFSET_Y_CLAMP = 0.60D;
    /**
     * Compact scaled-body limits: the reduction only applies to bodies at most 4 blocks tall and
     * at least 1.35 wide, ramping in between scale 1.5 and 2.0.
     */
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT = 4.00D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH = 1.35D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE = 1.50D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE = 2.00D;
    /**
     * Range of the compact body multiplier; shorter bodies get nearer 0.50, and bodies close to 4
     * blocks get nearer 0.78.
     */
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER = 0.50D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER = 0.78D;
    /**
     * Species in the massive set gain a forward bonus that grows linearly from scale 2 to scale 4.
     */
    private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE = 2.00D;
    private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE = 4.00D;
    private static final double FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS = 3.00D;
    /**
     * Lower bonus cap used only for the "lugia" key.
     */
    private static final double FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS = 1.50D;
    /**
     * Body-profile multipliers for low-body air species at scale 2 or below, at scale 3, and at
     * scale 4 and up, interpolated linearly in between.
     */
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER = 0.48D;
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER = 0.70D;
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER = 0.82D;
    /**
     * For scaled low-body air species, the profile height is at least 1.80 per unit of scale.
     */
    private static final double LOW_BODY_AIR_THROW_ANCHOR_HEIGHT_FLOOR = 1.80D;
    /**
     * Minimum anchor for low-body air species at scale 1 or below.
     */
    private static final double LOW_BODY_AIR_THROW_DEFAULT_ANCHOR_HEIGHT = 1.78D;
    /**
     * Scaled low-body air anchors sit at 84% of the profile height, bounded above by 92%.
     */
    private static final double LOW_BODY_AIR_THROW_SCALED_ANCHOR_VISUAL_FRACTION = 0.84D;
    private static final double LOW_BODY_AIR_THROW_SCALED_ANCHOR_MAX_FRACTION = 0.92D;
    /**
     * Extra forward bonus for the "aerodactyl" key at scales 1, 2, 3 and 4, interpolated linearly
     * between them.
     */
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1 = 0.055D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2 = 0.115D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3 = 0.190D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4 = 0.245D;
    /**
     * Height bands for the small-form forward multiplier: up to 0.66 gives 0.35, below 0.85 gives
     * 0.40, and up to 1.30 gives 0.50.
     */
    private static final double SMALL_FORM_FORWARD_REDUCTION_MAX_HEIGHT = 1.30D;
    private static final double SMALL_FORM_NEAR_ONE_BLOCK_MIN_HEIGHT = 0.85D;
    private static final double SMALL_FORM_TINY_MAX_HEIGHT = 0.66D;
    private static final double SMALL_FORM_FORWARD_REDUCTION_MULTIPLIER = 0.50D;
    private static final double SUB_ONE_BLOCK_FORWARD_REDUCTION_MULTIPLIER = 0.40D;
    private static final double TINY_FORM_FORWARD_REDUCTION_MULTIPLIER = 0.35D;
    /**
     * Scaled short-form pullback is active from scale 1.2; its amount is 0.38 at scale 2, 0.62 at
     * scale 3 and 0.44 from scale 4.
     */
    private static final double SCALED_SHORT_FORM_FORWARD_MIN_SCALE = 1.20D;
    private static final double SCALED_SHORT_FORM_FORWARD_FULL_SCALE = 4.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_AT_FULL_SCALE = 0.44D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE = 2.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT = 0.38D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE = 3.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT = 0.62D;
    /**
     * Inferred base heights up to this value, even though they fall outside the small-form bands,
     * still get the 0.55 multiplier.
     */
    private static final double SCALED_SHORT_FORM_INFERRED_NEAR_SHORT_MAX_HEIGHT = 1.55D;
    private static final double SCALED_SHORT_FORM_NEAR_SHORT_MULTIPLIER = 0.55D;
    /**
     * Floor for the scaled short-form multiplier, so the forward offset never collapses to zero
     * before the final clamp.
     */
    private static final double SCALED_SHORT_FORM_MIN_MULTIPLIER = 0.15D;
    /**
     * Lowest allowed anchor height for every source.
     */
    private static final double MIN_FIRST_PERSON_ANCHOR_HEIGHT = 0.30D;
    /**
     * The anchor starts from 94.8% of apparent height, moves halfway toward the sampled eye
     * height, and is capped at 99.5% of height; a small negative bias lowers it slightly.
     */
    private static final double FIRST_PERSON_STABLE_HEAD_FACTOR = 0.948D;
    private static final double FIRST_PERSON_SAMPLED_HEAD_BLEND = 0.50D;
    private static final double FIRST_PERSON_HEAD_MAX_FACTOR = 0.995D;
    private static final double FIRST_PERSON_EXTRA_UPWARD_BIAS = -0.032D;
    /**
     * Upper clamp for every apparent height, eye height and battle anchor.
     */
    static final double MAX_VERTICAL_ANCHOR_HEIGHT = 18.0D;
    /**
     * Distance along the view direction from the camera base to the returned origin.
     */
    private static final double CAMERA_RAY_SPAWN_DISTANCE = 1.0D;

    /**
     * Species keys, normalized the same way as normalizeSpeciesKey output, whose large-scale
     * forward curve is multiplied by zero, so scaling them adds no curve-based forward push.
     */
    private static final Set<String> HUMAN_LIKE_CAMERA_PROFILE_SPECIES = Set.of(
            "abra", "kadabra", "alakazam",
            "machop", "machoke", "machamp",
            "drowzee", "hypno",
            "hitmonlee", "hitmonchan",
            "mrmime", "jynx", "electabuzz", "magmar", "hitmontop",
            "ralts", "kirlia", "gardevoir",
            "makuhita", "hariyama",
            "sableye", "meditite", "medicham", "volbeat", "illumise", "spinda",
            "cacnea", "cacturne",
            "chimchar", "monferno", "infernape", "torchic", "combusken", "blaziken",
            "buneary", "lopunny",
            "riolu", "lucario",
            "croagunk", "toxicroak", "electivire", "magmortar", "gallade",
            "timburr", "gurdurr", "conkeldurr", "throh", "sawk",
            "gothita", "gothorita", "gothitelle", "elgyem", "beheeyem",
            "mienfoo", "mienshao", "pawniard", "bisharp", "pancham", "pangoro",
            "hawlucha", "scorbunny", "raboot", "cinderace", "toxtricity",
            "clobbopus", "grapploct", "impidimp", "morgrem", "grimmsnarl",
            "perrserker", "indeedee", "sneasler", "tinkatink", "tinkatuff", "tinkaton",
            "charcadet", "armarouge", "ceruledge"
    );

    /**
     * Species that get the raised anchor, forced application and special forward handling.
     */
    private static final Set<String> LOW_BODY_AIR_CAMERA_PROFILE_SPECIES = Set.of(
            "staraptor", "aerodactyl"
    );

    /**
     * Species that get the scale-driven forward bonus and skip the compact-body and short-form
     * reductions.
     */
    private static final Set<String> MASSIVE_MONSTER_FORWARD_BOOST_SPECIES = Set.of(
            "lugia", "groudon", "rayquaza", "kyogre"
    );

    private ThrowOriginResolver() {
    }

    /**
     * Returns the computed origin even when shouldApply would reject it; callers that only want a
     * moved ball use resolveApplicableThrowOrigin.
     */
    public static @Nullable class_243 resolveThrowOrigin(@Nullable class_3222 player) {
        ResolvedOrigin resolved = resolveThrowOriginDetailed(player);
        return resolved == null ? null : resolved.origin();
    }

    public static @Nullable class_243 resolveApplicableThrowOrigin(@Nullable class_3222 player) {
        ResolvedOrigin resolved = resolveThrowOriginDetailed(player);
        return shouldApply(resolved) ? resolved.origin() : null;
    }

    /**
     * Builds a single-line diagnostic string from the synced disguise fields and the resolved
     * origin, and compares the camera base with the vanilla throw base.
     */
    public static String buildServerDebugReport(@Nullable class_3222 player) {
        if (player == null) {
            return "[PocketMorph] camera server/throw: player unavailable";
        }

        // The synced data is fetched separately here for printing; resolveThrowOriginDetailed
        // looks it up again on its own.
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        ResolvedOrigin resolved = resolveThrowOriginDetailed(player);
        StringBuilder out = new StringBuilder();
        out.append("[PocketMorph] camera server/throw: player=").append(player.method_7334().getName());

        if (synced == null) {
            out.append(" synced=<none> resolved=<none>");
            return out.toString();
        }

        out.append(" species=").append(synced.species());
        out.append(" properties=").append(synced.properties() == null || synced.properties().isBlank()
                ? "<none>"
                : synced.properties());
        out.append(String.format(Locale.ROOT,
                " visualActive=%s visualW=%.4f visualH=%.4f visualEye=%.4f hitboxActive=%s hitboxWScale=%.4f hitboxHScale=%.4f",
                synced.visualDimensionsActive(),
                synced.visualWidth(),
                synced.visualHeight(),
                synced.visualEyeHeight(),
                synced.hitboxOverrideActive(),
                synced.hitboxWidthScale(),
                synced.hitboxHeightScale()));

        if (resolved == null) {
            out.append(" resolved=<none>");
            return out.toString();
        }

        // Rebuilds the vanilla throw base, which is the feet position plus 1.62 minus 0.10, so the
        // delta shows how far the disguise moved it.
        class_243 vanillaBase = new class_243(
                player.method_23317(),
                player.method_23318() + VANILLA_PLAYER_EYE_HEIGHT - VANILLA_THROW_DOWN_BIAS,
                player.method_23321()
        );
        // With no camera base, the delta falls back to the zero vector.
        class_243 delta = resolved.cameraBase() == null ? class_243.field_1353 : resolved.cameraBase().method_1020(vanillaBase);
        out.append(String.format(Locale.ROOT,
                " source=%s apply=%s requestedScale=%.4f apparentH=%.4f apparentEye=%.4f anchorH=%.4f cameraBase=%s origin=%s deltaFromVanillaBase=(%.4f,%.4f,%.4f)",
                resolved.source(),
                shouldApply(resolved),
                resolved.requestedScale(),
                resolved.apparentHeight(),
                resolved.apparentEyeHeight(),
                resolved.anchorHeight(),
                formatVec(resolved.cameraBase()),
                formatVec(resolved.origin()),
                delta.field_1352,
                delta.field_1351,
                delta.field_1350));
        return out.toString();
    }

    /**
     * Replaces Cobblemon's computed position with the resolved origin only when shouldApply
     * accepts it; otherwise the incoming position comes back unchanged, and a null position stays
     * null.
     */
    public static @Nullable class_243 adjustCobblemonFinalSetPos(@Nullable class_243 cobblemonPosition,
                                                                 @Nullable class_3222 player) {
        if (cobblemonPosition == null) {
            return null;
        }

        ResolvedOrigin resolved = resolveThrowOriginDetailed(player);
        if (!shouldApply(resolved)) {
            debugSkip(player, resolved, cobblemonPosition, "finalSetPos");
            return cobblemonPosition;
        }

        debugApply(player, resolved, cobblemonPosition, "finalSetPos");
        return resolved.origin();
    }

    /**
     * Moves a Cobblemon empty Poke Ball to the resolved origin before it spawns, and returns true
     * only when the ball was actually moved.
     */
    public static boolean alignPokeBallBeforeSpawn(@Nullable class_1297 ballEntity,
                                                   @Nullable class_3222 player) {
        if (ballEntity == null || player == null || ballEntity.method_37908() == null || ballEntity.method_37908().method_8608()) {
            return false;
        }
        // Only the exact EmptyPokeBallEntity class is adjusted; every other entity returns false
        // untouched.
        if (!isCobblemonEmptyPokeBall(ballEntity)) {
            return false;
        }

        ResolvedOrigin resolved = resolveThrowOriginDetailed(player);
        if (!shouldApply(resolved)) {
            debugSkip(player, resolved, ballEntity.method_19538(), "beforeSpawn");
            return false;
        }

        class_243 resolvedOrigin = resolved.origin();
        debugApply(player, resolved, ballEntity.method_19538(), "beforeSpawn");
        // A squared distance under 1e-8, that is closer than 0.0001 blocks, needs no move, so the
        // method reports false.
        if (ballEntity.method_19538().method_1025(resolvedOrigin) < 0.00000001D) {
            return false;
        }

        // After setting the current position, both stored sets of previous coordinates are
        // overwritten with the same point, so nothing derived from earlier coordinates starts from
        // the old spawn location.
        ballEntity.method_5814(resolvedOrigin.field_1352, resolvedOrigin.field_1351, resolvedOrigin.field_1350);
        ballEntity.field_6014 = resolvedOrigin.field_1352;
        ballEntity.field_6036 = resolvedOrigin.field_1351;
        ballEntity.field_5969 = resolvedOrigin.field_1350;
        ballEntity.field_6038 = resolvedOrigin.field_1352;
        ballEntity.field_5971 = resolvedOrigin.field_1351;
        ballEntity.field_5989 = resolvedOrigin.field_1350;
        return true;
    }

    /**
     * Rejects null or non-finite results; otherwise any one of five triggers applies the origin. A
     * vanilla-like form of height 1.8 and eye height 1.62 at scale 1 gets an anchor of 1.655,
     * which snaps to 1.62, so it fails every trigger and is left alone. A one-block form gets an
     * anchor of 0.867, which is 0.75 below 1.62, so it applies.
     */
    static boolean shouldApply(@Nullable ResolvedOrigin resolved) {
        return resolved != null
                && resolved.isFinite()
                && (resolved.requestedScale() >= MANUAL_SCALE_APPLY_THRESHOLD
                || resolved.forceApply()
                || resolved.apparentHeight() >= LARGE_VISUAL_APPLY_HEIGHT
                || resolved.anchorHeight() >= LARGE_VISUAL_APPLY_EYE_HEIGHT
                || VANILLA_PLAYER_EYE_HEIGHT - resolved.anchorHeight() >= SMALL_THROW_ANCHOR_DROP_APPLY_THRESHOLD);
    }

    /**
     * Tries each source in order and returns the first usable result; any failure inside the
     * preview path drops to the synced visual, synced hitbox and species-data fallbacks, in that
     * order.
     */
    static @Nullable ResolvedOrigin resolveThrowOriginDetailed(@Nullable class_3222 player) {
        if (player == null) {
            return null;
        }

        // An active battle camera overrides the disguise entirely and is checked before the synced
        // data is read.
        ResolvedOrigin battleCameraOrigin = resolveSelfBattlerBattleCameraThrowOrigin(player);
        if (battleCameraOrigin != null) {
            return battleCameraOrigin;
        }

        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        if (synced == null || synced.species() == null || synced.species().isBlank()) {
            return null;
        }

        // Declared outside the try block, so the finally block can deactivate whatever preview was
        // built, even when a later step throws.
        Object previewObject = null;
        try {
            CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(
                    synced.species(),
                    synced.properties(),
                    player.method_37908()
            );

            previewObject = preview.previewObject();
            // A preview that is not an entity gives no dimensions to sample, so the fallback chain
            // runs instead.
            if (!(previewObject instanceof class_1297 previewEntity)) {
                ResolvedOrigin visualFallback = resolveThrowOriginFromSyncedVisualDimensions(player, synced);
                if (visualFallback != null) {
                    return visualFallback;
                }
                ResolvedOrigin syncedFallback = resolveThrowOriginFromSyncedDimensions(player, synced);
                return syncedFallback != null
                        ? syncedFallback
                        : resolveThrowOriginFromSpeciesData(player, synced);
            }

            double sampledEyeHeight = sampleStandingEyeHeight(previewEntity);
            double previewHeight = previewEntity.method_17682();
            double previewWidth = previewEntity.method_17681();
            // Without a positive eye height the preview is unusable for anchoring, so the same
            // fallback chain runs.
            if (!Double.isFinite(sampledEyeHeight) || sampledEyeHeight <= 0.0D) {
                ResolvedOrigin visualFallback = resolveThrowOriginFromSyncedVisualDimensions(player, synced);
                if (visualFallback != null) {
                    return visualFallback;
                }
                ResolvedOrigin syncedFallback = resolveThrowOriginFromSyncedDimensions(player, synced);
                return syncedFallback != null
                        ? syncedFallback
                        : resolveThrowOriginFromSpeciesData(player, synced);
            }

            // Derives a missing height from the eye height, which is taken as 85% of body height:
            // an eye height of 1.7 gives a height of 2.0, with a floor of 0.10.
            if (!Double.isFinite(previewHeight) || previewHeight <= 0.0D) {
                previewHeight = Math.max(0.10D, sampledEyeHeight / 0.85D);
            }

            if (!Double.isFinite(previewWidth) || previewWidth <= 0.0D) {
                previewWidth = 0.60D;
            }

            // A null or non-finite scale means 1.0, and any parsed scale is floored at 0.05.
            ResolvedDisguiseProperties parsed = ResolvedDisguiseProperties.from(synced.properties());
            double requestedScale = parsed.scale() == null || !Float.isFinite(parsed.scale())
                    ? 1.0D
                    : Math.max(0.05D, parsed.scale().floatValue());

            // Synced visual dimensions win when they are compact or disagree materially with the
            // preview, so the client-reported shape overrides a mismatched preview.
            ResolvedOrigin syncedVisual = resolveThrowOriginFromSyncedVisualDimensions(player, synced);
            if (syncedVisual != null && shouldPreferSyncedVisualDimensions(
                    synced,
                    previewHeight,
                    sampledEyeHeight,
                    previewWidth
            )) {
                return syncedVisual;
            }

            // Use the preview entity's dimensions directly; only soft bounds guard against bad/sentinel data.
            double apparentHeight = clamp(previewHeight, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
            double apparentEyeHeight = clamp(sampledEyeHeight, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
            double apparentWidth = Math.max(previewWidth, 0.60D);
            // The model's own first-person camera Y offset is added into the anchor, within ±0.60.
            double modelCameraOffsetY = resolveModelFirstPersonCameraOffsetY(previewEntity);

            double anchorHeight = resolveCameraLikeAnchorHeight(
                    apparentHeight,
                    apparentEyeHeight,
                    modelCameraOffsetY
            );
            // Low-body air species can only raise the anchor here, never lower it.
            anchorHeight = applyLowBodyAirThrowAnchorProfile(
                    anchorHeight,
                    requestedScale,
                    apparentHeight,
                    synced.species()
            );
            // Anchors within 0.04 of 1.62, or non-finite ones, become exactly 1.62; the max with
            // 0.30 never changes that value.
            if (!Double.isFinite(anchorHeight) || Math.abs(anchorHeight - VANILLA_PLAYER_EYE_HEIGHT) < MIN_USEFUL_DELTA) {
                anchorHeight = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, VANILLA_PLAYER_EYE_HEIGHT);
            }

            // A missing, non-finite or near-zero view vector falls back to the zero vector, which
            // makes the ray step add nothing, so the origin equals the camera base.
            class_243 look = player.method_5828(1.0F);
            if (look == null || !Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350) || look.method_1027() < 1.0E-8D) {
                look = class_243.field_1353;
            } else {
                look = look.method_1029();
            }

            // The forward offset moves only horizontally; when looking straight up or down, the
            // heading is rebuilt from the yaw angle in radians, and as a last resort there is no
            // horizontal shift at all.
            class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
            if (horizontalLook.method_1027() > 1.0E-8D) {
                horizontalLook = horizontalLook.method_1029();
            } else {
                float yawRadians = (float) (player.method_36454() * (Math.PI / 180.0D));
                horizontalLook = new class_243(-class_3532.method_15374(yawRadians), 0.0D, class_3532.method_15362(yawRadians));
                if (horizontalLook.method_1027() > 1.0E-8D) {
                    horizontalLook = horizontalLook.method_1029();
                } else {
                    horizontalLook = class_243.field_1353;
                }
            }

            // The model's camera Z offset, within ±0.90, feeds the forward compensation.
            double modelCameraOffsetZ = resolveModelFirstPersonCameraOffsetZ(previewEntity);
            double forwardOffset = resolveCameraLikeForwardOffset(
                    requestedScale,
                    apparentHeight,
                    apparentWidth,
                    modelCameraOffsetZ,
                    synced.species()
            );
            // Low-body air species always apply, even when none of the size triggers in
            // shouldApply fire.
            boolean forceApply = isLowBodyAirCameraProfileSpecies(synced.species());

            class_243 cameraBase = new class_243(
                    player.method_23317() + horizontalLook.field_1352 * forwardOffset,
                    player.method_23318() + anchorHeight - VANILLA_THROW_DOWN_BIAS,
                    player.method_23321() + horizontalLook.field_1350 * forwardOffset
            );

            // The origin sits one block from the camera base along the full view direction, so
            // pitch moves it vertically as well.
            class_243 origin = cameraBase.method_1019(look.method_1021(CAMERA_RAY_SPAWN_DISTANCE));
            return new ResolvedOrigin(
                    origin,
                    cameraBase,
                    look,
                    requestedScale,
                    apparentHeight,
                    apparentEyeHeight,
                    anchorHeight,
                    "previewEntity",
                    forceApply
            );
        } catch (Throwable ignored) {
            ResolvedOrigin visualFallback = resolveThrowOriginFromSyncedVisualDimensions(player, synced);
            if (visualFallback != null) {
                return visualFallback;
            }
            ResolvedOrigin syncedFallback = resolveThrowOriginFromSyncedDimensions(player, synced);
            return syncedFallback != null
                    ? syncedFallback
                    : resolveThrowOriginFromSpeciesData(player, synced);
        } finally {
            // Runs on every exit path after a preview object exists, including the early fallback
            // returns.
            if (previewObject != null) {
                CobblemonVisualResolver.deactivatePreviewEntity(previewObject);
            }
        }
    }


    /**
     * Anchors to the active self-battler entity instead of the player: the anchor is 62% of its
     * height with a floor of 0.55, and the forward offset is 0.25 plus 0.42 per block of width,
     * kept within 0.35 to 1.65. A 2-block-tall entity that is 1 block wide gives an anchor of 1.24
     * and a forward offset of 0.67.
     */
    private static @Nullable ResolvedOrigin resolveSelfBattlerBattleCameraThrowOrigin(class_3222 player) {
        if (player == null || !SelfBattlerManager.isBattleCameraActiveFor(player)) {
            return null;
        }

        class_1297 entity = SelfBattlerManager.resolveActiveSelfBattlerBattleEntity(player);
        if (entity == null || !entity.method_5805()) {
            return null;
        }

        class_243 look = player.method_5828(1.0F);
        if (look == null || !Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350) || look.method_1027() < 1.0E-8D) {
            look = class_243.field_1353;
        } else {
            look = look.method_1029();
        }

        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0E-8D) {
            horizontalLook = horizontalLook.method_1029();
        } else {
            float yawRadians = (float) (player.method_36454() * (Math.PI / 180.0D));
            horizontalLook = new class_243(-class_3532.method_15374(yawRadians), 0.0D, class_3532.method_15362(yawRadians));
            if (horizontalLook.method_1027() > 1.0E-8D) {
                horizontalLook = horizontalLook.method_1029();
            } else {
                horizontalLook = class_243.field_1353;
            }
        }

        double apparentHeight = clamp(entity.method_17682(), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        // Living entities supply their eye height for their current pose; any other entity is
        // assumed to have its eye at 85% of its height.
        double apparentEyeHeight = entity instanceof class_1309 living
                ? clamp(living.method_18381(living.method_18376()), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT)
                : clamp(apparentHeight * 0.85D, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        double apparentWidth = Math.max(0.35D, entity.method_17681());
        double anchorHeight = clamp(Math.max(0.55D, apparentHeight * 0.62D), MIN_FIRST_PERSON_ANCHOR_HEIGHT, MAX_VERTICAL_ANCHOR_HEIGHT);
        double forwardOffset = clamp(0.25D + apparentWidth * 0.42D, 0.35D, 1.65D);

        class_243 cameraBase = new class_243(
                entity.method_23317() + horizontalLook.field_1352 * forwardOffset,
                entity.method_23318() + anchorHeight - VANILLA_THROW_DOWN_BIAS,
                entity.method_23321() + horizontalLook.field_1350 * forwardOffset
        );
        class_243 origin = cameraBase.method_1019(look.method_1021(CAMERA_RAY_SPAWN_DISTANCE));
        // Scale is reported as 1.0 and forceApply is true, so shouldApply accepts any finite
        // battle result.
        return new ResolvedOrigin(
                origin,
                cameraBase,
                look,
                1.0D,
                apparentHeight,
                apparentEyeHeight,
                anchorHeight,
                "selfBattlerBattleCameraEntity",
                true
        );
    }

    /**
     * Decides whether active synced visual dimensions override the preview entity; invalid synced
     * values never win, compact ones at or below 1.30 always win, and otherwise a material
     * mismatch in height, eye height or width decides.
     */
    private static boolean shouldPreferSyncedVisualDimensions(SyncedDisguiseData synced,
                                                              double previewHeight,
                                                              double previewEyeHeight,
                                                              double previewWidth) {
        if (synced == null || !synced.visualDimensionsActive()) {
            return false;
        }

        double syncedHeight = synced.visualHeight();
        double syncedEye = synced.visualEyeHeight();
        double syncedWidth = synced.visualWidth();
        if (!Double.isFinite(syncedHeight) || syncedHeight <= 0.0D
                || !Double.isFinite(syncedEye) || syncedEye <= 0.0D
                || !Double.isFinite(syncedWidth) || syncedWidth <= 0.0D) {
            return false;
        }

        // Compact visuals always prefer the synced visual dimensions over the preview entity.
        if (syncedHeight <= LOW_EYE_SYNCED_VISUAL_MAX_HEIGHT) {
            return true;
        }

        if (materiallyDifferent(syncedHeight, previewHeight, SYNCED_PREVIEW_HEIGHT_MISMATCH)) {
            return true;
        }
        if (materiallyDifferent(syncedEye, previewEyeHeight, SYNCED_PREVIEW_EYE_MISMATCH)) {
            return true;
        }
        return materiallyDifferent(syncedWidth, previewWidth, SYNCED_PREVIEW_WIDTH_MISMATCH);
    }

    /**
     * True when either value is invalid, the absolute gap reaches the threshold, or the ratio
     * reaches 1.35. With a threshold of 0.30, the pair 2.0 and 2.2 is not different (a gap of 0.2
     * and a ratio of 1.1), but the pair 0.5 and 0.7 is, by ratio 1.4.
     */
    private static boolean materiallyDifferent(double first, double second, double absoluteThreshold) {
        if (!Double.isFinite(first) || first <= 0.0D || !Double.isFinite(second) || second <= 0.0D) {
            return true;
        }
        if (Math.abs(first - second) >= absoluteThreshold) {
            return true;
        }
        double smaller = Math.min(first, second);
        double larger = Math.max(first, second);
        return smaller > 0.0D && (larger / smaller) >= SYNCED_PREVIEW_RATIO_MISMATCH;
    }

    /**
     * Uses the client-synced visual size directly; the model camera offsets are zero because no
     * model is inspected on this path.
     */
    private static @Nullable ResolvedOrigin resolveThrowOriginFromSyncedVisualDimensions(class_3222 player,
                                                                                        SyncedDisguiseData synced) {
        if (player == null || synced == null || !synced.visualDimensionsActive()) {
            return null;
        }

        ResolvedDisguiseProperties parsed = ResolvedDisguiseProperties.from(synced.properties());
        double requestedScale = parsed.scale() == null || !Float.isFinite(parsed.scale())
                ? 1.0D
                : Math.max(0.05D, parsed.scale().floatValue());

        // Only the height values are clamped to the 0.10 to 18 range here; width is only floored
        // at 0.60, and resolveThrowOriginFromKnownDimensions rejects any non-finite values.
        double apparentHeight = clamp(synced.visualHeight(), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        double apparentEyeHeight = clamp(synced.visualEyeHeight(), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        double apparentWidth = Math.max(synced.visualWidth(), 0.60D);
        return resolveThrowOriginFromKnownDimensions(
                player,
                requestedScale,
                apparentHeight,
                apparentEyeHeight,
                apparentWidth,
                0.0D,
                0.0D,
                synced.species(),
                "syncedVisualPreview"
        );
    }

    /**
     * Derives dimensions from the hitbox override scales applied to the vanilla 1.8 by 0.6 player
     * box. A height scale of 2 gives an apparent height of 3.6 and an eye height of 3.24.
     */
    private static @Nullable ResolvedOrigin resolveThrowOriginFromSyncedDimensions(class_3222 player,
                                                                                  SyncedDisguiseData synced) {
        if (player == null || synced == null || !synced.hitboxOverrideActive()) {
            return null;
        }

        ResolvedDisguiseProperties parsed = ResolvedDisguiseProperties.from(synced.properties());
        double requestedScale = parsed.scale() == null || !Float.isFinite(parsed.scale())
                ? 1.0D
                : Math.max(0.05D, parsed.scale().floatValue());

        double apparentHeight = clamp(1.8D * Math.max(0.05D, synced.hitboxHeightScale()), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        double apparentEyeHeight = clamp(VANILLA_PLAYER_EYE_HEIGHT * Math.max(0.05D, synced.hitboxHeightScale()), 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        // Width never drops below the vanilla 0.60, so narrowing scales leave it unchanged.
        double apparentWidth = Math.max(0.60D * Math.max(0.05D, synced.hitboxWidthScale()), 0.60D);
        return resolveThrowOriginFromKnownDimensions(
                player,
                requestedScale,
                apparentHeight,
                apparentEyeHeight,
                apparentWidth,
                0.0D,
                0.0D,
                synced.species(),
                "syncedHitbox"
        );
    }

    /**
     * Last fallback, which reads hitbox data from the species or form objects by reflection; any
     * failure or unusable profile returns null.
     */
    private static @Nullable ResolvedOrigin resolveThrowOriginFromSpeciesData(class_3222 player,
                                                                               SyncedDisguiseData synced) {
        if (player == null || synced == null || synced.species() == null || synced.species().isBlank()) {
            return null;
        }

        try {
            Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(synced.species()).orElse(null);
            if (speciesHandle == null) {
                return null;
            }

            ResolvedDisguiseProperties parsed = ResolvedDisguiseProperties.from(synced.properties());
            double requestedScale = parsed.scale() == null || !Float.isFinite(parsed.scale())
                    ? 1.0D
                    : Math.max(0.05D, parsed.scale().floatValue());

            // The standard form's profile serves as the bound for oversized form data.
            Object standardForm = invokeZero(speciesHandle, "getStandardForm");
            DimensionProfile standardProfile = resolveDimensionProfile(standardForm != null ? standardForm : speciesHandle);

            Object formHandle = resolveFormHandle(speciesHandle, synced.properties());
            Object dimensionsSource = formHandle != null ? formHandle : (standardForm != null ? standardForm : speciesHandle);
            DimensionProfile formProfile = resolveDimensionProfile(dimensionsSource);
            // When the chosen form exposes no profile at all, the species object itself is tried.
            if (formProfile == null && formHandle != null) {
                formProfile = resolveDimensionProfile(speciesHandle);
            }

            // Fall back to the standard-form profile when the form's data is much larger than it.
            DimensionProfile selectedProfile = selectBoundedDataProfile(formProfile, standardProfile);
            if (selectedProfile == null || !selectedProfile.isUsable()) {
                return null;
            }

            double baseHeight = selectedProfile.height();
            double baseEyeHeight = selectedProfile.eyeHeight();
            double baseWidth = selectedProfile.width();

            // Cap tall, narrow forms so the throw anchor stays bounded.
            if (baseHeight > 4.25D && selectedProfile.width() <= 2.5D) {
                double ratio = 3.25D / baseHeight;
                baseHeight = 3.25D;
                baseEyeHeight = Math.max(0.10D, baseEyeHeight * ratio);
                baseWidth = Math.max(0.60D, baseWidth * Math.sqrt(ratio));
            }

            // Species data is unscaled, so the requested scale is multiplied in here before the
            // shared calculation.
            double apparentHeight = clamp(baseHeight * requestedScale, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
            double apparentEyeHeight = clamp(baseEyeHeight * requestedScale, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
            double apparentWidth = Math.max(baseWidth * requestedScale, 0.60D);
            // The source label records whether the standard or form profile was used, as shown in
            // the debug report.
            String source = selectedProfile == standardProfile ? "dataStandardHitbox" : "dataFormHitbox";
            return resolveThrowOriginFromKnownDimensions(
                    player,
                    requestedScale,
                    apparentHeight,
                    apparentEyeHeight,
                    apparentWidth,
                    0.0D,
                    0.0D,
                    synced.species(),
                    source
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the form profile unless it is unusable, or more than 1.35 times taller or 1.50 times
     * wider than the standard form. A form 3.0 tall against a standard 2.0 has a ratio of 1.5, so
     * the standard profile is returned.
     */
    private static @Nullable DimensionProfile selectBoundedDataProfile(@Nullable DimensionProfile formProfile,
                                                                      @Nullable DimensionProfile standardProfile) {
        boolean formUsable = formProfile != null && formProfile.isUsable();
        boolean standardUsable = standardProfile != null && standardProfile.isUsable();
        if (!formUsable) {
            return standardUsable ? standardProfile : null;
        }
        if (!standardUsable) {
            return formProfile;
        }

        // Dividing by at least 0.10 keeps a tiny standard height from producing a huge ratio.
        double heightRatio = formProfile.height() / Math.max(0.10D, standardProfile.height());
        double widthRatio = formProfile.width() / Math.max(0.10D, standardProfile.width());
        if ((Double.isFinite(heightRatio) && heightRatio > 1.35D)
                || (Double.isFinite(widthRatio) && widthRatio > 1.50D)) {
            return standardProfile;
        }
        return formProfile;
    }

    /**
     * Shared path for every dimension-only source: it validates the inputs, then runs the same
     * anchor, snap, heading and forward steps as the preview path.
     */
    private static @Nullable ResolvedOrigin resolveThrowOriginFromKnownDimensions(class_3222 player,
                                                                                  double requestedScale,
                                                                                  double apparentHeight,
                                                                                  double apparentEyeHeight,
                                                                                  double apparentWidth,
                                                                                  double modelCameraOffsetY,
                                                                                  double modelCameraOffsetZ,
                                                                                  String species,
                                                                                  String source) {
        // Non-positive or non-finite dimensions return null, so the next source in the chain is
        // tried.
        if (player == null
                || !Double.isFinite(apparentHeight)
                || !Double.isFinite(apparentEyeHeight)
                || !Double.isFinite(apparentWidth)
                || apparentHeight <= 0.0D
                || apparentEyeHeight <= 0.0D
                || apparentWidth <= 0.0D) {
            return null;
        }

        apparentHeight = clamp(apparentHeight, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        apparentEyeHeight = clamp(apparentEyeHeight, 0.10D, MAX_VERTICAL_ANCHOR_HEIGHT);
        apparentWidth = Math.max(apparentWidth, 0.60D);

        double anchorHeight = resolveCameraLikeAnchorHeight(
                apparentHeight,
                apparentEyeHeight,
                modelCameraOffsetY
        );
        anchorHeight = applyLowBodyAirThrowAnchorProfile(
                anchorHeight,
                requestedScale,
                apparentHeight,
                species
        );
        if (!Double.isFinite(anchorHeight) || Math.abs(anchorHeight - VANILLA_PLAYER_EYE_HEIGHT) < MIN_USEFUL_DELTA) {
            anchorHeight = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, VANILLA_PLAYER_EYE_HEIGHT);
        }

        class_243 look = player.method_5828(1.0F);
        if (look == null || !Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350) || look.method_1027() < 1.0E-8D) {
            look = class_243.field_1353;
        } else {
            look = look.method_1029();
        }

        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0E-8D) {
            horizontalLook = horizontalLook.method_1029();
        } else {
            float yawRadians = (float) (player.method_36454() * (Math.PI / 180.0D));
            horizontalLook = new class_243(-class_3532.method_15374(yawRadians), 0.0D, class_3532.method_15362(yawRadians));
            if (horizontalLook.method_1027() > 1.0E-8D) {
                horizontalLook = horizontalLook.method_1029();
            } else {
                horizontalLook = class_243.field_1353;
            }
        }

        double forwardOffset = resolveCameraLikeForwardOffset(
                requestedScale,
                apparentHeight,
                apparentWidth,
                modelCameraOffsetZ,
                species
        );
        boolean forceApply = isLowBodyAirCameraProfileSpecies(species);
        class_243 cameraBase = new class_243(
                player.method_23317() + horizontalLook.field_1352 * forwardOffset,
                player.method_23318() + anchorHeight - VANILLA_THROW_DOWN_BIAS,
                player.method_23321() + horizontalLook.field_1350 * forwardOffset
        );
        class_243 origin = cameraBase.method_1019(look.method_1021(CAMERA_RAY_SPAWN_DISTANCE));
        return new ResolvedOrigin(
                origin,
                cameraBase,
                look,
                requestedScale,
                apparentHeight,
                apparentEyeHeight,
                anchorHeight,
                source,
                forceApply
        );
    }

    /**
     * Looks up a form named in the properties through a name lookup, then a showdown-id lookup,
     * then a loose scan of the forms collection; with no match, or no form given, it returns the
     * standard form or the species itself.
     */
    private static @Nullable Object resolveFormHandle(Object speciesHandle, @Nullable String properties) {
        if (speciesHandle == null) {
            return null;
        }

        ResolvedDisguiseProperties parsed = ResolvedDisguiseProperties.from(properties);
        if (parsed.form() != null && !parsed.form().isBlank()) {
            Object named = invokeOneString(speciesHandle, "getFormByName", parsed.form());
            if (named == null) {
                named = invokeOneString(speciesHandle, "getFormByShowdownId", parsed.form());
            }
            if (named == null) {
                named = findMatchingFormInCollection(speciesHandle, parsed.form());
            }
            if (named != null) {
                return named;
            }
        }

        Object standard = invokeZero(speciesHandle, "getStandardForm");
        return standard != null ? standard : speciesHandle;
    }

    /**
     * Scans the species' forms for one whose name or showdown id matches after loose
     * normalization; with no iterable forms or a blank name, it returns null.
     */
    private static @Nullable Object findMatchingFormInCollection(Object speciesHandle, String formName) {
        Object forms = invokeZero(speciesHandle, "getForms");
        if (!(forms instanceof Iterable<?> iterable)) {
            return null;
        }
        String desired = normalizeLoose(formName);
        if (desired == null) {
            return null;
        }
        for (Object form : iterable) {
            // Each candidate accessor is called reflectively as a public no-argument method; one
            // that is missing gives null and is skipped.
            for (String getter : List.of("getName", "showdownId", "getShowdownId")) {
                Object value = getter.equals("showdownId") ? invokeZero(form, getter) : invokeZero(form, getter);
                String normalized = normalizeLoose(value == null ? null : String.valueOf(value));
                if (normalized != null && normalized.equals(desired)) {
                    return form;
                }
            }
        }
        return null;
    }

    /**
     * Builds a width, height and eye height from a species or form object. A hitbox object fills
     * all three, a standing-eye accessor overrides the eye height, and a raw height accessor fills
     * a missing height.
     */
    private static @Nullable DimensionProfile resolveDimensionProfile(Object source) {
        if (source == null) {
            return null;
        }

        double width = Double.NaN;
        double height = Double.NaN;
        double eyeHeight = Double.NaN;

        Object hitbox = invokeZero(source, "getHitbox");
        // A typed dimensions object is read directly; any other hitbox object is read through
        // width, height and eyeHeight accessors.
        if (hitbox instanceof class_4048 dimensions) {
            width = dimensions.comp_2185();
            height = dimensions.comp_2186();
            eyeHeight = dimensions.comp_2187();
        } else if (hitbox != null) {
            Double reflectedWidth = invokeDouble(hitbox, "width");
            Double reflectedHeight = invokeDouble(hitbox, "height");
            Double reflectedEye = invokeDouble(hitbox, "eyeHeight");
            if (reflectedWidth != null) {
                width = reflectedWidth.doubleValue();
            }
            if (reflectedHeight != null) {
                height = reflectedHeight.doubleValue();
            }
            if (reflectedEye != null) {
                eyeHeight = reflectedEye.doubleValue();
            }
        }

        Double standingEye = invokeDouble(source, "getStandingEyeHeight");
        if (standingEye != null && Double.isFinite(standingEye) && standingEye > 0.0D) {
            eyeHeight = standingEye.doubleValue();
        }

        if (!Double.isFinite(height) || height <= 0.0D) {
            Double rawHeight = invokeDouble(source, "getHeight");
            if (rawHeight != null && Double.isFinite(rawHeight) && rawHeight > 0.0D) {
                height = rawHeight.doubleValue();
            }
        }

        // Missing width defaults to 35% of the height with a floor of 0.6, and missing eye height
        // defaults to 85% of it. If the height itself is still NaN, both stay NaN, because
        // Math.max propagates NaN, and isUsable rejects the profile.
        if (!Double.isFinite(width) || width <= 0.0D) {
            width = Math.max(0.6D, height * 0.35D);
        }
        if (!Double.isFinite(eyeHeight) || eyeHeight <= 0.0D) {
            eyeHeight = Math.max(0.10D, height * 0.85D);
        }

        return new DimensionProfile(width, height, eyeHeight);
    }

    private static void debugApply(@Nullable class_3222 player,
                                   @Nullable ResolvedOrigin resolved,
                                   @Nullable class_243 original,
                                   String hook) {
        // Intentionally empty.
    }

    private static void debugSkip(@Nullable class_3222 player,
                                  @Nullable ResolvedOrigin resolved,
                                  @Nullable class_243 original,
                                  String hook) {
        // Intentionally empty.
    }

    /**
     * Raises the anchor for low-body air species. Above scale 1, it uses 84% of the larger of the
     * apparent height and 1.80 × scale: at scale 2 with an apparent height of 2.5, the profile
     * height is 3.6 and the anchor becomes at least 3.024. At scale 1 or below, the anchor is at
     * least 1.78.
     */
    private static double applyLowBodyAirThrowAnchorProfile(double anchorHeight,
                                                            double requestedScale,
                                                            double apparentHeight,
                                                            String species) {
        if (!isLowBodyAirCameraProfileSpecies(species) || !Double.isFinite(requestedScale)) {
            return anchorHeight;
        }

        if (requestedScale > 1.0001D) {
            double profileHeight = Math.max(apparentHeight, LOW_BODY_AIR_THROW_ANCHOR_HEIGHT_FLOOR * requestedScale);
            double profiledAnchor = clamp(
                    profileHeight * LOW_BODY_AIR_THROW_SCALED_ANCHOR_VISUAL_FRACTION,
                    MIN_FIRST_PERSON_ANCHOR_HEIGHT,
                    profileHeight * LOW_BODY_AIR_THROW_SCALED_ANCHOR_MAX_FRACTION
            );
            return Math.max(anchorHeight, profiledAnchor);
        }

        return Math.max(anchorHeight, LOW_BODY_AIR_THROW_DEFAULT_ANCHOR_HEIGHT);
    }

    /**
     * For height 1.8, eye height 1.62 and no model offset, the stable anchor is 1.706, the blend
     * is 1.663, the head bias is 0.024 and the final anchor is 1.655, under the cap of 1.791. A
     * NaN input passes through clamp and is caught by the caller's finite check.
     */
    private static double resolveCameraLikeAnchorHeight(double effectiveHeight,
                                                        double sampledEyeHeight,
                                                        double modelCameraOffsetY) {
        double stableAnchorHeight = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, effectiveHeight * FIRST_PERSON_STABLE_HEAD_FACTOR);
        double blendedHeight = stableAnchorHeight + ((sampledEyeHeight - stableAnchorHeight) * FIRST_PERSON_SAMPLED_HEAD_BLEND);
        // Taller forms raise the anchor by 0.03 per block above 1, up to 0.10.
        double headBias = clamp(Math.max(0.0D, effectiveHeight - 1.0D) * 0.03D, 0.0D, 0.10D);
        double maxAnchor = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, effectiveHeight * FIRST_PERSON_HEAD_MAX_FACTOR);
        return clamp(blendedHeight + modelCameraOffsetY + headBias + FIRST_PERSON_EXTRA_UPWARD_BIAS, MIN_FIRST_PERSON_ANCHOR_HEIGHT, maxAnchor);
    }

    /**
     * Sums the 0.15 base, the 0.275 bias, the width term and the scale compensation, clamps the
     * result, scales it by the small-form multiplier and clamps again. At scale 1, width 0.6 and
     * height 1.8, this gives 0.505; at height 1.0, the 0.5 multiplier gives 0.2525, which the
     * final clamp raises to 0.45.
     */
    private static double resolveCameraLikeForwardOffset(double requestedScale,
                                                         double apparentHeight,
                                                         double apparentWidth,
                                                         double modelCameraOffsetZ,
                                                         String species) {
        double configuredForwardOffset = 0.15F;
        double scaleCompensation = resolveScaledFirstPersonForwardCompensation(requestedScale, modelCameraOffsetZ, apparentHeight, apparentWidth, species);
        double clamped = clamp(configuredForwardOffset + FIRST_PERSON_BASE_FORWARD_BIAS + Math.max(0.0D, apparentWidth - 0.80D) * FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR + scaleCompensation, MIN_FORWARD_OFFSET, MAX_FORWARD_OFFSET);
        double smallFormMultiplier = resolveSmallFormForwardMultiplier(apparentHeight, requestedScale, species);
        return clamp(clamped * smallFormMultiplier, MIN_FORWARD_OFFSET, MAX_FORWARD_OFFSET);
    }

    /**
     * Uses the stronger of two reductions: one from the apparent height itself, and one from the
     * base height implied by dividing out the scale.
     */
    private static double resolveSmallFormForwardMultiplier(double apparentHeight, double requestedScale, String species) {
        if (!Double.isFinite(apparentHeight) || apparentHeight <= 0.0D) {
            return 1.0D;
        }

        double directMultiplier = resolveSmallFormForwardMultiplierForHeight(apparentHeight, species);
        double scaledMultiplier = resolveScaledShortFormForwardMultiplier(apparentHeight, requestedScale, species);
        return Math.min(directMultiplier, scaledMultiplier);
    }

    /**
     * Maps a height to a forward multiplier by band, for example 0.60 gives 0.35, 0.80 gives 0.40
     * and 1.0 gives 0.50; heights above 1.30 and invalid heights give 1.0.
     */
    private static double resolveSmallFormForwardMultiplierForHeight(double height, String species) {
        if (!Double.isFinite(height) || height <= 0.0D) {
            return 1.0D;
        }

        if (height <= SMALL_FORM_TINY_MAX_HEIGHT) {
            return TINY_FORM_FORWARD_REDUCTION_MULTIPLIER;
        }

        if (height < SMALL_FORM_NEAR_ONE_BLOCK_MIN_HEIGHT) {
            return SUB_ONE_BLOCK_FORWARD_REDUCTION_MULTIPLIER;
        }

        if (height <= SMALL_FORM_FORWARD_REDUCTION_MAX_HEIGHT) {
            // Low-body in-air camera species keep their full forward offset.
            if (isLowBodyAirCameraProfileSpecies(species)) {
                return 1.0D;
            }

            return SMALL_FORM_FORWARD_REDUCTION_MULTIPLIER;
        }

        return 1.0D;
    }

    /**
     * Reduces the forward offset for forms that are naturally short but scaled up. Apparent height
     * 2.0 at scale 2 implies a base of 1.0, which gives 0.5 × (1 − 0.38) = 0.31. Apparent height
     * 2.8 at scale 2 implies 1.4, which becomes 0.55 × 0.62 = 0.341.
     */
    private static double resolveScaledShortFormForwardMultiplier(double apparentHeight, double requestedScale, String species) {
        if (!Double.isFinite(apparentHeight) || apparentHeight <= 0.0D
                || !Double.isFinite(requestedScale) || requestedScale < SCALED_SHORT_FORM_FORWARD_MIN_SCALE) {
            return 1.0D;
        }

        // Airborne camera species and massive monsters are never pulled back here.
        if (isLowBodyAirCameraProfileSpecies(species) || isMassiveMonsterForwardBoostSpecies(species)) {
            return 1.0D;
        }

        // apparentHeight is already scaled by requestedScale, so divide it back out
        // before deciding how hard to pull the origin in.
        double inferredBaseHeight = apparentHeight / Math.max(0.05D, requestedScale);
        double baseMultiplier = resolveSmallFormForwardMultiplierForHeight(inferredBaseHeight, species);

        // Forms whose inferred base height is only slightly above the small-form range still get pulled in.
        if (baseMultiplier >= 0.999D && inferredBaseHeight <= SCALED_SHORT_FORM_INFERRED_NEAR_SHORT_MAX_HEIGHT) {
            baseMultiplier = SCALED_SHORT_FORM_NEAR_SHORT_MULTIPLIER;
        }

        if (baseMultiplier >= 0.999D) {
            return 1.0D;
        }

        double pullback = resolveScaledShortFormPullbackAmount(requestedScale);
        double scaledMultiplier = baseMultiplier * (1.0D - pullback);
        return clamp(scaledMultiplier, SCALED_SHORT_FORM_MIN_MULTIPLIER, 1.0D);
    }

    /**
     * The amount rises from 0 at scale 1 to 0.38 at scale 2 and 0.62 at scale 3, then falls to
     * 0.44 at scale 4 and stays there. Scale 1.2 gives 0.076, scale 2.5 gives 0.50 and scale 3.5
     * gives 0.53.
     */
    private static double resolveScaledShortFormPullbackAmount(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale < SCALED_SHORT_FORM_FORWARD_MIN_SCALE) {
            return 0.0D;
        }

        // Scales below 1.2 have already returned 0, so this floor at 1.0 never changes the value.
        double scale = Math.max(1.0D, requestedScale);

        // Piecewise-linear pullback: rises up to scale 3, then eases back toward the full-scale amount.
        if (scale <= SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE) {
            double t = clamp((scale - 1.0D) / 1.0D, 0.0D, 1.0D);
            return SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT * t;
        }

        if (scale <= SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE) {
            double t = clamp((scale - SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE) / 1.0D, 0.0D, 1.0D);
            return SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT
                    + ((SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT - SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT) * t);
        }

        double t = clamp((scale - SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE) / 1.0D, 0.0D, 1.0D);
        return SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT
                + ((SCALED_SHORT_FORM_EXTRA_PULLBACK_AT_FULL_SCALE - SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT) * t);
    }

    /**
     * Starts from the model's camera Z offset. At scale 1 it adds 0.08 plus any aerodactyl bonus;
     * above 1 it adds the large-scale curve shaped by the humanoid and body multipliers plus the
     * species bonuses; below 1 it adds a three-stage shortfall term. Scale 0.5 adds 0.15 + 0.0576
     * + 0.008 = 0.2156.
     */
    private static double resolveScaledFirstPersonForwardCompensation(double requestedScale, double modelCameraOffsetZ, double apparentHeight, double apparentWidth, String species) {
        double compensation = modelCameraOffsetZ;
        if (!Double.isFinite(requestedScale)) {
            return clamp(compensation, FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
        }
        // Scales within 0.0001 of 1 are treated as exactly 1, so float noise does not enter the
        // shortfall branch.
        if (Math.abs(requestedScale - 1.0D) <= 0.0001D) {
            return clamp(compensation + 0.080D + resolveLowBodyAirSpeciesForwardBonus(requestedScale, species), FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
        }

        double scaleDelta = requestedScale - 1.0D;
        if (scaleDelta > 0.0D) {
            double humanoidMultiplier = resolveHumanoidScaleForwardMultiplier(species);
            double scaleCompensation = resolveRawLargeScaleForwardCurve(requestedScale) * humanoidMultiplier;
            scaleCompensation *= resolveScaledForwardBodyProfileMultiplier(requestedScale, apparentHeight, apparentWidth, species, humanoidMultiplier);
            scaleCompensation += resolveMassiveMonsterForwardBonus(requestedScale, species);
            scaleCompensation += resolveLowBodyAirSpeciesForwardBonus(requestedScale, species);
            compensation += scaleCompensation;
        } else {
            double shortfall = Math.abs(scaleDelta);
            compensation += shortfall * 0.30D;
            compensation += Math.max(0.0D, shortfall - 0.18D) * 0.18D;
            compensation += Math.max(0.0D, shortfall - 0.45D) * 0.16D;
        }
        return clamp(compensation, FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
    }

    /**
     * Piecewise curve that joins without jumps at 1.5 (0.55), 2 (1.30), 3 (2.50) and 4 (3.05),
     * then keeps growing without limit. Scale 2.5 gives about 1.77, and scale 6 gives about 5.0
     * before the compensation clamp.
     */
    private static double resolveRawLargeScaleForwardCurve(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale <= 1.0D) {
            return 0.0D;
        }
        if (requestedScale <= 1.5D) {
            double t = clamp((requestedScale - 1.0D) / 0.50D, 0.0D, 1.0D);
            return 0.07D + (Math.pow(t, 1.25D) * 0.48D);
        }
        if (requestedScale <= 2.0D) {
            double t = clamp((requestedScale - 1.5D) / 0.50D, 0.0D, 1.0D);
            return 0.55D + (Math.pow(t, 1.25D) * 0.75D);
        }
        if (requestedScale <= 3.0D) {
            double t = clamp((requestedScale - 2.0D) / 1.00D, 0.0D, 1.0D);
            return 1.30D + (Math.pow(t, 1.35D) * 1.20D);
        }
        if (requestedScale <= 4.0D) {
            double t = clamp(requestedScale - 3.0D, 0.0D, 1.0D);
            return 2.50D + (t * 0.55D);
        }
        return 3.05D + (Math.pow(requestedScale - 4.0D, 1.18D) * 0.86D);
    }

    /**
     * Returns 1.0 below scale 1.5, for humanoid species whose curve is already zeroed, and for
     * massive species. Low-body air species follow the 0.48, 0.70 and 0.82 ramp, for example 0.59
     * at scale 2.5. Compact bodies at scale 2, 2.0 tall and 1.4 wide get 0.5 + 0.28 × 0.5 = 0.64.
     */
    private static double resolveScaledForwardBodyProfileMultiplier(double requestedScale, double apparentHeight, double apparentWidth, String species, double humanoidMultiplier) {
        if (!Double.isFinite(requestedScale) || requestedScale < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE || humanoidMultiplier <= 0.0001D || isMassiveMonsterForwardBoostSpecies(species)) {
            return 1.0D;
        }

        if (isLowBodyAirCameraProfileSpecies(species)) {
            if (requestedScale <= 2.0D) {
                return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER;
            }
            if (requestedScale <= 3.0D) {
                double t = clamp(requestedScale - 2.0D, 0.0D, 1.0D);
                return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER
                        + ((FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER - FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER) * t);
            }

            double t = clamp(requestedScale - 3.0D, 0.0D, 1.0D);
            return FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER
                    + ((FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER - FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER) * t);
        }

        if (!Double.isFinite(apparentHeight) || !Double.isFinite(apparentWidth) || apparentHeight <= 0.0D
                || apparentWidth < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH
                || apparentHeight > FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT) {
            return 1.0D;
        }

        double heightT = clamp(apparentHeight / FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT, 0.0D, 1.0D);
        double heightMultiplier = FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER
                + ((FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER) * heightT);
        double scaleT = clamp((requestedScale - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE) / (FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE), 0.0D, 1.0D);
        // The reduction fades in linearly between scale 1.5 and 2.0, so at scale 1.75 only half of
        // the gap from 1.0 to the height multiplier is applied.
        double activeMultiplier = 1.0D - ((1.0D - heightMultiplier) * scaleT);
        return clamp(activeMultiplier, FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER, 1.0D);
    }

    /**
     * Grows linearly from 0 at scale 2 to its cap at scale 4: scale 3 gives 1.5 for most massive
     * species and 0.75 for the "lugia" key.
     */
    private static double resolveMassiveMonsterForwardBonus(double requestedScale, String species) {
        if (!isMassiveMonsterForwardBoostSpecies(species) || !Double.isFinite(requestedScale) || requestedScale <= FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) {
            return 0.0D;
        }

        double t = clamp((requestedScale - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) / (FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE), 0.0D, 1.0D);
        double maxBonus = "lugia".equals(normalizeSpeciesKey(species))
                ? FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS
                : FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS;
        return maxBonus * t;
    }

    /**
     * Only the "aerodactyl" key receives a bonus (0.055 at scale 1 up to 0.245 from scale 4); the
     * other low-body air species get 0. Scales below 1, or non-finite ones, are treated as 1.
     */
    private static double resolveLowBodyAirSpeciesForwardBonus(double requestedScale, String species) {
        if (!isLowBodyAirCameraProfileSpecies(species)) {
            return 0.0D;
        }

        String key = normalizeSpeciesKey(species);
        double scale = Double.isFinite(requestedScale) ? Math.max(1.0D, requestedScale) : 1.0D;

        if ("aerodactyl".equals(key)) {
            if (scale <= 2.0D) {
                double t = clamp(scale - 1.0D, 0.0D, 1.0D);
                return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1
                        + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1) * t);
            }
            if (scale <= 3.0D) {
                double t = clamp(scale - 2.0D, 0.0D, 1.0D);
                return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2
                        + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2) * t);
            }

            double t = clamp(scale - 3.0D, 0.0D, 1.0D);
            return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3
                    + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3) * t);
        }

        return 0.0D;
    }

    private static boolean isLowBodyAirCameraProfileSpecies(String species) {
        return LOW_BODY_AIR_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species));
    }

    private static boolean isMassiveMonsterForwardBoostSpecies(String species) {
        return MASSIVE_MONSTER_FORWARD_BOOST_SPECIES.contains(normalizeSpeciesKey(species));
    }

    /**
     * Reads the first non-zero, finite y value in the map's iteration order from the model's
     * first-person camera offsets, trying a field before a getter, and clamps it to ±0.60; with no
     * model or no such value, it returns 0.
     */
    private static double resolveModelFirstPersonCameraOffsetY(class_1297 previewEntity) {
        Object delegate = invokeZero(previewEntity, "getDelegate");
        // The model is looked up on the delegate first and then on the entity itself, taking the
        // first non-null result.
        Object model = firstNonNull(invokeZero(delegate, "getCurrentModel"), invokeZero(delegate, "getModel"), invokeZero(previewEntity, "getCurrentModel"), invokeZero(previewEntity, "getModel"));
        Object offsetMap = invokeZero(model, "getFirstPersonCameraOffset");
        if (offsetMap instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (value == null) {
                    continue;
                }
                Double y = readDoubleField(value, "y");
                if (y == null) {
                    y = invokeDouble(value, "getY");
                }
                if (y != null && Double.isFinite(y) && Math.abs(y.doubleValue()) > 0.0001D) {
                    return clamp(y.doubleValue(), -FIRST_PERSON_MODEL_OFFSET_Y_CLAMP, FIRST_PERSON_MODEL_OFFSET_Y_CLAMP);
                }
            }
        }
        return 0.0D;
    }

    /**
     * Same lookup as the Y offset, using the z component and a ±0.90 clamp.
     */
    private static double resolveModelFirstPersonCameraOffsetZ(class_1297 previewEntity) {
        Object delegate = invokeZero(previewEntity, "getDelegate");
        Object model = firstNonNull(invokeZero(delegate, "getCurrentModel"), invokeZero(delegate, "getModel"), invokeZero(previewEntity, "getCurrentModel"), invokeZero(previewEntity, "getModel"));
        Object offsetMap = invokeZero(model, "getFirstPersonCameraOffset");
        if (offsetMap instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (value == null) {
                    continue;
                }
                Double z = readDoubleField(value, "z");
                if (z == null) {
                    z = invokeDouble(value, "getZ");
                }
                if (z != null && Double.isFinite(z) && Math.abs(z.doubleValue()) > 0.0001D) {
                    return clamp(z.doubleValue(), -FIRST_PERSON_MODEL_OFFSET_Z_CLAMP, FIRST_PERSON_MODEL_OFFSET_Z_CLAMP);
                }
            }
        }
        return 0.0D;
    }

    /**
     * Calls a public one-String-argument method by name; a missing method, null input or any
     * thrown error gives null, so the lookup chain can go on.
     */
    private static Object invokeOneString(Object target, String name, String arg) {
        if (target == null || name == null || arg == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name, String.class);
            method.setAccessible(true);
            return method.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns zero for the humanoid species, which removes both the large-scale curve and, through
     * the zero check, the body profile reduction.
     */
    private static double resolveHumanoidScaleForwardMultiplier(String species) {
        return HUMAN_LIKE_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species)) ? 0.00D : 1.00D;
    }

    /**
     * Lowercases the name, drops a namespace prefix before the first colon when text follows it,
     * and removes underscores, hyphens and spaces: "Cobblemon:Mr-Mime" becomes "mrmime". A null
     * name becomes an empty key, which matches no set.
     */
    private static String normalizeSpeciesKey(String species) {
        if (species == null) {
            return "";
        }
        String key = species.trim().toLowerCase(Locale.ROOT);
        int separator = key.indexOf(':');
        if (separator >= 0 && separator + 1 < key.length()) {
            key = key.substring(separator + 1);
        }
        return key.replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * If the value is NaN, the result is NaN as well, which is why callers test finiteness after
     * clamping.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String formatVec(@Nullable class_243 value) {
        if (value == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", value.field_1352, value.field_1351, value.field_1350);
    }

    /**
     * Unlike normalizeSpeciesKey, it keeps the namespace text but strips apostrophes, periods and
     * colons, and it returns null for a blank result so that an empty form name never matches.
     */
    private static String normalizeLoose(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "")
                .replace("'", "")
                .replace("’", "")
                .replace(".", "")
                .replace(":", "");
        return normalized.isBlank() ? null : normalized;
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
     * Resolves only public no-argument methods, including inherited ones; a null target or any
     * failure gives null, which lets chained lookups continue without checks.
     */
    private static Object invokeZero(Object target, String name) {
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

    private static Double invokeDouble(Object target, String name) {
        Object value = invokeZero(target, name);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return null;
    }

    /**
     * Looks only at fields declared on the runtime class itself, not on its superclasses; a
     * missing or non-numeric field gives null.
     */
    private static Double readDoubleField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(target);
            if (!(value instanceof Number number)) {
                return null;
            }
            return number.doubleValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches the exact runtime class name, so subclasses of the ball entity are not adjusted.
     */
    private static boolean isCobblemonEmptyPokeBall(@Nullable class_1297 entity) {
        return entity != null && "com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity"
                .equals(entity.getClass().getName());
    }

    /**
     * Tries the living entity's standing eye height, then its eye height for the current pose,
     * then 85% of the height for the current pose, and returns NaN when none is positive, which
     * sends the caller to its fallbacks.
     */
    private static double sampleStandingEyeHeight(class_1297 previewEntity) {
        if (previewEntity instanceof class_1309 living) {
            double standing = living.method_5751();
            if (Double.isFinite(standing) && standing > 0.0D) {
                return standing;
            }
            double poseBased = living.method_18381(living.method_18376());
            if (Double.isFinite(poseBased) && poseBased > 0.0D) {
                return poseBased;
            }
        }

        double dimensionsBased = previewEntity.method_18377(previewEntity.method_18376()).comp_2186() * 0.85D;
        if (Double.isFinite(dimensionsBased) && dimensionsBased > 0.0D) {
            return dimensionsBased;
        }

        return Double.NaN;
    }

    /**
     * Unscaled width, height and eye height read from species data; unknown values are NaN until
     * resolveDimensionProfile fills in defaults.
     */
    private static final class DimensionProfile {
        private final double width;
        private final double height;
        private final double eyeHeight;

        private DimensionProfile(double width, double height, double eyeHeight) {
            this.width = width;
            this.height = height;
            this.eyeHeight = eyeHeight;
        }

        /**
         * All three values must be finite and positive, so any NaN left from missing data rejects
         * the profile.
         */
        private boolean isUsable() {
            return Double.isFinite(this.width) && this.width > 0.0D
                    && Double.isFinite(this.height) && this.height > 0.0D
                    && Double.isFinite(this.eyeHeight) && this.eyeHeight > 0.0D;
        }

        private double width() {
            return this.width;
        }

        private double height() {
            return this.height;
        }

        private double eyeHeight() {
            return this.eyeHeight;
        }
    }

    /**
     * Result of one resolution: origin is where the ball goes, cameraBase is the point before the
     * one-block ray step, and rayDirection is the normalized or zero view vector. The remaining
     * fields feed shouldApply and the debug report.
     */
    record ResolvedOrigin(class_243 origin,
                                  class_243 cameraBase,
                                  class_243 rayDirection,
                                  double requestedScale,
                                  double apparentHeight,
                                  double apparentEyeHeight,
                                  double anchorHeight,
                                  String source,
                                  boolean forceApply) {
        /**
         * Requires all three vectors to be present with finite components; shouldApply rejects
         * anything else.
         */
        boolean isFinite() {
            return this.origin != null && Double.isFinite(this.origin.field_1352) && Double.isFinite(this.origin.field_1351) && Double.isFinite(this.origin.field_1350)
                    && this.cameraBase != null && Double.isFinite(this.cameraBase.field_1352) && Double.isFinite(this.cameraBase.field_1351) && Double.isFinite(this.cameraBase.field_1350)
                    && this.rayDirection != null && Double.isFinite(this.rayDirection.field_1352) && Double.isFinite(this.rayDirection.field_1351) && Double.isFinite(this.rayDirection.field_1350);
        }
    }
}
