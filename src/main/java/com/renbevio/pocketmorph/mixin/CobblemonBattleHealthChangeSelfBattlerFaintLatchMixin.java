/*
 * Lets ClientDisguiseSyncManager inspect each battle health-change packet before the handler
 * processes it, so that a self-battler faint can be latched from it. The hook is not cancellable;
 * it only observes, and the handler then runs as usual.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/net/battle/BattleHealthChangeHandler", remap = false)
public abstract class CobblemonBattleHealthChangeSelfBattlerFaintLatchMixin {

    @Inject(
            method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleHealthChangePacket;Lnet/minecraft/class_310;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void pocketmorph$latchSelfBattlerFaintFromHealthZero(
            @Coerce Object packet,
            class_310 client,
            CallbackInfo ci
    ) {
        ClientDisguiseSyncManager.maybeLatchSelfBattlerFaintFromBattleHealthChangePacket(
                packet,
                client,
                "BattleHealthChangeHandler.head"
        );
    }
}
