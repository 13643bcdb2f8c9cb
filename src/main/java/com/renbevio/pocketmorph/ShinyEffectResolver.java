/*
 * Decides, for each entity and each sound or particle id, whether shiny-related effects should be
 * suppressed, swapped for silent variants, or left alone. An entity counts as an active surrogate
 * if it matches the local disguise's current surrogate or a remotely managed one. It counts as
 * owned if it is active or was ever marked. Shininess comes from the local disguise properties or,
 * for remote surrogates, from synced data. The sound and particle checks combine these tests with
 * id matching and a client config flag.
 */
package com.renbevio.pocketmorph;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

public final class ShinyEffectResolver {
    /**
     * Backed by a WeakHashMap, so marked entities do not stay alive just because they were marked;
     * membership uses the entities' equals/hashCode.
     */
    private static final Set<class_1297> OWNED_SURROGATES = Collections.newSetFromMap(new WeakHashMap<>());

    private ShinyEffectResolver() {
    }

    /**
     * Marks stay after a surrogate stops being active, which lets the suppression checks still
     * recognise its leftover effects.
     */
    public static void markOwnedSurrogate(@Nullable class_1297 entity) {
        if (entity != null) {
            OWNED_SURROGATES.add(entity);
        }
    }

    public static boolean isActivePocketMorphSurrogate(@Nullable class_1297 entity) {
        return matchesLocalSurrogate(entity) || RemoteDisguiseRenderManager.isManagedSurrogate(entity);
    }

    /**
     * Unlike isActivePocketMorphSurrogate, this also returns true for previously marked entities
     * that are no longer current.
     */
    public static boolean isOwnedPocketMorphSurrogate(@Nullable class_1297 entity) {
        return entity != null && (isActivePocketMorphSurrogate(entity) || OWNED_SURROGATES.contains(entity));
    }

    public static boolean isShinyPocketMorphSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return false;
        }
        // The local surrogate is checked first, so remote synced data is consulted only for other
        // entities; no synced data yields false.
        if (matchesLocalSurrogate(entity)) {
            return ResolvedDisguiseProperties.from(PocketMorph.DISGUISE_STATE.getProperties()).shiny();
        }
        SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(entity);
        return synced != null && ResolvedDisguiseProperties.from(synced.properties()).shiny();
    }

    /**
     * Suppresses only for owned entities and matching sounds, when the surrogate is stale, not
     * shiny, or the sound is disabled in config; an active shiny surrogate with the sound enabled
     * keeps its sound.
     */
    public static boolean shouldSuppressTransformedShinySound(@Nullable class_1297 entity, @Nullable class_2960 soundId) {
        return entity != null
                && isOwnedPocketMorphSurrogate(entity)
                && isCobblemonTransformedShinySound(soundId)
                && (!isActivePocketMorphSurrogate(entity)
                || !isShinyPocketMorphSurrogate(entity)
                || !PocketMorphConfig.getClient().visuals.enableTransformedPlayerShinySound);
    }

    public static boolean shouldSuppressStaleTransformedShinyParticle(@Nullable class_1297 entity, @Nullable class_2960 particleId) {
        if (!isCobblemonShinyParticle(particleId)) {
            return false;
        }

        // Owned entities are judged by their own state; any other entity falls through to the
        // local-player test.
        if (entity != null && isOwnedPocketMorphSurrogate(entity)) {
            return !isActivePocketMorphSurrogate(entity) || !isShinyPocketMorphSurrogate(entity);
        }

        // Suppresses shiny particles on the local player when no shiny disguise is active.
        return isLocalPlayerCarrier(entity) && !isLocalPlayerShinyDisguiseActive();
    }

    /**
     * True for an active shiny surrogate whose sound is turned off in config, which is when silent
     * particle variants replace the normal ones.
     */
    public static boolean shouldUseSilentTransformedShinyEffects(@Nullable class_1297 entity) {
        return entity != null
                && isActivePocketMorphSurrogate(entity)
                && isShinyPocketMorphSurrogate(entity)
                && !PocketMorphConfig.getClient().visuals.enableTransformedPlayerShinySound;
    }

    public static boolean shouldUseSilentTransformedShinyAmbient(@Nullable class_1297 entity, @Nullable String particleId) {
        return resolveSilentParticleId(entity, particleId) != null;
    }

    @Nullable
    public static String resolveSilentParticleId(@Nullable class_1297 entity, @Nullable String particleId) {
        if (!shouldUseSilentTransformedShinyEffects(entity) || particleId == null) {
            return null;
        }

        // Trimming and lowercasing let a value like " Wild_Shiny_Ring" map to
        // "pocketmorph:wild_shiny_ring_silent"; unlisted ids return null, so no silent effect is
        // used.
        String normalized = particleId.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "cobblemon:ambient_shiny_sparkle", "ambient_shiny_sparkle" ->
                    "pocketmorph:ambient_shiny_sparkle_silent";
            case "cobblemon:shiny_sparkle_ambient_wild", "shiny_sparkle_ambient_wild" ->
                    "pocketmorph:shiny_sparkle_ambient_wild_silent";
            case "cobblemon:wild_shiny_ring", "wild_shiny_ring" ->
                    "pocketmorph:wild_shiny_ring_silent";
            default -> null;
        };
    }

    private static boolean isLocalPlayerCarrier(@Nullable class_1297 entity) {
        if (entity == null) {
            return false;
        }

        class_310 client = class_310.method_1551();
        // With no client or no local player, nothing can be the carrier.
        if (client == null || client.field_1724 == null) {
            return false;
        }

        class_1297 player = client.field_1724;
        // Matches by reference, then method_5628 value, then non-null equal UUIDs; any one match
        // is enough.
        if (entity == player || entity.method_5628() == player.method_5628()) {
            return true;
        }

        UUID entityUuid = entity.method_5667();
        UUID playerUuid = player.method_5667();
        return entityUuid != null && playerUuid != null && entityUuid.equals(playerUuid);
    }

    private static boolean isLocalPlayerShinyDisguiseActive() {
        return PocketMorph.DISGUISE_STATE.hasDisguise()
                && ResolvedDisguiseProperties.from(PocketMorph.DISGUISE_STATE.getProperties()).shiny();
    }

    private static boolean matchesLocalSurrogate(@Nullable class_1297 entity) {
        // With no disguise, even a surrogate still held by the controller does not match.
        if (entity == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return false;
        }

        class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        if (surrogate == null) {
            return false;
        }

        if (entity == surrogate || entity.method_5628() == surrogate.method_5628()) {
            return true;
        }

        UUID entityUuid = entity.method_5667();
        UUID surrogateUuid = surrogate.method_5667();
        return entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid);
    }

    private static boolean isCobblemonTransformedShinySound(@Nullable class_2960 soundId) {
        if (soundId == null) {
            return false;
        }

        String namespace = soundId.method_12836();
        String path = soundId.method_12832();
        if (namespace == null || path == null) {
            return false;
        }

        // The namespace and path are joined and lowercased before the substring tests.
        String normalizedFull = (namespace.trim() + ":" + path.trim()).toLowerCase(Locale.ROOT);
        if (!normalizedFull.contains("shiny")) {
            return false;
        }

        // Any id containing "wild_shiny" is rejected even if it also contains "shiny_chime", so
        // wild shiny sounds are never suppressed here.
        if (normalizedFull.contains("wild_shiny")) {
            return false;
        }

        return normalizedFull.contains("shiny_ambient_chime")
                || normalizedFull.contains("ambient_shiny")
                || normalizedFull.contains("particle.shiny")
                || normalizedFull.contains("particle/shiny")
                || normalizedFull.contains("shiny_chime");
    }

    private static boolean isCobblemonShinyParticle(@Nullable class_2960 particleId) {
        if (particleId == null) {
            return false;
        }

        String namespace = particleId.method_12836();
        String path = particleId.method_12832();
        if (namespace == null || path == null) {
            return false;
        }

        String normalizedNamespace = namespace.trim().toLowerCase(Locale.ROOT);
        String normalizedPath = path.trim().toLowerCase(Locale.ROOT);

        // The namespace must match exactly, while "shiny" may appear anywhere in the path, e.g.
        // "pocketmorph:wild_shiny_ring_silent" also passes.
        return ("cobblemon".equals(normalizedNamespace) || "pocketmorph".equals(normalizedNamespace))
                && normalizedPath.contains("shiny");
    }
}
