package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SelfBattlerManager;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity", remap = false)
public abstract class CobblemonPokemonEntitySelfBattlerRecallAnimationMixin {

    /**
     * Lets SelfBattlerManager replace an animated recall of the self-battler display entity with
     * an instant recall; for other entities no replacement is returned and the recall runs unchanged.
     */
    @Inject(
        method = "recallWithAnimation()Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void pocketmorph$skipSelfBattlerRecallAnimation(
        CallbackInfoReturnable<CompletableFuture<?>> cir
    ) {
        // Runs first; only the instant-recall result below may cancel this recall.
        SelfBattlerManager.probePokemonEntityRecallWithAnimation(this, "pokemon-entity-recallWithAnimation");
        CompletableFuture<?> instantRecall = SelfBattlerManager.tryInstantRecallWithAnimationForSelfBattlerEntity(
            this,
            "pokemon-entity-recallWithAnimation"
        );
        if (instantRecall != null) {
            cir.setReturnValue(instantRecall);
        }
    }
}
