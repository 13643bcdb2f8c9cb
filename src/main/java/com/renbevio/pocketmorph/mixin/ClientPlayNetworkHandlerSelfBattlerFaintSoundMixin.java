/*
 * Hooks the head of the client's play-sound packet handler, so a cancelled packet skips the whole
 * handler body; the decision and its rules belong to ClientDisguiseSyncManager.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;

import net.minecraft.class_2767;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels incoming play-sound packets that the disguise sync manager marks as the
 * local player's self-battler faint recall sound.
 */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerSelfBattlerFaintSoundMixin {

    @Inject(
            method = "method_11146",
            at = @At("HEAD"),
            cancellable = true
    )
    private void pocketmorph$suppressSelfBattlerFaintRecallSound(class_2767 packet, CallbackInfo ci) {
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintRecallSoundPacket(
                packet,
                "ClientPlayNetworkHandler.onPlaySound"
        )) {
            ci.cancel();
        }
    }
}
