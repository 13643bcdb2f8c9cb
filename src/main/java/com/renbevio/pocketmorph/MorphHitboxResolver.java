/*
 * Turns a disguise species and properties into a hitbox scale profile, and applies synced scales
 * to a class_4048 dimension value. resolveForPlayer first checks the server config. It then looks
 * up a cache keyed by species, properties, scale limits and any synced visual size. On a miss,
 * samplePreviewDimensions builds a preview through CobblemonVisualResolver and reads its size. For
 * each axis it takes the larger of that size and the visual fallback, then divides by the vanilla
 * 0.6 by 1.8 player size. apply later rescales base dimensions from a SyncedDisguiseData carrying
 * those scales and fits the eye height inside the result.
 */
package com.renbevio.pocketmorph;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.jetbrains.annotations.Nullable;

public final class MorphHitboxResolver {
    private static final float VANILLA_PLAYER_WIDTH = 0.6F;
    private static final float VANILLA_PLAYER_HEIGHT = 1.8F;
    /**
     * Dimensions below this become 0 in sanitizeDimension, and it is also the lower bound for a
     * matched eye height.
     */
    private static final float MIN_SAMPLED_DIMENSION = 0.05F;
    /**
     * Tolerance for approximatelyOne: any scale from 0.99 to 1.01 counts as vanilla size.
     */
    private static final float SCALE_EPSILON = 0.01F;
    private static final float VANILLA_PLAYER_STEP_HEIGHT = 0.6F;
    /**
     * Profiles keyed by buildCacheKey strings, shared by every caller, so it is a concurrent map;
     * entries are removed only by clearCache.
     */
    private static final Map<String, HitboxProfile> CACHE = new ConcurrentHashMap<>();

    private MorphHitboxResolver() {
    }

    /**
     * Drops every cached profile so the next resolveForPlayer call for any key samples again.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Same as the four-argument form with no synced visual state, so only the preview sample can
     * set the size.
     */
    public static HitboxProfile resolveForPlayer(@Nullable class_3222 player, @Nullable String species, @Nullable String properties) {
        return resolveForPlayer(player, species, properties, null);
    }

    public static HitboxProfile resolveForPlayer(
        @Nullable class_3222 player,
        @Nullable String species,
        @Nullable String properties,
        @Nullable SyncedDisguiseData incomingState
    ) {
        // A missing player or a blank species means no disguise; this inactive profile has scale 1
        // and is not put in the cache.
        if (player == null || species == null || species.isBlank()) {
            return HitboxProfile.none("no disguise");
        }

        PocketMorphConfig.TransformationOptions options = PocketMorphConfig.getServer().transformations;
        if (options == null || !options.enableTransformedHitboxMatching) {
            return HitboxProfile.none("disabled by server config");
        }

        // The key includes the configured scale limits, so changing them gives a new entry instead
        // of reusing a profile clamped under the old limits.
        String cacheKey = buildCacheKey(
            species,
            properties,
            options.transformedHitboxMinScale,
            options.transformedHitboxMaxScale,
            options.transformedHitboxMaxHeightScale,
            incomingState
        );
        HitboxProfile cached = CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        HitboxProfile resolved = samplePreviewDimensions(
            player,
            species,
            properties,
            options.transformedHitboxMinScale,
            options.transformedHitboxMaxScale,
            options.transformedHitboxMaxHeightScale,
            incomingState
        );
        // Inactive results are cached as well, so a failed preview is not sampled again for the
        // same key until clearCache.
        CACHE.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * Returns base unchanged when there is no synced data, the override is off, or both scales are
     * within 0.01 of 1; non-finite or non-positive scales are first turned into 1.
     */
    public static class_4048 apply(class_4048 base, @Nullable SyncedDisguiseData synced) {
        if (base == null || synced == null || !synced.hitboxOverrideActive()) {
            return base;
        }

        float widthScale = sanitizeScale(synced.hitboxWidthScale());
        float heightScale = sanitizeScale(synced.hitboxHeightScale());
        if (approximatelyOne(widthScale) && approximatelyOne(heightScale)) {
            return base;
        }

        class_4048 scaled = base.method_19539(widthScale, heightScale);
        // The eye height is matched to the scaled box and clamped so it stays inside it.
        return scaled.method_55685(resolveMatchedEyeHeight(base, scaled, synced));
    }

    /**
     * Picks an eye height in three tiers: the synced visual eye height, shrunk when the visual
     * model is taller than the applied box; else the base eye height times the height scale; else
     * 85% of the box height. Example: visual eye 2.4 and visual height 3.0 against an applied
     * height of 2.7 gives 2.4 × 2.7 / 3.0 = 2.16.
     */
    private static float resolveMatchedEyeHeight(class_4048 base, class_4048 scaled, SyncedDisguiseData synced) {
        float appliedHeight = sanitizeDimension(scaled.comp_2186());
        // A scaled height that is not finite or is below 0.05 cannot hold an eye, so the base eye
        // height is returned unclamped.
        if (appliedHeight <= 0.0F) {
            return base.comp_2187();
        }

        float matchedEyeHeight = 0.0F;
        if (synced.visualDimensionsActive()) {
            // Use the visual eye height, scaled down when the visual model is taller
            // than the applied hitbox.
            float sourceEyeHeight = sanitizeDimension(synced.visualEyeHeight());
            float sourceHeight = sanitizeDimension(synced.visualHeight());
            if (sourceEyeHeight > 0.0F) {
                matchedEyeHeight = sourceEyeHeight;
                // The 0.0001 margin stops float noise from rescaling when the visual and applied
                // heights are equal.
                if (sourceHeight > appliedHeight + 0.0001F) {
                    matchedEyeHeight *= appliedHeight / sourceHeight;
                }
            }
        }

        if (matchedEyeHeight <= 0.0F) {
            matchedEyeHeight = sanitizeDimension(base.comp_2187()) * sanitizeScale(synced.hitboxHeightScale());
        }
        if (matchedEyeHeight <= 0.0F) {
            matchedEyeHeight = appliedHeight * 0.85F;
        }

        // Keeps the eye between 0.05 and the applied height; the upper bound is never allowed
        // below 0.05.
        return clamp(matchedEyeHeight, MIN_SAMPLED_DIMENSION, Math.max(MIN_SAMPLED_DIMENSION, appliedHeight));
    }

    private static HitboxProfile samplePreviewDimensions(
        class_3222 player,
        String species,
        @Nullable String properties,
        float minScale,
        float maxWidthScale,
        float maxHeightScale,
        @Nullable SyncedDisguiseData incomingState
    ) {
        // These start at neutral values so the fallback below and the finally block still work
        // when buildPreview throws.
        Object previewObject = null;
        String previewDetail = "preview not attempted";
        float sampledWidth = 0.0F;
        float sampledHeight = 0.0F;
        try {
            CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(species, properties, player.method_37908());
            previewObject = preview.previewObject();
            previewDetail = preview.detail();
            if (previewObject instanceof class_1297 entity) {
                // Size is read for pose class_4050.field_18076; values that are not finite or are
                // under 0.05 become 0 and then lose to the visual fallback.
                class_4048 sampled = entity.method_18377(class_4050.field_18076);
                sampledWidth = sanitizeDimension(sampled.comp_2185());
                sampledHeight = sanitizeDimension(sampled.comp_2186());
            }
        } catch (Throwable t) {
            // Any Throwable is only logged at debug level; the method then continues with the
            // synced visual size alone.
            PocketMorph.LOGGER.debug(
                "[{}] Failed to resolve transformed hitbox preview for species={} properties={}",
                "PocketMorph",
                species,
                properties,
                t
            );
            previewDetail = "preview sampling failed";
        } finally {
            // Runs whether sampling succeeded or threw, so a created preview entity is always
            // handed to deactivatePreviewEntity.
            if (previewObject instanceof class_1297 entity) {
                CobblemonVisualResolver.deactivatePreviewEntity(entity);
            }
        }

        VisualFallback visual = visualFallback(incomingState);
        // Each axis takes the larger of the sampled and visual values, so a zero from one source
        // leaves the other in force.
        float resolvedWidth = Math.max(sampledWidth, visual.width());
        float resolvedHeight = Math.max(sampledHeight, visual.height());
        // When both axes are still 0, nothing usable was found and the method falls through to the
        // inactive profile at the end.
        if (resolvedWidth > 0.0F || resolvedHeight > 0.0F) {
            boolean usedVisualWidth = visual.width() > sampledWidth + 0.0001F;
            boolean usedVisualHeight = visual.height() > sampledHeight + 0.0001F;
            String source = "preview=" + previewDetail
                + ";sampled=" + formatPair(sampledWidth, sampledHeight)
                + ";visual=" + visual.detail()
                + ";usedVisualW=" + usedVisualWidth
                + ";usedVisualH=" + usedVisualHeight;
            // Example: a resolved width of 1.2 gives 1.2 / 0.6 = 2.0, then clamped to the
            // configured min and max width scale; height has its own maximum.
            float widthScale = clamp(resolvedWidth / VANILLA_PLAYER_WIDTH, minScale, maxWidthScale);
            float heightScale = clamp(resolvedHeight / VANILLA_PLAYER_HEIGHT, minScale, maxHeightScale);
            PocketMorphConfig.TransformationOptions options = PocketMorphConfig.getServer().transformations;
            // Step assist is judged on the clamped box height, not the raw size; a height scale of
            // 1.5 gives 2.7.
            float appliedHeight = VANILLA_PLAYER_HEIGHT * heightScale;
            boolean stepAssistActive = options != null
                && options.enableTransformedHitboxMatching
                && options.enableLargeMorphStepHeightAssist
                && appliedHeight >= options.largeMorphStepHeightAssistMinHeight;
            // The assisted step height is never below the vanilla 0.6.
            float stepHeight = stepAssistActive
                ? Math.max(VANILLA_PLAYER_STEP_HEIGHT, options.largeMorphStepHeightAssistAmount)
                : 0.0F;
            // A near-vanilla size still gives an active profile when step assist applies.
            if (approximatelyOne(widthScale) && approximatelyOne(heightScale) && !stepAssistActive) {
                return HitboxProfile.none("resolved close to vanilla player size;" + source);
            }

            // The sampled fields hold the resolved sizes, which may come from the visual fallback
            // rather than the preview.
            return new HitboxProfile(
                true,
                widthScale,
                heightScale,
                resolvedWidth,
                resolvedHeight,
                stepAssistActive,
                stepHeight,
                source
            );
        }

        return HitboxProfile.none(previewDetail + ";visual=" + visual.detail());
    }

    /**
     * Uses the synced visual size only when it is active; returns 0 on both axes with a reason
     * string when it is inactive or both sides sanitize to 0.
     */
    private static VisualFallback visualFallback(@Nullable SyncedDisguiseData incomingState) {
        if (incomingState == null || !incomingState.visualDimensionsActive()) {
            return new VisualFallback(0.0F, 0.0F, "inactive");
        }

        float width = sanitizeDimension(incomingState.visualWidth());
        float height = sanitizeDimension(incomingState.visualHeight());
        if (width <= 0.0F && height <= 0.0F) {
            return new VisualFallback(0.0F, 0.0F, "invalid");
        }
        return new VisualFallback(width, height, formatPair(width, height));
    }

    /**
     * Species is trimmed and lower-cased, but properties are only trimmed, so they stay
     * case-sensitive; raw visual floats are used. Example: species ' Abc ', no properties, limits
     * 0.5, 3.0 and 2.0, no visual state gives 'abc||0.5|3.0|h2.0|v0'.
     */
    private static String buildCacheKey(
        String species,
        @Nullable String properties,
        float minScale,
        float maxWidthScale,
        float maxHeightScale,
        @Nullable SyncedDisguiseData incomingState
    ) {
        String normalizedProperties = properties == null ? "" : properties.trim();
        String visualKey = incomingState != null && incomingState.visualDimensionsActive()
            ? "|vw" + incomingState.visualWidth() + "|vh" + incomingState.visualHeight()
            : "|v0";
        return species.trim().toLowerCase(Locale.ROOT)
            + "|"
            + normalizedProperties
            + "|"
            + minScale
            + "|"
            + maxWidthScale
            + "|h"
            + maxHeightScale
            + visualKey;
    }

    /**
     * A non-finite or non-positive scale becomes 1, which means no change.
     */
    private static float sanitizeScale(float value) {
        if (!Float.isFinite(value) || value <= 0.0F) {
            return 1.0F;
        }
        return value;
    }

    /**
     * Maps non-finite values and anything below 0.05 to 0, which callers read as unknown.
     */
    private static float sanitizeDimension(float value) {
        if (!Float.isFinite(value) || value < MIN_SAMPLED_DIMENSION) {
            return 0.0F;
        }
        return value;
    }

    private static boolean approximatelyOne(float value) {
        return Math.abs(value - 1.0F) <= SCALE_EPSILON;
    }

    /**
     * A non-finite value returns 1 without being clamped; finite values are bounded, and min wins
     * if it exceeds max.
     */
    private static float clamp(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return 1.0F;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static String formatPair(float width, float height) {
        return String.format(Locale.ROOT, "%.4fx%.4f", width, height);
    }

    /**
     * When inactive, both scales are 1 and the sizes are the vanilla player values.
     */
    public record HitboxProfile(
        boolean active,
        float widthScale,
        float heightScale,
        float sampledWidth,
        float sampledHeight,
        boolean stepHeightAssistActive,
        float stepHeight,
        String detail
    ) {
        /**
         * A null detail is recorded as 'inactive'.
         */
        public static HitboxProfile none(String detail) {
            return new HitboxProfile(false, 1.0F, 1.0F, VANILLA_PLAYER_WIDTH, VANILLA_PLAYER_HEIGHT, false, 0.0F, detail == null ? "inactive" : detail);
        }
    }

    private record VisualFallback(float width, float height, String detail) {
    }
}
