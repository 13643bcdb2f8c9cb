/*
 * Picks the block hit for an item used by a class_3222 player who has a synced disguise species,
 * casting the ray from a point placed on the disguise's body. raycastForItemUse first uses a
 * recent synced ray if that ray's origin is within 12 blocks horizontally and 0 to 18 blocks above
 * the player's feet. Otherwise resolveOrigin builds an origin from one of three sources, tried in
 * order: synced visual dimensions, synced hitbox scales, then a temporary preview entity. That
 * origin is the player's feet raised by an anchor height and pushed along the horizontal facing by
 * a forward offset. The offset comes from width, scale, height and per-species profiles. Atomic
 * counters record attempts, successes and failures.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * All geometry helpers are pure functions of their arguments; the only shared mutable state is the
 * atomic counters, whose increments are never lost under concurrent calls.
 */
public final class TransformedItemRaycastResolver {
    /**
     * Floor used throughout: heights at or below it are rejected as unusable, and requested scales
     * and hitbox scale factors are raised to at least this value before use.
     */
    private static final double MIN_EFFECTIVE_HEIGHT = 0.05D;
    /**
     * Lowest anchor height any path returns, so even tiny forms cast from at least 0.30 above the
     * feet.
     */
    private static final double MIN_FIRST_PERSON_ANCHOR_HEIGHT = 0.30D;
    /**
     * The anchor starts at 94.8% of body height and moves halfway toward the sampled eye height
     * (blend 0.50). It is capped at 99.5% of body height; resolveAnchorHeight traces an example.
     */
    private static final double FIRST_PERSON_STABLE_HEAD_FACTOR = 0.948D;
    private static final double FIRST_PERSON_SAMPLED_HEAD_BLEND = 0.50D;
    private static final double FIRST_PERSON_HEAD_MAX_FACTOR = 0.995D;

    /**
     * Negative, so it lowers the anchor by 0.032 after blending.
     */
    private static final double FIRST_PERSON_EXTRA_UPWARD_BIAS = -0.032D;
    /**
     * Starting forward push. resolveForwardOffset adds a further 0.15, plus 0.16 for each block of
     * width beyond 0.8.
     */
    private static final double FIRST_PERSON_BASE_FORWARD_BIAS = 0.275D;
    private static final double FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR = 0.160D;
    /**
     * First-person camera Z offsets read from the model are clamped to plus or minus 0.90 before
     * they feed the forward compensation.
     */
    private static final double FIRST_PERSON_MODEL_OFFSET_Z_CLAMP = 0.90D;
    /**
     * Bounds on the scale-driven forward compensation, applied on every return path of
     * resolveScaledFirstPersonForwardCompensation.
     */
    private static final double FIRST_PERSON_SCALE_FORWARD_MIN = -0.45D;
    private static final double FIRST_PERSON_SCALE_FORWARD_MAX = 10.50D;
    /**
     * The compact-body pullback applies to non-humanoid forms no taller than 4.0 and at least 1.35
     * wide, at scale 1.5 or more. It reaches full strength at scale 2.0 and multiplies the forward
     * curve by a height-dependent factor between 0.50 and 0.78.
     */
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT = 4.00D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH = 1.35D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE = 1.50D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE = 2.00D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER = 0.50D;
    private static final double FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER = 0.78D;
    /**
     * The massive-monster bonus grows linearly from scale 2.0 to 4.0, reaching 3.0 blocks, or 1.5
     * for lugia, and stays there beyond 4.0.
     */
    private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE = 2.00D;
    private static final double FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE = 4.00D;
    private static final double FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS = 3.00D;
    private static final double FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS = 1.50D;
    /**
     * Scale-curve multipliers for low-body air species at scale up to 2, at 3, and at 4 and above,
     * interpolated linearly in between.
     */
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER = 0.48D;
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER = 0.70D;
    private static final double FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER = 0.82D;
    /**
     * Extra forward bonus for aerodactyl only, at scale 1 or below, 2, 3, and 4 or above,
     * interpolated linearly in between.
     */
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1 = 0.055D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2 = 0.115D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3 = 0.190D;
    private static final double FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4 = 0.245D;

    // Short forms get their forward offset compressed toward the visible body,
    // with stronger reductions the smaller the form is.
    private static final double SMALL_FORM_FORWARD_REDUCTION_MAX_HEIGHT = 1.30D;
    /**
     * Height bands: up to 0.66 the forward offset is multiplied by 0.35, below 0.85 by 0.40, up to
     * 1.30 by 0.50, and taller forms keep 1.0.
     */
    private static final double SMALL_FORM_NEAR_ONE_BLOCK_MIN_HEIGHT = 0.85D;
    private static final double SMALL_FORM_TINY_MAX_HEIGHT = 0.66D;
    private static final double SMALL_FORM_FORWARD_REDUCTION_MULTIPLIER = 0.50D;
    private static final double SUB_ONE_BLOCK_FORWARD_REDUCTION_MULTIPLIER = 0.40D;
    private static final double TINY_FORM_FORWARD_REDUCTION_MULTIPLIER = 0.35D;

    /**
     * The scaled short-form pullback starts at scale 1.20. The pullback fraction rises linearly to
     * 0.38 at scale 2 and 0.62 at scale 3, then falls to 0.44 at scale 4 and stays there.
     */
    private static final double SCALED_SHORT_FORM_FORWARD_MIN_SCALE = 1.20D;
    private static final double SCALED_SHORT_FORM_FORWARD_FULL_SCALE = 4.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_AT_FULL_SCALE = 0.44D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE = 2.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT = 0.38D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE = 3.00D;
    private static final double SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT = 0.62D;
    /**
     * A form whose inferred unscaled height is at most 1.55, but which the height bands leave at
     * 1.0, is treated as near-short and given 0.55. The final scaled multiplier is never below
     * 0.15.
     */
    private static final double SCALED_SHORT_FORM_INFERRED_NEAR_SHORT_MAX_HEIGHT = 1.55D;
    private static final double SCALED_SHORT_FORM_NEAR_SHORT_MULTIPLIER = 0.55D;
    private static final double SCALED_SHORT_FORM_MIN_MULTIPLIER = 0.15D;
    private static final double LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE1 = 0.10D;
    private static final double LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE2 = 0.35D;
    private static final double LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE3 = 0.55D;
    private static final double LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE4 = 0.70D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1 = 0.00D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2 = 0.00D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3 = 0.00D;
    private static final double LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE4 = 0.00D;
    /**
     * For scaled low-body air forms, visible height is taken as at least 1.80 times the scale;
     * unscaled ones anchor no lower than 1.78.
     */
    private static final double LOW_BODY_AIR_INTERACTION_ANCHOR_HEIGHT_FLOOR = 1.80D;
    private static final double LOW_BODY_AIR_INTERACTION_DEFAULT_ANCHOR_HEIGHT = 1.78D;

    /**
     * Members get the massive-monster bonus and skip both the compact-body and scaled short-form
     * pullbacks. Entries are matched against normalizeSpeciesKey output, so they must be lowercase
     * with no namespace, underscores, hyphens or spaces.
     */
    private static final Set<String> MASSIVE_MONSTER_FORWARD_BOOST_SPECIES = Set.of(
            "lugia",
            "groudon",
            "rayquaza",
            "kyogre"
    );

    /**
     * Members get a raised anchor and their own scale multiplier curve. They also keep full
     * forward reach in the 0.85 to 1.30 height band and are exempt from the scaled short-form
     * pullback.
     */
    private static final Set<String> LOW_BODY_AIR_CAMERA_PROFILE_SPECIES = Set.of(
            "staraptor",
            "aerodactyl"
    );

    // Humanoid forms get no scale-driven forward push, so they keep the normal view center when scaled.
    private static final Set<String> HUMAN_LIKE_CAMERA_PROFILE_SPECIES = Set.of(
            "abra",
            "kadabra",
            "alakazam",
            "machop",
            "machoke",
            "machamp",
            "drowzee",
            "hypno",
            "hitmonlee",
            "hitmonchan",
            "mrmime",
            "jynx",
            "electabuzz",
            "magmar",
            "hitmontop",
            "ralts",
            "kirlia",
            "gardevoir",
            "makuhita",
            "hariyama",
            "sableye",
            "meditite",
            "medicham",
            "volbeat",
            "illumise",
            "spinda",
            "cacnea",
            "cacturne",
            "chimchar",
            "monferno",
            "infernape",
            "torchic",
            "combusken",
            "blaziken",
            "buneary",
            "lopunny",
            "riolu",
            "lucario",
            "croagunk",
            "toxicroak",
            "electivire",
            "magmortar",
            "gallade",
            "timburr",
            "gurdurr",
            "conkeldurr",
            "throh",
            "sawk",
            "gothita",
            "gothorita",
            "gothitelle",
            "elgyem",
            "beheeyem",
            "mienfoo",
            "mienshao",
            "pawniard",
            "bisharp",
            "pancham",
            "pangoro",
            "hawlucha",
            "scorbunny",
            "raboot",
            "cinderace",
            "toxtricity",
            "clobbopus",
            "grapploct",
            "impidimp",
            "morgrem",
            "grimmsnarl",
            "perrserker",
            "indeedee",
            "sneasler",
            "tinkatink",
            "tinkatuff",
            "tinkaton",
            "charcadet",
            "armarouge",
            "ceruledge"
    );
    /**
     * Reach used when the player's own value from method_55754 is not a positive finite number.
     */
    private static final double DEFAULT_BLOCK_INTERACTION_RANGE = 5.0D;
    private static final int INFO_LOG_LIMIT = 16;
    /**
     * Counters updated atomically: attempts once per call that passes the disguise checks,
     * successes once per call that reaches a world raycast, failures once per unusable origin or
     * look.
     */
    private static final AtomicInteger attempts = new AtomicInteger();
    private static final AtomicInteger successes = new AtomicInteger();
    private static final AtomicInteger skips = new AtomicInteger();
    private static final AtomicInteger failures = new AtomicInteger();

    private TransformedItemRaycastResolver() {
    }

    /**
     * Returns null without touching any counter when any argument is null, when
     * world.method_8608() is true, when the player is not a class_3222, or when no disguise
     * species is synced. After that it counts an attempt. A null return then means the computed
     * origin or look vector was unusable.
     */
    @Nullable
    public static class_3965 raycastForItemUse(class_1937 world, class_1657 player, class_3959.class_242 fluidHandling) {
        if (world == null || player == null || fluidHandling == null || world.method_8608()) {
            return null;
        }

        if (!(player instanceof class_3222 serverPlayer)) {
            return null;
        }

        // A missing species and a blank species are both treated as no disguise.
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(serverPlayer.method_5667());
        if (synced == null || synced.species() == null || synced.species().isBlank()) {
            return null;
        }

        attempts.incrementAndGet();
        // The recent payload is used only when its origin and look are finite and the look's
        // squared length is above 1e-6. Its origin must also lie within 12 blocks horizontally and
        // 0 to 18 blocks above the player's feet; anything else falls through to the computed
        // origin.
        TransformedUseRaySyncManager.RecentRaycast payload = TransformedUseRaySyncManager.getRecent(serverPlayer, synced);
        if (payload != null && isFinite(payload.origin()) && isFinite(payload.look())
                && payload.look().method_1027() > 1.0E-6D
                && isWithinResolvableOrigin(serverPlayer, payload.origin())) {
            // Reach is the payload's range capped by the server value, so a payload can shorten
            // the ray but never lengthen it. Example: payload 6.0 and server 4.5 gives 4.5; a
            // zero, negative or non-finite payload range gives the server value.
            double serverRange = resolveBlockInteractionRange(serverPlayer);
            double baseRange = Double.isFinite(payload.range()) && payload.range() > 0.0D
                    ? Math.min(payload.range(), serverRange)
                    : serverRange;
            // The look is normalised before scaling, so the ray length equals baseRange whatever
            // length the payload's look vector had.
            class_243 end = payload.origin().method_1019(payload.look().method_1029().method_1021(baseRange));
            class_3965 hit = world.method_17742(new class_3959(payload.origin(), end, class_3959.class_3960.field_17559, fluidHandling, serverPlayer));
            successes.incrementAndGet();
            return hit;
        }

        // Fallback path: compute an origin from the disguise dimensions and cast along the
        // player's current look, using the server reach alone.
        ResolvedRaycastOrigin resolved = resolveOrigin(serverPlayer, synced);
        if (resolved == null || !isFinite(resolved.origin())) {
            // Counts a failure and returns null, so no hit is produced when none of the three
            // origin sources gave a finite point.
            recordFailure("origin-unavailable player=" + serverPlayer.method_7334().getName()
                    + " species=" + synced.species()
                    + " visualActive=" + synced.visualDimensionsActive()
                    + String.format(Locale.ROOT, " visualW=%.4f visualH=%.4f visualEye=%.4f", synced.visualWidth(), synced.visualHeight(), synced.visualEyeHeight()));
            return null;
        }

        // Player's current look from method_5828(1.0F); a non-finite vector counts as a failure
        // instead of producing a ray.
        final class_243 look = serverPlayer.method_5828(1.0F);
        if (!isFinite(look)) {
            recordFailure("bad-look player=" + serverPlayer.method_7334().getName());
            return null;
        }

        double baseRange = resolveBlockInteractionRange(serverPlayer);
        class_243 end = resolved.origin().method_1019(look.method_1021(baseRange));
        class_3965 hit = world.method_17742(new class_3959(resolved.origin(), end, class_3959.class_3960.field_17559, fluidHandling, serverPlayer));
        successes.incrementAndGet();
        return hit;
    }

    public static void recordVanillaItemRaycastResult(class_1937 world, class_1657 player, class_3959.class_242 fluidHandling, @Nullable class_3965 result) {
    }

    /**
     * Returns the first non-null of three sources: synced visual dimensions, synced hitbox scales,
     * then a preview entity built from species and properties. The preview path needs a class_1297
     * with a finite height above 0.05 and a positive width. Any throwable during it yields null.
     */
    @Nullable
    private static ResolvedRaycastOrigin resolveOrigin(class_3222 player, SyncedDisguiseData synced) {
        ResolvedRaycastOrigin synchronizedVisual = resolveOriginFromSyncedVisualDimensions(player, synced);
        if (synchronizedVisual != null) {
            return synchronizedVisual;
        }

        ResolvedRaycastOrigin synchronizedHitbox = resolveOriginFromSyncedHitbox(player, synced);
        if (synchronizedHitbox != null) {
            return synchronizedHitbox;
        }

        Object previewObject = null;
        try {
            CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(
                    synced.species(),
                    synced.properties(),
                    player.method_37908()
            );
            previewObject = preview.previewObject();
            if (!(previewObject instanceof class_1297 previewEntity)) {
                return null;
            }

            // Sampling returns NaN when neither source gives a positive finite size, and the check
            // below turns that into a null origin.
            double effectiveHeight = sampleBodyHeight(previewEntity);
            double effectiveWidth = sampleBodyWidth(previewEntity);
            if (!Double.isFinite(effectiveHeight) || !Double.isFinite(effectiveWidth) || effectiveHeight <= MIN_EFFECTIVE_HEIGHT || effectiveWidth <= 0.0D) {
                return null;
            }

            // A missing or tiny eye height falls back to 85% of body height, floored at 0.05; for
            // example, height 2.0 gives 1.70.
            double sampledEyeHeight = previewEntity.method_5751();
            if (!Double.isFinite(sampledEyeHeight) || sampledEyeHeight <= MIN_EFFECTIVE_HEIGHT) {
                sampledEyeHeight = Math.max(MIN_EFFECTIVE_HEIGHT, effectiveHeight * 0.85D);
            }

            ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(synced.properties());
            // Scale comes from the properties and is floored at 0.05; an absent scale means 1.0.
            double requestedScale = resolvedProperties.scale() == null
                    ? 1.0D
                    : Math.max(MIN_EFFECTIVE_HEIGHT, resolvedProperties.scale().floatValue());

            // Only this path reads the model's own camera Z offset; both synced paths pass 0.
            double modelCameraOffsetZ = resolveModelFirstPersonCameraOffsetZ(previewEntity);
            return buildOriginFromKnownDimensions(player, requestedScale, effectiveHeight, sampledEyeHeight, effectiveWidth, modelCameraOffsetZ, synced.species(), "previewEntityFallback");
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Runs on every exit once a preview object was obtained, including early returns and
            // caught throwables, so that preview entity is deactivated.
            if (previewObject != null) {
                CobblemonVisualResolver.deactivatePreviewEntity(previewObject);
            }
        }
    }

    /**
     * Used only when the synced data marks visual dimensions active. Height and eye height are
     * clamped into 0.10 to 18.0, and width is floored at 0.60.
     */
    @Nullable
    private static ResolvedRaycastOrigin resolveOriginFromSyncedVisualDimensions(class_3222 player, SyncedDisguiseData synced) {
        if (player == null || synced == null || !synced.visualDimensionsActive()) {
            return null;
        }

        ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(synced.properties());
        double requestedScale = resolvedProperties.scale() == null
                ? 1.0D
                : Math.max(MIN_EFFECTIVE_HEIGHT, resolvedProperties.scale().floatValue());
        double effectiveHeight = class_3532.method_15350(synced.visualHeight(), 0.10D, 18.0D);
        double eyeHeight = class_3532.method_15350(synced.visualEyeHeight(), 0.10D, 18.0D);
        double effectiveWidth = Math.max(0.60D, synced.visualWidth());
        return buildOriginFromKnownDimensions(player, requestedScale, effectiveHeight, eyeHeight, effectiveWidth, 0.0D, synced.species(), "syncedVisualPreview");
    }

    /**
     * Scales a base of height 1.8, eye height 1.62 and width 0.6 by the synced hitbox factors,
     * each floored at 0.05. Example: height factor 2.0 and width factor 0.5 give height 3.6, eye
     * 3.24 and width 0.6, since width never drops below 0.60.
     */
    @Nullable
    private static ResolvedRaycastOrigin resolveOriginFromSyncedHitbox(class_3222 player, SyncedDisguiseData synced) {
        if (player == null || synced == null || !synced.hitboxOverrideActive()) {
            return null;
        }

        ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(synced.properties());
        double requestedScale = resolvedProperties.scale() == null
                ? 1.0D
                : Math.max(MIN_EFFECTIVE_HEIGHT, resolvedProperties.scale().floatValue());
        double effectiveHeight = class_3532.method_15350(1.8D * Math.max(MIN_EFFECTIVE_HEIGHT, synced.hitboxHeightScale()), 0.10D, 18.0D);
        double eyeHeight = class_3532.method_15350(1.62D * Math.max(MIN_EFFECTIVE_HEIGHT, synced.hitboxHeightScale()), 0.10D, 18.0D);
        double effectiveWidth = Math.max(0.60D, 0.60D * Math.max(MIN_EFFECTIVE_HEIGHT, synced.hitboxWidthScale()));
        return buildOriginFromKnownDimensions(player, requestedScale, effectiveHeight, eyeHeight, effectiveWidth, 0.0D, synced.species(), "syncedHitbox");
    }

    /**
     * The origin is the feet position raised by the anchor height and shifted along the horizontal
     * facing by the forward offset. Facing has no vertical part, so pitch never moves the origin.
     * The record also keeps the source label and the inputs.
     */
    private static ResolvedRaycastOrigin buildOriginFromKnownDimensions(class_3222 player, double requestedScale, double effectiveHeight, double eyeHeight, double effectiveWidth, double modelCameraOffsetZ, String species, String source) {
        double anchorHeight = resolveAnchorHeight(effectiveHeight, eyeHeight);
        // Example for a low-body air species at scale 2 with height 1.2: visible height is
        // max(1.2, 3.6) = 3.6, and the anchor is the clamp of 3.024 into 0.30 to 3.312, which is
        // 3.024. At scale 1.0001 or below, the anchor is only raised to at least 1.78.
        if (isLowBodyAirCameraProfileSpecies(species) && Double.isFinite(requestedScale)) {
            if (requestedScale > 1.0001D) {
                double scaledVisible = Math.max(effectiveHeight, LOW_BODY_AIR_INTERACTION_ANCHOR_HEIGHT_FLOOR * requestedScale);
                // Raise the anchor toward the scaled model's apparent optical center, capped below its top.
                anchorHeight = class_3532.method_15350(scaledVisible * 0.84D, MIN_FIRST_PERSON_ANCHOR_HEIGHT, scaledVisible * 0.92D);
            } else {
                anchorHeight = Math.max(anchorHeight, LOW_BODY_AIR_INTERACTION_DEFAULT_ANCHOR_HEIGHT);
            }
        }

        double forwardOffset = resolveForwardOffset(effectiveWidth, requestedScale, modelCameraOffsetZ, effectiveHeight, species);
        // Keeps the offset within 0 to 12 blocks, the same horizontal bound
        // isWithinResolvableOrigin accepts for payload origins.
        forwardOffset = class_3532.method_15350(forwardOffset, 0.0D, 12.0D);
        class_243 horizontalFacing = resolveHorizontalFacing(player);
        class_243 origin = new class_243(
                player.method_23317() + (horizontalFacing.field_1352 * forwardOffset),
                player.method_23318() + anchorHeight,
                player.method_23321() + (horizontalFacing.field_1350 * forwardOffset)
        );
        return new ResolvedRaycastOrigin(origin, source, requestedScale, effectiveHeight, eyeHeight, effectiveWidth, forwardOffset, anchorHeight);
    }

    /**
     * Example: height 1.8, eye 1.62. Stable anchor 1.7064, blended 1.6632, height bias 0.024,
     * upward bias -0.032, giving 1.6552 inside the range 0.30 to 1.791. A non-finite or tiny eye
     * height is replaced by the stable anchor, so the blend leaves the anchor unchanged.
     */
    static double resolveAnchorHeight(double effectiveHeight, double sampledEyeHeight) {
        double stableAnchorHeight = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, effectiveHeight * FIRST_PERSON_STABLE_HEAD_FACTOR);
        if (!Double.isFinite(sampledEyeHeight) || sampledEyeHeight <= MIN_EFFECTIVE_HEIGHT) {
            sampledEyeHeight = stableAnchorHeight;
        }

        double blendedHeight = stableAnchorHeight + ((sampledEyeHeight - stableAnchorHeight) * FIRST_PERSON_SAMPLED_HEAD_BLEND);
        // Adds 0.03 per block of height above 1.0, capped at 0.10, which is reached at height of
        // about 4.33.
        double smallToMidBodyHeadBias = class_3532.method_15350(Math.max(0.0D, effectiveHeight - 1.0D) * 0.03D, 0.0D, 0.10D);
        double maxAnchor = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, effectiveHeight * FIRST_PERSON_HEAD_MAX_FACTOR);
        return class_3532.method_15350(blendedHeight + smallToMidBodyHeadBias + FIRST_PERSON_EXTRA_UPWARD_BIAS, MIN_FIRST_PERSON_ANCHOR_HEIGHT, maxAnchor);
    }

    /**
     * Example for an unlisted species at scale 1, width 0.6, height 1.8: the compensation is 0.08,
     * so the base is 0.275 + 0.15 + 0 + 0.08, about 0.505. Both small-form multipliers are 1.0, so
     * the result is about 0.505.
     */
    static double resolveForwardOffset(double effectiveWidth, double requestedScale, double modelCameraOffsetZ, double effectiveHeight, String species) {
        double scaleForwardCompensation = resolveScaledFirstPersonForwardCompensation(requestedScale, modelCameraOffsetZ, effectiveHeight, effectiveWidth, species);
        // 0.15F is a float literal widened to double, so it adds about 0.15000000596 rather than
        // exactly 0.15.
        double baseForwardOffset = FIRST_PERSON_BASE_FORWARD_BIAS + 0.15F
                + (Math.max(0.0D, effectiveWidth - 0.8D) * FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR)
                + scaleForwardCompensation;

        baseForwardOffset = class_3532.method_15350(baseForwardOffset, 0.0D, 12.0D);
        // Example for an unlisted species at scale 2, width 0.6, height 1.0: the base is 0.425 +
        // 1.30 = 1.725. The multiplier is min(0.5, 0.217) = 0.217, so the offset is about 0.374.
        double smallFormMultiplier = resolveSmallFormForwardMultiplier(effectiveHeight, requestedScale, species);
        return class_3532.method_15350(baseForwardOffset * smallFormMultiplier, 0.0D, 12.0D);
    }

    /**
     * Starts from the model camera Z offset and adds a scale term. At native scale (within 0.0001
     * of 1) the term is a fixed 0.080 plus the aerodactyl bonus. Above 1 it is the forward curve
     * times the humanoid and body-profile multipliers, plus the massive and aerodactyl bonuses.
     * Below 1 it is piecewise linear in the shortfall. The result is always clamped to -0.45 to
     * 10.50.
     */
    private static double resolveScaledFirstPersonForwardCompensation(double requestedScale, double modelCameraOffsetZ, double effectiveHeight, double effectiveWidth, String species) {
        double compensation = modelCameraOffsetZ;
        if (!Double.isFinite(requestedScale)) {
            return class_3532.method_15350(compensation, FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
        }

        if (Math.abs(requestedScale - 1.0D) <= 0.0001D) {
            // At native scale only a small fixed forward nudge plus the per-species low-body bonus applies.
            return class_3532.method_15350(compensation + 0.080D + resolveLowBodyAirSpeciesForwardBonus(requestedScale, species), FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
        }

        double scaleDelta = requestedScale - 1.0D;
        if (scaleDelta > 0.0D) {
            // Shift the raycast origin forward as the transformed model gets larger.
            // Humanoid forms get a zero multiplier and so receive no forward body push.
            double humanoidMultiplier = resolveHumanoidScaleForwardMultiplier(species);
            // Example for an unlisted species at scale 2 with width 0.6: the curve gives 1.30, the
            // body profile gives 1.0 because width is under 1.35, and there are no bonuses, so
            // 1.30 is added. For a humanoid the product is 0 and no listed bonus applies, so
            // compensation stays at the model offset.
            double scaleCompensation = resolveRawLargeScaleForwardCurve(requestedScale) * humanoidMultiplier;
            scaleCompensation *= resolveScaledForwardBodyProfileMultiplier(requestedScale, effectiveHeight, effectiveWidth, species, humanoidMultiplier);
            scaleCompensation += resolveMassiveMonsterForwardBonus(requestedScale, species);
            scaleCompensation += resolveLowBodyAirSpeciesForwardBonus(requestedScale, species);
            compensation += scaleCompensation;
        } else {
            // Shrunk forms are pushed slightly forward: 0.30 per unit of shortfall, plus 0.18
            // beyond 0.18 and 0.16 beyond 0.45. Example scale 0.5: 0.15 + 0.0576 + 0.008 = 0.2156.
            double shortfall = Math.abs(scaleDelta);
            compensation += shortfall * 0.30D;
            compensation += Math.max(0.0D, shortfall - 0.18D) * 0.18D;
            compensation += Math.max(0.0D, shortfall - 0.45D) * 0.16D;
        }

        return class_3532.method_15350(compensation, FIRST_PERSON_SCALE_FORWARD_MIN, FIRST_PERSON_SCALE_FORWARD_MAX);
    }

    /**
     * The segments meet without gaps: 0.07 to 0.55 over scale 1 to 1.5, 0.55 to 1.30 up to 2, 1.30
     * to 2.50 up to 3, 2.50 to 3.05 up to 4, then 3.05 plus 0.86 times (scale minus 4) to the
     * power 1.18. Example 1.25: t = 0.5 gives about 0.272, and scale 5 gives 3.91. A non-finite
     * scale or one at or below 1 gives 0.
     */
    private static double resolveRawLargeScaleForwardCurve(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale <= 1.0D) {
            return 0.0D;
        }

        if (requestedScale <= 1.5D) {
            double t = class_3532.method_15350((requestedScale - 1.0D) / 0.5D, 0.0D, 1.0D);
            return 0.07D + (Math.pow(t, 1.25D) * 0.48D);
        }

        if (requestedScale <= 2.0D) {
            double t = class_3532.method_15350((requestedScale - 1.5D) / 0.5D, 0.0D, 1.0D);
            return 0.55D + (Math.pow(t, 1.25D) * 0.75D);
        }

        if (requestedScale <= 3.0D) {
            double t = class_3532.method_15350((requestedScale - 2.0D) / 1.0D, 0.0D, 1.0D);
            return 1.30D + (Math.pow(t, 1.35D) * 1.20D);
        }

        if (requestedScale <= 4.0D) {
            double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
            return 2.50D + (t * 0.55D);
        }

        // Beyond x4 the offset keeps growing continuously with scale.
        return 3.05D + (Math.pow(requestedScale - 4.0D, 1.18D) * 0.86D);
    }

    /**
     * Takes the stronger, smaller pullback of the direct height band and the scaled short-form
     * rule; a non-finite or non-positive height gives 1.0.
     */
    private static double resolveSmallFormForwardMultiplier(double effectiveHeight, double requestedScale, String species) {
        if (!Double.isFinite(effectiveHeight) || effectiveHeight <= 0.0D) {
            return 1.0D;
        }

        double directMultiplier = resolveSmallFormForwardMultiplierForHeight(effectiveHeight, species);
        double scaledMultiplier = resolveScaledShortFormForwardMultiplier(effectiveHeight, requestedScale, species);
        return Math.min(directMultiplier, scaledMultiplier);
    }

    /**
     * Bands are checked from smallest up, so a height of 0.66 gets 0.35, 0.80 gets 0.40 and 1.30
     * gets 0.50. Low-body air species get 1.0 only in the 0.85 to 1.30 band.
     */
    private static double resolveSmallFormForwardMultiplierForHeight(double height, String species) {
        if (!Double.isFinite(height) || height <= 0.0D) {
            return 1.0D;
        }

        // Very tiny forms get the strongest pullback.
        if (height <= SMALL_FORM_TINY_MAX_HEIGHT) {
            return TINY_FORM_FORWARD_REDUCTION_MULTIPLIER;
        }

        // Remaining sub-block forms below the near-one-block threshold.
        if (height < SMALL_FORM_NEAR_ONE_BLOCK_MIN_HEIGHT) {
            return SUB_ONE_BLOCK_FORWARD_REDUCTION_MULTIPLIER;
        }

        if (height <= SMALL_FORM_FORWARD_REDUCTION_MAX_HEIGHT) {
            if (isLowBodyAirCameraProfileSpecies(species)) {
                // Low-body air forms keep their full forward reach here; scale adds to it
                // through their own profile.
                return 1.0D;
            }

            return SMALL_FORM_FORWARD_REDUCTION_MULTIPLIER;
        }

        return 1.0D;
    }

    /**
     * Applies from scale 1.20 to species outside the low-body air and massive sets. Example:
     * height 1.0 at scale 2 infers a base of 0.5, which the bands give 0.35. A pullback of 0.38
     * leaves 0.35 × 0.62 = 0.217, above the 0.15 floor.
     */
    private static double resolveScaledShortFormForwardMultiplier(double effectiveHeight, double requestedScale, String species) {
        if (!Double.isFinite(effectiveHeight) || effectiveHeight <= 0.0D || !Double.isFinite(requestedScale) || requestedScale < SCALED_SHORT_FORM_FORWARD_MIN_SCALE) {
            return 1.0D;
        }

        // Low-body air forms and massive monster forms are exempt from the scaled short-form pullback.
        if (isLowBodyAirCameraProfileSpecies(species) || isMassiveMonsterForwardBoostSpecies(species)) {
            return 1.0D;
        }

        // Recover the implied unscaled height so a compact form stays compressed after scaling.
        // Forms that would read as normal but are still fairly short fall back to a modest
        // near-short pullback.
        double inferredBaseHeight = effectiveHeight / Math.max(MIN_EFFECTIVE_HEIGHT, requestedScale);
        double baseMultiplier = resolveSmallFormForwardMultiplierForHeight(inferredBaseHeight, species);
        // Example: height 2.8 at scale 2 infers 1.4. The bands give that 1.0, but because it is at
        // most 1.55 it becomes 0.55, and then 0.55 × 0.62, about 0.341, after pullback.
        if (baseMultiplier >= 0.999D && inferredBaseHeight <= SCALED_SHORT_FORM_INFERRED_NEAR_SHORT_MAX_HEIGHT) {
            baseMultiplier = SCALED_SHORT_FORM_NEAR_SHORT_MULTIPLIER;
        }

        if (baseMultiplier >= 0.999D) {
            return 1.0D;
        }

        double pullback = resolveScaledShortFormPullbackAmount(requestedScale);
        double scaledMultiplier = baseMultiplier * (1.0D - pullback);
        return class_3532.method_15350(scaledMultiplier, SCALED_SHORT_FORM_MIN_MULTIPLIER, 1.0D);
    }

    /**
     * Non-finite scales and scales below 1.20 give no pullback. Example values: 1.2 gives 0.076,
     * 1.5 gives 0.19, 2.5 gives 0.50, and 3.5 gives 0.53.
     */
    private static double resolveScaledShortFormPullbackAmount(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale < SCALED_SHORT_FORM_FORWARD_MIN_SCALE) {
            return 0.0D;
        }

        double scale = Math.max(1.0D, requestedScale);
        if (scale <= SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE) {
            double t = class_3532.method_15350((scale - 1.0D) / (SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE - 1.0D), 0.0D, 1.0D);
            return SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT * t;
        }

        if (scale <= SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE) {
            double t = class_3532.method_15350((scale - SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE) / (SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE - SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_SCALE), 0.0D, 1.0D);
            return SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT + ((SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT - SCALED_SHORT_FORM_EXTRA_PULLBACK_MID_AMOUNT) * t);
        }

        double t = class_3532.method_15350((scale - SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE) / (SCALED_SHORT_FORM_FORWARD_FULL_SCALE - SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE), 0.0D, 1.0D);
        return SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT + ((SCALED_SHORT_FORM_EXTRA_PULLBACK_AT_FULL_SCALE - SCALED_SHORT_FORM_EXTRA_PULLBACK_SCALE_THREE_AMOUNT) * t);
    }

    /**
     * Returns 1.0 below scale 1.5, for non-finite scales, for humanoids (multiplier near 0) and
     * for massive species. Low-body air species use their own rising curve; other forms use the
     * compact-body rule.
     */
    private static double resolveScaledForwardBodyProfileMultiplier(double requestedScale, double effectiveHeight, double effectiveWidth, String species, double humanoidMultiplier) {
        if (!Double.isFinite(requestedScale) || requestedScale < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE || humanoidMultiplier <= 0.0001D) {
            return 1.0D;
        }

        // Massive monster forms keep the full scaled forward offset.
        if (isMassiveMonsterForwardBoostSpecies(species)) {
            return 1.0D;
        }

        // Low-body air forms use their own multiplier curve that rises with scale
        // instead of the generic compact-body pullback.
        if (isLowBodyAirCameraProfileSpecies(species)) {
            // Because the check above requires scale 1.5 or more, this first branch covers 1.5 to
            // 2.0 at 0.48. Scale 2.5 gives 0.59, 3 gives 0.70, and 4 or above gives 0.82.
            if (requestedScale <= FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) {
                return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER;
            }
            if (requestedScale <= 3.0D) {
                double t = class_3532.method_15350(requestedScale - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE, 0.0D, 1.0D);
                return FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER
                        + ((FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER - FIRST_PERSON_LOW_BODY_AIR_SCALE2_MULTIPLIER) * t);
            }
            double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
            return FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER
                    + ((FIRST_PERSON_LOW_BODY_AIR_SCALE4_PLUS_MULTIPLIER - FIRST_PERSON_LOW_BODY_AIR_SCALE3_MULTIPLIER) * t);
        }

        // Forms outside the compact band keep 1.0: width under 1.35, height over 4.0, or
        // non-finite sizes.
        if (!Double.isFinite(effectiveHeight) || !Double.isFinite(effectiveWidth) || effectiveHeight <= 0.0D || effectiveWidth < FIRST_PERSON_COMPACT_SCALED_BODY_MIN_WIDTH || effectiveHeight > FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT) {
            return 1.0D;
        }

        // Example: height 2.0, width 1.5, scale 1.75. heightT is 0.5, giving a height multiplier
        // of 0.64; scaleT is 0.5, giving 1 minus 0.36 × 0.5 = 0.82.
        double heightT = class_3532.method_15350(effectiveHeight / FIRST_PERSON_COMPACT_SCALED_BODY_MAX_HEIGHT, 0.0D, 1.0D);
        double heightMultiplier = FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER
                + ((FIRST_PERSON_COMPACT_SCALED_BODY_MAX_MULTIPLIER - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER) * heightT);
        double scaleT = class_3532.method_15350((requestedScale - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE) / (FIRST_PERSON_COMPACT_SCALED_BODY_FULL_SCALE - FIRST_PERSON_COMPACT_SCALED_BODY_MIN_SCALE), 0.0D, 1.0D);
        double activeMultiplier = 1.0D - ((1.0D - heightMultiplier) * scaleT);
        return class_3532.method_15350(activeMultiplier, FIRST_PERSON_COMPACT_SCALED_BODY_MIN_MULTIPLIER, 1.0D);
    }

    /**
     * Example: groudon at scale 3 gives t = 0.5 and a bonus of 1.5; lugia at the same scale gives
     * 0.75. Scales at or below 2 give 0.
     */
    private static double resolveMassiveMonsterForwardBonus(double requestedScale, String species) {
        if (!isMassiveMonsterForwardBoostSpecies(species) || !Double.isFinite(requestedScale) || requestedScale <= FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) {
            return 0.0D;
        }

        double t = class_3532.method_15350((requestedScale - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE) / (FIRST_PERSON_MASSIVE_MONSTER_BOOST_FULL_SCALE - FIRST_PERSON_MASSIVE_MONSTER_BOOST_START_SCALE), 0.0D, 1.0D);
        double maxBonus = isLugiaForwardBoostSpecies(species) ? FIRST_PERSON_LUGIA_MONSTER_MAX_FORWARD_BONUS : FIRST_PERSON_MASSIVE_MONSTER_MAX_FORWARD_BONUS;
        return maxBonus * t;
    }

    private static double resolveLowBodyAirInteractionMaxForward(double requestedScale) {
        if (!Double.isFinite(requestedScale) || requestedScale <= 1.0D) {
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1;
        }
        if (requestedScale <= 2.0D) {
            double t = class_3532.method_15350(requestedScale - 1.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1
                    + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE1) * t);
        }
        if (requestedScale <= 3.0D) {
            double t = class_3532.method_15350(requestedScale - 2.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2
                    + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE2) * t);
        }

        double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
        return LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3
                + ((LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE4 - LOW_BODY_AIR_INTERACTION_MAX_FORWARD_SCALE3) * t);
    }

    private static double resolveLowBodyAirInteractionForwardPullback(double requestedScale, String species) {
        if (!isLowBodyAirCameraProfileSpecies(species) || !Double.isFinite(requestedScale)) {
            return 0.0D;
        }

        if (requestedScale <= 1.0D) {
            return LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE1;
        }
        if (requestedScale <= 2.0D) {
            double t = class_3532.method_15350(requestedScale - 1.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE1
                    + ((LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE2 - LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE1) * t);
        }
        if (requestedScale <= 3.0D) {
            double t = class_3532.method_15350(requestedScale - 2.0D, 0.0D, 1.0D);
            return LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE2
                    + ((LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE3 - LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE2) * t);
        }

        double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
        return LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE3
                + ((LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE4 - LOW_BODY_AIR_INTERACTION_FORWARD_PULLBACK_SCALE3) * t);
    }

    /**
     * Only normalised "aerodactyl" gets a bonus. Example: scale 1.5 gives 0.085 and scale 2.5
     * gives 0.1525; scales past 4 stay at 0.245.
     */
    private static double resolveLowBodyAirSpeciesForwardBonus(double requestedScale, String species) {
        String normalized = normalizeSpeciesKey(species);
        if (!"aerodactyl".equals(normalized) || !Double.isFinite(requestedScale)) {
            return 0.0D;
        }

        if (requestedScale <= 1.0D) {
            return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1;
        }
        if (requestedScale <= 2.0D) {
            double t = class_3532.method_15350(requestedScale - 1.0D, 0.0D, 1.0D);
            return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1
                    + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE1) * t);
        }
        if (requestedScale <= 3.0D) {
            double t = class_3532.method_15350(requestedScale - 2.0D, 0.0D, 1.0D);
            return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2
                    + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE2) * t);
        }

        double t = class_3532.method_15350(requestedScale - 3.0D, 0.0D, 1.0D);
        return FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3
                + ((FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE4 - FIRST_PERSON_AERODACTYL_FORWARD_BONUS_SCALE3) * t);
    }

    /**
     * 0.0 for listed humanoid species, which removes the whole scale-driven forward curve, and 1.0
     * for everything else.
     */
    private static double resolveHumanoidScaleForwardMultiplier(String species) {
        return HUMAN_LIKE_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species)) ? 0.0D : 1.0D;
    }

    /**
     * Returns 1.0 for a missing, non-finite or non-positive scale, or when parsing throws.
     * Example: scale 0 gives 1.0 here, whereas the origin paths floor scales at 0.05 instead.
     */
    static double resolveRequestedScale(String properties) {
        try {
            ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(properties);
            Float scale = resolvedProperties.scale();
            if (scale == null || !Float.isFinite(scale) || scale <= 0.0F) {
                return 1.0D;
            }

            return scale.doubleValue();
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

    /**
     * Every species predicate normalises first, so a key like "NS:Lugia" matches "lugia".
     */
    private static boolean isMassiveMonsterForwardBoostSpecies(String species) {
        return MASSIVE_MONSTER_FORWARD_BOOST_SPECIES.contains(normalizeSpeciesKey(species));
    }

    private static boolean isLugiaForwardBoostSpecies(String species) {
        return "lugia".equals(normalizeSpeciesKey(species));
    }

    private static boolean isLowBodyAirCameraProfileSpecies(String species) {
        return LOW_BODY_AIR_CAMERA_PROFILE_SPECIES.contains(normalizeSpeciesKey(species));
    }

    /**
     * A null species becomes an empty key, which matches no set entry, so the default profile
     * applies.
     */
    private static String normalizeSpeciesKey(String species) {
        if (species == null) {
            return "";
        }

        String key = species.trim().toLowerCase(Locale.ROOT);
        int separator = key.indexOf(':');
        // Strips one namespace prefix up to the first colon, but only when something follows it.
        // Example: " NS:Mr_Mime " becomes "mrmime", while "abc:" keeps its colon.
        if (separator >= 0 && separator + 1 < key.length()) {
            key = key.substring(separator + 1);
        }

        return key.replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Uses the look vector flattened onto the horizontal plane and normalised. When that is near
     * zero, as when looking straight down, it falls back to the yaw direction.
     */
    private static class_243 resolveHorizontalFacing(class_3222 player) {
        class_243 look = player.method_5828(1.0F);
        if (!isFinite(look)) {
            look = class_243.field_1353;
        }

        class_243 horizontal = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontal.method_1027() > 1.0E-6D) {
            return horizontal.method_1029();
        }

        // Example: yaw 90 gives x = -sin 90° = -1 and z = cos 90° = 0, so facing (-1, 0, 0).
        float yaw = player.method_36454();
        double yawRadians = Math.toRadians(yaw);
        double x = -Math.sin(yawRadians);
        double z = Math.cos(yawRadians);
        class_243 yawFacing = new class_243(x, 0.0D, z);
        if (yawFacing.method_1027() > 1.0E-6D) {
            return yawFacing.method_1029();
        }

        return class_243.field_1353;
    }

    /**
     * Prefers method_18377(method_18376()).comp_2186(), then method_17682(). NaN is returned when
     * neither is a positive finite number.
     */
    private static double sampleBodyHeight(class_1297 previewEntity) {
        double dimensionsBased = previewEntity.method_18377(previewEntity.method_18376()).comp_2186();
        if (Double.isFinite(dimensionsBased) && dimensionsBased > 0.0D) {
            return dimensionsBased;
        }

        double fallback = previewEntity.method_17682();
        if (Double.isFinite(fallback) && fallback > 0.0D) {
            return fallback;
        }

        return Double.NaN;
    }

    /**
     * Same order as sampleBodyHeight, using comp_2185() and then method_17681().
     */
    private static double sampleBodyWidth(class_1297 previewEntity) {
        double dimensionsBased = previewEntity.method_18377(previewEntity.method_18376()).comp_2185();
        if (Double.isFinite(dimensionsBased) && dimensionsBased > 0.0D) {
            return dimensionsBased;
        }

        double fallback = previewEntity.method_17681();
        if (Double.isFinite(fallback) && fallback > 0.0D) {
            return fallback;
        }

        return Double.NaN;
    }

    /**
     * Looks for a model through reflection: first on the delegate, then on the entity itself. The
     * first model found is asked for its camera-offset map. Any missing method along the chain
     * yields null, which ends in 0.
     */
    private static double resolveModelFirstPersonCameraOffsetZ(class_1297 previewEntity) {
        Object delegate = invokeZero(previewEntity, "getDelegate");
        Object model = firstNonNull(
                invokeZero(delegate, "getCurrentModel"),
                invokeZero(delegate, "getModel"),
                invokeZero(previewEntity, "getCurrentModel"),
                invokeZero(previewEntity, "getModel")
        );
        Object offsetMap = invokeZero(model, "getFirstPersonCameraOffset");
        // When several entries have a non-negligible z, the map's iteration order decides which
        // one wins.
        if (offsetMap instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (value == null) {
                    continue;
                }

                // getDeclaredField looks only at the value's own class, so if z is declared on a
                // superclass, getZ() is tried instead.
                Double z = readDoubleField(value, "z");
                if (z == null) {
                    z = invokeDouble(value, "getZ");
                }
                if (z != null && Double.isFinite(z) && Math.abs(z.doubleValue()) > 0.0001D) {
                    return class_3532.method_15350(z.doubleValue(), -FIRST_PERSON_MODEL_OFFSET_Z_CLAMP, FIRST_PERSON_MODEL_OFFSET_Z_CLAMP);
                }
            }
        }

        return 0.0D;
    }

    /**
     * Non-finite or non-positive values fall back to 5.0 blocks.
     */
    private static double resolveBlockInteractionRange(class_3222 player) {
        double direct = player.method_55754();
        if (Double.isFinite(direct) && direct > 0.0D) {
            return direct;
        }
        return DEFAULT_BLOCK_INTERACTION_RANGE;
    }

    /**
     * Horizontal distance is compared squared against 144, so no square root is needed. Example:
     * an origin 3 blocks ahead and 1.6 up passes, while one 0.5 below the feet fails.
     */
    private static boolean isWithinResolvableOrigin(class_3222 player, class_243 origin) {
        double dx = origin.field_1352 - player.method_23317();
        double dy = origin.field_1351 - player.method_23318();
        double dz = origin.field_1350 - player.method_23321();
        return (dx * dx) + (dz * dz) <= 12.0D * 12.0D && dy >= 0.0D && dy <= 18.0D;
    }

    /**
     * A null vector counts as non-finite, so callers need no separate null check.
     */
    private static boolean isFinite(class_243 vec) {
        return vec != null
                && Double.isFinite(vec.field_1352)
                && Double.isFinite(vec.field_1351)
                && Double.isFinite(vec.field_1350);
    }

    private static void recordFailure(String reason) {
        failures.incrementAndGet();
    }

    private static void logLimited(String message, int index) {
        PocketMorph.LOGGER.debug(message);
    }

    private static String describeHit(class_3965 hit) {
        if (hit == null) {
            return "null";
        }

        return "type="
                + hit.method_17783()
                + " block="
                + hit.method_17777()
                + " side="
                + hit.method_17780()
                + " pos="
                + formatVec(hit.method_17784())
                + " inside="
                + hit.method_17781();
    }

    private static String formatVec(class_243 vec) {
        if (vec == null) {
            return "null";
        }

        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    /**
     * Returns the first non-null argument in call order, or null when all are null or no array is
     * given.
     */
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
     * getMethod finds only public methods, inherited ones included. Any failure, including a
     * missing method or an exception thrown inside it, yields null, and a null target also returns
     * null, so chained lookups stay null.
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

    /**
     * A missing method, a null result and a non-Number result all give null.
     */
    private static Double invokeDouble(Object target, String name) {
        Object value = invokeZero(target, name);
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * The field is read even when private, via setAccessible. A non-numeric or null value, or any
     * reflective failure, gives null.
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
     * Carries the origin together with the inputs that produced it; raycastForItemUse reads only
     * the origin.
     */
    private record ResolvedRaycastOrigin(
            class_243 origin,
            String source,
            double requestedScale,
            double effectiveHeight,
            double eyeHeight,
            double effectiveWidth,
            double forwardOffset,
            double anchorHeight
    ) {
    }
}
