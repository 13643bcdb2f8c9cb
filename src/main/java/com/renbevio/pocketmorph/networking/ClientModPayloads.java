/*
 * Registers the client-side handlers for every server-to-client PocketMorph payload. Each handler
 * reads the payload and then defers its work to the client thread through execute. State payloads
 * update the disguise, ride, cry, sleep, capability and config managers. Report payloads are
 * printed line by line to chat and to the log. The disguise-clear handler compares the local
 * disguise signature with the last local sync, so that a stray clear arriving just after a sync
 * triggers one resend instead of dropping the disguise.
 */
package com.renbevio.pocketmorph.networking;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.CobblemonLavaSwimSpeedResolver;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphBattlerPanelOverlay;
import com.renbevio.pocketmorph.PocketMorphClient;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.PocketMorphEvolutionConflictScreen;
import com.renbevio.pocketmorph.PocketMorphGuiScreen;
import com.renbevio.pocketmorph.PreviewCapabilityClientCache;
import com.renbevio.pocketmorph.SyncedDisguiseData;
import com.renbevio.pocketmorph.TransformationCryClientController;
import com.renbevio.pocketmorph.TransformedPlayerRideRenderManager;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class ClientModPayloads {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private ClientModPayloads() {
    }

    public static void register() {
        // Server → client state is applied on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.DISGUISE_STATE_SYNC, (payload, context) -> {
            // The payload fields are read before execute, so the deferred task captures plain
            // values.
            SyncedDisguiseData syncedState = payload.state();
            context.client().execute(() -> {
                ClientDisguiseSyncManager.applyRemoteState(syncedState, payload.forceLocal(), payload.reason());
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.DISGUISE_STATE_CLEAR, (payload, context) -> {
            UUID ownerUuid = payload.ownerUuid();
            context.client().execute(() -> {
                ClientDisguiseSyncManager.removeRemoteState(ownerUuid);

                // A clear for another player only removes that player's remote state. The extra
                // checks below run only when ownerUuid matches the local player, and they need a
                // local player to be present.
                if (context.client().field_1724 != null
                        && ownerUuid != null
                        && ownerUuid.equals(context.client().field_1724.method_5667())) {
                    // forceLocal applies the clear at once with the payload's own reason and skips
                    // the recent-sync check.
                    if (payload.forceLocal()) {
                        ClientDisguiseSyncManager.applyAuthoritativeLocalClearFromServer(ownerUuid, payload.reason());
                        return;
                    }

                    // A clear counts as unexpected only when the current signature is non-blank
                    // and equals the last synced one, and that sync was 0 to 8000 ms ago. For
                    // example, a matching sync 3000 ms ago qualifies, while one 9000 ms ago does
                    // not. The ageMs >= 0 check rejects a sync time that lies ahead of the current
                    // clock.
                    String localSignature = pocketmorph$buildLocalSignature();
                    long ageMs = System.currentTimeMillis() - ClientDisguiseSyncManager.getLastLocalDisguiseSyncAtMs();
                    boolean recentLocalSync = !localSignature.isBlank()
                            && localSignature.equals(ClientDisguiseSyncManager.getLastLocalDisguiseSyncSignature())
                            && ageMs >= 0L
                            && ageMs <= 8_000L;

                    if (recentLocalSync) {
                        // The counter is kept per signature. On the first unexpected clear
                        // (attempts <= 1), the disguise is kept and resent to the server. From the
                        // second clear on, control falls through and the clear is applied.
                        int attempts = ClientDisguiseSyncManager.recordUnexpectedLocalClear(localSignature);
                        if (attempts <= 1) {
                            PocketMorph.LOGGER.warn(
                                    "[{}] ignoring unexpected local disguise clear for '{}' after {} ms; resending local disguise sync once",
                                    "PocketMorph",
                                    localSignature,
                                    ageMs
                            );
                            ClientDisguiseSyncManager.syncLocalDisguiseToServer(context.client());
                            return;
                        }
                    }

                    // Any clear that is not forced is applied here with the fixed reason
                    // "normal-server-clear" instead of the payload's reason.
                    ClientDisguiseSyncManager.applyAuthoritativeLocalClearFromServer(ownerUuid, "normal-server-clear");
                }
            });
        });


        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.TRANSFORMED_RIDE_STATE_SYNC, (payload, context) -> {
            // Hands the host, rider, seat locator and seat offset to the ride render manager.
            context.client().execute(() -> TransformedPlayerRideRenderManager.applyRide(
                    payload.hostUuid(),
                    payload.riderUuid(),
                    payload.seatLocator(),
                    payload.seatOffset()));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.TRANSFORMED_RIDE_CLEAR, (payload, context) -> {
            context.client().execute(() -> TransformedPlayerRideRenderManager.clearRide(payload.hostUuid(), payload.riderUuid()));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.TRANSFORMATION_CRY_EVENT, (payload, context) -> {
            // Queues the cry for the given owner, species and properties rather than playing it at
            // once.
            context.client().execute(() -> TransformationCryClientController.queue(payload.ownerUuid(), payload.species(), payload.properties()));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.REMOTE_SLEEP_STATE, (payload, context) -> {
            context.client().execute(() -> ClientDisguiseSyncManager.applyRemoteSleepState(payload.ownerUuid(), payload.sleeping(), payload.source()));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.PREVIEW_CAPABILITY_RESPONSE, (payload, context) -> {
            // The capability cache also gets the client instance along with the payload.
            context.client().execute(() -> PreviewCapabilityClientCache.accept(payload, context.client()));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SELECTOR_CAPABILITY_SNAPSHOT_CHUNK, (payload, context) -> {
            // Selector snapshots arrive in chunks, and each chunk goes to the capability cache
            // separately.
            context.client().execute(() -> PreviewCapabilityClientCache.acceptSelectorSnapshot(payload, context.client()));
        });

        // The order matters here. Both caches are cleared before the new rules are stored, so no
        // lookup keeps results from the old rules. The transformation, ground-movement and
        // lava-swim rules are all set before the local disguise is revalidated, so the check uses
        // the new values.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SERVER_RULES_SYNC, (payload, context) -> {
            context.client().execute(() -> {
                PreviewCapabilityClientCache.clear();
                CobblemonLavaSwimSpeedResolver.clearCache();
                PocketMorphConfig.setSyncedServerTransformations(payload.transformations());
                PocketMorphConfig.setSyncedServerGroundMovementRules(
                        payload.groundMovementSpeedMode(),
                        payload.groundedLandSpeedForAllEligibleEnabled(),
                        payload.groundMovementNeutralBaseSpeed(),
                        payload.groundMovementMinimumMultiplier(),
                        payload.groundMovementMaximumMultiplier());
                PocketMorphConfig.setSyncedServerLavaSwimRules(
                        payload.lavaSwimEnabled(),
                        payload.lavaSwimMultiplier());
                PocketMorphClient.revalidateLocalDisguiseAgainstEffectiveServerConfig(context.client());

                // An open selector screen asks for a fresh capability snapshot, because the cache
                // behind it was just cleared.
                class_437 currentScreen = context.client().field_1755;
                if (currentScreen instanceof PocketMorphGuiScreen screen) {
                    screen.requestSelectorCapabilitySnapshotRefresh();
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SELF_BATTLER_DEBUG_RESPONSE, (payload, context) -> {
            context.client().execute(() -> {
                // A null or blank report is replaced with a fixed placeholder, so the user always
                // sees some output.
                String report = payload.report();
                if (report == null || report.isBlank()) {
                    report = "[PocketMorph] self battler debug: empty server response";
                }

                // The report is split on newline characters and blank lines are skipped. Each line
                // goes to the local player's chat when a player exists, and to the log in every
                // case.
                for (String line : report.split("\\n")) {
                    if (line.isBlank()) {
                        continue;
                    }
                    if (context.client().field_1724 != null) {
                        context.client().field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                    PocketMorph.LOGGER.info(line);
                }
            });
        });

        // Handles item reports the same way as the debug report above, with its own placeholder
        // text.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SELF_BATTLER_ITEM_RESPONSE, (payload, context) -> {
            context.client().execute(() -> {
                String report = payload.report();
                if (report == null || report.isBlank()) {
                    report = "[PocketMorph] self battler item: empty server response";
                }

                for (String line : report.split("\\n")) {
                    if (line.isBlank()) {
                        continue;
                    }
                    if (context.client().field_1724 != null) {
                        context.client().field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                    PocketMorph.LOGGER.info(line);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SELF_BATTLER_EVOLUTION_CONFLICT_PROMPT, (payload, context) -> {
            // Opens the evolution conflict screen built from the payload.
            context.client().execute(() -> PocketMorphEvolutionConflictScreen.open(context.client(), payload));
        });

        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.SELF_BATTLER_PANEL_INFO, (payload, context) -> {
            // The panel info is stored in the overlay, and the screen render hook draws it later.
            context.client().execute(() -> PocketMorphBattlerPanelOverlay.applyServerPanelInfo(payload));
        });

        // Handles lava debug reports with the same split, chat and log handling as the other
        // reports.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.LAVA_DEBUG_RESPONSE, (payload, context) -> {
            context.client().execute(() -> {
                String report = payload.report();
                if (report == null || report.isBlank()) {
                    report = "[PocketMorph] lava server: empty debug response";
                }

                for (String line : report.split("\\n")) {
                    if (line.isBlank()) {
                        continue;
                    }
                    if (context.client().field_1724 != null) {
                        context.client().field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                    PocketMorph.LOGGER.info(line);
                }
            });
        });

        // Handles camera and throw debug reports the same way, with a placeholder for an empty
        // response.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.CAMERA_DEBUG_RESPONSE, (payload, context) -> {
            context.client().execute(() -> {
                String report = payload.report();
                if (report == null || report.isBlank()) {
                    report = "[PocketMorph] camera server/throw: empty debug response";
                }

                for (String line : report.split("\\n")) {
                    if (line.isBlank()) {
                        continue;
                    }
                    if (context.client().field_1724 != null) {
                        context.client().field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                    PocketMorph.LOGGER.info(line);
                }
            });
        });

    }

    /**
     * Builds the key that the clear handler compares with the last synced signature using equals,
     * so both must use this same format. A blank species gives "". Otherwise the species is
     * trimmed and, if the properties are non-blank, a "|" and the trimmed properties are appended.
     * For example, species "abc" with properties " x=1 " gives "abc|x=1", and blank properties
     * give "abc".
     */
    private static String pocketmorph$buildLocalSignature() {
        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        if (species == null || species.isBlank()) {
            return "";
        }

        String properties = PocketMorph.DISGUISE_STATE.getProperties();
        if (properties == null || properties.isBlank()) {
            return species.trim();
        }
        return species.trim() + "|" + properties.trim();
    }
}
