/*
 * Takes over the interaction-range check for transformed players. When
 * TransformedInteractionOriginResolver reports the player as transformed, the resolver's own range
 * test becomes the return value and the original body is skipped. Other players fall through to
 * the unchanged check.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.TransformedInteractionOriginResolver;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/util/PlayerExtensionsKt", remap = false)
public abstract class CobblemonCanInteractWithMixin {

    /**
     * The handler is static because the target is a Kotlin file-level function class, whose
     * functions compile to static methods.
     */
    @Inject(
            method = "canInteractWith",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void pocketmorph$validateTransformedInteractionFromAdjustedOrigin(
            class_3222 player,
            class_1309 target,
            float maxDistance,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!TransformedInteractionOriginResolver.isTransformed(player)) {
            return;
        }
        // setReturnValue also cancels, so for transformed players the result comes only from the
        // resolver, using the same player, target and maximum distance.
        cir.setReturnValue(TransformedInteractionOriginResolver.canInteractWithTarget(player, target, maxDistance));
    }
}
