/*
 * Hooks a Cobblemon client delegate, named by string and marked pseudo so the target need not
 * exist, to swap shiny effects for silent variants on entities ShinyEffectResolver selects. Every
 * access to the target goes through reflection: getCurrentEntity, playShinyEffect,
 * getSecondsSinceLastShinyParticle, and the fields lastShinyParticle and shined. Any failure there
 * yields a default of null, false, 0 or 64. When the spawn and wild-sound hooks take over, they
 * throttle ambient effects to one per 3.5 seconds and cancel the original method. The particle-id
 * hook rewrites playShinyEffect's argument, including on calls made from this class.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ShinyEffectResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/entity/PokemonClientDelegate", remap = false)
public abstract class PokemonClientDelegateMixin {

    /**
     * A null silent id leaves the original spawn untouched; otherwise the spawn is cancelled, and
     * the silent effect plays only after more than 3.5 seconds, resetting lastShinyParticle to the
     * current milliseconds.
     */
    @Inject(method = "spawnShinyParticle", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$spawnSilentAmbientForTransformed(class_1657 player, CallbackInfo ci) {
        class_1297 entity = pocketmorph$resolveCurrentEntity();
        String silentParticle = ShinyEffectResolver.resolveSilentParticleId(
                entity,
                "cobblemon:ambient_shiny_sparkle"
        );
        if (silentParticle == null) {
            return;
        }

        if (pocketmorph$getSecondsSinceLastShinyParticle() > 3.5f) {
            pocketmorph$invokePlayShinyEffect(silentParticle);
            pocketmorph$setLongField("lastShinyParticle", System.currentTimeMillis());
        }
        ci.cancel();
    }

    /**
     * Once the resolver opts in, the original method never runs; with no entity or no
     * client.field_1724 the hook just cancels.
     */
    @Inject(method = "playWildShinySounds", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$useSilentTransformedWildShinyEffects(CallbackInfo ci) {
        class_1297 entity = pocketmorph$resolveCurrentEntity();
        if (!ShinyEffectResolver.shouldUseSilentTransformedShinyEffects(entity)) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_1657 player = client == null ? null : client.field_1724;
        if (entity == null || player == null) {
            ci.cancel();
            return;
        }

        boolean inRange = pocketmorph$isWithinShinyNoticeDistance(entity, player);
        boolean shiny = pocketmorph$isCurrentPokemonShiny();
        // The ambient sparkle keeps the 3.5-second throttle but is skipped while isBattling is
        // true; the ring plays once, guarded by shined, and not when method_7325 is true. Going
        // out of range or reading not shiny clears shined, so the ring can play again.
        if (shiny && inRange) {
            if (pocketmorph$getSecondsSinceLastShinyParticle() > 3.5f && !pocketmorph$isBattling(entity)) {
                pocketmorph$invokePlayShinyEffect("pocketmorph:shiny_sparkle_ambient_wild_silent");
                pocketmorph$setLongField("lastShinyParticle", System.currentTimeMillis());
            }

            if (!pocketmorph$getBooleanField("shined") && !player.method_7325()) {
                pocketmorph$invokePlayShinyEffect("pocketmorph:wild_shiny_ring_silent");
                pocketmorph$setBooleanField("shined", true);
            }
        } else {
            pocketmorph$setBooleanField("shined", false);
        }

        ci.cancel();
    }

    /**
     * Applies at the start of every playShinyEffect call, so an id passed in by the hooks above
     * may itself be swapped to the silent ambient sparkle.
     */
    @ModifyVariable(
            method = "playShinyEffect",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false
    )
    private String pocketmorph$swapSilentAmbientParticle(String particleId) {
        class_1297 entity = pocketmorph$resolveCurrentEntity();
        if (ShinyEffectResolver.shouldUseSilentTransformedShinyAmbient(entity, particleId)) {
            return "pocketmorph:ambient_shiny_sparkle_silent";
        }
        return particleId;
    }

    /**
     * Looked up by name on each call; a failure or a value that is not class_1297 becomes null,
     * which the resolver receives as is.
     */
    private class_1297 pocketmorph$resolveCurrentEntity() {
        try {
            Method method = getClass().getMethod("getCurrentEntity");
            Object value = method.invoke(this);
            return value instanceof class_1297 entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void pocketmorph$invokePlayShinyEffect(String particleId) {
        try {
            Method method = getClass().getMethod("playShinyEffect", String.class);
            method.invoke(this, particleId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Failures and non-numeric results read as 0, which never exceeds 3.5, so the throttled
     * effects then never play.
     */
    private float pocketmorph$getSecondsSinceLastShinyParticle() {
        try {
            Method method = getClass().getMethod("getSecondsSinceLastShinyParticle");
            Object value = method.invoke(this);
            return value instanceof Number number ? number.floatValue() : 0.0f;
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    /**
     * Follows entity.getPokemon().getShiny(); any missing link or non-Boolean value gives false.
     */
    private boolean pocketmorph$isCurrentPokemonShiny() {
        try {
            class_1297 entity = pocketmorph$resolveCurrentEntity();
            if (entity == null) {
                return false;
            }

            Method getPokemon = entity.getClass().getMethod("getPokemon");
            Object pokemon = getPokemon.invoke(entity);
            if (pokemon == null) {
                return false;
            }

            Method getShiny = pokemon.getClass().getMethod("getShiny");
            Object value = getShiny.invoke(pokemon);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean pocketmorph$isBattling(class_1297 entity) {
        try {
            Method method = entity.getClass().getMethod("isBattling");
            Object value = method.invoke(entity);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean pocketmorph$isWithinShinyNoticeDistance(class_1297 entity, class_1657 player) {
        double distance = pocketmorph$getShinyNoticeParticlesDistance();
        // Compares method_5858 against the distance squared; with the 64 default the limit is
        // 4096.
        return player.method_5858(entity) <= distance * distance;
    }

    /**
     * Reads Cobblemon.INSTANCE.getConfig().getShinyNoticeParticlesDistance() and falls back to 64
     * when the config is null, the value is not a Number, or any step throws.
     */
    private double pocketmorph$getShinyNoticeParticlesDistance() {
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object instance = cobblemonClass.getField("INSTANCE").get(null);
            Method getConfig = cobblemonClass.getMethod("getConfig");
            Object config = getConfig.invoke(instance);
            if (config == null) {
                return 64.0;
            }
            Method getter = config.getClass().getMethod("getShinyNoticeParticlesDistance");
            Object value = getter.invoke(config);
            return value instanceof Number number ? number.doubleValue() : 64.0;
        } catch (Throwable ignored) {
            return 64.0;
        }
    }

    private boolean pocketmorph$getBooleanField(String fieldName) {
        try {
            Field field = pocketmorph$findField(fieldName);
            return field != null && field.getBoolean(this);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void pocketmorph$setBooleanField(String fieldName, boolean value) {
        try {
            Field field = pocketmorph$findField(fieldName);
            if (field != null) {
                field.setBoolean(this, value);
            }
        } catch (Throwable ignored) {
        }
    }

    private void pocketmorph$setLongField(String fieldName, long value) {
        try {
            Field field = pocketmorph$findField(fieldName);
            if (field != null) {
                field.setLong(this, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the runtime class up through superclasses, so a private field declared on the
     * target is found from a subclass; any error other than a missing field stops the search with
     * null.
     */
    private Field pocketmorph$findField(String fieldName) {
        Class<?> current = getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
