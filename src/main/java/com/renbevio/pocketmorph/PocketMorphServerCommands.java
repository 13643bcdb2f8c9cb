/*
 * Registers two admin commands under the mod id, disguise <player> <target> and clear <player>,
 * and carries them out on the server. Both commands resolve the online player through findTarget,
 * which also checks the admin permission. A disguise parses and normalizes the species, validates
 * the options and the scale, and resolves capabilities. It then upserts an administrative
 * disguise, checks that the server kept it, and broadcasts the stored state. Each handler returns
 * 1 on success and 0 after sending an error to the source.
 */
package com.renbevio.pocketmorph;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class PocketMorphServerCommands {
    /**
     * Reason tags handed to the sync manager, the persistent state and the broadcasts, kept
     * distinct for disguise and clear.
     */
    private static final String DISGUISE_REASON = "admin-command";
    private static final String CLEAR_REASON = "admin-command-clear";

    private PocketMorphServerCommands() {
    }

    public static void register() {
        // The player argument is one word and the target is greedy, so everything after the name,
        // spaces included, becomes species plus options, as in "pikachu shiny scale=1.5".
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247(PocketMorph.MOD_ID)
                        .then(class_2170.method_9247("disguise")
                                .then(class_2170.method_9244("player", StringArgumentType.word())
                                        .then(class_2170.method_9244("target", StringArgumentType.greedyString())
                                                .executes(ctx -> disguise(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "target"))))))
                        .then(class_2170.method_9247("clear")
                                .then(class_2170.method_9244("player", StringArgumentType.word())
                                        .executes(ctx -> clear(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
        ));
    }

    private static int disguise(class_2168 source, String playerName, String targetInput) {
        class_3222 player = findTarget(source, playerName);
        if (player == null) {
            return 0;
        }

        // A null target becomes empty, so the parser and the error message never see null.
        String target = targetInput == null ? "" : targetInput.trim();
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        // species is empty when parsing fails or when normalization rejects the name. Past the
        // check below, parsed therefore always holds a value for the parsed.get() calls.
        Optional<String> species = parsed.isEmpty()
                ? Optional.empty()
                : CobblemonSpeciesResolver.normalizeSpecies(parsed.get().species());
        if (species.isEmpty()) {
            source.method_9213(class_2561.method_43470("[PocketMorph] Unknown Pokémon: " + target));
            return 0;
        }
        CobblemonPropertiesResolver.ValidationResult propertyCheck =
                CobblemonPropertiesResolver.validate(species.get(), parsed.get().properties());
        if (!propertyCheck.valid()) {
            source.method_9213(class_2561.method_43470("[PocketMorph] Invalid options: " + propertyCheck.detail()));
            return 0;
        }
        // Later steps use the validator's normalized properties, not the raw input.
        String properties = propertyCheck.normalizedProperties();
        // The requested scale is read from the normalized properties. A null return means the
        // scale is accepted; any text is the reason for refusal.
        String scaleFailure = PocketMorphConfig.validateRequestedScale(
                ResolvedDisguiseProperties.from(properties).scale(),
                PocketMorphConfig.getServer().transformations
        );
        if (scaleFailure != null) {
            source.method_9213(class_2561.method_43470("[PocketMorph] Invalid scale: " + scaleFailure));
            return 0;
        }

        // Capabilities are resolved from the properties with cosmetic ones removed, so those do
        // not enter the capability result.
        CobblemonCapabilityResolver.CapabilityResult capabilities = CobblemonCapabilityResolver.resolve(
                species.get(),
                CosmeticDisguisePropertyResolver.withoutCosmeticProperties(properties),
                player.method_37908()
        );
        // An existing disguise passes on its custom display name and both label toggles. With
        // none, the name is null and both labels are on, and the remaining fields take fixed
        // literal values.
        SyncedDisguiseData previous = ServerDisguiseSyncManager.get(player.method_5667());
        SyncedDisguiseData incoming = new SyncedDisguiseData(
                player.method_5667(),
                species.get(),
                properties,
                capabilities.canFly(),
                capabilities.canBreatheUnderwater(),
                capabilities.canResistFire(),
                capabilities.canUseGroundedLandSpeedBoost(),
                capabilities.canUseGroundTypeMiningHaste(),
                capabilities.baseSpeed(),
                capabilities.baseAttack(),
                previous == null ? null : previous.customDisplayName(),
                previous == null || previous.showLabelName(),
                previous == null || previous.showLabelLevel(),
                false,
                1.0F,
                1.0F,
                false,
                0.0F,
                false,
                0.0F,
                0.0F,
                0.0F
        );
        // The upsert may not store the incoming state. The result is re-read and compared, and on
        // a mismatch nothing is broadcast.
        ServerDisguiseSyncManager.upsertAdministrative(player, incoming, DISGUISE_REASON);
        SyncedDisguiseData applied = ServerDisguiseSyncManager.get(player.method_5667());
        String name = player.method_7334().getName();
        if (applied == null || !ServerDisguiseSyncManager.isMatchingAdministrativeState(player, incoming)) {
            source.method_9213(class_2561.method_43470("[PocketMorph] The server refused to disguise " + name + " as " + species.get() + "."));
            return 0;
        }

        // Broadcasts the state as re-read from the manager, not the locally built incoming one.
        ModPayloads.broadcastAuthoritativeSyncedState(source.method_9211(), applied, DISGUISE_REASON);
        // The true flag also sends the feedback to other operators.
        source.method_9226(() -> class_2561.method_43470("[PocketMorph] Disguised " + name + " as " + applied.species() + "."), true);
        PocketMorph.LOGGER.info("[{}] admin disguise: player={} species='{}' properties='{}'",
                "PocketMorph", name, applied.species(), applied.properties());
        return 1;
    }

    private static int clear(class_2168 source, String playerName) {
        class_3222 player = findTarget(source, playerName);
        if (player == null) {
            return 0;
        }

        UUID ownerUuid = player.method_5667();
        // Each clear step runs whether or not the player had a disguise. Local state is removed
        // before the clear is broadcast to clients.
        ModPayloads.clearCachedRemoteSleepState(ownerUuid);
        PersistentTransformStateManager.clear(player, CLEAR_REASON);
        ServerDisguiseSyncManager.remove(player);
        ModPayloads.broadcastAuthoritativeClear(source.method_9211(), ownerUuid, CLEAR_REASON);
        String name = player.method_7334().getName();
        source.method_9226(() -> class_2561.method_43470("[PocketMorph] Cleared the transformation of " + name + "."), true);
        PocketMorph.LOGGER.info("[{}] admin clear: player={}", "PocketMorph", name);
        return 1;
    }

    private static @Nullable class_3222 findTarget(class_2168 source, String playerName) {
        // The permission is checked first, so a source without it gets only the permission
        // message, even for a player who is offline.
        if (!PocketMorphPermissions.canAdminDisguiseOthers(source)) {
            source.method_9213(class_2561.method_43470("[PocketMorph] You do not have permission to disguise other players."));
            return null;
        }
        MinecraftServer server = source.method_9211();
        // A null server is treated the same as the player not being online, and the "not online"
        // message is sent in both cases.
        class_3222 player = server == null ? null : server.method_3760().method_14566(playerName);
        if (player == null) {
            source.method_9213(class_2561.method_43470("[PocketMorph] Player is not online: " + playerName));
        }
        return player;
    }
}
