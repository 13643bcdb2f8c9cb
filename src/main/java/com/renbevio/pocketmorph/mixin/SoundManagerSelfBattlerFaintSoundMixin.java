/*
 * Lets ClientDisguiseSyncManager veto a sound before the class_1144 manager handles it. The hook
 * sits at the head of method_4873, so a cancel skips the whole body.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;

import net.minecraft.class_1113;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1144.class)
public abstract class SoundManagerSelfBattlerFaintSoundMixin {

    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)V", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$suppressSelfBattlerFaintReturnSoundInstance(class_1113 sound, CallbackInfo ci) {
        // The string argument labels the call site for the manager; a true result cancels playback
        // of this sound instance.
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintSoundInstance(sound, "SoundManager.play")) {
            ci.cancel();
        }
    }
}
