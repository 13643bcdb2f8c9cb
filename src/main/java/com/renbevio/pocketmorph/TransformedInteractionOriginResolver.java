/*
 * Decides whether a player disguised as a species may reach a living target, and works out an
 * alternate viewpoint for that check from the disguise's body size. resolveOrigin looks up the
 * player's synced disguise and builds a temporary preview entity for the species. It samples that
 * entity's height and width and places a point above the player's feet, pushed ahead along their
 * horizontal facing. The preview is deactivated in a finally block once it exists.
 * canInteractWithTarget first checks distance, then tries line of sight from the normal eye
 * position, and only falls back to the resolved point. Line of sight traces blocks toward several
 * aim points on the target and succeeds on the first one that is not blocked.
 */
package com.renbevio.pocketmorph;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a stable interaction origin for transformed players and applies clearance rules
 * for transformed-mob-like actions that originate outside vanilla's grounded eye position.
 */
public final class TransformedInteractionOriginResolver {
    /**
     * Tuning values for the resolved origin, in blocks or as multipliers of the sampled body
     * height or width; resolveAnchorHeight and resolveForwardOffset show how they combine.
     */
    private static final double MIN_EFFECTIVE_HEIGHT = 0.05;
    private static final double MIN_FIRST_PERSON_ANCHOR_HEIGHT = 0.30;
    private static final double FIRST_PERSON_STABLE_HEAD_FACTOR = 0.948;
    private static final double FIRST_PERSON_SAMPLED_HEAD_BLEND = 0.50;
    private static final double FIRST_PERSON_HEAD_MAX_FACTOR = 0.995;
    private static final double FIRST_PERSON_EXTRA_UPWARD_BIAS = -0.032;
    private static final double FIRST_PERSON_BASE_FORWARD_BIAS = 0.232;
    private static final double FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR = 0.16;
    private static final double TARGET_BOX_EXPANSION = 0.15;

    private TransformedInteractionOriginResolver() {
    }

    /**
     * Applies the same test resolveOrigin uses to decide whether a disguise applies: a synced
     * record exists and its species is non-null and not blank.
     */
    public static boolean isTransformed(@Nullable class_3222 player) {
        if (player == null) {
            return false;
        }
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        return synced != null && synced.species() != null && !synced.species().isBlank();
    }

    /**
     * Returns null for a missing player, no disguise, a preview that is not a class_1297, unusable
     * body sizes or any Throwable. Each call builds and tears down a new preview, so callers
     * should not treat it as cheap.
     */
    public static @Nullable class_243 resolveOrigin(@Nullable class_3222 player) {
        if (player == null) {
            return null;
        }
        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        if (synced == null || synced.species() == null || synced.species().isBlank()) {
            return null;
        }

        Object previewObject = null;
        try {
            CobblemonVisualResolver.PreviewResult previewResult = CobblemonVisualResolver.buildPreview(
                    synced.species(),
                    synced.properties(),
                    player.method_37908()
            );
            // The object is kept outside the try so the finally block can deactivate it even when
            // a later step throws or returns early.
            previewObject = previewResult.previewObject();
            if (!(previewObject instanceof class_1297 previewEntity)) {
                return null;
            }

            double effectiveHeight = pocketmorph$sampleBodyHeight(previewEntity);
            double effectiveWidth = pocketmorph$sampleBodyWidth(previewEntity);
            // sampleBodyHeight and sampleBodyWidth return NaN when nothing usable was found, so
            // the isFinite checks also reject those cases.
            if (!Double.isFinite(effectiveHeight)
                    || !Double.isFinite(effectiveWidth)
                    || effectiveHeight <= MIN_EFFECTIVE_HEIGHT
                    || effectiveWidth <= 0.0) {
                return null;
            }

            double anchorHeight = pocketmorph$resolveAnchorHeight(previewEntity, effectiveHeight);
            double forwardOffset = pocketmorph$resolveForwardOffset(effectiveWidth);
            class_243 horizontalFacing = pocketmorph$resolveHorizontalFacing(player);
            // The height is added to method_23318 rather than to the eye position, so the anchor
            // is measured from the player's own base. Only x and z move forward, because the
            // facing vector has no vertical part.
            return new class_243(
                    player.method_23317() + horizontalFacing.field_1352 * forwardOffset,
                    player.method_23318() + anchorHeight,
                    player.method_23321() + horizontalFacing.field_1350 * forwardOffset
            );
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (previewObject != null) {
                CobblemonVisualResolver.deactivatePreviewEntity(previewObject);
            }
        }
    }

    /**
     * Squared distance is compared against the squared limit, so maxDistance 4.5 allows up to
     * 20.25. Removed entities, and a target that is the player itself, are always refused.
     */
    public static boolean canInteractWithTarget(class_3222 player, class_1309 target, float maxDistance) {
        if (player == null || target == null || target == player || player.method_31481() || target.method_31481()) {
            return false;
        }

        double maxDistanceSq = maxDistance * maxDistance;
        if (player.method_5858(target) > maxDistanceSq) {
            return false;
        }

        class_243 transformedOrigin = resolveOrigin(player);
        class_243 vanillaOrigin = player.method_33571();
        // The vanilla eye origin is tried first. A disguised origin can only widen what is
        // allowed, never deny something the normal origin already permits.
        if (pocketmorph$hasLineOfSight(player, target, vanillaOrigin)) {
            return true;
        }
        return transformedOrigin != null && pocketmorph$hasLineOfSight(player, target, transformedOrigin);
    }

    private static boolean pocketmorph$hasLineOfSight(
            class_3222 player,
            class_1309 target,
            @Nullable class_243 origin
    ) {
        if (origin == null || !Double.isFinite(origin.field_1352) || !Double.isFinite(origin.field_1351)
                || !Double.isFinite(origin.field_1350)) {
            return false;
        }

        class_238 targetBox = target.method_5829().method_1014(TARGET_BOX_EXPANSION);
        // Aim points are the target's eye position, the centre of the box and a point 35% of the
        // way up the box on the target's own x/z. This lets short or partly covered targets still
        // count as seen.
        class_243[] aimPoints = new class_243[] {
                target.method_33571(),
                targetBox.method_1005(),
                new class_243(
                        target.method_23317(),
                        targetBox.field_1322 + (targetBox.field_1325 - targetBox.field_1322) * 0.35,
                        target.method_23321()
                )
        };
        for (class_243 aimPoint : aimPoints) {
            if (aimPoint == null) {
                continue;
            }
            // Aims at where the segment first enters the box, so blocks behind that entry point do
            // not count as cover. If the segment misses the box, the aim point itself is used.
            class_243 hitPos = targetBox.method_992(origin, aimPoint).orElse(aimPoint);
            if (!Double.isFinite(hitPos.field_1352) || !Double.isFinite(hitPos.field_1351)
                    || !Double.isFinite(hitPos.field_1350)) {
                continue;
            }
            class_3965 blockHit = player.method_37908().method_17742(new class_3959(
                    origin,
                    hitPos,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    player
            ));
            // If the trace's type is field_1333, the point counts as visible at once.
            if (blockHit.method_17783() == class_239.class_240.field_1333) {
                return true;
            }
            double blockDistanceSq = blockHit.method_17784().method_1025(origin);
            double targetDistanceSq = hitPos.method_1025(origin);
            // Otherwise the block hit must lie at or beyond the target point. The 1.0e-6 slack
            // lets a block that touches the target's surface still pass.
            if (blockDistanceSq + 1.0e-6 >= targetDistanceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the look vector onto the horizontal plane. When the player looks almost straight up
     * or down, that vector shrinks below the 1.0e-6 squared-length guard, so the facing is rebuilt
     * from yaw instead: yaw 90 gives (-1, 0, 0).
     */
    private static class_243 pocketmorph$resolveHorizontalFacing(class_3222 player) {
        class_243 look = player.method_5828(1.0F);
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350)) {
            look = class_243.field_1353;
        }
        class_243 horizontalLook = new class_243(look.field_1352, 0.0, look.field_1350);
        if (horizontalLook.method_1027() > 1.0e-6) {
            return horizontalLook.method_1029();
        }

        float yaw = player.method_36454();
        double yawRadians = Math.toRadians(yaw);
        double x = -Math.sin(yawRadians);
        double z = Math.cos(yawRadians);
        class_243 yawFacing = new class_243(x, 0.0, z);
        if (yawFacing.method_1027() > 1.0e-6) {
            return yawFacing.method_1029();
        }
        return class_243.field_1353;
    }

    /**
     * Blends a stable head height with the preview's sampled eye height half and half, then clamps
     * the result. Example: height 2.0 and eye 1.7 give stable 1.896, blended 1.798, bias 0.03, so
     * 1.798 + 0.03 - 0.032 = 1.796, inside [0.30, 1.99].
     */
    private static double pocketmorph$resolveAnchorHeight(class_1297 previewEntity, double effectiveHeight) {
        double stableAnchorHeight = Math.max(
                MIN_FIRST_PERSON_ANCHOR_HEIGHT,
                effectiveHeight * FIRST_PERSON_STABLE_HEAD_FACTOR
        );
        double sampledEyeHeight = previewEntity.method_5751();
        if (!Double.isFinite(sampledEyeHeight) || sampledEyeHeight <= MIN_EFFECTIVE_HEIGHT) {
            sampledEyeHeight = stableAnchorHeight;
        }

        double blendedHeight = stableAnchorHeight
                + ((sampledEyeHeight - stableAnchorHeight) * FIRST_PERSON_SAMPLED_HEAD_BLEND);
        // Taller bodies get a small extra lift of 0.03 per block above 1.0. It reaches its 0.10
        // cap at about 4.33 blocks tall.
        double headBias = class_3532.method_15350(Math.max(0.0, effectiveHeight - 1.0) * 0.03, 0.0, 0.10);
        double maxAnchor = Math.max(MIN_FIRST_PERSON_ANCHOR_HEIGHT, effectiveHeight * FIRST_PERSON_HEAD_MAX_FACTOR);
        return class_3532.method_15350(
                blendedHeight + headBias + FIRST_PERSON_EXTRA_UPWARD_BIAS,
                MIN_FIRST_PERSON_ANCHOR_HEIGHT,
                maxAnchor
        );
    }

    /**
     * Bodies up to 0.8 wide get about 0.382, which is 0.232 plus 0.15F widened from float. Width
     * 1.8 adds 1.0 * 0.16 for about 0.542. The 12.0 cap is only reached beyond roughly 73 blocks
     * wide.
     */
    private static double pocketmorph$resolveForwardOffset(double effectiveWidth) {
        return Math.max(
                0.0,
                Math.min(
                        12.0,
                        FIRST_PERSON_BASE_FORWARD_BIAS + 0.15F
                                + (Math.max(0.0, effectiveWidth - 0.8) * FIRST_PERSON_EXTRA_FORWARD_WIDTH_FACTOR)
                )
        );
    }

    /**
     * Prefers the dimensions for the preview's current pose and falls back to method_17682. NaN
     * signals that neither is a positive finite value.
     */
    private static double pocketmorph$sampleBodyHeight(class_1297 previewEntity) {
        double dimensionsBased = previewEntity.method_18377(previewEntity.method_18376()).comp_2186();
        if (Double.isFinite(dimensionsBased) && dimensionsBased > 0.0) {
            return dimensionsBased;
        }
        double fallback = previewEntity.method_17682();
        if (Double.isFinite(fallback) && fallback > 0.0) {
            return fallback;
        }
        return Double.NaN;
    }

    /**
     * Mirrors sampleBodyHeight for width, using comp_2185 and then method_17681.
     */
    private static double pocketmorph$sampleBodyWidth(class_1297 previewEntity) {
        double dimensionsBased = previewEntity.method_18377(previewEntity.method_18376()).comp_2185();
        if (Double.isFinite(dimensionsBased) && dimensionsBased > 0.0) {
            return dimensionsBased;
        }
        double fallback = previewEntity.method_17681();
        if (Double.isFinite(fallback) && fallback > 0.0) {
            return fallback;
        }
        return Double.NaN;
    }
}
