/*
 * Cancels Cobblemon's perform-trade handler before any of its code runs when the self-battler
 * protection check rejects the offered Pokemon. The packet arrives as a plain Object through
 * @Coerce, and its offer id is read reflectively through the getPokemonOfferId accessor. That id
 * goes to the manager together with the acting player and the "trade-perform" operation label.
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

/**
 * Server-side trade guard. Reads the offered Pokemon id from the perform-trade packet and cancels
 * the trade before Cobblemon handles it if that id belongs to a protected self-battler.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.net.serverhandling.trade.PerformTradeHandler", remap = false)
public abstract class CobblemonPerformTradeSelfBattlerGuardMixin {
    @Inject(
        method = "handle(Lcom/cobblemon/mod/common/net/messages/server/trade/PerformTradePacket;Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/class_3222;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void pocketmorph$blockSelfBattlerPerformTrade(
        @Coerce Object packet,
        MinecraftServer server,
        class_3222 player,
        CallbackInfo ci
    ) {
        // A null packet skips the check entirely, so the original handler still runs.
        if (packet != null) {
            if (SelfBattlerManager.blockIfProtectedSelfBattlerOperation(player,
                SelfBattlerPacketReflection.uuidGetter(packet, "getPokemonOfferId"), "trade-perform")) {
                // Cancelling at HEAD stops the whole handler, so no part of the trade is performed
                // for this packet.
                ci.cancel();
            }
        }
    }
}
