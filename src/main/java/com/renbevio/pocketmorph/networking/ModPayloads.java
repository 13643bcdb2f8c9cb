/*
 * Defines the mod's custom network channels and handles them on the server. Each payload type gets
 * an identifier, a codec built from its own write method and buffer constructor, and a
 * registration for the directions it travels in. register() installs receivers that queue their
 * work through server.execute, check PocketMorphPermissions, hand off to the matching manager, and
 * then answer the sender or broadcast the result to every listed player. Join and disconnect hooks
 * replay current disguise, ride and sleep state to a newcomer and drop per-player state when a
 * player leaves. The only state held here is the map of sleeping owners, which the sleep receiver,
 * the clear paths and the join replay all share.
 */
package com.renbevio.pocketmorph.networking;

import com.renbevio.pocketmorph.CobblemonCapabilityResolver;
import com.renbevio.pocketmorph.CobblemonPropertiesResolver;
import com.renbevio.pocketmorph.CobblemonSpeciesResolver;
import com.renbevio.pocketmorph.FireTypeLavaMovementController;
import com.renbevio.pocketmorph.PersistentTransformStateManager;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.PocketMorphPermissions;
import com.renbevio.pocketmorph.SelectorCapabilitySnapshotServerManager;
import com.renbevio.pocketmorph.SelfBattlerManager;
import com.renbevio.pocketmorph.ServerDisguiseSyncManager;
import com.renbevio.pocketmorph.SyncedDisguiseData;
import com.renbevio.pocketmorph.ThrowOriginResolver;
import com.renbevio.pocketmorph.TransformationCryServerManager;
import com.renbevio.pocketmorph.TransformedPlayerRidingManager;
import com.renbevio.pocketmorph.TransformedUseRaySyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static members; the private constructor blocks instances, and the nested records
 * serve as both the wire format and the in-memory message objects.
 */
public final class ModPayloads {
    /**
     * Keyed by owner UUID and holding only entries whose sleeping flag is true, so its values are
     * exactly what a joining player must be sent; it is a ConcurrentHashMap and is emptied when
     * the server stops.
     */
    private static final Map<UUID, RemoteSleepStatePayload> SERVER_REMOTE_SLEEP_STATES = new ConcurrentHashMap<>();

    private ModPayloads() {
    }

    /**
     * Every identifier sits in the pocketmorph namespace; the path string is what ties a packet on
     * the wire to its codec, so both sides must register identical paths.
     */
    public static final class_8710.class_9154<DisguiseStateSyncPayload> DISGUISE_STATE_SYNC =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "disguise_state_sync"));
    /**
     * Shares one record between directions: clients ask for their own clear, and the server
     * broadcasts clears, including forced ones addressed to the owner.
     */
    public static final class_8710.class_9154<DisguiseStateClearPayload> DISGUISE_STATE_CLEAR =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "disguise_state_clear"));

    /**
     * Sent only from the server, once per join, carrying the clamped rule set built from
     * PocketMorphConfig.getServer().
     */
    public static final class_8710.class_9154<ServerRulesSyncPayload> SERVER_RULES_SYNC =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "server_rules_sync"));

    /**
     * Ride state flows from server to client; the client's only input to riding is the request
     * identifier declared two lines below.
     */
    public static final class_8710.class_9154<TransformedRideStateSyncPayload> TRANSFORMED_RIDE_STATE_SYNC =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformed_ride_state_sync"));
    public static final class_8710.class_9154<TransformedRideClearPayload> TRANSFORMED_RIDE_CLEAR =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformed_ride_clear"));
    public static final class_8710.class_9154<TransformedRideRequestPayload> TRANSFORMED_RIDE_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformed_ride_request"));
    public static final class_8710.class_9154<TransformationCryRequestPayload> TRANSFORMATION_CRY_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformation_cry_request"));
    public static final class_8710.class_9154<TransformationCryEventPayload> TRANSFORMATION_CRY_EVENT =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformation_cry_event"));

    /**
     * The debug identifiers come in request/response pairs: the client sends an empty or small
     * request and the server answers with a plain-text report.
     */
    public static final class_8710.class_9154<LavaDebugRequestPayload> LAVA_DEBUG_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "lava_debug_request"));
    public static final class_8710.class_9154<LavaDebugResponsePayload> LAVA_DEBUG_RESPONSE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "lava_debug_response"));
    public static final class_8710.class_9154<CameraDebugRequestPayload> CAMERA_DEBUG_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "camera_debug_request"));
    public static final class_8710.class_9154<CameraDebugResponsePayload> CAMERA_DEBUG_RESPONSE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "camera_debug_response"));
    public static final class_8710.class_9154<PreviewCapabilityRequestPayload> PREVIEW_CAPABILITY_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "preview_capability_request"));
    public static final class_8710.class_9154<PreviewCapabilityResponsePayload> PREVIEW_CAPABILITY_RESPONSE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "preview_capability_response"));
    /**
     * Snapshot requests go from client to server; answers use the chunk type, which carries the
     * request id and progress counters.
     */
    public static final class_8710.class_9154<SelectorCapabilitySnapshotRequestPayload> SELECTOR_CAPABILITY_SNAPSHOT_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "selector_capability_snapshot_request"));
    public static final class_8710.class_9154<SelectorCapabilitySnapshotChunkPayload> SELECTOR_CAPABILITY_SNAPSHOT_CHUNK =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "selector_capability_snapshot_chunk"));
    public static final class_8710.class_9154<TransformedUseRayPayload> TRANSFORMED_USE_RAY =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "transformed_use_ray"));
    /**
     * One record used in both directions: clients report their sleep state, and the server relays
     * a copy re-keyed to the sender.
     */
    public static final class_8710.class_9154<RemoteSleepStatePayload> REMOTE_SLEEP_STATE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "remote_sleep_state"));
    public static final class_8710.class_9154<SelfBattlerDebugRequestPayload> SELF_BATTLER_DEBUG_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_debug_request"));
    public static final class_8710.class_9154<SelfBattlerDebugResponsePayload> SELF_BATTLER_DEBUG_RESPONSE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_debug_response"));

    /**
     * The item request has the same shape as the debug request but its own permission check and
     * response type.
     */
    public static final class_8710.class_9154<SelfBattlerItemRequestPayload> SELF_BATTLER_ITEM_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_item_request"));
    public static final class_8710.class_9154<SelfBattlerItemResponsePayload> SELF_BATTLER_ITEM_RESPONSE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_item_response"));
    public static final class_8710.class_9154<SelfBattlerBattleCameraStatePayload> SELF_BATTLER_BATTLE_CAMERA_STATE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_battle_camera_state"));
    public static final class_8710.class_9154<SelfBattlerPanelInfoRequestPayload> SELF_BATTLER_PANEL_INFO_REQUEST =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_panel_info_request"));
    public static final class_8710.class_9154<SelfBattlerPanelInfoPayload> SELF_BATTLER_PANEL_INFO =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_panel_info"));
    /**
     * The conflict prompt goes only from server to client, and the matching choice only from
     * client to server.
     */
    public static final class_8710.class_9154<SelfBattlerEvolutionConflictPromptPayload> SELF_BATTLER_EVOLUTION_CONFLICT_PROMPT =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_evolution_conflict_prompt"));
    public static final class_8710.class_9154<SelfBattlerEvolutionConflictChoicePayload> SELF_BATTLER_EVOLUTION_CONFLICT_CHOICE =
        new class_8710.class_9154(class_2960.method_60655("pocketmorph", "self_battler_evolution_conflict_choice"));

    /**
     * Registers every payload type, then installs all receivers and lifecycle hooks; a payload can
     * only be sent in a direction it has been registered for here.
     */
    public static void register() {
        // The disguise sync and clear types are registered for both play directions because the
        // same record class is sent by clients and by the server.
        PayloadTypeRegistry.playC2S().register(DISGUISE_STATE_SYNC, DisguiseStateSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DISGUISE_STATE_SYNC, DisguiseStateSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DISGUISE_STATE_CLEAR, DisguiseStateClearPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DISGUISE_STATE_CLEAR, DisguiseStateClearPayload.CODEC);
        // Registered only for server-to-client, and no server receiver is installed for it.
        PayloadTypeRegistry.playS2C().register(SERVER_RULES_SYNC, ServerRulesSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TRANSFORMED_RIDE_STATE_SYNC, TransformedRideStateSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TRANSFORMED_RIDE_CLEAR, TransformedRideClearPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TRANSFORMED_RIDE_REQUEST, TransformedRideRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TRANSFORMATION_CRY_REQUEST, TransformationCryRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TRANSFORMATION_CRY_EVENT, TransformationCryEventPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LAVA_DEBUG_REQUEST, LavaDebugRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LAVA_DEBUG_RESPONSE, LavaDebugResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CAMERA_DEBUG_REQUEST, CameraDebugRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CAMERA_DEBUG_RESPONSE, CameraDebugResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PREVIEW_CAPABILITY_REQUEST, PreviewCapabilityRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PREVIEW_CAPABILITY_RESPONSE, PreviewCapabilityResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELECTOR_CAPABILITY_SNAPSHOT_REQUEST, SelectorCapabilitySnapshotRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SELECTOR_CAPABILITY_SNAPSHOT_CHUNK, SelectorCapabilitySnapshotChunkPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TRANSFORMED_USE_RAY, TransformedUseRayPayload.CODEC);
        // Sleep state is the third type registered both ways; the receiver below rewrites its
        // owner before relaying it.
        PayloadTypeRegistry.playC2S().register(REMOTE_SLEEP_STATE, RemoteSleepStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(REMOTE_SLEEP_STATE, RemoteSleepStatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELF_BATTLER_DEBUG_REQUEST, SelfBattlerDebugRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SELF_BATTLER_DEBUG_RESPONSE, SelfBattlerDebugResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELF_BATTLER_ITEM_REQUEST, SelfBattlerItemRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SELF_BATTLER_ITEM_RESPONSE, SelfBattlerItemResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELF_BATTLER_BATTLE_CAMERA_STATE, SelfBattlerBattleCameraStatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELF_BATTLER_PANEL_INFO_REQUEST, SelfBattlerPanelInfoRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SELF_BATTLER_PANEL_INFO, SelfBattlerPanelInfoPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SELF_BATTLER_EVOLUTION_CONFLICT_PROMPT, SelfBattlerEvolutionConflictPromptPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SELF_BATTLER_EVOLUTION_CONFLICT_CHOICE, SelfBattlerEvolutionConflictChoicePayload.CODEC);

        // When the server stops, the sleep cache is emptied and TransformationCryServerManager is
        // reset, so a later start in the same process does not replay entries from the previous
        // run.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SERVER_REMOTE_SLEEP_STATES.clear();
            TransformationCryServerManager.clearAll();
        });

        // Handles a disguise proposed by the client: the server either acknowledges an
        // administrator-matched state, refuses it for lack of permission, or stores it and
        // broadcasts what it stored.
        ServerPlayNetworking.registerGlobalReceiver(DISGUISE_STATE_SYNC, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            // Every receiver returns silently when the sender has no server, so nothing is queued.
            if (server == null) {
                return;
            }
            // The state is taken out of the payload before scheduling; the queued task uses only
            // this captured value and the player reference.
            SyncedDisguiseData syncedState = payload.state();
            server.execute(() -> {
                // When isMatchingAdministrativeState accepts the proposal, the permission check
                // and upsert are skipped, and the stored state, if there is one, is rebroadcast
                // with the owner's copy marked forceLocal and tagged admin-state-heartbeat-ack.
                if (ServerDisguiseSyncManager.isMatchingAdministrativeState(player, syncedState)) {
                    SyncedDisguiseData current = ServerDisguiseSyncManager.get(player.method_5667());
                    if (current != null) {
                        broadcastAuthoritativeSyncedState(server, current, "admin-state-heartbeat-ack");
                    }
                    return;
                }
                // A refusal both notifies the player and pushes a correction, which resets the
                // client to the server's current view of its disguise.
                if (!PocketMorphPermissions.canTransform(player)) {
                    PocketMorphPermissions.deny(player, "transform", "pocketmorph.command.disguise.transform");
                    sendPermissionDeniedDisguiseCorrection(server, player, "transform");
                    return;
                }
                // The broadcast uses what get returns after upsert, not the client's copy, so
                // clients see the server-side result; a null there is broadcast as a clear for
                // this owner.
                ServerDisguiseSyncManager.upsert(player, syncedState);
                SyncedDisguiseData stamped = ServerDisguiseSyncManager.get(player.method_5667());
                if (stamped == null) {
                    broadcastClear(server, player.method_5667());
                } else {
                    broadcastSyncedState(server, stamped);
                }
            });
        });

        // The rider names a host by UUID; the lookup and the decision both happen on the server,
        // and tryStartRide decides whether a ride starts.
        ServerPlayNetworking.registerGlobalReceiver(TRANSFORMED_RIDE_REQUEST, (payload, context) -> {
            class_3222 rider = context.player();
            MinecraftServer server = rider.method_5682();
            if (server == null) {
                return;
            }
            UUID hostUuid = payload.hostUuid();
            server.execute(() -> {
                // A null UUID in the payload skips the lookup and hands tryStartRide a null host;
                // otherwise tryStartRide gets whatever the method_14602 lookup returned.
                class_3222 host = hostUuid == null ? null : server.method_3760().method_14602(hostUuid);
                TransformedPlayerRidingManager.tryStartRide(rider, host);
            });
        });

        // The request carries no data; only the sender's identity reaches
        // TransformationCryServerManager.handleRequest.
        ServerPlayNetworking.registerGlobalReceiver(TRANSFORMATION_CRY_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> TransformationCryServerManager.handleRequest(player));
        });

        // The ray fields are passed through as decoded; the compact constructor of
        // TransformedUseRayPayload has already replaced null vectors and strings, and range
        // arrives exactly as sent.
        ServerPlayNetworking.registerGlobalReceiver(TRANSFORMED_USE_RAY, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> TransformedUseRaySyncManager.record(
                player,
                payload.origin(),
                payload.look(),
                payload.range(),
                payload.species(),
                payload.source()
            ));
        });

        // Each sleep report is re-keyed to the sender, cached or uncached by its flag, and relayed
        // to every listed player, the sender included.
        ServerPlayNetworking.registerGlobalReceiver(REMOTE_SLEEP_STATE, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                UUID effectiveOwner = player.method_5667();
                // A payload that names some other owner is logged with both UUIDs but still
                // processed; the owner field is always overwritten with the sender's UUID, so a
                // client can only set its own sleep state.
                if (payload.ownerUuid() != null && !effectiveOwner.equals(payload.ownerUuid())) {
                    PocketMorph.LOGGER.warn("[{}] ignored spoofed sleep-state packet from {}; packet owner={}, effective owner={}",
                        "PocketMorph", player.method_7334().getName(), payload.ownerUuid(), effectiveOwner);
                }
                // Rebuilding the record also reapplies the compact constructor, which keeps source
                // non-null.
                RemoteSleepStatePayload normalized = new RemoteSleepStatePayload(effectiveOwner, payload.sleeping(), payload.source());
                // The cache is updated before the relay: a true flag stores the entry and a false
                // flag removes it.
                recordServerRemoteSleepState(normalized);
                broadcastRemoteSleepState(server, normalized);
            });
        });

        // Handles self-battler debug actions: permission is checked per action string, the report
        // is built from the server's view plus the client's claimed species and properties, and
        // disguise sync data is refreshed afterwards.
        ServerPlayNetworking.registerGlobalReceiver(SELF_BATTLER_DEBUG_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                // A refusal also tries to revoke an active disguise, which only happens when the
                // player lacks the transform permission too; the explanatory reply is sent only
                // while detailed lifecycle logging is on, otherwise the client gets no answer.
                if (!PocketMorphPermissions.canSelfBattlerDebug(player, payload.action())) {
                    PocketMorphPermissions.deny(player, "self-battler " + payload.action(), PocketMorphPermissions.nodeForSelfBattlerDebug(payload.action()));
                    tryRevokeActiveDisguiseAfterPermissionDenied(server, player, "self-battler-" + payload.action());
                    if (SelfBattlerManager.isDetailedLifecycleLoggingEnabled()) {
                        sendSelfBattlerDebugResponse(player, "[PocketMorph] permission denied for self-battler action: " + payload.action());
                    }
                    return;
                }
                // buildServerReport produces the full text, and prepareSelfBattlerPlayerResponse
                // decides what the player sees; a null or blank result means nothing is sent.
                String report = SelfBattlerManager.buildServerReport(player, payload.action(), payload.clientSpecies(), payload.clientProperties());
                String playerReport = SelfBattlerManager.prepareSelfBattlerPlayerResponse(player, payload.action(), report);
                // Replies go through sendSelfBattlerDebugResponse, which splits long text across
                // several packets.
                if (playerReport != null && !playerReport.isBlank()) {
                    sendSelfBattlerDebugResponse(player, playerReport);
                }

                // Each refresh result is broadcast only when it is non-null, so one permitted
                // action can cause up to two sync broadcasts: label level first, then battle
                // render state.
                SyncedDisguiseData refreshedLabelState = ServerDisguiseSyncManager.refreshSelfBattlerLabelLevel(player);
                if (refreshedLabelState != null) {
                    broadcastSyncedState(server, refreshedLabelState);
                }

                SyncedDisguiseData refreshedBattleRenderState = ServerDisguiseSyncManager.refreshSelfBattlerBattleRenderSuppression(player);
                if (refreshedBattleRenderState != null) {
                    broadcastSyncedState(server, refreshedBattleRenderState);
                }
            });
        });

        // Item actions follow the debug flow but reply through SelfBattlerItemResponsePayload and
        // refresh only the label level.
        ServerPlayNetworking.registerGlobalReceiver(SELF_BATTLER_ITEM_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                // A refusal mirrors the debug handler: a permission message, a possible disguise
                // revocation, and a reply only under detailed lifecycle logging.
                if (!PocketMorphPermissions.canSelfBattlerItem(player, payload.action())) {
                    PocketMorphPermissions.deny(player, "self-battler item " + payload.action(), PocketMorphPermissions.nodeForSelfBattlerItem(payload.action()));
                    tryRevokeActiveDisguiseAfterPermissionDenied(server, player, "self-battler-item-" + payload.action());
                    if (SelfBattlerManager.isDetailedLifecycleLoggingEnabled()) {
                        ServerPlayNetworking.send(player, new SelfBattlerItemResponsePayload("[PocketMorph] permission denied for self-battler item action: " + payload.action()));
                    }
                    return;
                }
                // The item report goes out whole in one packet, whereas debug replies are split by
                // sendSelfBattlerDebugResponse.
                String report = SelfBattlerManager.buildItemAccessReport(player, payload.action(), payload.clientSpecies(), payload.clientProperties());
                String playerReport = SelfBattlerManager.prepareItemAccessPlayerResponse(player, payload.action(), report);
                if (playerReport != null && !playerReport.isBlank()) {
                    ServerPlayNetworking.send(player, new SelfBattlerItemResponsePayload(playerReport));
                }

                SyncedDisguiseData refreshedLabelState = ServerDisguiseSyncManager.refreshSelfBattlerLabelLevel(player);
                if (refreshedLabelState != null) {
                    broadcastSyncedState(server, refreshedLabelState);
                }
            });
        });


        // Battle camera state is recorded as reported; no permission check applies and nothing is
        // sent back.
        ServerPlayNetworking.registerGlobalReceiver(SELF_BATTLER_BATTLE_CAMERA_STATE, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> SelfBattlerManager.recordBattleCameraState(
                player,
                payload.active(),
                payload.pokemonUuid(),
                payload.source()
            ));
        });

        // The panel answer is built entirely by SelfBattlerManager and sent straight back to the
        // requester, with no permission check.
        ServerPlayNetworking.registerGlobalReceiver(SELF_BATTLER_PANEL_INFO_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> ServerPlayNetworking.send(
                player,
                SelfBattlerManager.buildPanelInfoPayload(
                    player,
                    payload.clientSpecies(),
                    payload.clientProperties()
                )
            ));
        });

        // Handles the player's answer to an evolution conflict prompt, under the self-battler
        // "sync" debug permission.
        ServerPlayNetworking.registerGlobalReceiver(SELF_BATTLER_EVOLUTION_CONFLICT_CHOICE, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                // A refusal here always sends a reply and, unlike the other self-battler refusals,
                // does not try to revoke the disguise.
                if (!PocketMorphPermissions.canSelfBattlerDebug(player, "sync")) {
                    PocketMorphPermissions.deny(player, "self-battler evolution conflict", PocketMorphPermissions.nodeForSelfBattlerDebug("sync"));
                    sendSelfBattlerDebugResponse(player, "[PocketMorph] permission denied for self-battler evolution conflict choice");
                    return;
                }
                // The report is sent even when blank, in which case sendSelfBattlerDebugResponse
                // substitutes its empty-response notice; only the label refresh follows.
                String report = SelfBattlerManager.handleEvolutionConflictChoice(player, payload.choice());
                sendSelfBattlerDebugResponse(player, report);
                SyncedDisguiseData refreshedLabelState = ServerDisguiseSyncManager.refreshSelfBattlerLabelLevel(player);
                if (refreshedLabelState != null) {
                    broadcastSyncedState(server, refreshedLabelState);
                }
            });
        });

        // Resolves the capabilities of a requested species and properties; the reply carries the
        // request id so the client can pair it with its query.
        ServerPlayNetworking.registerGlobalReceiver(PREVIEW_CAPABILITY_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                CobblemonCapabilityResolver.CapabilityResult result;
                String requestedSpecies = payload.species();
                // An unknown species is answered at once with an unresolved response whose detail
                // reads "unknown species", and nothing else runs.
                String normalizedSpecies = CobblemonSpeciesResolver.normalizeSpecies(requestedSpecies).orElse(null);
                if (normalizedSpecies == null) {
                    ServerPlayNetworking.send(player, PreviewCapabilityResponsePayload.unknown(payload.requestId(), requestedSpecies, payload.properties(), "unknown species"));
                    return;
                }

                String normalizedProperties = payload.properties();
                // Valid properties are replaced by their normalized form; invalid ones are not
                // rejected but passed to the resolver unchanged.
                CobblemonPropertiesResolver.ValidationResult validation = CobblemonPropertiesResolver.validate(normalizedSpecies, payload.properties());
                if (validation.valid()) {
                    normalizedProperties = validation.normalizedProperties();
                }
                result = CobblemonCapabilityResolver.resolve(normalizedSpecies, normalizedProperties, player.method_51469());
                // The resolver works on normalized values, while the response echoes the species
                // and properties exactly as the client sent them.
                ServerPlayNetworking.send(player, PreviewCapabilityResponsePayload.fromResult(
                    payload.requestId(),
                    payload.species(),
                    payload.properties(),
                    result
                ));
            });
        });

        // The snapshot request is handed over whole; its compact constructor has already capped
        // the species list at 2048 and made the request id positive.
        ServerPlayNetworking.registerGlobalReceiver(SELECTOR_CAPABILITY_SNAPSHOT_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> SelectorCapabilitySnapshotServerManager.request(
                player,
                payload.requestId(),
                payload.cachedServerRevision(),
                payload.clientFingerprint(),
                payload.species()
            ));
        });

        // Lava and camera debug share one gate, canDebug; a refused request still gets a denial
        // text in the usual response type.
        ServerPlayNetworking.registerGlobalReceiver(LAVA_DEBUG_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                if (!PocketMorphPermissions.canDebug(player)) {
                    PocketMorphPermissions.deny(player, "debug", "pocketmorph.command.disguise.debug");
                    // The revocation attempt clears the disguise only if the player also lacks the
                    // transform permission.
                    tryRevokeActiveDisguiseAfterPermissionDenied(server, player, "debug");
                    ServerPlayNetworking.send(player, new LavaDebugResponsePayload("[PocketMorph] permission denied for debug request"));
                    return;
                }
                ServerPlayNetworking.send(player, new LavaDebugResponsePayload(
                    FireTypeLavaMovementController.buildServerDebugReport(player)
                ));
            });
        });

        // Same shape as the lava handler, but the report comes from ThrowOriginResolver.
        ServerPlayNetworking.registerGlobalReceiver(CAMERA_DEBUG_REQUEST, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                if (!PocketMorphPermissions.canDebug(player)) {
                    PocketMorphPermissions.deny(player, "debug", "pocketmorph.command.disguise.debug");
                    tryRevokeActiveDisguiseAfterPermissionDenied(server, player, "debug");
                    ServerPlayNetworking.send(player, new CameraDebugResponsePayload("[PocketMorph] permission denied for camera/throw debug request"));
                    return;
                }
                ServerPlayNetworking.send(player, new CameraDebugResponsePayload(
                    ThrowOriginResolver.buildServerDebugReport(player)
                ));
            });
        });

        // Handles a player's request to clear their own disguise; it can be refused by permission
        // or by an active self-battler battle, and otherwise removes the server-side state and
        // broadcasts the clear.
        ServerPlayNetworking.registerGlobalReceiver(DISGUISE_STATE_CLEAR, (payload, context) -> {
            class_3222 player = context.player();
            MinecraftServer server = player.method_5682();
            if (server == null) {
                return;
            }
            // The payload's owner is used only for the mismatch log; every action below targets
            // the sender's UUID.
            UUID ownerUuid = payload.ownerUuid();
            server.execute(() -> {
                // Without the clear permission the client is corrected; because revocation needs
                // the transform permission to be missing too, a player who may transform but not
                // clear keeps the disguise and has it resent to them alone.
                if (!PocketMorphPermissions.canClear(player)) {
                    PocketMorphPermissions.deny(player, "clear transform", "pocketmorph.command.disguise.clear");
                    sendPermissionDeniedDisguiseCorrection(server, player, "clear");
                    return;
                }
                UUID effectiveOwner = player.method_5667();
                if (ownerUuid != null && !effectiveOwner.equals(ownerUuid)) {
                    PocketMorph.LOGGER.warn("[{}] ignored spoofed clear packet from {}; packet owner={}, effective owner={}",
                        "PocketMorph", player.method_7334().getName(), ownerUuid, effectiveOwner);
                }
                // During an active self-battler battle the clear is refused, and the stored state
                // is rebroadcast so every client, the sender included, receives the still-active
                // state again.
                if (SelfBattlerManager.shouldRejectDisguiseClearDuringActiveSelfBattlerBattle(player)) {
                    SyncedDisguiseData current = ServerDisguiseSyncManager.get(player.method_5667());
                    if (current != null) {
                        broadcastSyncedState(server, current);
                    }
                    return;
                }
                // Teardown runs in this order: sleep cache, note the clear, persistent record,
                // live sync entry, self-battler hook, then the broadcast;
                // revokeActiveDisguiseAfterPermissionDenied runs the same sequence.
                clearServerRemoteSleepState(effectiveOwner);
                ServerDisguiseSyncManager.notePlayerClear(player);
                PersistentTransformStateManager.clear(player, "player-clear-packet");
                ServerDisguiseSyncManager.remove(player);
                SelfBattlerManager.handleDisguiseClearedByPlayer(player);
                broadcastClear(server, effectiveOwner);
            });
        });

        // On join the newcomer receives the server rules, its own restored disguise (broadcast to
        // all), then every stored disguise, every active ride and every cached sleep state.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            class_3222 joiningPlayer = handler.method_32311();
            // Rules are sent before any disguise packet in this task.
            ServerPlayNetworking.send(joiningPlayer, new ServerRulesSyncPayload(
                PocketMorphConfig.getServer()
            ));
            // A disguise restored from persistence at login is broadcast to all players; the loop
            // after it then sends the joiner whatever snapshot() contains.
            SyncedDisguiseData restoredSelfState = ServerDisguiseSyncManager.restorePersistentForLogin(joiningPlayer);
            if (restoredSelfState != null) {
                broadcastSyncedState(server, restoredSelfState);
            }
            // Each stored state goes only to the joiner, as a normal, non-forced sync.
            for (SyncedDisguiseData state : ServerDisguiseSyncManager.snapshot()) {
                ServerPlayNetworking.send(joiningPlayer, new DisguiseStateSyncPayload(state));
            }
            // Rides are replayed one packet each; the record's compact constructor substitutes
            // defaults for a null locator or offset.
            for (TransformedPlayerRidingManager.ActiveRideSnapshot ride : TransformedPlayerRidingManager.snapshotRides()) {
                ServerPlayNetworking.send(joiningPlayer, new TransformedRideStateSyncPayload(
                    ride.hostUuid(),
                    ride.riderUuid(),
                    ride.seatLocator(),
                    ride.seatOffset()
                ));
            }
            // Only sleeping owners are cached, so players who are awake at join time produce no
            // packets.
            sendCachedRemoteSleepStates(joiningPlayer);
        }));

        // Leave cleanup runs as a queued task: ride, self-battler, use-ray, cry, permission and
        // sleep state for this UUID are dropped, then the sync entry, and finally clients are told
        // to clear the owner.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
            class_3222 disconnectingPlayer = handler.method_32311();
            UUID ownerUuid = disconnectingPlayer.method_5667();
            TransformedPlayerRidingManager.handleDisconnect(disconnectingPlayer);
            SelfBattlerManager.handleDisconnect(disconnectingPlayer);
            TransformedUseRaySyncManager.clear(ownerUuid);
            TransformationCryServerManager.clearPlayer(ownerUuid);
            PocketMorphPermissions.clearPlayerState(ownerUuid);
            clearServerRemoteSleepState(ownerUuid);
            ServerDisguiseSyncManager.remove(disconnectingPlayer);
            // The clear goes out as a normal, non-forced clear to every listed player.
            broadcastClear(server, ownerUuid);
        }));
    }

    /**
     * Public sender for the conflict prompt; a null player sends nothing, and the record turns
     * null strings into empty ones. The answer comes back through the
     * SELF_BATTLER_EVOLUTION_CONFLICT_CHOICE receiver.
     */
    public static void sendSelfBattlerEvolutionConflictPrompt(class_3222 player, String oldSpecies, String newSpecies, String oldKey, String newKey, UUID newPokemonUuid, UUID existingPokemonUuid, String source) {
        if (player == null) {
            return;
        }
        ServerPlayNetworking.send(
            player,
            new SelfBattlerEvolutionConflictPromptPayload(oldSpecies, newSpecies, oldKey, newKey, newPokemonUuid, existingPokemonUuid, source)
        );
    }

    /**
     * After a refused transform or clear, brings the sender's client back to the server's view: it
     * revokes if the transform permission is gone, otherwise resends the stored state, or a forced
     * local clear when none is stored, to that player only.
     */
    private static void sendPermissionDeniedDisguiseCorrection(MinecraftServer server, class_3222 player, String deniedAction) {
        if (server == null || player == null) {
            return;
        }
        String safeAction = sanitizeDeniedAction(deniedAction);
        if (tryRevokeActiveDisguiseAfterPermissionDenied(server, player, safeAction)) {
            return;
        }
        SyncedDisguiseData current = ServerDisguiseSyncManager.get(player.method_5667());
        if (current != null) {
            ServerPlayNetworking.send(player, new DisguiseStateSyncPayload(current));
        } else {
            // The forced clear's reason is permission-denied-correction: followed by the action,
            // for example permission-denied-correction:transform.
            ServerPlayNetworking.send(player, DisguiseStateClearPayload.forceLocal(player.method_5667(), "permission-denied-correction:" + safeAction));
        }
    }

    /**
     * Returns true only when a disguise was stored and the player cannot transform, and in that
     * case has already revoked it; false means nothing changed.
     */
    private static boolean tryRevokeActiveDisguiseAfterPermissionDenied(MinecraftServer server, class_3222 player, String deniedAction) {
        if (server == null || player == null) {
            return false;
        }
        SyncedDisguiseData current = ServerDisguiseSyncManager.get(player.method_5667());
        // A player who still holds the transform permission keeps the disguise, even when the
        // refused action was debug or a self-battler action.
        if (current == null || PocketMorphPermissions.canTransform(player)) {
            return false;
        }
        revokeActiveDisguiseAfterPermissionDenied(server, player, sanitizeDeniedAction(deniedAction), current);
        return true;
    }

    /**
     * Null or blank actions become "unknown", so reasons and log lines never end in an empty
     * label.
     */
    private static String sanitizeDeniedAction(String deniedAction) {
        return deniedAction == null || deniedAction.isBlank() ? "unknown" : deniedAction;
    }

    /**
     * Removes the player's disguise on the server's own initiative: it runs the same teardown as a
     * player clear, but sends the owner a forced clear with a permission-revoked reason and logs
     * what was removed.
     */
    private static void revokeActiveDisguiseAfterPermissionDenied(MinecraftServer server, class_3222 player, String deniedAction, SyncedDisguiseData previous) {
        if (server == null || player == null) {
            return;
        }
        UUID ownerUuid = player.method_5667();

        // Null or blank becomes "unknown", giving reasons such as permission-revoked-unknown.
        String safeAction = deniedAction == null || deniedAction.isBlank() ? "unknown" : deniedAction;
        String previousDescription = previous == null ? "<none>" : previous.species() + (previous.properties() == null || previous.properties().isBlank() ? "" : " " + previous.properties());
        clearServerRemoteSleepState(ownerUuid);
        ServerDisguiseSyncManager.notePlayerClear(player);
        PersistentTransformStateManager.clear(player, "permission-revoked-" + safeAction);
        ServerDisguiseSyncManager.remove(player);
        SelfBattlerManager.handleDisguiseClearedByPlayer(player);
        // The owner receives a forced clear whose reason is permission-revoked- followed by the
        // action, while other players get a normal clear.
        broadcastClearWithForcedOwner(server, ownerUuid, "permission-revoked-" + safeAction);
        PocketMorph.LOGGER.info("[{}] cleared active disguise after permission revocation: player={} deniedAction={} previous={}",
            "PocketMorph",
            player.method_7334().getName(),
            safeAction,
            previousDescription
        );
    }

    /**
     * Sends a self-battler debug report to one player, splitting long text so that no packet
     * exceeds SELF_BATTLER_DEBUG_RESPONSE_MAX_CHARS.
     */
    private static void sendSelfBattlerDebugResponse(class_3222 player, String report) {
        if (player == null) {
            return;
        }
        // A null or blank report still produces one packet with a fixed empty-response notice, so
        // the client always gets a reply.
        if (report == null || report.isBlank()) {
            ServerPlayNetworking.send(player, new SelfBattlerDebugResponsePayload("[PocketMorph] self battler debug: empty server response"));
            return;
        }

        // SelfBattlerDebugResponsePayload strings are limited to 8192 characters, so long
        // reports are sent as several packets, split at line breaks where possible.
        String normalized = report.replace("\r\n", "\n").replace('\r', '\n');
        // After normalization only '\n' separates lines, and that is the character
        // splitDebugReport searches for.
        List<String> chunks = splitDebugReport(normalized);
        // A report that fits in one chunk is sent without the numbered header.
        if (chunks.size() <= 1) {
            ServerPlayNetworking.send(player, new SelfBattlerDebugResponsePayload(chunks.isEmpty() ? normalized : chunks.get(0)));
            return;
        }

        for (int i = 0; i < chunks.size(); i++) {
            // The header is about 115 characters, so header plus a 5600-character chunk stays
            // under 6000; for a three-chunk report the headers read 1/3, 2/3 and 3/3.
            String prefix = "[PocketMorph] self battler debug packet " + (i + 1) + "/" + chunks.size() + ": split to avoid Minecraft's 8192-character custom-payload string limit\n";
            String payload = prefix + chunks.get(i);
            // Truncation at 6000 applies only if a chunk plus its header goes past that cap, which
            // the 400-character gap between the two constants normally prevents.
            if (payload.length() > SELF_BATTLER_DEBUG_RESPONSE_MAX_CHARS) {
                payload = payload.substring(0, SELF_BATTLER_DEBUG_RESPONSE_MAX_CHARS);
            }
            ServerPlayNetworking.send(player, new SelfBattlerDebugResponsePayload(payload));
        }
    }

    /**
     * Hard cap per debug response packet, below the 8192 limit the payload codec uses.
     */
    private static final int SELF_BATTLER_DEBUG_RESPONSE_MAX_CHARS = 6000;
    /**
     * Content budget per chunk; the 400 characters left under the hard cap hold the packet header.
     */
    private static final int SELF_BATTLER_DEBUG_RESPONSE_CONTENT_CHARS = 5600;

    /**
     * Cuts the text into consecutive pieces of at most 5600 characters, preferring to end each
     * piece just after a newline; joined back together, the pieces reproduce the input exactly. A
     * null or empty input gives an empty list.
     */
    private static List<String> splitDebugReport(String report) {
        List<String> chunks = new ArrayList<>();
        if (report == null || report.isEmpty()) {
            return chunks;
        }
        int length = report.length();
        int pos = 0;
        while (pos < length) {
            // Starts from the largest allowed end; only the last piece may end short without a
            // newline.
            int end = Math.min(length, pos + SELF_BATTLER_DEBUG_RESPONSE_CONTENT_CHARS);
            if (end < length) {
                // Searches backward for the last newline at or before end, and uses it only if it
                // lies more than 1024 characters past pos, so no piece shrinks to a sliver.
                // Example: 12000 characters with newlines only at 5000 give pieces ending at 5001,
                // then 10601 (5000 is not past 6025), then 12000.
                int newline = report.lastIndexOf('\n', end);
                if (newline > pos + 1024) {
                    end = newline + 1;
                }
            }
            if (end <= pos) {
                end = Math.min(length, pos + SELF_BATTLER_DEBUG_RESPONSE_CONTENT_CHARS);
            }
            // pos advances to end, which is always past pos, so the loop terminates.
            chunks.add(report.substring(pos, end));
            pos = end;
        }
        return chunks;
    }

    /**
     * Sends one shared normal sync packet to every target in the server's list; a null server or
     * state sends nothing.
     */
    public static void broadcastSyncedState(MinecraftServer server, SyncedDisguiseData syncedState) {
        if (server == null || syncedState == null) {
            return;
        }
        DisguiseStateSyncPayload payload = new DisguiseStateSyncPayload(syncedState);
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * Like broadcastSyncedState, but the owner receives a forceLocal copy carrying the reason
     * while everyone else gets the normal packet; a state with no owner UUID is not sent at all.
     */
    public static void broadcastAuthoritativeSyncedState(MinecraftServer server, SyncedDisguiseData syncedState, String reason) {
        if (server == null || syncedState == null || syncedState.ownerUuid() == null) {
            return;
        }
        UUID ownerUuid = syncedState.ownerUuid();
        DisguiseStateSyncPayload normalPayload = new DisguiseStateSyncPayload(syncedState);
        DisguiseStateSyncPayload ownerPayload = DisguiseStateSyncPayload.forceLocal(syncedState, reason);
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, ownerUuid.equals(target.method_5667()) ? ownerPayload : normalPayload);
        }
    }


    /**
     * Public wrapper that lets other classes send a forced clear; a null server or owner sends
     * nothing.
     */
    public static void broadcastAuthoritativeClear(MinecraftServer server, UUID ownerUuid, String reason) {
        broadcastClearWithForcedOwner(server, ownerUuid, reason);
    }

    /**
     * Public access to removing an owner from the sleep cache, for callers outside this class.
     */
    public static void clearCachedRemoteSleepState(UUID ownerUuid) {
        clearServerRemoteSleepState(ownerUuid);
    }

    /**
     * Sends a normal clear with reason normal-clear to every listed player, the owner included.
     */
    private static void broadcastClear(MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return;
        }
        DisguiseStateClearPayload payload = new DisguiseStateClearPayload(ownerUuid);
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * The owner gets a forceLocal clear with the given reason, or server-authoritative-clear when
     * it is blank; other players get a normal clear.
     */
    private static void broadcastClearWithForcedOwner(MinecraftServer server, UUID ownerUuid, String reason) {
        if (server == null || ownerUuid == null) {
            return;
        }
        DisguiseStateClearPayload normalPayload = new DisguiseStateClearPayload(ownerUuid);
        DisguiseStateClearPayload ownerPayload = DisguiseStateClearPayload.forceLocal(ownerUuid, reason);
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, ownerUuid.equals(target.method_5667()) ? ownerPayload : normalPayload);
        }
    }



    /**
     * Keeps the cache limited to sleepers: true stores or replaces the owner's entry and false
     * removes it, so after a wake-up later joiners no longer see the sleep.
     */
    private static void recordServerRemoteSleepState(RemoteSleepStatePayload payload) {
        if (payload == null || payload.ownerUuid() == null) {
            return;
        }
        if (payload.sleeping()) {
            SERVER_REMOTE_SLEEP_STATES.put(payload.ownerUuid(), payload);
        } else {
            SERVER_REMOTE_SLEEP_STATES.remove(payload.ownerUuid());
        }
    }

    /**
     * Null-safe removal, used on clear, revoke and disconnect.
     */
    private static void clearServerRemoteSleepState(UUID ownerUuid) {
        if (ownerUuid != null) {
            SERVER_REMOTE_SLEEP_STATES.remove(ownerUuid);
        }
    }

    /**
     * Replays each cached sleep payload unchanged to one player; since the cache holds only
     * sleepers, every replayed packet has sleeping set to true.
     */
    private static void sendCachedRemoteSleepStates(class_3222 target) {
        if (target == null) {
            return;
        }
        for (RemoteSleepStatePayload sleepState : SERVER_REMOTE_SLEEP_STATES.values()) {
            ServerPlayNetworking.send(target, sleepState);
        }
    }

    /**
     * Relays to every listed player, including the owner whose report produced it.
     */
    private static void broadcastRemoteSleepState(MinecraftServer server, RemoteSleepStatePayload payload) {
        if (server == null || payload == null || payload.ownerUuid() == null) {
            return;
        }
        for (class_3222 target : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * Writes the transformation options in a fixed field order that readTransformations reads back
     * one for one; any added field must go into both methods at the same position.
     */
    private static void writeTransformations(class_9129 buf, PocketMorphConfig.TransformationOptions transformations) {
        // Sanitizing first means the values sent already meet the config's own limits, whatever
        // the caller passed.
        PocketMorphConfig.TransformationOptions safe = PocketMorphConfig.sanitizeTransformationOptions(transformations);
        // The requirement travels as its enum constant name with limit 32, and readTransformations
        // turns it back with valueOf.
        buf.method_10788(safe.dexRequirement.name(), 32);
        buf.method_52964(safe.enableCreativeModePokedexBypass);
        buf.method_52964(safe.enforcePokedexShinyRestrictions);
        buf.method_52941(safe.maxEntityScale);
        buf.method_52964(safe.enableSpeciesWhitelist);
        // Each whitelist and blacklist entry is written with limit 128, the same limit used when
        // reading.
        buf.method_34062(safe.speciesWhitelist, (b, entry) -> b.method_10788(entry, 128));
        buf.method_52964(safe.enableSpeciesBlacklist);
        buf.method_34062(safe.speciesBlacklist, (b, entry) -> b.method_10788(entry, 128));
        buf.method_52964(safe.enableTransformedHitboxMatching);
        buf.method_52941(safe.transformedHitboxMinScale);
        buf.method_52941(safe.transformedHitboxMaxScale);
        buf.method_52941(safe.transformedHitboxMaxHeightScale);
        buf.method_52964(safe.enableLargeMorphStepHeightAssist);
        buf.method_52941(safe.largeMorphStepHeightAssistMinHeight);
        buf.method_52941(safe.largeMorphStepHeightAssistAmount);
    }

    /**
     * Decodes the block written by writeTransformations into a fresh options object, then
     * sanitizes it so values from the wire are brought within the config's limits.
     */
    private static PocketMorphConfig.TransformationOptions readTransformations(class_9129 buf) {
        PocketMorphConfig.TransformationOptions out = new PocketMorphConfig.TransformationOptions();
        try {
            // An enum name the receiver does not know falls back to SEEN instead of failing the
            // whole packet.
            out.dexRequirement = PocketMorphConfig.TransformationDexRequirement.valueOf(buf.method_10800(32));
        } catch (IllegalArgumentException ex) {
            out.dexRequirement = PocketMorphConfig.TransformationDexRequirement.SEEN;
        }
        out.enableCreativeModePokedexBypass = buf.readBoolean();
        out.enforcePokedexShinyRestrictions = buf.readBoolean();
        out.maxEntityScale = buf.readFloat();
        out.enableSpeciesWhitelist = buf.readBoolean();
        // The lists are copied into ArrayLists, so the options object holds mutable lists whatever
        // method_34066 returned.
        out.speciesWhitelist = new ArrayList<>(buf.method_34066(b -> b.method_10800(128)));
        out.enableSpeciesBlacklist = buf.readBoolean();
        out.speciesBlacklist = new ArrayList<>(buf.method_34066(b -> b.method_10800(128)));
        out.enableTransformedHitboxMatching = buf.readBoolean();
        out.transformedHitboxMinScale = buf.readFloat();
        out.transformedHitboxMaxScale = buf.readFloat();
        out.transformedHitboxMaxHeightScale = buf.readFloat();
        out.enableLargeMorphStepHeightAssist = buf.readBoolean();
        out.largeMorphStepHeightAssistMinHeight = buf.readFloat();
        out.largeMorphStepHeightAssistAmount = buf.readFloat();
        // The same sanitize call as on the write side, so both ends agree even if the sender
        // skipped it.
        return PocketMorphConfig.sanitizeTransformationOptions(out);
    }

    /**
     * Writes a presence flag, then the UUID only when it is present; readNullableUuid reads the
     * same layout.
     */
    private static void writeNullableUuid(class_9129 buf, UUID value) {
        buf.method_52964(value != null);
        if (value != null) {
            buf.method_10797(value);
        }
    }

    /**
     * A false flag reads as null without consuming any further bytes.
     */
    private static UUID readNullableUuid(class_9129 buf) {
        return buf.readBoolean() ? buf.method_10790() : null;
    }

    /**
     * Reads a count-prefixed list and rejects negative or over-limit counts before allocating
     * anything; each string is read with maxLength.
     */
    private static List<String> readBoundedStringList(class_9129 buf, int maxEntries, int maxLength) {
        int count = buf.method_10816();
        if (count < 0 || count > maxEntries) {
            throw new IllegalArgumentException("invalid bounded string list size: " + count);
        }
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(buf.method_10800(maxLength));
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(values);
    }

    /**
     * Writes at most maxEntries items, dropping the rest without notice, and writes null entries
     * as empty strings, so the output always passes readBoundedStringList with the same limits.
     */
    private static void writeBoundedStringList(class_9129 buf, List<String> values, int maxEntries, int maxLength) {
        List<String> safe = values == null ? List.of() : values;
        int count = Math.min(safe.size(), maxEntries);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            String value = safe.get(i);
            buf.method_10788(value == null ? "" : value, maxLength);
        }
    }

    /**
     * Applies the same bounded count check as the string list, but decodes each element with the
     * private buffer constructor of SelectorCapabilitySnapshotEntry.
     */
    private static List<SelectorCapabilitySnapshotEntry> readBoundedSelectorEntries(class_9129 buf, int maxEntries) {
        int count = buf.method_10816();
        if (count < 0 || count > maxEntries) {
            throw new IllegalArgumentException("invalid selector snapshot entry count: " + count);
        }
        List<SelectorCapabilitySnapshotEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new SelectorCapabilitySnapshotEntry(buf));
        }
        return List.copyOf(entries);
    }

    /**
     * Disguise sync message used in both directions; forceLocal marks a copy the server addresses
     * to the disguise owner, and reason travels with it under limit 256.
     */
    public record DisguiseStateSyncPayload(SyncedDisguiseData state, boolean forceLocal, String reason) implements class_8710 {
        public static final class_9139<class_9129, DisguiseStateSyncPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new DisguiseStateSyncPayload(buf));

        public DisguiseStateSyncPayload(SyncedDisguiseData state) {
            this(state, false, "normal-sync");
        }

        public DisguiseStateSyncPayload(class_9129 buf) {
            // Arguments are evaluated left to right, so this reads state, then the flag, then the
            // reason, matching write.
            this(SyncedDisguiseData.read(buf), buf.readBoolean(), buf.method_10800(256));
        }

        /**
         * Builds the copy addressed to the owner; a null or blank reason becomes
         * server-authoritative-transform.
         */
        public static DisguiseStateSyncPayload forceLocal(SyncedDisguiseData state, String reason) {
            return new DisguiseStateSyncPayload(state, true, reason == null || reason.isBlank() ? "server-authoritative-transform" : reason);
        }

        private void write(class_9129 buf) {
            this.state.write(buf);
            buf.method_52964(this.forceLocal);
            // A null reason is sent as an empty string, so decoded payloads never carry null.
            buf.method_10788(this.reason == null ? "" : this.reason, 256);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return DISGUISE_STATE_SYNC;
        }
    }

    /**
     * Clear message keyed by owner UUID, with the same forceLocal and reason scheme as the sync
     * payload.
     */
    public record DisguiseStateClearPayload(UUID ownerUuid, boolean forceLocal, String reason) implements class_8710 {
        public static final class_9139<class_9129, DisguiseStateClearPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new DisguiseStateClearPayload(buf));

        public DisguiseStateClearPayload(UUID ownerUuid) {
            this(ownerUuid, false, "normal-clear");
        }

        public DisguiseStateClearPayload(class_9129 buf) {
            // Reads owner UUID, flag and reason, in the exact order write uses.
            this(buf.method_10790(), buf.readBoolean(), buf.method_10800(256));
        }

        /**
         * Forced clear addressed to the owner; a null or blank reason becomes
         * server-authoritative-clear.
         */
        public static DisguiseStateClearPayload forceLocal(UUID ownerUuid, String reason) {
            return new DisguiseStateClearPayload(ownerUuid, true, reason == null || reason.isBlank() ? "server-authoritative-clear" : reason);
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.ownerUuid);
            buf.method_52964(this.forceLocal);
            buf.method_10788(this.reason == null ? "" : this.reason, 256);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return DISGUISE_STATE_CLEAR;
        }
    }

    /**
     * Server rule set for clients: transformation options plus ground movement and lava swim
     * settings, all normalized by the compact constructor.
     */
    public record ServerRulesSyncPayload(PocketMorphConfig.TransformationOptions transformations,
                                         PocketMorphConfig.GroundMovementSpeedMode groundMovementSpeedMode,
                                         boolean groundedLandSpeedForAllEligibleEnabled,
                                         int groundMovementNeutralBaseSpeed,
                                         float groundMovementMinimumMultiplier,
                                         float groundMovementMaximumMultiplier,
                                         boolean lavaSwimEnabled,
                                         float lavaSwimMultiplier) implements class_8710 {
        public static final class_9139<class_9129, ServerRulesSyncPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new ServerRulesSyncPayload(buf));

        /**
         * Every constructor delegates here, so config-built and decoded payloads get the same
         * clamping: neutral speed 6 to 199, minimum multiplier 0.1 to 1.0, maximum and lava
         * multipliers 1.0 to 4.0. For example, a base speed of 250 becomes 199 and a maximum
         * multiplier of 0.5 becomes 1.0.
         */
        public ServerRulesSyncPayload {
            transformations = PocketMorphConfig.sanitizeTransformationOptions(transformations);
            groundMovementSpeedMode = groundMovementSpeedMode == null
                ? PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY
                : groundMovementSpeedMode;
            groundMovementNeutralBaseSpeed = Math.max(6, Math.min(199, groundMovementNeutralBaseSpeed));
            groundMovementMinimumMultiplier = Math.max(0.1f, Math.min(1.0f, groundMovementMinimumMultiplier));
            groundMovementMaximumMultiplier = Math.max(1.0f, Math.min(4.0f, groundMovementMaximumMultiplier));
            lavaSwimMultiplier = Math.max(1.0f, Math.min(4.0f, lavaSwimMultiplier));
        }

        /**
         * Takes its values from the server config; a null config or abilities section yields 65,
         * 0.65, 1.35 and 1.6, both booleans false and LEGACY_FAST_ONLY mode, while null
         * transformations are passed on to sanitizeTransformationOptions.
         */
        public ServerRulesSyncPayload(PocketMorphConfig.ServerConfigData config) {
            this(
                config == null ? null : config.transformations,
                config != null && config.abilities != null
                    ? config.abilities.groundMovementSpeedMode
                    : PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY,
                config != null && config.abilities != null && config.abilities.allowGroundedLandSpeedBoostForAllEligiblePokemon,
                config != null && config.abilities != null
                    ? config.abilities.groundMovementNeutralBaseSpeed
                    : 65,
                config != null && config.abilities != null
                    ? config.abilities.groundMovementMinimumMultiplier
                    : 0.65f,
                config != null && config.abilities != null
                    ? config.abilities.groundMovementMaximumMultiplier
                    : 1.35f,
                config != null && config.abilities != null && config.abilities.enableFireTypeLavaSwimBoost,
                config != null && config.abilities != null
                    ? config.abilities.fireTypeLavaSwimBoostMultiplier
                    : 1.6f
            );
        }

        /**
         * Read order is: options block, mode name, grounded flag, base speed, two multipliers,
         * lava flag, lava multiplier, matching write.
         */
        public ServerRulesSyncPayload(class_9129 buf) {
            this(
                readTransformations(buf),
                readGroundMovementSpeedMode(buf),
                buf.readBoolean(),
                buf.method_10816(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readFloat()
            );
        }

        private void write(class_9129 buf) {
            writeTransformations(buf, this.transformations);
            // The mode is sent by enum name; the compact constructor guarantees it is non-null
            // here.
            buf.method_10788(this.groundMovementSpeedMode.name(), 32);
            buf.method_52964(this.groundedLandSpeedForAllEligibleEnabled);
            buf.method_10804(this.groundMovementNeutralBaseSpeed);
            buf.method_52941(this.groundMovementMinimumMultiplier);
            buf.method_52941(this.groundMovementMaximumMultiplier);
            buf.method_52964(this.lavaSwimEnabled);
            buf.method_52941(this.lavaSwimMultiplier);
        }

        /**
         * Unknown mode names decode as LEGACY_FAST_ONLY rather than failing the packet.
         */
        private static PocketMorphConfig.GroundMovementSpeedMode readGroundMovementSpeedMode(class_9129 buf) {
            String raw = buf.method_10800(32);
            try {
                return PocketMorphConfig.GroundMovementSpeedMode.valueOf(raw);
            } catch (IllegalArgumentException ignored) {
                return PocketMorphConfig.GroundMovementSpeedMode.LEGACY_FAST_ONLY;
            }
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SERVER_RULES_SYNC;
        }
    }

    /**
     * The client's request to ride the player named by hostUuid; the UUID is written without a
     * presence flag, unlike the nullable UUIDs elsewhere in this class.
     */
    public record TransformedRideRequestPayload(UUID hostUuid) implements class_8710 {
        public static final class_9139<class_9129, TransformedRideRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformedRideRequestPayload(buf));

        public TransformedRideRequestPayload(class_9129 buf) {
            this(buf.method_10790());
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.hostUuid);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMED_RIDE_REQUEST;
        }
    }

    /**
     * Ride state: host, rider, seat locator text (limit 128) and a seat offset of three doubles.
     */
    public record TransformedRideStateSyncPayload(UUID hostUuid, UUID riderUuid, String seatLocator, class_243 seatOffset) implements class_8710 {
        public static final class_9139<class_9129, TransformedRideStateSyncPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformedRideStateSyncPayload(buf));

        /**
         * A null locator becomes empty and a null offset becomes class_243.field_1353, so write
         * never meets a null.
         */
        public TransformedRideStateSyncPayload {
            seatLocator = seatLocator == null ? "" : seatLocator;
            seatOffset = seatOffset == null ? class_243.field_1353 : seatOffset;
        }

        public TransformedRideStateSyncPayload(class_9129 buf) {
            // Offset components are read in the order write sends them: field_1352, field_1351,
            // then field_1350.
            this(buf.method_10790(), buf.method_10790(), buf.method_10800(128), new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.hostUuid);
            buf.method_10797(this.riderUuid);
            buf.method_10788(this.seatLocator, 128);
            buf.method_52940(this.seatOffset.field_1352);
            buf.method_52940(this.seatOffset.field_1351);
            buf.method_52940(this.seatOffset.field_1350);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMED_RIDE_STATE_SYNC;
        }
    }

    /**
     * Ride end notice naming the host and the rider, each as a plain UUID.
     */
    public record TransformedRideClearPayload(UUID hostUuid, UUID riderUuid) implements class_8710 {
        public static final class_9139<class_9129, TransformedRideClearPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformedRideClearPayload(buf));

        public TransformedRideClearPayload(class_9129 buf) {
            this(buf.method_10790(), buf.method_10790());
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.hostUuid);
            buf.method_10797(this.riderUuid);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMED_RIDE_CLEAR;
        }
    }

    /**
     * Sleep report with owner, flag and a source tag of at most 96 characters.
     */
    public record RemoteSleepStatePayload(UUID ownerUuid, boolean sleeping, String source) implements class_8710 {
        public static final class_9139<class_9129, RemoteSleepStatePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new RemoteSleepStatePayload(buf));

        /**
         * Only source is defaulted; owner stays as given, and the server receiver replaces it with
         * the sender's UUID in any case.
         */
        public RemoteSleepStatePayload {
            source = source == null ? "" : source;
        }

        public RemoteSleepStatePayload(class_9129 buf) {
            this(buf.method_10790(), buf.readBoolean(), buf.method_10800(96));
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.ownerUuid);
            buf.method_52964(this.sleeping);
            buf.method_10788(this.source, 96);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return REMOTE_SLEEP_STATE;
        }
    }

    /**
     * Use ray reported by a client: origin, look vector, range, species (limit 128) and source
     * (limit 64).
     */
    public record TransformedUseRayPayload(class_243 origin, class_243 look, double range, String species, String source) implements class_8710 {
        public static final class_9139<class_9129, TransformedUseRayPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformedUseRayPayload(buf));

        /**
         * Null vectors become class_243.field_1353 and null strings become empty, so write can
         * read every component.
         */
        public TransformedUseRayPayload {
            origin = origin == null ? class_243.field_1353 : origin;
            look = look == null ? class_243.field_1353 : look;
            species = species == null ? "" : species;
            source = source == null ? "" : source;
        }

        /**
         * Reads two vectors of three doubles each, then range, species and source, matching write.
         */
        public TransformedUseRayPayload(class_9129 buf) {
            this(
                new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readDouble(),
                buf.method_10800(128),
                buf.method_10800(64)
            );
        }

        private void write(class_9129 buf) {
            buf.method_52940(this.origin.field_1352);
            buf.method_52940(this.origin.field_1351);
            buf.method_52940(this.origin.field_1350);
            buf.method_52940(this.look.field_1352);
            buf.method_52940(this.look.field_1351);
            buf.method_52940(this.look.field_1350);
            buf.method_52940(this.range);
            buf.method_10788(this.species, 128);
            buf.method_10788(this.source, 64);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMED_USE_RAY;
        }
    }

    /**
     * Self-battler debug request; a null action becomes status, and action, species and properties
     * use limits 32, 128 and 512.
     */
    public record SelfBattlerDebugRequestPayload(String action, String clientSpecies, String clientProperties) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerDebugRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerDebugRequestPayload(buf));

        public SelfBattlerDebugRequestPayload {
            action = action == null ? "status" : action;
            clientSpecies = clientSpecies == null ? "" : clientSpecies;
            clientProperties = clientProperties == null ? "" : clientProperties;
        }

        public SelfBattlerDebugRequestPayload(class_9129 buf) {
            // Uses the same three limits as write; a longer action would need both limits raised
            // together.
            this(buf.method_10800(32), buf.method_10800(128), buf.method_10800(512));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.action, 32);
            buf.method_10788(this.clientSpecies, 128);
            buf.method_10788(this.clientProperties, 512);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_DEBUG_REQUEST;
        }
    }

    /**
     * One piece of a self-battler debug reply; the codec limit is 8192, above the 6000 the sender
     * enforces per packet.
     */
    public record SelfBattlerDebugResponsePayload(String report) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerDebugResponsePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerDebugResponsePayload(buf));

        public SelfBattlerDebugResponsePayload {
            report = report == null ? "" : report;
        }

        public SelfBattlerDebugResponsePayload(class_9129 buf) {
            this(buf.method_10800(8192));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.report, 8192);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_DEBUG_RESPONSE;
        }
    }

    /**
     * Item request with the same shape as the debug request, except that its action limit is 48
     * instead of 32 on both write and read.
     */
    public record SelfBattlerItemRequestPayload(String action, String clientSpecies, String clientProperties) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerItemRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerItemRequestPayload(buf));

        public SelfBattlerItemRequestPayload {
            action = action == null ? "status" : action;
            clientSpecies = clientSpecies == null ? "" : clientSpecies;
            clientProperties = clientProperties == null ? "" : clientProperties;
        }

        public SelfBattlerItemRequestPayload(class_9129 buf) {
            this(buf.method_10800(48), buf.method_10800(128), buf.method_10800(512));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.action, 48);
            buf.method_10788(this.clientSpecies, 128);
            buf.method_10788(this.clientProperties, 512);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_ITEM_REQUEST;
        }
    }

    /**
     * Item reply decoded with limit 8192; the item handler sends it as a single packet.
     */
    public record SelfBattlerItemResponsePayload(String report) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerItemResponsePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerItemResponsePayload(buf));

        public SelfBattlerItemResponsePayload {
            report = report == null ? "" : report;
        }

        public SelfBattlerItemResponsePayload(class_9129 buf) {
            this(buf.method_10800(8192));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.report, 8192);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_ITEM_RESPONSE;
        }
    }

    /**
     * Battle camera state with an optional pokemonUuid, written inline in the same flag-then-value
     * layout as writeNullableUuid.
     */
    public record SelfBattlerBattleCameraStatePayload(boolean active, UUID pokemonUuid, String source) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerBattleCameraStatePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerBattleCameraStatePayload(buf));

        public SelfBattlerBattleCameraStatePayload {
            source = source == null ? "" : source;
        }

        public SelfBattlerBattleCameraStatePayload(class_9129 buf) {
            // The second boolean is the presence flag; the ternary reads the UUID only when it is
            // true.
            this(
                buf.readBoolean(),
                buf.readBoolean() ? buf.method_10790() : null,
                buf.method_10800(48)
            );
        }

        private void write(class_9129 buf) {
            buf.method_52964(this.active);
            buf.method_52964(this.pokemonUuid != null);
            if (this.pokemonUuid != null) {
                buf.method_10797(this.pokemonUuid);
            }
            buf.method_10788(this.source, 48);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_BATTLE_CAMERA_STATE;
        }
    }

    /**
     * Panel info request carrying the species and properties the client claims.
     */
    public record SelfBattlerPanelInfoRequestPayload(String clientSpecies, String clientProperties) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerPanelInfoRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerPanelInfoRequestPayload(buf));

        public SelfBattlerPanelInfoRequestPayload {
            clientSpecies = clientSpecies == null ? "" : clientSpecies;
            clientProperties = clientProperties == null ? "" : clientProperties;
        }

        public SelfBattlerPanelInfoRequestPayload(class_9129 buf) {
            this(buf.method_10800(128), buf.method_10800(512));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.clientSpecies == null ? "" : this.clientSpecies, 128);
            buf.method_10788(this.clientProperties == null ? "" : this.clientProperties, 512);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_PANEL_INFO_REQUEST;
        }
    }

    /**
     * Panel data sent back to the player; level, hp and maxHp are ints, and pokemonUuid is
     * optional.
     */
    public record SelfBattlerPanelInfoPayload(
        String species,
        String properties,
        boolean active,
        boolean hasRecord,
        String displayName,
        int level,
        int hp,
        int maxHp,
        boolean fainted,
        String status,
        UUID pokemonUuid
    ) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerPanelInfoPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerPanelInfoPayload(buf));

        public SelfBattlerPanelInfoPayload {
            species = species == null ? "" : species;
            properties = properties == null ? "" : properties;
            displayName = displayName == null ? "" : displayName;
            status = status == null ? "" : status;
        }

        /**
         * Field order is species, properties, two flags, name, level, hp, maxHp, fainted flag,
         * status, optional UUID, and write follows the same order.
         */
        public SelfBattlerPanelInfoPayload(class_9129 buf) {
            this(
                buf.method_10800(128),
                buf.method_10800(512),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.method_10800(128),
                buf.method_10816(),
                buf.method_10816(),
                buf.method_10816(),
                buf.readBoolean(),
                buf.method_10800(64),
                readNullableUuid(buf)
            );
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.species == null ? "" : this.species, 128);
            buf.method_10788(this.properties == null ? "" : this.properties, 512);
            buf.method_52964(this.active);
            buf.method_52964(this.hasRecord);
            buf.method_10788(this.displayName == null ? "" : this.displayName, 128);
            buf.method_10804(this.level);
            buf.method_10804(this.hp);
            buf.method_10804(this.maxHp);
            buf.method_52964(this.fainted);
            buf.method_10788(this.status == null ? "" : this.status, 64);
            writeNullableUuid(buf, this.pokemonUuid);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_PANEL_INFO;
        }
    }

    /**
     * Prompt describing an evolution conflict, with old and new species and keys and two optional
     * UUIDs.
     */
    public record SelfBattlerEvolutionConflictPromptPayload(
        String oldSpecies,
        String newSpecies,
        String oldKey,
        String newKey,
        UUID newPokemonUuid,
        UUID existingPokemonUuid,
        String source
    ) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerEvolutionConflictPromptPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerEvolutionConflictPromptPayload(buf));

        public SelfBattlerEvolutionConflictPromptPayload {
            oldSpecies = oldSpecies == null ? "" : oldSpecies;
            newSpecies = newSpecies == null ? "" : newSpecies;
            oldKey = oldKey == null ? "" : oldKey;
            newKey = newKey == null ? "" : newKey;
            source = source == null ? "" : source;
        }

        public SelfBattlerEvolutionConflictPromptPayload(class_9129 buf) {
            // Keys use limit 512, species 128 and source 96; both UUIDs are nullable and carry
            // presence flags.
            this(
                buf.method_10800(128),
                buf.method_10800(128),
                buf.method_10800(512),
                buf.method_10800(512),
                readNullableUuid(buf),
                readNullableUuid(buf),
                buf.method_10800(96)
            );
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.oldSpecies == null ? "" : this.oldSpecies, 128);
            buf.method_10788(this.newSpecies == null ? "" : this.newSpecies, 128);
            buf.method_10788(this.oldKey == null ? "" : this.oldKey, 512);
            buf.method_10788(this.newKey == null ? "" : this.newKey, 512);
            writeNullableUuid(buf, this.newPokemonUuid);
            writeNullableUuid(buf, this.existingPokemonUuid);
            buf.method_10788(this.source == null ? "" : this.source, 96);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_EVOLUTION_CONFLICT_PROMPT;
        }
    }

    /**
     * The player's decision on the prompt; null becomes keep, with limit 32.
     */
    public record SelfBattlerEvolutionConflictChoicePayload(String choice) implements class_8710 {
        public static final class_9139<class_9129, SelfBattlerEvolutionConflictChoicePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelfBattlerEvolutionConflictChoicePayload(buf));

        public SelfBattlerEvolutionConflictChoicePayload {
            choice = choice == null ? "keep" : choice;
        }

        public SelfBattlerEvolutionConflictChoicePayload(class_9129 buf) {
            this(buf.method_10800(32));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.choice == null ? "keep" : this.choice, 32);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELF_BATTLER_EVOLUTION_CONFLICT_CHOICE;
        }
    }

    /**
     * Empty request: write writes nothing and the buffer constructor reads nothing, so the packet
     * consists of its identifier alone.
     */
    public record TransformationCryRequestPayload() implements class_8710 {
        public static final class_9139<class_9129, TransformationCryRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformationCryRequestPayload(buf));

        public TransformationCryRequestPayload(class_9129 buf) {
            this();
        }

        private void write(class_9129 buf) {
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMATION_CRY_REQUEST;
        }
    }

    /**
     * Cry event naming an owner, species and properties.
     */
    public record TransformationCryEventPayload(UUID ownerUuid, String species, String properties) implements class_8710 {
        public static final class_9139<class_9129, TransformationCryEventPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new TransformationCryEventPayload(buf));

        public TransformationCryEventPayload {
            // A null owner is replaced by a fixed UUID built from two zero longs, and null strings
            // by empty ones, so write never sees null.
            ownerUuid = ownerUuid == null ? new UUID(0L, 0L) : ownerUuid;
            species = species == null ? "" : species;
            properties = properties == null ? "" : properties;
        }

        public TransformationCryEventPayload(class_9129 buf) {
            this(buf.method_10790(), buf.method_10800(128), buf.method_10800(512));
        }

        private void write(class_9129 buf) {
            buf.method_10797(this.ownerUuid);
            buf.method_10788(this.species, 128);
            buf.method_10788(this.properties, 512);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TRANSFORMATION_CRY_EVENT;
        }
    }

    /**
     * One species row of a selector snapshot: species, properties and seven capability flags; it
     * is not a payload itself, only part of a chunk.
     */
    public record SelectorCapabilitySnapshotEntry(
        String species,
        String properties,
        boolean resolved,
        boolean canFly,
        boolean canSwim,
        boolean lavaSafe,
        boolean fastLand,
        boolean slowLand,
        boolean groundMining
    ) {
        public SelectorCapabilitySnapshotEntry {
            species = species == null ? "" : species;
            properties = properties == null ? "" : properties;
        }

        /**
         * Private, so only readBoundedSelectorEntries decodes entries; the nine fields are read in
         * write's order.
         */
        private SelectorCapabilitySnapshotEntry(class_9129 buf) {
            this(
                buf.method_10800(128),
                buf.method_10800(256),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
            );
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.species, 128);
            buf.method_10788(this.properties, 256);
            buf.method_52964(this.resolved);
            buf.method_52964(this.canFly);
            buf.method_52964(this.canSwim);
            buf.method_52964(this.lavaSafe);
            buf.method_52964(this.fastLand);
            buf.method_52964(this.slowLand);
            buf.method_52964(this.groundMining);
        }
    }

    /**
     * The client's snapshot request: request id, cached revision, client fingerprint and species
     * list, with at most 2048 species of 128 characters each.
     */
    public record SelectorCapabilitySnapshotRequestPayload(
        long requestId,
        String cachedServerRevision,
        String clientFingerprint,
        List<String> species
    ) implements class_8710 {
        private static final int MAX_SPECIES = 2048;
        public static final class_9139<class_9129, SelectorCapabilitySnapshotRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelectorCapabilitySnapshotRequestPayload(buf));

        public SelectorCapabilitySnapshotRequestPayload {
            // Non-positive ids become 1, so a request id of 0 or -5 is sent and handled as request
            // 1.
            if (requestId <= 0L) {
                requestId = 1L;
            }
            cachedServerRevision = cachedServerRevision == null ? "" : cachedServerRevision;
            clientFingerprint = clientFingerprint == null ? "" : clientFingerprint;
            // A list longer than 2048 keeps its first 2048 items; List.copyOf throws if the list
            // contains a null element.
            species = species == null ? List.of() : List.copyOf(species.subList(0, Math.min(species.size(), MAX_SPECIES)));
        }

        /**
         * Decoding rejects more than 2048 species outright, whereas the constructor path
         * truncates.
         */
        public SelectorCapabilitySnapshotRequestPayload(class_9129 buf) {
            this(
                buf.readLong(),
                buf.method_10800(128),
                buf.method_10800(128),
                readBoundedStringList(buf, MAX_SPECIES, 128)
            );
        }

        private void write(class_9129 buf) {
            buf.method_52974(this.requestId);
            buf.method_10788(this.cachedServerRevision, 128);
            buf.method_10788(this.clientFingerprint, 128);
            writeBoundedStringList(buf, this.species, MAX_SPECIES, 128);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELECTOR_CAPABILITY_SNAPSHOT_REQUEST;
        }
    }

    /**
     * One chunk of the snapshot answer: request id, server revision, progress counters, complete
     * and notModified flags, and up to 128 entries.
     */
    public record SelectorCapabilitySnapshotChunkPayload(
        long requestId,
        String serverRevision,
        int totalSpecies,
        int processedSpecies,
        boolean complete,
        boolean notModified,
        List<SelectorCapabilitySnapshotEntry> entries
    ) implements class_8710 {
        private static final int MAX_ENTRIES = 128;
        public static final class_9139<class_9129, SelectorCapabilitySnapshotChunkPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new SelectorCapabilitySnapshotChunkPayload(buf));

        public SelectorCapabilitySnapshotChunkPayload {
            serverRevision = serverRevision == null ? "" : serverRevision;
            totalSpecies = Math.max(0, totalSpecies);
            // Progress is clamped into the range 0 to totalSpecies: with a total of 300, processed
            // 350 becomes 300; a negative total becomes 0 first, which forces processed to 0.
            processedSpecies = Math.max(0, Math.min(processedSpecies, totalSpecies));
            // More than 128 entries keeps the first 128, which keeps write within the 128 that
            // decoding accepts.
            entries = entries == null ? List.of() : List.copyOf(entries.subList(0, Math.min(entries.size(), MAX_ENTRIES)));
        }

        public SelectorCapabilitySnapshotChunkPayload(class_9129 buf) {
            this(
                buf.readLong(),
                buf.method_10800(128),
                buf.method_10816(),
                buf.method_10816(),
                buf.readBoolean(),
                buf.readBoolean(),
                readBoundedSelectorEntries(buf, MAX_ENTRIES)
            );
        }

        private void write(class_9129 buf) {
            buf.method_52974(this.requestId);
            buf.method_10788(this.serverRevision, 128);
            buf.method_10804(this.totalSpecies);
            buf.method_10804(this.processedSpecies);
            buf.method_52964(this.complete);
            buf.method_52964(this.notModified);
            // The count is written directly; it cannot exceed MAX_ENTRIES because the constructor
            // already truncated the list.
            buf.method_10804(this.entries.size());
            for (SelectorCapabilitySnapshotEntry entry : this.entries) {
                entry.write(buf);
            }
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return SELECTOR_CAPABILITY_SNAPSHOT_CHUNK;
        }
    }

    /**
     * Preview request: a client-chosen id plus species (limit 128) and properties (limit 512).
     */
    public record PreviewCapabilityRequestPayload(
        long requestId,
        String species,
        String properties
    ) implements class_8710 {
        public static final class_9139<class_9129, PreviewCapabilityRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new PreviewCapabilityRequestPayload(buf));

        public PreviewCapabilityRequestPayload {
            species = species == null ? "" : species;
            properties = properties == null ? "" : properties;
        }

        public PreviewCapabilityRequestPayload(class_9129 buf) {
            this(buf.readLong(), buf.method_10800(128), buf.method_10800(512));
        }

        private void write(class_9129 buf) {
            buf.method_52974(this.requestId);
            buf.method_10788(this.species, 128);
            buf.method_10788(this.properties, 512);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return PREVIEW_CAPABILITY_REQUEST;
        }
    }

    /**
     * Preview answer: an echo of the request, a resolution flag, five capability flags, optional
     * base speed and attack, and a detail text.
     */
    public record PreviewCapabilityResponsePayload(
        long requestId,
        String species,
        String properties,
        boolean resolved,
        boolean canFly,
        boolean canBreatheUnderwater,
        boolean canResistFire,
        boolean canUseGroundedLandSpeedBoost,
        boolean canUseGroundTypeMiningHaste,
        Integer baseSpeed,
        Integer baseAttack,
        String detail
    ) implements class_8710 {
        public static final class_9139<class_9129, PreviewCapabilityResponsePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new PreviewCapabilityResponsePayload(buf));

        public PreviewCapabilityResponsePayload {
            species = species == null ? "" : species;
            properties = properties == null ? "" : properties;
            detail = detail == null ? "" : detail;
        }

        public PreviewCapabilityResponsePayload(class_9129 buf) {
            this(
                buf.readLong(),
                buf.method_10800(128),
                buf.method_10800(512),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                readNullableInt(buf),
                readNullableInt(buf),
                buf.method_10800(512)
            );
        }

        private void write(class_9129 buf) {
            buf.method_52974(this.requestId);
            buf.method_10788(this.species, 128);
            buf.method_10788(this.properties, 512);
            buf.method_52964(this.resolved);
            buf.method_52964(this.canFly);
            buf.method_52964(this.canBreatheUnderwater);
            buf.method_52964(this.canResistFire);
            buf.method_52964(this.canUseGroundedLandSpeedBoost);
            buf.method_52964(this.canUseGroundTypeMiningHaste);
            writeNullableInt(buf, this.baseSpeed);
            writeNullableInt(buf, this.baseAttack);
            buf.method_10788(this.detail, 512);
        }

        /**
         * Converts a resolver result; a null or unresolved result becomes an unknown answer whose
         * detail is either "capability resolution unavailable" or the result's own detail.
         */
        public static PreviewCapabilityResponsePayload fromResult(long requestId, String species, String properties, CobblemonCapabilityResolver.CapabilityResult result) {
            if (result == null || !result.resolved()) {
                return unknown(requestId, species, properties, result == null ? "capability resolution unavailable" : result.detail());
            }
            return new PreviewCapabilityResponsePayload(
                requestId,
                species,
                properties,
                true,
                result.canFly(),
                result.canBreatheUnderwater(),
                result.canResistFire(),
                result.canUseGroundedLandSpeedBoost(),
                result.canUseGroundTypeMiningHaste(),
                result.baseSpeed(),
                result.baseAttack(),
                result.detail()
            );
        }

        /**
         * Builds an unresolved answer with every flag false and no base stats.
         */
        public static PreviewCapabilityResponsePayload unknown(long requestId, String species, String properties, String detail) {
            return new PreviewCapabilityResponsePayload(
                requestId,
                species,
                properties,
                false,
                false,
                false,
                false,
                false,
                false,
                null,
                null,
                detail
            );
        }

        /**
         * Reads a presence flag, then an int; a false flag yields null.
         */
        private static Integer readNullableInt(class_9129 buf) {
            return buf.readBoolean() ? buf.readInt() : null;
        }

        /**
         * Written as flag then int, so absent stats stay distinct from zero.
         */
        private static void writeNullableInt(class_9129 buf, Integer value) {
            buf.method_52964(value != null);
            if (value != null) {
                buf.method_53002(value);
            }
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return PREVIEW_CAPABILITY_RESPONSE;
        }
    }

    /**
     * Empty camera debug request; the packet consists of its identifier alone.
     */
    public record CameraDebugRequestPayload() implements class_8710 {
        public static final class_9139<class_9129, CameraDebugRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new CameraDebugRequestPayload(buf));

        public CameraDebugRequestPayload(class_9129 buf) {
            this();
        }

        private void write(class_9129 buf) {
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return CAMERA_DEBUG_REQUEST;
        }
    }

    /**
     * Camera debug report, limited to 4096 on both write and read.
     */
    public record CameraDebugResponsePayload(String report) implements class_8710 {
        public static final class_9139<class_9129, CameraDebugResponsePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new CameraDebugResponsePayload(buf));

        public CameraDebugResponsePayload {
            report = report == null ? "" : report;
        }

        public CameraDebugResponsePayload(class_9129 buf) {
            this(buf.method_10800(4096));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.report, 4096);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return CAMERA_DEBUG_RESPONSE;
        }
    }

    /**
     * Empty lava debug request, with nothing written or read.
     */
    public record LavaDebugRequestPayload() implements class_8710 {
        public static final class_9139<class_9129, LavaDebugRequestPayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new LavaDebugRequestPayload(buf));

        public LavaDebugRequestPayload(class_9129 buf) {
            this();
        }

        private void write(class_9129 buf) {
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return LAVA_DEBUG_REQUEST;
        }
    }

    /**
     * Lava debug report with the same 4096 limit on both sides.
     */
    public record LavaDebugResponsePayload(String report) implements class_8710 {
        public static final class_9139<class_9129, LavaDebugResponsePayload> CODEC =
            class_9139.method_56438((payload, buf) -> payload.write(buf), buf -> new LavaDebugResponsePayload(buf));

        public LavaDebugResponsePayload {
            report = report == null ? "" : report;
        }

        public LavaDebugResponsePayload(class_9129 buf) {
            this(buf.method_10800(4096));
        }

        private void write(class_9129 buf) {
            buf.method_10788(this.report, 4096);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return LAVA_DEBUG_RESPONSE;
        }
    }
}
