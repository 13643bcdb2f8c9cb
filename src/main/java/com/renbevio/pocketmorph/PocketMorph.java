/*
 * Sets up the mod's common side at startup: it logs build and dependency details, loads the config
 * once, registers commands and payloads, then hooks server start and stop, player disconnect,
 * end-of-tick and entity-use events. Each end-of-tick pass bumps a shared tick counter. Then, for
 * every listed player, it derives ability flags from that player's synced disguise state and the
 * server config, applies or refreshes effects, and broadcasts any state the sync manager returns.
 * The riding and capability-snapshot managers tick after that loop. On disconnect, each per-player
 * controller is told to forget the player, keyed by the value method_5667 returns.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PocketMorph implements ModInitializer {
    public static final String MOD_ID = "pocketmorph";
    public static final String MOD_NAME = "PocketMorph";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Used only in log messages here; this class makes no version comparison against it.
     */
    public static final String REQUIRED_COBBLEMON_VERSION = ">=1.7.0";
    /**
     * Single instances created when the class loads and shared by every caller that reads these
     * public fields.
     */
    public static final DisguiseState DISGUISE_STATE = new DisguiseState();
    public static final VisualPreviewState VISUAL_PREVIEW_STATE = new VisualPreviewState();

    @Override
    public void onInitialize() {
        LOGGER.info("[{}] Common init start", MOD_NAME);
        LOGGER.info(
                "[{}] Build active: {} (version={}, channel={})",
                MOD_NAME,
                PocketMorphBuildInfo.DISPLAY_NAME,
                PocketMorphBuildInfo.VERSION,
                PocketMorphBuildInfo.RELEASE_CHANNEL
        );
        logCobblemonDependency();

        // Load config once during common initialization.
        PocketMorphConfig.loadCommonOrCreate();
        // Runs after loadCommonOrCreate, so the logged description reflects the values just loaded
        // or created.
        LOGGER.info("[{}] Server config ready: {}", MOD_NAME, PocketMorphConfig.describeServer());
        PocketMorphPermissions.logAvailability();
        PocketMorphServerCommands.register();

        ModPayloads.register();

        ServerLifecycleEvents.SERVER_STARTED.register(SelectorCapabilitySnapshotServerManager::prepare);
        // Records are saved before the snapshot store is cleared. A later start in the same
        // process then begins again from prepare.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SelfBattlerManager.saveAllActiveRecords(server);
            SelectorCapabilitySnapshotServerManager.clearAll();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Guards against a missing handler or a missing field_14140; each forget call below is
            // keyed by the same method_5667 value.
            if (handler != null && handler.field_14140 != null) {
                FireTypeLavaMovementController.forgetPlayer(handler.field_14140.method_5667());
                GroundMovementAttributeController.forgetPlayer(handler.field_14140.method_5667());
                ServerDisguiseSyncManager.forgetSelfBattlerBattleRenderCadence(handler.field_14140.method_5667());
                SelectorCapabilitySnapshotServerManager.forget(handler.field_14140.method_5667());
            }
        });

        // A one-element array lets the lambda change the count. It starts at 0 and is
        // pre-incremented, so the first tick sees 1; nothing resets it between server starts.
        final long[] pocketMorphServerTick = new long[] { 0L };
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            long tick = ++pocketMorphServerTick[0];
            for (class_3222 player : server.method_3760().method_14571()) {
                applyDisguiseAbilities(player);
                SelfBattlerManager.tickBattleCameraMovementLock(player);
                // A null result means there is nothing new, so nothing is sent; a non-null state
                // goes to the whole server.
                SyncedDisguiseData evolutionState = ServerDisguiseSyncManager.refreshSelfBattlerEvolution(player);
                if (evolutionState != null) {
                    ModPayloads.broadcastSyncedState(server, evolutionState);
                }
                // This refresh also receives the running tick count, unlike the evolution refresh
                // above.
                SyncedDisguiseData battleRenderState = ServerDisguiseSyncManager.refreshSelfBattlerBattleRenderSuppressionOnTick(player, tick);
                if (battleRenderState != null) {
                    ModPayloads.broadcastSyncedState(server, battleRenderState);
                }
            }
            // These two ticks run once per server tick, after every player has been handled.
            TransformedPlayerRidingManager.tick(server);
            SelectorCapabilitySnapshotServerManager.tick(server);
        });

        // Returns field_5811 (pass) unless the world exists and method_8608 is false, the hand is
        // field_5808, and both the user and the target are class_3222. Only in that case does the
        // ride manager decide, and field_5812 is returned just when a ride actually starts.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world == null || world.method_8608()) {
                return class_1269.field_5811;
            }
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (!(player instanceof class_3222 rider)) {
                return class_1269.field_5811;
            }
            if (!(entity instanceof class_3222 host)) {
                return class_1269.field_5811;
            }
            return TransformedPlayerRidingManager.tryStartRide(rider, host) ? class_1269.field_5812 : class_1269.field_5811;
        });

        LOGGER.info("[{}] Payload registration complete", MOD_NAME);
        LOGGER.info("[{}] Common init complete", MOD_NAME);
    }

    /**
     * Only logs: a missing mod gives an error line, but initialisation carries on with no
     * exception.
     */
    private static void logCobblemonDependency() {
        FabricLoader.getInstance().getModContainer("cobblemon").ifPresentOrElse(
                container -> LOGGER.info(
                        "[{}] Cobblemon dependency detected: id=cobblemon version={} required={}",
                        MOD_NAME,
                        container.getMetadata().getVersion().getFriendlyString(),
                        REQUIRED_COBBLEMON_VERSION
                ),
                () -> LOGGER.error(
                        "[{}] Cobblemon dependency missing; {} requires Cobblemon {}. Fabric Loader should normally block startup before this point.",
                        MOD_NAME,
                        MOD_NAME,
                        REQUIRED_COBBLEMON_VERSION
                )
        );
    }

    /**
     * Every allow flag needs a non-null synced state, so a player without one gets none of the
     * boosts. The flight check below still runs, though, and turns flying off for such a player.
     * GroundMovementAttributeController.tick is called even when the state is null.
     */
    private static void applyDisguiseAbilities(class_3222 player) {
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();

        SyncedDisguiseData syncedState = ServerDisguiseSyncManager.get(player.method_5667());
        boolean appliesToPlayer = syncedState != null;
        // One aquatic trait gates two features: water breathing and the swim boost each also need
        // their own config switch.
        boolean disguiseCanUseAquaticTraits = appliesToPlayer && syncedState.canBreatheUnderwater();
        boolean allowMorphFlight = appliesToPlayer && config.abilities.enableMorphFlight && syncedState.canFly();
        boolean allowMorphUnderwater = disguiseCanUseAquaticTraits && config.abilities.enableMorphWaterBreathing;
        boolean allowAquaticSwimBoost = disguiseCanUseAquaticTraits && config.abilities.enableAquaticSwimBoost;
        boolean allowMorphFire = appliesToPlayer
              && config.abilities.enableMorphFireResistance
              && syncedState.canResistFire();
        boolean allowFireTypeLavaSwimBoost = appliesToPlayer
              && config.abilities.enableFireTypeLavaSwimBoost
              && syncedState.canResistFire();
        // The mode is checked here and passed again to the eligibility rule, so both this flag and
        // that rule depend on LEGACY_FAST_ONLY.
        boolean allowGroundedLandSpeedBoost = appliesToPlayer
              && config.abilities.groundMovementSpeedMode == PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY
              && qualifiesForGroundedLandSpeedBoost(config, syncedState);
        boolean allowGroundTypeMiningHaste = appliesToPlayer
              && config.abilities.enableGroundTypeMiningHaste
              && syncedState.canUseGroundTypeMiningHaste();

        // Players for whom method_7337 or method_7325 is true are left alone. For others,
        // field_7478 is written and method_7355 is called only when the value changes, not on
        // every tick. Turning it off also clears field_7479.
        if (!player.method_7337() && !player.method_7325() && player.method_31549().field_7478 != allowMorphFlight) {
            player.method_31549().field_7478 = allowMorphFlight;
            if (!allowMorphFlight) {
                player.method_31549().field_7479 = false;
            }
            player.method_7355();
            LOGGER.debug("[{}] Updated allowFlying={} for {}", MOD_NAME, allowMorphFlight, player.method_7334().getName());
        }

        if (allowMorphUnderwater) {
            // Refreshed with duration 220 and amplifier 0 once the remaining duration falls to 80
            // or below, so the effect never runs out while the flag holds.
            refreshStatusEffectIfNeeded(player, class_1294.field_5923, 220, 0, 80);
        }

        if (allowAquaticSwimBoost) {
            applyAquaticMovementEffects(player);
        }

        if (allowMorphFire) {
            refreshStatusEffectIfNeeded(player, class_1294.field_5918, 220, 0, 80);
            // While fire resistance applies, method_5646 is also called whenever method_5809
            // reports true.
            if (player.method_5809()) {
                player.method_5646();
            }
        }

        if (allowFireTypeLavaSwimBoost) {
            FireTypeLavaMovementController.recordServerTickEligibility(player);
        }

        // Runs for every player on every tick, with no allow flag, so the controller itself must
        // cope with a null synced state.
        GroundMovementAttributeController.tick(player, config, syncedState);

        if (allowGroundedLandSpeedBoost) {
            applyGroundedLandMovementEffects(player, config, syncedState);
        }

        if (allowGroundTypeMiningHaste) {
            applyGroundTypeMiningHaste(player, config);
        }
    }

    /**
     * Null config, abilities or state all give false. Otherwise the decision rests wholly on
     * GroundedLandSpeedEligibility, fed with the mode flag, the all-eligible switch and four
     * values from the synced state.
     */
    private static boolean qualifiesForGroundedLandSpeedBoost(
          PocketMorphConfig.ServerConfigData config,
          SyncedDisguiseData syncedState) {
        if (config == null || config.abilities == null || syncedState == null) {
            return false;
        }
        return GroundedLandSpeedEligibility.qualifies(
              config.abilities.groundMovementSpeedMode == PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY,
              config.abilities.allowGroundedLandSpeedBoostForAllEligiblePokemon,
              syncedState.canUseGroundedLandSpeedBoost(),
              syncedState.canFly(),
              syncedState.canBreatheUnderwater(),
              syncedState.baseSpeedStat());
    }

    /**
     * A stronger existing effect is never downgraded. A same-level effect is renewed only when 20
     * or fewer remain. Example: with amplifier 1, an existing level-1 effect at 30 is kept, but at
     * 15 it is replaced with a fresh 60; an existing level-0 effect is replaced at once.
     */
    private static void applyGroundedLandMovementEffects(
          class_3222 player,
          PocketMorphConfig.ServerConfigData config,
          SyncedDisguiseData syncedState) {
        if (!GroundMovementAttributeController.isValidGroundedMovementState(player)) {
            return;
        }
        int amplifier = resolveGroundedLandSpeedAmplifier(config, syncedState == null ? null : syncedState.baseSpeedStat());
        class_1293 current = player.method_6112(class_1294.field_5904);
        if (current != null && current.method_5578() > amplifier) {
            return;
        }
        if (current != null && current.method_5578() == amplifier && current.method_5584() > 20) {
            return;
        }
        player.method_6092(new class_1293(class_1294.field_5904, 60, amplifier, true, false, false));
    }

    /**
     * The configured level is one-based, so level 2 gives amplifier 1 and level 0 or below gives
     * 0. With the variable option, base speed 130 adds 1 (giving 2) and 160 adds 2 (giving 3). The
     * cap of 4 is applied only on this variable path, so level 10 without it returns 9.
     */
    private static int resolveGroundedLandSpeedAmplifier(
          PocketMorphConfig.ServerConfigData config,
          Integer baseSpeedStat) {
        int amplifier = Math.max(0, config.abilities.groundedLandSpeedBoostLevel - 1);
        if (!config.abilities.enableVariableGroundedLandSpeedBoost || baseSpeedStat == null) {
            return amplifier;
        }
        if (baseSpeedStat >= 150) {
            amplifier += 2;
        } else if (baseSpeedStat >= 120) {
            amplifier += 1;
        }
        return Math.min(amplifier, 4);
    }

    /**
     * Uses the same keep-or-renew rule as the grounded speed effect, with its own configured
     * level; eligibility is settled by the caller.
     */
    private static void applyGroundTypeMiningHaste(class_3222 player, PocketMorphConfig.ServerConfigData config) {
        int amplifier = Math.max(0, config.abilities.groundTypeMiningHasteLevel - 1);
        class_1293 current = player.method_6112(class_1294.field_5917);
        if (current != null && current.method_5578() > amplifier) {
            return;
        }
        if (current != null && current.method_5578() == amplifier && current.method_5584() > 20) {
            return;
        }
        player.method_6092(new class_1293(class_1294.field_5917, 60, amplifier, true, false, false));
    }

    /**
     * Returns 0 when config or state is missing, the feature is off, or the base attack stat is
     * null. Example: threshold 100, base bonus 2.0, 0.5 per step, attack 135 gives (135-100)/10 =
     * 3 steps, so the bonus is 3.5. Integer division truncates, so attack 95 gives (-5)/10 = 0
     * steps and just the base bonus; negative config values are clamped to 0.
     */
    public static float resolveTransformedUnarmedAttackDamageBonus(
          @Nullable PocketMorphConfig.ServerConfigData config,
          @Nullable SyncedDisguiseData syncedState) {
        if (config == null || syncedState == null) {
            return 0.0F;
        }
        if (!config.abilities.enableTransformedUnarmedAttackDamage) {
            return 0.0F;
        }

        Integer baseAttackStat = syncedState.baseAttackStat();
        if (baseAttackStat == null) {
            return 0.0F;
        }

        int threshold = Math.max(1, config.abilities.transformedUnarmedAttackBaseStatThreshold);
        float bonus = Math.max(0.0F, config.abilities.transformedUnarmedAttackBaseDamageBonus);
        if (config.abilities.enableVariableTransformedUnarmedAttackDamage) {
            int stepsAboveThreshold = Math.max(0, (baseAttackStat - threshold) / 10);
            bonus += stepsAboveThreshold
                  * Math.max(0.0F, config.abilities.transformedUnarmedAttackDamagePer10BaseAttack);
        }
        return Math.max(0.0F, bonus);
    }

    /**
     * Acts only while method_5869 is true; otherwise the effect is left to run down.
     */
    private static void applyAquaticMovementEffects(class_3222 player) {
        if (!player.method_5869()) {
            return;
        }

        // Keep a Dolphin's Grace effect topped up while in water.
        refreshStatusEffectIfNeeded(player, class_1294.field_5900, 60, 0, 20);
    }

    /**
     * An existing effect is kept when its amplifier is at least the requested one and more than
     * the threshold remains. In every other case a new instance with the given duration and
     * amplifier replaces it.
     */
    private static void refreshStatusEffectIfNeeded(
          class_3222 player,
          class_6880<class_1291> effect,
          int duration,
          int amplifier,
          int refreshWhenDurationAtOrBelow
    ) {
        class_1293 current = player.method_6112(effect);
        if (current != null && current.method_5578() >= amplifier && current.method_5584() > refreshWhenDurationAtOrBelow) {
            return;
        }
        player.method_6092(new class_1293(effect, duration, amplifier, true, false, false));
    }

    public static class_2561 buildDisplayText() {
        return DisguiseLabelText.buildLocalText();
    }
}
