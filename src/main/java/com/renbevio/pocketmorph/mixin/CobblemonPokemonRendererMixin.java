/*
 * Makes Cobblemon's Pokémon renderer draw disguise surrogate entities with the disguise's species,
 * render properties and texture, and lets the client sync manager cancel certain self-battler
 * faint visuals. Each hook runs at the head of a renderer method and either cancels it, replaces
 * its return value, or prepares the entity before Cobblemon continues. Texture lookups for a
 * surrogate go through a per-entity cache stamped with a field_6012 value. On a cache miss, the
 * texture is found reflectively by swapping the entity delegate's aspects for the lookup and then
 * restoring them. The cache lives in three weak maps that share one lock.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.CobblemonVisualResolver;
import com.renbevio.pocketmorph.PerfDebugProfiler;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;
import com.renbevio.pocketmorph.SurrogateDisguiseController;
import com.renbevio.pocketmorph.SyncedDisguiseData;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/render/pokemon/PokemonRenderer", remap = false)
public abstract class CobblemonPokemonRendererMixin {
    @Inject(method = "getTextureLocation", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$overrideManagedSurrogateTexture(@Coerce Object entity, CallbackInfoReturnable<class_2960> cir) {
        // The timer is recorded only when the method reaches its end, so calls for non-surrogates
        // return early and never add to the texture metric.
        long pocketmorph$perfStart = PerfDebugProfiler.begin();
        if (!(entity instanceof class_1297 mcEntity) || !pocketmorph$isActiveSurrogate(mcEntity)) {
            return;
        }

        // A null result leaves Cobblemon's own texture in place; only a non-null id overrides the
        // return value.
        class_2960 resolved = pocketmorph$resolveManagedTexture(mcEntity, entity);
        if (resolved != null) {
            cir.setReturnValue(resolved);
        }
        PerfDebugProfiler.record(PerfDebugProfiler.POKEMON_TEXTURE_RESOLVE, pocketmorph$perfStart);
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$prepareManagedSurrogateAppearance(
            @Coerce Object entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        // This check runs before the surrogate test and the timer, so a suppressed entity skips
        // the whole render and the prepare metric.
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintPokemonEntityRender(entity, "PokemonRenderer.render")) {
            ci.cancel();
            return;
        }
        long pocketmorph$perfStart = PerfDebugProfiler.begin();
        if (!(entity instanceof class_1297 mcEntity) || !pocketmorph$isActiveSurrogate(mcEntity)) {
            return;
        }

        // Species and properties come from synced data for a remotely managed surrogate, or from
        // the local disguise otherwise. A remote surrogate without synced data leaves species
        // null, so no render binding is forced.
        String species = null;
        String properties = null;

        if (RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(mcEntity);
            if (synced != null) {
                species = synced.species();
                properties = synced.renderProperties();
            }
        } else if (PocketMorph.DISGUISE_STATE.hasDisguise()) {
            species = PocketMorph.DISGUISE_STATE.getSpecies();
            properties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                PocketMorph.DISGUISE_STATE.getProperties()
            );
        }

        if (species != null && !species.isBlank()) {
            if (RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
                int refreshTicks = RemoteDisguiseRenderManager.getRenderBindingRefreshTicksForSurrogate(mcEntity);
                // The refresh interval only picks a counter: 20 ticks or fewer counts as warmup
                // and anything larger as stable. For example, 10 counts as warmup and 40 as
                // stable. The same interval is then handed to forceRenderBinding.
                PerfDebugProfiler.count(refreshTicks <= 20
                    ? PerfDebugProfiler.REMOTE_BINDING_WARMUP_PATH
                    : PerfDebugProfiler.REMOTE_BINDING_STABLE_PATH);
                CobblemonVisualResolver.forceRenderBinding(
                    entity,
                    species,
                    properties,
                    refreshTicks
                );
            } else {
                // For the local surrogate, the interval is derived from the entity's field_6012
                // value by the controller.
                int refreshTicks = SurrogateDisguiseController.INSTANCE.getRenderBindingRefreshTicks(mcEntity.field_6012);
                PerfDebugProfiler.count(refreshTicks <= 20
                    ? PerfDebugProfiler.LOCAL_BINDING_WARMUP_PATH
                    : PerfDebugProfiler.LOCAL_BINDING_STABLE_PATH);
                CobblemonVisualResolver.forceRenderBinding(
                    entity,
                    species,
                    properties,
                    refreshTicks
                );
            }
        }

        // The render state is taken from the same source that supplied the species, and the final
        // pose is pinned only while that state reports sleeping.
        SurrogateDisguiseController.RenderState renderState = RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)
            ? RemoteDisguiseRenderManager.getRenderStateForSurrogate(mcEntity)
            : SurrogateDisguiseController.INSTANCE.getRenderState();
        if (renderState != null && renderState.sleeping) {
            SurrogateDisguiseController.applyExternalFinalRenderPosePin(mcEntity, renderState, tickDelta);
        }
        PerfDebugProfiler.record(PerfDebugProfiler.POKEMON_RENDER_PREPARE, pocketmorph$perfStart);
    }

    @Inject(method = "renderTransition", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$suppressSelfBattlerFaintRenderTransition(
        @Coerce Object modelNow,
        int beamMode,
        @Coerce Object entity,
        float partialTicks,
        class_4587 poseMatrix,
        class_4597 buffer,
        int packedLight,
        @Coerce Object clientDelegate,
        CallbackInfo ci
    ) {
        // The string label identifies this call site to the sync manager; the whole transition is
        // cancelled when it returns true.
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintPokemonRenderTransition(
            entity,
            beamMode,
            "PokemonRenderer.renderTransition"
        )) {
            ci.cancel();
        }
    }

    @Inject(method = "renderBeam", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$suppressSelfBattlerFaintRendererBeam(
        class_4587 poseMatrix,
        float partialTicks,
        @Coerce Object entity,
        class_1297 beamTarget,
        class_4597 buffer,
        class_243 offset,
        CallbackInfo ci
    ) {
        // Cancels the beam for entities the sync manager flags, before any drawing happens.
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintPokemonRendererBeam(
            entity,
            "PokemonRenderer.renderBeam"
        )) {
            ci.cancel();
        }
    }

    @Inject(method = "drawPokeBall", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$suppressSelfBattlerFaintPokemonRendererBall(
        @Coerce Object ballDisplay,
        class_4587 poseMatrix,
        float ballOffset,
        float partialTicks,
        boolean fromParty,
        class_4597 buffer,
        int packedLight,
        @Coerce Object pokeBall,
        int increments,
        CallbackInfo ci
    ) {
        // The decision here rests on the ball display and Poké Ball objects rather than on an
        // entity.
        if (ClientDisguiseSyncManager.shouldSuppressSelfBattlerFaintPokemonRendererDrawPokeBall(
            ballDisplay,
            pokeBall,
            "PokemonRenderer.drawPokeBall"
        )) {
            ci.cancel();
        }
    }

    @Inject(method = "renderNameTag", at = @At("HEAD"), cancellable = true, remap = false)
    private void pocketmorph$suppressCobblemonNameTag(
            @Coerce Object entity,
            class_2561 text,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            float tickDelta,
            CallbackInfo ci
    ) {
        if (entity instanceof class_1297 mcEntity && pocketmorph$isActiveSurrogate(mcEntity)) {
            // Disguise surrogates should not show the Cobblemon name tag.
            ci.cancel();
        }
    }

    /**
     * A cached texture stays usable for field_6012 values from the stored stamp up to the stamp
     * plus 19.
     */
    private static final int pocketmorph$TEXTURE_CACHE_REFRESH_TICKS = 20;
    /**
     * The three maps are keyed by the same entity and weakly held, so entries drop once the entity
     * is unreachable. Compound reads and writes lock the values map so that key, texture and stamp
     * stay in step.
     */
    private static final Map<class_1297, String> pocketmorph$TEXTURE_CACHE_KEYS =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1297, class_2960> pocketmorph$TEXTURE_CACHE_VALUES =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1297, Integer> pocketmorph$TEXTURE_CACHE_AGES =
        Collections.synchronizedMap(new WeakHashMap<>());

    private static class_2960 pocketmorph$resolveManagedTexture(class_1297 mcEntity, Object entity) {
        String species = null;
        String properties = null;
        if (RemoteDisguiseRenderManager.isManagedSurrogate(mcEntity)) {
            SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(mcEntity);
            if (synced != null) {
                species = synced.species();
                properties = synced.renderProperties();
            }
        } else if (PocketMorph.DISGUISE_STATE.hasDisguise()) {
            species = PocketMorph.DISGUISE_STATE.getSpecies();
            properties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(
                PocketMorph.DISGUISE_STATE.getSpecies(),
                PocketMorph.DISGUISE_STATE.getProperties()
            );
        }

        // The key always contains the separator, so it is never blank. For example, species "
        // Pikachu " with properties "Shiny=yes" gives "pikachu|shiny=yes", and with no disguise
        // data the key is "|".
        String key = pocketmorph$textureCacheKey(species, properties);
        int age = mcEntity.field_6012;
        class_2960 cached = pocketmorph$getCachedTexture(mcEntity, key, age);
        if (cached != null) {
            PerfDebugProfiler.count(PerfDebugProfiler.POKEMON_TEXTURE_RESOLVE_CACHED);
            return cached;
        }

        PerfDebugProfiler.count(PerfDebugProfiler.POKEMON_TEXTURE_RESOLVE_FULL);
        // The full reflective lookup runs only on a cache miss. A null result is returned without
        // being cached, so the next frame tries again.
        class_2960 resolved = pocketmorph$resolveTextureWithRenderableAspects(entity);
        if (resolved != null && !key.isBlank()) {
            pocketmorph$putCachedTexture(mcEntity, key, resolved, age);
        }
        return resolved;
    }

    private static class_2960 pocketmorph$getCachedTexture(class_1297 entity, String key, int currentAge) {
        if (entity == null || key == null || key.isBlank()) {
            return null;
        }
        synchronized (pocketmorph$TEXTURE_CACHE_VALUES) {
            String cachedKey = pocketmorph$TEXTURE_CACHE_KEYS.get(entity);
            class_2960 texture = pocketmorph$TEXTURE_CACHE_VALUES.get(entity);
            Integer cachedAge = pocketmorph$TEXTURE_CACHE_AGES.get(entity);
            // A stored null key is compared as the empty string, and any missing texture or stamp
            // counts as a miss.
            if (texture == null || cachedAge == null || !key.equals(cachedKey == null ? "" : cachedKey)) {
                return null;
            }
            // A current value below the stored stamp is treated as a miss instead of as a large
            // age.
            if (currentAge < cachedAge) {
                return null;
            }
            // Worked example: a texture stored at 100 is returned at 119. At 120 it misses, which
            // forces a full resolve and a fresh entry stamped 120.
            return currentAge - cachedAge < pocketmorph$TEXTURE_CACHE_REFRESH_TICKS ? texture : null;
        }
    }

    private static void pocketmorph$putCachedTexture(class_1297 entity, String key, class_2960 texture, int age) {
        if (entity == null || key == null || key.isBlank() || texture == null) {
            return;
        }
        // All three maps are written under the lock that readers take, so a reader never sees a
        // new key paired with an old texture.
        synchronized (pocketmorph$TEXTURE_CACHE_VALUES) {
            pocketmorph$TEXTURE_CACHE_KEYS.put(entity, key);
            pocketmorph$TEXTURE_CACHE_VALUES.put(entity, texture);
            pocketmorph$TEXTURE_CACHE_AGES.put(entity, age);
        }
    }

    private static String pocketmorph$textureCacheKey(String species, String properties) {
        String normalizedSpecies = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        String normalizedProperties = properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT);
        return normalizedSpecies + "|" + normalizedProperties;
    }

    private static boolean pocketmorph$isActiveSurrogate(class_1297 entity) {
        if (entity == null) {
            return false;
        }

        // Local matching is attempted only while a disguise exists and the preview reports ready.
        // The entity matches by identity, by equal method_5628 results, or by equal UUIDs from
        // method_5667.
        if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate != null) {
                if (entity == surrogate || entity.method_5628() == surrogate.method_5628()) {
                    return true;
                }

                UUID entityUuid = entity.method_5667();
                UUID surrogateUuid = surrogate.method_5667();
                if (entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid)) {
                    return true;
                }
            }
        }

        // This remote check also runs when there is no local disguise, so remote surrogates are
        // recognised on their own.
        return RemoteDisguiseRenderManager.isManagedSurrogate(entity);
    }

    /**
     * Collects the renderable aspects, applies them temporarily to the entity's runtime delegate,
     * resolves the texture via the repository, then restores the prior delegate aspects.
     */
    private static class_2960 pocketmorph$resolveTextureWithRenderableAspects(Object entity) {
        try {
            // Each lookup below returns null on any missing link, which makes the caller keep
            // Cobblemon's texture.
            Object pokemon = pocketmorph$invokeZero(entity, "getPokemon");
            if (pokemon == null) return null;

            Object species = pocketmorph$invokeZero(pokemon, "getSpecies");
            if (species == null) return null;

            Object base = pocketmorph$invokeZero(species, "getResourceIdentifier");
            if (!(base instanceof class_2960 baseId)) return null;

            Object delegate = pocketmorph$invokeZero(entity, "getDelegate");
            if (delegate == null) return null;

            // A LinkedHashSet keeps the order in which aspects were found and drops duplicates.
            Set<String> aspects = new LinkedHashSet<>();

            // Prefer the renderable Pokémon's aspects; fall back to the Pokémon's own aspects.
            Object renderable = pocketmorph$invokeZero(pokemon, "asRenderablePokemon");
            Object renderableAspects = renderable != null ? pocketmorph$invokeZero(renderable, "getAspects") : null;
            if (renderableAspects instanceof Iterable<?> it) {
                for (Object o : it) {
                    if (o != null) aspects.add(String.valueOf(o));
                }
            }

            // The Pokémon's own aspects are used only when the renderable form supplied none.
            if (aspects.isEmpty()) {
                Object pokemonAspects = pocketmorph$invokeZero(pokemon, "getAspects");
                if (pokemonAspects instanceof Iterable<?> it2) {
                    for (Object o : it2) {
                        if (o != null) aspects.add(String.valueOf(o));
                    }
                }
            }

            // Either accessor may be absent, because a failed reflective call yields null. "shiny"
            // is added only when the first non-null result is Boolean true.
            Object shiny = pocketmorph$firstNonNull(
                pocketmorph$invokeZero(pokemon, "getShiny"),
                pocketmorph$invokeZero(pokemon, "isShiny")
            );
            if (shiny instanceof Boolean b && b) {
                aspects.add("shiny");
            }

            // The prior aspects are read before being overwritten. They are put back only if they
            // were non-null, so when getCurrentAspects cannot be read, the preview aspects stay on
            // the delegate.
            Object previousAspects = pocketmorph$invokeZero(delegate, "getCurrentAspects");
            try {
                // Apply preview aspects before repository lookup.
                pocketmorph$invokeSingle(delegate, "setCurrentAspects", aspects);

                // The repository and the PosableState type are resolved by name on each call. The
                // delegate is passed as the PosableState argument of getTexture.
                Class<?> repoClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
                Object repo = repoClass.getField("INSTANCE").get(null);
                Class<?> posableState = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.PosableState");
                Method getTexture = repoClass.getMethod("getTexture", class_2960.class, posableState);
                Object out = getTexture.invoke(repo, baseId, delegate);
                // Any result that is not a class_2960 falls through to the null return.
                if (out instanceof class_2960 id) return id;
            } finally {
                if (previousAspects != null) {
                    pocketmorph$invokeSingle(delegate, "setCurrentAspects", previousAspects);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object pocketmorph$firstNonNull(Object... values) {
        // Returns the first non-null argument in order, or null when every argument is null.
        if (values == null) return null;
        for (Object v : values) if (v != null) return v;
        return null;
    }

    private static Object pocketmorph$invokeZero(Object target, String name) {
        try {
            // getMethod finds only public no-argument methods, including inherited ones. A null
            // target throws inside the try, so the method returns null instead.
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void pocketmorph$invokeSingle(Object target, String name, Object arg) {
        // A null target or argument makes this a silent no-op.
        if (target == null || arg == null) return;
        // Only public methods with the given name and exactly one parameter are tried. The first
        // invocation that completes without throwing ends the search, and if none succeeds nothing
        // happens.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
            Class<?> p = m.getParameterTypes()[0];
            if (p.isInstance(arg)) {
                try {
                    m.invoke(target, arg);
                    return;
                } catch (Throwable ignored) {
                }
            }
            // Retry when both the argument and the parameter are sets.
            if (arg instanceof Set && Set.class.isAssignableFrom(p)) {
                try {
                    m.invoke(target, arg);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
