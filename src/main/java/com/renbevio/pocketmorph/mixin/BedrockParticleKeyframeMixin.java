/*
 * Cancels a Bedrock particle keyframe before it runs when ShinyEffectResolver reports its particle
 * as a stale transformed shiny effect for the entity. The keyframe's effect id is not read through
 * a shadow field. Instead it is pulled by reflection from a field named effect and from a
 * no-argument getId method on that field's value. Any failure along that path yields null, and the
 * resolver then decides with a null id.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ShinyEffectResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockParticleKeyframe", remap = false)
public abstract class BedrockParticleKeyframeMixin {

    @Inject(
            method = "run",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void pocketmorph$suppressStaleTransformedShinyParticles(
            class_1297 entity,
            @Coerce Object state,
            CallbackInfo ci
    ) {
        class_2960 effectId = pocketmorph$resolveEffectId();
        if (ShinyEffectResolver.shouldSuppressStaleTransformedShinyParticle(entity, effectId)) {
            ci.cancel();
        }
    }

    private class_2960 pocketmorph$resolveEffectId() {
        try {
            // At run time getClass() is the target keyframe class the mixin is merged into, so
            // this finds that class's own declared field; a field declared only on a superclass is
            // not found, and the method returns null.
            Field field = getClass().getDeclaredField("effect");
            field.setAccessible(true);
            Object effect = field.get(this);
            if (effect == null) {
                return null;
            }
            // getMethods lists public methods, inherited ones included; the first zero-argument
            // getId whose result is an identifier wins, and results of any other type are skipped.
            for (Method method : effect.getClass().getMethods()) {
                if (!method.getName().equals("getId") || method.getParameterCount() != 0) {
                    continue;
                }
                Object value = method.invoke(effect);
                if (value instanceof class_2960 id) {
                    return id;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
