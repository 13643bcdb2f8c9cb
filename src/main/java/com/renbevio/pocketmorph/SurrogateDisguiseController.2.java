package com.renbevio.pocketmorph;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private @Nullable String activeKey;
    private int lastRebuildAge = Integer.MIN_VALUE;
    private @Nullable String delegateInitKey;
    private @Nullable String delegatePoseKey;
    private @Nullable String delegateLastAppliedPoseName;
    private int delegateLastPoseApplyAge = Integer.MIN_VALUE;
    private int delegateBucketAge = Integer.MIN_VALUE;
    private int delegateLastStableBucketAge = Integer.MIN_VALUE;
    private int delegatePoseDriftTicks;
    private boolean delegateSwimPrimed;
    private String delegateLastDecision = "init";
    private @Nullable String delegateLastPoseKey;
    private int delegateLastTransitionAge = Integer.MIN_VALUE;
    private boolean delegatePrevLiveSprintIntent;
    private int delegateRunHandoffUntilAge = Integer.MIN_VALUE;
    private int delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
    private boolean delegateDistinctRunLatched;
    private int delegateIdleSettleUntilAge = Integer.MIN_VALUE;
    private @Nullable String delegateGroundLocomotionFamily;
    private int delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
    private @Nullable class_1297 surrogate;
    private final Map<String, String> delegateResolvedPoses = new HashMap<>();
    private @Nullable String localRenderStatePrepSignature;
    private int localRenderStatePrepAge = Integer.MIN_VALUE;

    private void rebuild(class_310 client, String key) {
        CobblemonVisualResolver.deactivatePreviewEntity(surrogate);
        surrogate = null;
        activeKey = null;
        lastRebuildAge = Integer.MIN_VALUE;
        delegateInitKey = null;
        delegatePoseKey = null;
        delegateLastAppliedPoseName = null;
        delegateLastPoseApplyAge = Integer.MIN_VALUE;
        delegateBucketAge = Integer.MIN_VALUE;
        delegateLastStableBucketAge = Integer.MIN_VALUE;
        delegatePoseDriftTicks = 0;
        delegateSwimPrimed = false;
        delegateLastDecision = "rebuild";
        delegateLastPoseKey = null;
        delegateLastTransitionAge = Integer.MIN_VALUE;
        delegatePrevLiveSprintIntent = false;
        delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
        delegateDistinctRunLatched = false;
        delegateIdleSettleUntilAge = Integer.MIN_VALUE;
        delegateGroundLocomotionFamily = null;
        delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        delegateResolvedPoses.clear();
        localRenderStatePrepSignature = null;
        localRenderStatePrepAge = Integer.MIN_VALUE;
        lastRebuildAge = client.field_1724 == null ? Integer.MIN_VALUE : client.field_1724.field_6012;

        String renderProperties = activeRenderProperties();
        CobblemonVisualResolver.PreviewResult preview = CobblemonVisualResolver.buildPreview(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            renderProperties,
            client.field_1687
        );
        if (preview.previewObject() instanceof class_1297 entity) {
            surrogate = entity;
            ShinyEffectResolver.markOwnedSurrogate(entity);
            activeKey = key;
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                renderProperties,
                preview.ready(),
                preview.detail(),
                entity
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(preview.ready(), preview.detail());
        } else {
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                renderProperties,
                false,
                preview.detail(),
                preview.previewObject()
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(false, preview.detail());
        }
    }

    private void clear(String detail) {
        activeKey = null;
        lastRebuildAge = Integer.MIN_VALUE;
        delegateInitKey = null;
        delegatePoseKey = null;
        delegateLastStableBucketAge = Integer.MIN_VALUE;
        delegatePoseDriftTicks = 0;
        delegateSwimPrimed = false;
        delegateLastDecision = "clear:" + detail;
        delegateLastPoseKey = null;
        delegateLastTransitionAge = Integer.MIN_VALUE;
        delegatePrevLiveSprintIntent = false;
        delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
        delegateDistinctRunLatched = false;
        delegateIdleSettleUntilAge = Integer.MIN_VALUE;
        delegateGroundLocomotionFamily = null;
        delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        delegateResolvedPoses.clear();
        localRenderStatePrepSignature = null;
        localRenderStatePrepAge = Integer.MIN_VALUE;
        CobblemonVisualResolver.deactivatePreviewEntity(surrogate);
        surrogate = null;
        PocketMorph.VISUAL_PREVIEW_STATE.update(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            PocketMorph.DISGUISE_STATE.getProperties(),
            false,
            detail,
            null
        );
        PocketMorph.DISGUISE_STATE.setPreviewState(false, detail);
    }

    private static @Nullable String activeRenderProperties() {
        return ClientDisguiseSyncManager.effectiveLocalRenderProperties(
            PocketMorph.DISGUISE_STATE.getSpecies(),
            PocketMorph.DISGUISE_STATE.getProperties()
        );
    }

    private static String buildKey(@Nullable String species, @Nullable String properties) {
        return (species == null ? "" : species) + "|" + (properties == null ? "" : properties);
    }

    private static void syncToPlayer(class_1297 entity, class_742 player, float tickDelta) {
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6014;
        entity.field_5971 = player.field_6036;
        entity.field_5989 = player.field_5969;
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;
        entity.field_6012 = player.field_6012;
        entity.field_5960 = true;
        entity.method_5875(true);

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
            boolean sleeping = isPlayerSleepingLike(player);
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_5796(sleeping ? false : water.swimming());
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());
            living.field_6252 = sleeping ? false : player.field_6252;
            living.field_6279 = sleeping ? 0 : player.field_6279;
            living.field_6251 = sleeping ? 0.0F : player.field_6251;
            living.field_6229 = sleeping ? 0.0F : player.field_6229;
            living.field_6235 = 0;
            living.field_6213 = 0;

            double dx = player.method_23317() - player.field_6014;
            double dz = player.method_23321() - player.field_5969;
            float movement = class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 0.0F, 1.5F);
            boolean groundedLocomotion = player.method_24828() && !water.swimming() && !water.touchingWater() && !player.method_31549().field_7479;
            if (water.swimming() || water.touchingWater()) {
                movement = Math.max(movement, 0.8F);
            }
            if (!player.method_24828() && player.method_31549().field_7479) {
                movement = Math.max(movement, 0.6F);
            }
            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (groundedLocomotion) {
                copyLimbAnimator(player, living);
            } else {
                living.field_42108.method_48567(movement);
                living.field_42108.method_48568(movement, 1.0F);
            }

            boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !water.touchingWater();
            boolean submerged = !sleeping && water.submerged();
            boolean touchingWater = !sleeping && water.touchingWater();
            boolean swimming = !sleeping && water.swimming();
            updateTrackedBoolean(entity, !sleeping && (movement > 0.03F || player.method_5624()), "MOVING", "IS_MOVING");
            updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
            updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
            updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
            updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
            updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
            if (sleeping) {
                updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
            } else if (swimming) {
                updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
            } else if (flying) {
                if (isMeaningfullyMoving(movement, player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), false, swimming, flying)) {
                    updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
                } else {
                    updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
                }
            } else if (isMeaningfullyMoving(movement, player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), true, swimming, flying)) {
                updateTrackedPose(entity, "WALK", "MOVE");
            } else {
                updateTrackedPose(entity, "STAND", "IDLE");
            }
        }

        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
        }
    }

    private static void applyRenderDrivenState(class_1297 entity, class_742 player, float tickDelta) {
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;

        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        boolean sleeping = isPlayerSleepingLike(player);
        entity.method_24830(sleeping ? true : player.method_24828());
        boolean submerged = !sleeping && water.submerged();
        boolean touchingWater = !sleeping && water.touchingWater();
        boolean swimming = !sleeping && water.swimming();
        boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !touchingWater;
        float movement = sleeping ? 0.0F : movementMagnitude(player, swimming);
        boolean moving = !sleeping && isMeaningfullyMoving(
            movement,
            player.method_18798(),
            player.method_5624(),
            readFloatField(player.field_42108, "speed", "field_23240"),
            player.method_24828(),
            swimming,
            flying
        );

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            living.method_5796(sleeping ? false : swimming);
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());
            living.method_18799(sleeping ? class_243.field_1353 : player.method_18798());

            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (player.method_24828() && !swimming && !flying) {
                copyLimbAnimator(player, living);
            } else {
                living.field_42108.method_48567(Math.max(movement, moving ? 0.15F : 0.0F));
                living.field_42108.method_48568(Math.max(movement, moving ? 0.15F : 0.0F), 1.0F);
            }
        }

        updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
        updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
        updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
        updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
        updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
        updateTrackedBoolean(entity, moving, "MOVING", "IS_MOVING");
        if (sleeping) {
            updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
        } else if (swimming) {
            updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
        } else if (flying) {
            if (moving) {
                updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
            } else {
                updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
            }
        } else if (moving) {
            updateTrackedPose(entity, "WALK", "MOVE");
        } else {
            updateTrackedPose(entity, "STAND", "IDLE");
        }
    }

    private static void forcePlayerState(class_1297 entity, class_742 player, float tickDelta) {
        entity.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6014;
        entity.field_5971 = player.field_6036;
        entity.field_5989 = player.field_5969;
        entity.method_36456(player.method_5705(tickDelta));
        entity.field_5982 = player.field_5982;
        entity.method_36457(player.method_5695(tickDelta));
        entity.field_6004 = player.field_6004;

        PlayerEnvironmentStateResolver.WaterState water = PlayerEnvironmentStateResolver.resolveWaterState(player);
        boolean sleeping = isPlayerSleepingLike(player);
        entity.method_24830(sleeping ? true : player.method_24828());
        boolean submerged = !sleeping && water.submerged();
        boolean touchingWater = !sleeping && water.touchingWater();
        boolean swimming = !sleeping && water.swimming();
        boolean flying = !sleeping && !player.method_24828() && player.method_31549().field_7479 && !touchingWater;

        if (entity instanceof class_1309 living) {
            living.field_6283 = player.field_6283;
            living.field_6220 = player.field_6220;
            living.method_5847(player.field_6241);
            living.field_6259 = player.field_6259;
            living.method_5796(sleeping ? false : swimming);
            living.method_5728(sleeping ? false : player.method_5624());
            living.method_5660(sleeping ? false : player.method_5715());
            living.method_24830(sleeping ? true : player.method_24828());
            living.method_18380(sleeping ? class_4050.field_18078 : player.method_18376());

            double dx = player.method_23317() - player.field_6014;
            double dz = player.method_23321() - player.field_5969;
            double dy = player.method_23318() - player.field_6036;
            float movement = class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz + (swimming ? dy * dy : 0.0D)) * 4.0F, 0.0F, 1.5F);
            if (sleeping) {
                living.field_42108.method_48567(0.0F);
                living.field_42108.method_48568(0.0F, 1.0F);
            } else if (player.method_24828() && !swimming && !flying) {
                copyLimbAnimator(player, living);
            } else if (movement > 0.001F) {
                living.field_42108.method_48568(movement, 1.0F);
                living.field_42108.method_48567(Math.max(movement, 0.2F));
            } else {
                living.field_42108.method_48567(0.0F);
            }
        }

        updateTrackedBoolean(entity, touchingWater, "TOUCHING_WATER", "IN_WATER");
        updateTrackedBoolean(entity, submerged, "SUBMERGED_IN_WATER", "IS_SUBMERGED");
        updateTrackedBoolean(entity, sleeping ? true : player.method_24828(), "ON_GROUND", "GROUNDED");
        updateTrackedBoolean(entity, swimming, "SWIMMING", "IS_SWIMMING");
        updateTrackedBoolean(entity, flying, "FLYING", "IS_FLYING", "CAN_FLY");
        updateTrackedBoolean(entity, !sleeping && isMeaningfullyMoving(movementMagnitude(player, swimming), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), player.method_24828(), swimming, flying), "MOVING", "IS_MOVING");
        if (sleeping) {
            updateTrackedPose(entity, "SLEEP", "STAND", "IDLE");
        } else if (swimming) {
            updateTrackedPose(entity, "SWIM", "FLOAT", "WATER");
        } else if (flying) {
            if (isMeaningfullyMoving(movementMagnitude(player, swimming), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), false, swimming, flying)) {
                updateTrackedPose(entity, "FLY", "GLIDE", "SOAR");
            } else {
                updateTrackedPose(entity, "HOVER", "FLOAT", "FLY");
            }
        } else if (isMeaningfullyMoving(movementMagnitude(player, false), player.method_18798(), player.method_5624(), readFloatField(player.field_42108, "speed", "field_23240"), true, swimming, flying)) {
            updateTrackedPose(entity, "WALK", "MOVE");
        } else {
            updateTrackedPose(entity, "STAND", "IDLE");
        }
    }

    // A grounded ride host that only gets small collision nudges is treated as standing still.
    private static void applyRideHostIdleNudgeGuard(class_742 player, RenderState state) {
        if (player == null || state == null || !TransformedPlayerRideRenderManager.isActiveRideHost(player.method_5667())) {
            return;
        }
        if (!state.onGround || state.swimming || state.flying || state.sprinting) {
            return;
        }
        double horizontalVelocity = state.velocity == null ? 0.0D : state.velocity.method_37268();
        boolean collisionNudge = state.movement <= 0.055F
            && horizontalVelocity <= 0.0121D
            && state.limbSpeed <= 0.65F;
        if (!collisionNudge) {
            return;
        }
        state.movement = 0.0F;
        state.limbPrevSpeed = 0.0F;
        state.limbSpeed = 0.0F;
        state.limbPos = 0.0F;
        state.velocity = class_243.field_1353;
    }

    private static boolean isMeaningfullyMoving(
        float movement,
        class_243 velocity,
        boolean sprinting,
        float limbSpeed,
        boolean onGround,
        boolean swimming,
        boolean flying
    ) {
        if (sprinting) {
            return true;
        }
        double velocityThreshold = onGround && !swimming && !flying ? 0.00008D : 0.0004D;
        float movementThreshold = onGround && !swimming && !flying ? 0.018F : 0.03F;
        if (movement > movementThreshold) {
            return true;
        }
        if (velocity != null && velocity.method_37268() > velocityThreshold) {
            return true;
        }
        return onGround && !swimming && !flying && limbSpeed > 0.015F;
    }

    private static float movementMagnitude(class_742 player, boolean includeY) {
        double dx = player.method_23317() - player.field_6014;
        double dz = player.method_23321() - player.field_5969;
        double dy = includeY ? player.method_23318() - player.field_6036 : 0.0D;
        return class_3532.method_15363((float) Math.sqrt(dx * dx + dz * dz + dy * dy) * 4.0F, 0.0F, 1.5F);
    }

    private static boolean isPlayerSleepingLike(@Nullable class_742 player) {
        return resolvePlayerSleepingLikeReason(player) != null;
    }
}
