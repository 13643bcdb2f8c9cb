/*
 * Cancels a Bedrock sound keyframe before it plays when any of three client-side checks claims the
 * entity and sound: manual cry suppression, transformed shiny sound suppression, or self-battler
 * faint sound suppression. The checks run in that order. The first one that returns true cancels
 * and returns, so later checks are not consulted.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.ShinyEffectResolver;
import com.renbevio.pocketmorph.TransformationCryClientController;

import net.minecraft.class_1297;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockSoundKeyframe", remap = false)
public abstract class BedrockSoundKeyframeMixin {

    @Shadow
    @Final
    private class_2960 sound;

    @Inject(
            method = "run",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void pocketmorph$suppressTransformedShinySound(
            class_1297 entity,
            @Coerce Object state,
            CallbackInfo ci
    ) {
        if (TransformationCryClientController.shouldSuppressManualCrySound(entity, sound)) {
            ci.cancel();
            return;
        }
        if (ShinyEffectResolver.shouldSuppressTransformedShinySound(entity, sound)) {
            ci.cancel();
            return;
        }
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintSoundKeyframe(
                entity,
                sound,
                "BedrockSoundKeyframe.run"
        )) {
            ci.cancel();
        }
    }
}
