/*
 * Redirects the method_5643 call inside class_1657.method_7324 so that the amount it receives can
 * be raised by a bonus, which comes from the server config and the synced data for the player's
 * method_5667 key.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.ServerDisguiseSyncManager;
import com.renbevio.pocketmorph.SyncedDisguiseData;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1657.class)
public abstract class PlayerEntityAttackMixin {
    @Redirect(
        method = "method_7324",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_1297;method_5643(Lnet/minecraft/class_1282;F)Z"
        )
    )
    private boolean pocketmorph$applyTransformedUnarmedAttackBonusAtDamageCall(
        class_1297 instance,
        class_1282 damageSource,
        float amount
    ) {
        class_1657 player = (class_1657) (Object) this;
        // When method_8608 is true, the original amount is forwarded untouched and no config or
        // synced data is read.
        if (player.method_37908().method_8608()) {
            return instance.method_5643(damageSource, amount);
        }

        if (player instanceof class_3222 serverPlayer) {
            PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
            SyncedDisguiseData synced = ServerDisguiseSyncManager.get(serverPlayer.method_5667());
            float bonusDamage = 0.0f;
            // The bonus applies only when method_6047().method_7960() is true; otherwise it stays
            // 0.
            if (player.method_6047().method_7960()) {
                bonusDamage = PocketMorph.resolveTransformedUnarmedAttackDamageBonus(config, synced);
            }
            // Negative bonuses count as zero and the total is floored at zero: amount 3.0 with
            // bonus -2.0 gives 3.0, and amount -1.0 with bonus 0.5 gives 0.0.
            float finalDamage = Math.max(0.0f, amount + Math.max(0.0f, bonusDamage));
            return instance.method_5643(damageSource, finalDamage);
        }
        // Instances that are not class_3222 keep the original amount.
        return instance.method_5643(damageSource, amount);
    }
}
