/*
 * Runs at the head of the target party-release packet handler and cancels it when
 * SelfBattlerManager judges the release a protected self-battler operation. The UUID is read
 * reflectively from the packet's getPokemonID, and the "release-party" label separates this path
 * from the PC-release guard, which has the same shape.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SelfBattlerManager;
import com.renbevio.pocketmorph.SelfBattlerPacketReflection;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.cobblemon.mod.common.net.serverhandling.storage.party.ReleasePartyPokemonHandler",
        remap = false
)
public abstract class CobblemonReleasePartySelfBattlerGuardMixin {
    @Inject(
            method = "handle(Lcom/cobblemon/mod/common/net/messages/server/storage/party/ReleasePartyPokemonPacket;Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/class_3222;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void pocketmorph$blockReleasePartySelfBattler(
            @Coerce Object packet,
            MinecraftServer server,
            class_3222 player,
            CallbackInfo ci
    ) {
        // With no packet there is no UUID to check, so the handler runs as normal.
        if (packet == null) {
            return;
        }

        // A true result cancels the whole handler before any of its body runs, while false leaves
        // it untouched.
        if (SelfBattlerManager.blockIfProtectedSelfBattlerOperation(
                player,
                SelfBattlerPacketReflection.uuidGetter(packet, "getPokemonID"),
                "release-party"
        )) {
            ci.cancel();
        }
    }
}
