/*
 * Overrides method_5830 for a player whose disguise the helper says must stay visible in third
 * person. It builds a box around the player's position, sized from the larger height and width of
 * the player and its surrogate. That box is combined with the player's own method_5829 box through
 * method_991, and the result is returned. If any precondition fails, the vanilla result is left
 * alone: no surrogate, a surrogate in another world, or a zero or negative size.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.LocalDisguiseRenderHelper;
import com.renbevio.pocketmorph.SurrogateDisguiseController;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityVisibilityBoundsMixin {
    /**
     * Tuning bounds for the box. Horizontal radius is at least 1.4 and at most 24 after side
     * padding. The top is capped at 48 above the feet, and the box reaches at least 0.75 below
     * them.
     */
    private static final double MIN_HORIZONTAL_RADIUS = 1.4D;
    private static final double EXTRA_HORIZONTAL_FACTOR = 0.42D;
    private static final double EXTRA_TOP_PADDING = 1.25D;
    private static final double EXTRA_BOTTOM_PADDING = 0.75D;
    private static final double EXTRA_SIDE_PADDING = 0.5D;
    private static final double MAX_HORIZONTAL_RADIUS = 24.0D;
    private static final double MAX_TOP_HEIGHT = 48.0D;

    @Inject(method = "method_5830", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$expandLocalDisguiseVisibilityBounds(CallbackInfoReturnable<class_238> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (!(self instanceof class_742 player)) {
            return;
        }

        if (!LocalDisguiseRenderHelper.shouldForceThirdPersonVisibility(player)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        // Surrogate and player must share the same method_37908 world, or the surrogate's size
        // would be meaningless for this player's box.
        if (surrogate == null || surrogate.method_37908() != player.method_37908()) {
            return;
        }

        // Taking the larger dimension of either body keeps the box big enough whichever of them is
        // rendered.
        double effectiveHeight = Math.max(player.method_17682(), surrogate.method_17682());
        double effectiveWidth = Math.max(player.method_17681(), surrogate.method_17681());
        if (effectiveHeight <= 0.0D || effectiveWidth <= 0.0D) {
            return;
        }

        // Example: player 0.6 wide and 1.8 tall, surrogate 2.0 wide and 3.0 tall. That gives
        // 2.0×0.75 + 3.0×0.42 = 2.76, which beats the 1.4 floor. With padding the radius becomes
        // 3.26, the top is 3.0 + 1.25 = 4.25, and the bottom is max(0.75, 0.9) = 0.9.
        double horizontalRadius = Math.max(
            MIN_HORIZONTAL_RADIUS,
            (effectiveWidth * 0.75D) + (effectiveHeight * EXTRA_HORIZONTAL_FACTOR)
        );
        horizontalRadius = Math.min(MAX_HORIZONTAL_RADIUS, horizontalRadius + EXTRA_SIDE_PADDING);
        double topHeight = Math.min(MAX_TOP_HEIGHT, effectiveHeight + EXTRA_TOP_PADDING);
        // Depth below the feet depends only on the player's own method_17682 height, not on the
        // surrogate's.
        double bottomDepth = Math.max(EXTRA_BOTTOM_PADDING, player.method_17682() * 0.5D);

        class_238 expanded = new class_238(
            player.method_23317() - horizontalRadius,
            player.method_23318() - bottomDepth,
            player.method_23321() - horizontalRadius,
            player.method_23317() + horizontalRadius,
            player.method_23318() + topHeight,
            player.method_23321() + horizontalRadius
        );

        // Returning a value cancels the vanilla method_5830 body, so the original box is taken
        // from method_5829 here instead.
        cir.setReturnValue(player.method_5829().method_991(expanded));
    }
}
