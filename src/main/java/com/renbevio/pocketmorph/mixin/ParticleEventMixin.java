/*
 * Gates the Cobblemon ParticleEvent.run method, declared @Pseudo so the mixin is tolerated when
 * that class is absent. It finds the entity through the storm argument and the sound id through
 * this event's soundEffect field, both by reflection. ShinyEffectResolver then decides whether to
 * cancel the whole run.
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
@Mixin(targets = "com/cobblemon/mod/common/api/snowstorm/ParticleEvent", remap = false)
public abstract class ParticleEventMixin {
    @Inject(method = "run", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$suppressTransformedShinyParticleSound(@Coerce Object storm, @Coerce Object particle, CallbackInfo ci) {
        // Either value may come back null. The resolver receives them as they are, and
        // cancellation depends entirely on its answer.
        class_1297 entity = this.pocketmorph$resolveEntity(storm);
        class_2960 soundId = this.pocketmorph$resolveSoundId();
        if (ShinyEffectResolver.shouldSuppressTransformedShinySound(entity, soundId)) {
            ci.cancel();
        }
    }

    private class_1297 pocketmorph$resolveEntity(Object storm) {
        try {
            if (storm == null) {
                return null;
            }

            // getEntity is looked up by name on the storm's runtime class on every call. A missing
            // method, an invocation error, or a value that is not a class_1297 all yield null.
            Method method = storm.getClass().getMethod("getEntity");
            Object value = method.invoke(storm);
            return value instanceof class_1297 entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private class_2960 pocketmorph$resolveSoundId() {
        try {
            // getDeclaredField searches only the runtime class's own fields, not inherited ones.
            // Any lookup or access failure falls to the catch below and yields null.
            Field field = this.getClass().getDeclaredField("soundEffect");
            field.setAccessible(true);
            Object soundEffect = field.get(this);
            if (soundEffect == null) {
                return null;
            }

            Method method = soundEffect.getClass().getMethod("getSound");
            Object value = method.invoke(soundEffect);
            // Only a class_2960 returned by getSound is passed on; any other type becomes null.
            return value instanceof class_2960 identifier ? identifier : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
