/*
 * For a class_742 entity whose method_5628 matches that of the client's field_1724, these hooks
 * can replace what two class_1297 methods return. Both hooks go through one resolver. It first
 * tries the mounted-rider camera from TransformedPlayerRideRenderManager. Failing that, it applies
 * the MorphCameraResolver first-person adjustment, which moves the interpolated body position up
 * by the anchor height and along the horizontal facing by the forward offset. When the resolver
 * returns null, the original method runs and its result stands.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.MorphCameraResolver;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.TransformedPlayerRideRenderManager;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityEyePosMixin {
    @Inject(method = "method_33571", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$alignFirstPersonEyePos(CallbackInfoReturnable<class_243> cir) {
        // A fixed tickDelta of 1.0F is used here and in the hook below, and the resolver uses it
        // for the look vector, the yaw blend and the position interpolation.
        class_243 adjusted = pocketmorph$resolveAdjustedEyePosition(1.0F);
        if (adjusted != null) {
            // Setting a return value in a cancellable HEAD injection skips the original method
            // body.
            cir.setReturnValue(adjusted);
        }
    }

    @Inject(method = "method_23320", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$alignFirstPersonEyeY(CallbackInfoReturnable<Double> cir) {
        class_243 adjusted = pocketmorph$resolveAdjustedEyePosition(1.0F);
        if (adjusted != null) {
            // Only the second component is returned, the one built as rawY + anchorHeight, so this
            // hook reports the same height as the full-position hook.
            cir.setReturnValue(adjusted.field_1351);
        }
    }

    /**
     * Returns null whenever any check fails. The order matters: the rider camera is tried before
     * the disguise and config checks, so an active mounted adjustment applies even with no
     * disguise or with first-person adjustments turned off.
     */
    private class_243 pocketmorph$resolveAdjustedEyePosition(float tickDelta) {
        if (!(((Object) this) instanceof class_742 player)) {
            return null;
        }

        class_310 client = class_310.method_1551();
        // A null client or a null field_1724 leaves the original result, as does any entity other
        // than the one matching field_1724 by method_5628.
        if (client == null
                || client.field_1724 == null
                || player.method_5628() != client.field_1724.method_5628()) {
            return null;
        }

        if (!client.field_1690.method_31044().method_31034()) {
            return null;
        }

        TransformedPlayerRideRenderManager.MountedRiderCameraAdjustment riderCamera =
                TransformedPlayerRideRenderManager.resolveMountedRiderCamera(player, tickDelta, false);
        if (riderCamera.active()) {
            return riderCamera.cameraPos();
        }

        // A disguise alone is not enough: VISUAL_PREVIEW_STATE must also report ready.
        if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            return null;
        }

        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        if (visuals == null || !visuals.enableFirstPersonMorphCameraAdjustments) {
            return null;
        }

        MorphCameraResolver.FirstPersonAdjustment adjustment = MorphCameraResolver.resolveFirstPerson(player);
        if (!adjustment.active()) {
            return null;
        }

        class_243 look = player.method_5828(tickDelta);
        // If any look component is NaN or infinite, the whole vector becomes class_243.field_1353
        // before it is flattened.
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350)) {
            look = class_243.field_1353;
        }
        class_243 horizontalLook = pocketmorph$resolveEyeHorizontalFacing(player, tickDelta, look);

        // Example: with raw position (10, 64, 5), horizontal facing (0, 0, 1), forwardOffset 0.3
        // and anchorHeight 1.2, the result is (10, 65.2, 5.3).
        double rawX = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        double rawY = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        double rawZ = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
        return new class_243(
                rawX + horizontalLook.field_1352 * adjustment.forwardOffset(),
                rawY + adjustment.anchorHeight(),
                rawZ + horizontalLook.field_1350 * adjustment.forwardOffset()
        );
    }

    /**
     * Drops the look vector's second component. If what remains has method_1027 above 1.0E-6, it
     * returns method_1029 of it. Otherwise it builds a facing from the yaw, blended by tickDelta
     * between field_5982 and method_36454. If that also fails, it returns field_1353.
     */
    private static class_243 pocketmorph$resolveEyeHorizontalFacing(class_742 player, float tickDelta, class_243 look) {
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() > 1.0E-6D) {
            return horizontalLook.method_1029();
        }

        float yaw = class_3532.method_16439(tickDelta, player.field_5982, player.method_36454());
        double yawRadians = Math.toRadians(yaw);
        // Example: a yaw of 0 gives (0, 0, 1), and a yaw of 90 gives x = -1 and z close to 0.
        double x = -Math.sin(yawRadians);
        double z = Math.cos(yawRadians);
        class_243 yawFacing = new class_243(x, 0.0D, z);
        if (yawFacing.method_1027() > 1.0E-6D) {
            return yawFacing.method_1029();
        }

        return class_243.field_1353;
    }
}
