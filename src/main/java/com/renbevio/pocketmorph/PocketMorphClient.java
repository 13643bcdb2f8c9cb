/*
 * Client-side setup and command surface for a Cobblemon-based disguise feature. onInitializeClient
 * loads the client config, then registers the /disguise command tree, network payloads, seven key
 * bindings, the panel overlay, lifecycle hooks, a ride-click callback, the first-person renderer
 * and two tick callbacks. The end-of-tick callback advances the controllers, then opens any queued
 * GUI, then polls the hotkeys. Opening the GUI is split between a queue and an immediate path.
 * Three static fields coordinate them: the pending flag, its source label and the time of the last
 * raw key open. Applying a disguise runs ordered validation gates before it writes the shared
 * DISGUISE_STATE, rebuilds the preview and syncs to the server.
 */
package com.renbevio.pocketmorph;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.renbevio.pocketmorph.networking.ClientModPayloads;
import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3966;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

public class PocketMorphClient implements ClientModInitializer {
    /**
     * Key binding handles stay null until registerPocketMorphHotkeys runs, and every handler
     * checks its handle for null first, so a call made before registration does nothing.
     */
    private static class_304 openGuiKey;

    private static class_304 selfBattlerHeldItemKey;

    private static class_304 selfBattlerCosmeticItemKey;
    private static class_304 selfBattlerBattleCameraKey;
    private static class_304 selfBattlerPanelKey;
    private static class_304 toggleBattlerHudKey;
    private static class_304 transformationCryKey;
    /**
     * Set by queueOpenGui and consumed by handleQueuedGuiOpen on a later end tick. Several queue
     * calls before that tick collapse into one screen open, and only the last source label is
     * kept.
     */
    private static boolean guiOpenQueued = false;
    /**
     * Source label for the pending open, used only in debug logging; it is reset to "" once the
     * open is consumed.
     */
    private static String guiOpenQueuedSource = "";
    /**
     * Wall-clock milliseconds of the last raw battle-screen open. The starting value of 0 puts the
     * suppression window far in the past, so the first key-binding press is never suppressed by
     * it.
     */
    private static long lastRawGuiOpenMs = 0L;

    /**
     * Order matters here: the config must be loaded before anything describes or reads it, and the
     * tick callbacks are registered last so every subsystem they call has already registered its
     * own hooks.
     */
    @Override
    public void onInitializeClient() {
        PocketMorph.LOGGER.info("[{}] Client init start", "PocketMorph");
        PocketMorph.LOGGER.info("[{}] Client build active: {} (version={}, channel={})",
                "PocketMorph",
                PocketMorphBuildInfo.DISPLAY_NAME,
                PocketMorphBuildInfo.VERSION,
                PocketMorphBuildInfo.RELEASE_CHANNEL
        );
        // Loads the client config file, or writes a new one if none can be read. It runs before
        // describeClient on the next line and before any validation reads the effective rules.
        PocketMorphConfig.loadClientOrCreate();
        PocketMorph.LOGGER.info("[{}] Client config ready: {}", "PocketMorph", PocketMorphConfig.describeClient());
        // Builds the persistent selector cache once, before any GUI screen can query preview
        // capabilities.
        PreviewCapabilityClientCache.preparePersistentSelectorCache();
        // The command tree is not built here. Fabric invokes registerCommands through this
        // callback when it asks for client commands.
        ClientCommandRegistrationCallback.EVENT.register(this::registerCommands);
        // Payload registration happens before any hotkey or command handler can call
        // ClientPlayNetworking.send.
        ClientModPayloads.register();
        registerPocketMorphHotkeys();
        PocketMorphBattlerPanelOverlay.register();
        ClientDisguiseSyncManager.registerClientLifecycleHooks();
        // Registers the UseEntityCallback that turns a main-hand use on a disguised player into a
        // ride request.
        registerTransformedRideClickFallback();
        FirstPersonMorphRenderer.register();
        // The battle-camera movement lock runs at the start of each tick. It therefore runs before
        // the END_CLIENT_TICK callback below, where the camera controller's own tick and the
        // hotkey toggles run.
        ClientTickEvents.START_CLIENT_TICK.register(SelfBattlerBattleCameraController::applyMovementLock);
        // Within one end tick, the disguise, convergence, remote render, cry, heartbeat, frustum
        // and camera controllers all advance first. Then a queued GUI open is honoured, and only
        // after that are the key bindings polled.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SurrogateDisguiseController.INSTANCE.tick(client);
            LocalTransformationConvergenceController.tick(client);
            RemoteDisguiseRenderManager.tick(client);
            TransformationCryClientController.tick(client);
            ClientDisguiseSyncManager.tickLocalSyncHeartbeat(client);
            LocalDisguiseRenderHelper.syncLocalPlayerFrustumBypass(client);
            SelfBattlerBattleCameraController.tick(client);
            // The queued open is consumed before the hotkeys are polled, so an open requested by a
            // command or by the raw battle-screen key is handled within the same tick's ordering.
            handleQueuedGuiOpen(client);
            handlePocketMorphHotkeys(client);
        });
        PocketMorph.LOGGER.info("[{}] Client render + command callbacks registered", "PocketMorph");
        PocketMorph.LOGGER.info("[{}] Client init complete", "PocketMorph");
    }

    /**
     * Registers seven bindings under the "key.categories.pocketmorph" category with translation
     * keys. Six use -1 as their default code; only the panel binding has a non-negative default.
     */
    private static void registerPocketMorphHotkeys() {
        openGuiKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.open_gui",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));

        // Transformation-cry binding; a press sends a TransformationCryRequestPayload from
        // handlePocketMorphHotkeys.
        transformationCryKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.transformation_cry",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));

        selfBattlerHeldItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.self_battler_held_item",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));

        selfBattlerCosmeticItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.self_battler_cosmetic_item",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));

        selfBattlerBattleCameraKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.self_battler_battle_camera",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));

        // Unlike the others, the panel binding ships with the default code 262, so it works
        // without the player binding it first.
        selfBattlerPanelKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.self_battler_panel",
                class_3675.class_307.field_1668,
                262,
                "key.categories.pocketmorph"
        ));

        toggleBattlerHudKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.pocketmorph.toggle_battler_hud",
                class_3675.class_307.field_1668,
                -1,
                "key.categories.pocketmorph"
        ));
    }

    /**
     * Each block loops for as long as the binding's method_1436 returns true and treats each true
     * result as one press. A press rejected by a guard is skipped with continue and is not retried
     * later. Nothing is polled while there is no client or no field_1724 player, because the
     * method returns before the first loop.
     */
    private static void handlePocketMorphHotkeys(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        if (openGuiKey != null) {
            while (openGuiKey.method_1436()) {
                // A press is dropped for 250 ms after the raw battle-screen path queued an open,
                // so one physical key press cannot open the GUI twice. It is also dropped while
                // any screen (field_1755) is showing; the raw handler is the only route that opens
                // the GUI over a screen.
                if (shouldSuppressGuiOpenAfterRawKeyboardEvent() || client.field_1755 != null) {
                    continue;
                }
                openGui(client);
            }
        }

        if (transformationCryKey != null) {
            // The cry key is ignored while any screen is open. Each accepted press sends one
            // request, so three queued presses send three payloads.
            while (transformationCryKey.method_1436()) {
                if (client.field_1755 != null) {
                    continue;
                }
                try {
                    // A throw from send is caught and shown to the player through method_7353 with
                    // true, instead of escaping the tick callback.
                    ClientPlayNetworking.send(new ModPayloads.TransformationCryRequestPayload());
                } catch (Throwable ignored) {
                    client.field_1724.method_7353(class_2561.method_43470("[PocketMorph] Unable to request transformation cry."), true);
                }
            }
        }

        if (selfBattlerBattleCameraKey != null) {
            while (selfBattlerBattleCameraKey.method_1436()) {
                // Suppression is decided by the camera controller, which tracks its own raw-key
                // timing, in the same way the GUI key uses lastRawGuiOpenMs.
                if (SelfBattlerBattleCameraController.shouldSuppressKeyBindingToggleAfterRawKeyboardEvent()) {
                    continue;
                }
                SelfBattlerBattleCameraController.handleToggleHotkey(client);
            }
        }

        if (selfBattlerPanelKey != null) {
            while (selfBattlerPanelKey.method_1436()) {
                // The panel toggles only when no screen is shown or when the panel screen itself
                // is shown; under any other screen the press is consumed with no effect.
                if (client.field_1755 == null || client.field_1755 instanceof PocketMorphBattlerPanelScreen) {
                    PocketMorphBattlerPanelOverlay.toggleOutsidePanelScreen(client);
                }
            }
        }

        if (toggleBattlerHudKey != null) {
            while (toggleBattlerHudKey.method_1436()) {
                // Uses the same screen rule as the panel key, but flips HUD visibility instead of
                // the panel.
                if (client.field_1755 == null || client.field_1755 instanceof PocketMorphBattlerPanelScreen) {
                    PocketMorphBattlerPanelOverlay.toggleOutsideHudVisibility(client);
                }
            }
        }

        // The two item hotkeys have no screen check, so they send a request even while a screen is
        // open. Each press maps to the fixed action "held" or "cosmetic".
        if (selfBattlerHeldItemKey != null) {
            while (selfBattlerHeldItemKey.method_1436()) {
                sendSelfBattlerItemRequest(client, "held", "held-item hotkey");
            }
        }

        if (selfBattlerCosmeticItemKey != null) {
            while (selfBattlerCosmeticItemKey.method_1436()) {
                sendSelfBattlerItemRequest(client, "cosmetic", "cosmetic-item hotkey");
            }
        }


    }

    /**
     * Hands the raw key and scan codes to the camera controller together with the registered
     * binding, so the controller can test the press against the player's current key assignment.
     */
    public static boolean handleRawSelfBattlerBattleCameraKey(class_310 client, int key, int scanCode) {
        return SelfBattlerBattleCameraController.handleRawKeyPressed(client, selfBattlerBattleCameraKey, key, scanCode);
    }

    /**
     * Returns true only when the raw key matched the GUI binding while a Cobblemon battle screen
     * was showing and an open was queued. Every other case returns false, including a negative key
     * code, a missing binding or a screen that is not allowed. The false results leave the key
     * event to other handlers.
     */
    public static boolean handleRawOpenGuiKey(class_310 client, int key, int scanCode) {
        if (client == null || openGuiKey == null || key < 0 || !isAllowedRawPocketMorphGuiScreen(client)) {
            return false;
        }

        try {
            // method_1417 decides whether these key and scan codes belong to the GUI binding. A
            // throw is treated as no match, so a faulty binding cannot break the key handler.
            if (!openGuiKey.method_1417(key, scanCode)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        // The open is queued instead of run here, so the screen switch happens from the tick
        // callback. The timestamp is written after queueing and starts the 250 ms window that
        // makes the key-binding loop ignore the same press.
        queueOpenGui(client, "battle-screen-hotkey");
        lastRawGuiOpenMs = System.currentTimeMillis();
        return true;
    }

    private static boolean shouldSuppressGuiOpenAfterRawKeyboardEvent() {
        // A negative age (the clock moved backwards) is not suppressed. The window includes both
        // ends, so an age of 250 is still suppressed, while ages of 251 and above or any negative
        // age are not. Example: a raw open at 10000 and a polled press at 10180 gives 180, so that
        // press is dropped.
        long age = System.currentTimeMillis() - lastRawGuiOpenMs;
        return age >= 0L && age <= 250L;
    }

    private static boolean isAllowedRawPocketMorphGuiScreen(class_310 client) {
        // The raw path needs some screen to be open, and it never applies to this mod's own GUI
        // screen; that check prevents a press from stacking a new GUI on top of an open one.
        if (client == null || client.field_1755 == null || client.field_1755 instanceof PocketMorphGuiScreen) {
            return false;
        }

        // The match uses the lower-cased class name. A screen class named
        // "x.cobblemon.client.BattleView" passes because it contains both "cobblemon" and
        // "battle", while "x.cobblemon.client.PartyView" fails.
        String screenName = client.field_1755.getClass().getName().toLowerCase(Locale.ROOT);
        return screenName.contains("cobblemon") && screenName.contains("battle");
    }

    /**
     * Species and properties are read from DISGUISE_STATE as they stand, and either may be null
     * when there is no disguise. Returns true once the payload is handed to send. On a missing
     * client or player, or on a throw from send, it returns false; only the throw case also tells
     * the player, through method_7353 with false.
     */
    private static boolean sendSelfBattlerItemRequest(class_310 client, String action, String source) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        String properties = PocketMorph.DISGUISE_STATE.getProperties();
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerItemRequestPayload(action, species, properties));
            return true;
        } catch (Throwable ignored) {
            client.field_1724.method_7353(class_2561.method_43470("[PocketMorph] Battler item request failed."), false);
            return false;
        }
    }

    /**
     * Client-side fallback for riding a disguised player. A main-hand use on another player whose
     * synced disguise has a species sends a TransformedRideRequestPayload carrying the host's id.
     * Every other case returns field_5811 and makes no request.
     */
    private static void registerTransformedRideClickFallback() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only a world whose method_8608 is true proceeds, so the callback acts on the
            // client-side invocation alone.
            if (world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            // Only the field_5808 hand proceeds, so a use that fires once per hand sends at most
            // one ride request.
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }

            // Both the user and the target must be class_1657 players, and a player cannot target
            // themselves.
            if (!(player instanceof class_1657 rider)
                    || !(entity instanceof class_1657 host)
                    || rider == host) {
                return class_1269.field_5811;
            }

            // The host's disguise comes from the remote sync cache keyed by method_5667. A null
            // entry, or a null or blank species, counts as not disguised.
            SyncedDisguiseData hostState = ClientDisguiseSyncManager.getRemoteState(host.method_5667());
            if (hostState == null || hostState.species() == null || hostState.species().isBlank()) {
                return class_1269.field_5811;
            }

            try {
                // field_5812 is returned only after the payload has been handed to send. If send
                // throws, the failure is logged at debug level with the host's name and the
                // callback falls back to field_5811.
                ClientPlayNetworking.send(new ModPayloads.TransformedRideRequestPayload(host.method_5667()));
                return class_1269.field_5812;
            } catch (Throwable t) {
                PocketMorph.LOGGER.debug("[{}] failed to send transformed ride request for host={}", "PocketMorph", host.method_5477().getString(), t);
                return class_1269.field_5811;
            }
        });
    }



    /**
     * Builds the whole client command tree under one root literal. Each leaf hands its source to a
     * static helper that returns 1 on success and 0 on failure.
     */
    private void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess) {
        // Because Brigadier picks a literal child whenever the input matches it exactly,
        // "/disguise clear", "/disguise debug" and the other literals never reach the greedy
        // "target" argument at the end. Bare "/disguise" runs the status report. Some literals
        // share an action: "battle" and "battledebug" both send "battle", "useitem" and "use" both
        // send "use", and "debugentity" and "debugtarget" both run the remote target report.
        dispatcher.register(
                ClientCommandManager.literal("disguise")
                        .executes(ctx -> sendStatus(ctx.getSource()))
                        .then(ClientCommandManager.literal("status")
                                .executes(ctx -> sendStatus(ctx.getSource())))
                        .then(ClientCommandManager.literal("gui")
                                .executes(ctx -> openGui(ctx.getSource())))

                        .then(ClientCommandManager.literal("preview")
                                .executes(ctx -> rebuildPreview(ctx.getSource())))

                        .then(ClientCommandManager.literal("debug")
                                .executes(ctx -> sendDebug(ctx.getSource())))



                        .then(ClientCommandManager.literal("debughelditem")
                                .executes(ctx -> sendHeldItemOrientationProbeStatus(ctx.getSource()))
                                .then(ClientCommandManager.literal("status")
                                        .executes(ctx -> sendHeldItemOrientationProbeStatus(ctx.getSource())))
                                .then(ClientCommandManager.literal("cycle")
                                        .executes(ctx -> cycleHeldItemOrientationProbe(ctx.getSource())))
                                .then(ClientCommandManager.literal("auto")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "auto")))
                                .then(ClientCommandManager.literal("none")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "none")))
                                .then(ClientCommandManager.literal("z180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180")))
                                .then(ClientCommandManager.literal("z180_y180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_y180")))
                                .then(ClientCommandManager.literal("z180_z90")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_z90")))
                                .then(ClientCommandManager.literal("z180_zneg90")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_zneg90")))
                                .then(ClientCommandManager.literal("z180_z90_y180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_z90_y180")))
                                .then(ClientCommandManager.literal("z180_zneg90_y180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_zneg90_y180")))
                                .then(ClientCommandManager.literal("y180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "y180")))
                                .then(ClientCommandManager.literal("z90")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z90")))
                                .then(ClientCommandManager.literal("zneg90")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "zneg90")))
                                .then(ClientCommandManager.literal("x180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "x180")))
                                .then(ClientCommandManager.literal("z180_x180")
                                        .executes(ctx -> setHeldItemOrientationProbe(ctx.getSource(), "z180_x180")))

                                .then(ClientCommandManager.literal("rayquaza")
                                        .executes(ctx -> sendRayquazaHeldItemOffsetProbeStatus(ctx.getSource()))
                                        .then(ClientCommandManager.literal("status")
                                                .executes(ctx -> sendRayquazaHeldItemOffsetProbeStatus(ctx.getSource())))
                                        .then(ClientCommandManager.literal("cycle")
                                                .executes(ctx -> cycleRayquazaHeldItemOffsetProbe(ctx.getSource())))
                                        .then(ClientCommandManager.literal("auto")
                                                .executes(ctx -> setRayquazaHeldItemOffsetProbe(ctx.getSource(), "auto")))
                                        .then(ClientCommandManager.literal("mouth")
                                                .executes(ctx -> setRayquazaHeldItemOffsetProbe(ctx.getSource(), "mouth")))
                                        .then(ClientCommandManager.literal("none")
                                                .executes(ctx -> setRayquazaHeldItemOffsetProbe(ctx.getSource(), "none")))))

                        .then(ClientCommandManager.literal("debugsleep")
                                .executes(ctx -> sendSleepDebug(ctx.getSource())))

                        .then(ClientCommandManager.literal("debugsession")
                                .executes(ctx -> sendSessionDebug(ctx.getSource())))

                        .then(ClientCommandManager.literal("battler")
                                .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "status"))
                                .then(ClientCommandManager.literal("status")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "status")))
                                .then(ClientCommandManager.literal("debug")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "debug")))
                                .then(ClientCommandManager.literal("battle")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "battle")))
                                .then(ClientCommandManager.literal("battledebug")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "battle")))
                                .then(ClientCommandManager.literal("gimmick")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "gimmick")))
                                .then(ClientCommandManager.literal("key")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "key")))
                                .then(ClientCommandManager.literal("add")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "add")))
                                .then(ClientCommandManager.literal("sync")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "sync")))
                                .then(ClientCommandManager.literal("remove")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "remove")))
                                .then(ClientCommandManager.literal("rescue")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "rescue")))
                                .then(ClientCommandManager.literal("forceremove")
                                        .executes(ctx -> sendSelfBattlerDebug(ctx.getSource(), "forceremove")))
                                .then(ClientCommandManager.literal("item")
                                        .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "status"))
                                        .then(ClientCommandManager.literal("status")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "status")))
                                        .then(ClientCommandManager.literal("held")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "held")))
                                        .then(ClientCommandManager.literal("cosmetic")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "cosmetic")))
                                        .then(ClientCommandManager.literal("clearheld")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "clear-held")))
                                        .then(ClientCommandManager.literal("clearcosmetic")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "clear-cosmetic")))
                                        .then(ClientCommandManager.literal("useitem")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "use")))
                                        .then(ClientCommandManager.literal("use")
                                                .executes(ctx -> sendSelfBattlerItem(ctx.getSource(), "use")))))

                        .then(ClientCommandManager.literal("debugcamera")
                                .executes(ctx -> sendCameraDebug(ctx.getSource())))

                        .then(ClientCommandManager.literal("debugride")
                                .executes(ctx -> sendRideDebug(ctx.getSource()))
                                .then(ClientCommandManager.literal("reset")
                                        .executes(ctx -> resetRideDebug(ctx.getSource()))))

                        .then(ClientCommandManager.literal("debuglava")
                                .executes(ctx -> sendLavaDebug(ctx.getSource())))

                        .then(ClientCommandManager.literal("debugselector")
                                .executes(ctx -> sendSelectorDebug(ctx.getSource(), "can_fly", false))
                                .then(ClientCommandManager.argument("filter", StringArgumentType.word())
                                        .executes(ctx -> sendSelectorDebug(ctx.getSource(), StringArgumentType.getString(ctx, "filter"), false))
                                        .then(ClientCommandManager.literal("list")
                                                .executes(ctx -> sendSelectorDebug(ctx.getSource(), StringArgumentType.getString(ctx, "filter"), true)))))

                        .then(ClientCommandManager.literal("debugperf")
                                .executes(ctx -> sendPerfDebug(ctx.getSource()))
                                .then(ClientCommandManager.literal("enable")
                                        .executes(ctx -> setPerfDebugEnabled(ctx.getSource(), true)))
                                .then(ClientCommandManager.literal("disable")
                                        .executes(ctx -> setPerfDebugEnabled(ctx.getSource(), false)))
                                .then(ClientCommandManager.literal("reset")
                                        .executes(ctx -> resetPerfDebug(ctx.getSource()))))
                        .then(ClientCommandManager.literal("debugentity")
                                .executes(ctx -> sendRemoteTargetDebug(ctx.getSource())))
                        .then(ClientCommandManager.literal("debugtarget")
                                .executes(ctx -> sendRemoteTargetDebug(ctx.getSource())))
                        .then(ClientCommandManager.literal("config")
                                .executes(ctx -> sendConfigStatus(ctx.getSource()))
                                .then(ClientCommandManager.literal("show")
                                        .executes(ctx -> sendConfigStatus(ctx.getSource())))
                                .then(ClientCommandManager.literal("path")
                                        .executes(ctx -> sendConfigPath(ctx.getSource())))
                                .then(ClientCommandManager.literal("reload")
                                        .executes(ctx -> reloadConfig(ctx.getSource())))
                                .then(ClientCommandManager.literal("reset")
                                        .executes(ctx -> resetConfig(ctx.getSource()))))

                        .then(ClientCommandManager.literal("nickname")
                                .executes(ctx -> sendNicknameStatus(ctx.getSource()))
                                .then(ClientCommandManager.literal("clear")
                                        .executes(ctx -> clearNickname(ctx.getSource())))
                                .then(ClientCommandManager.argument("nickname", StringArgumentType.greedyString())
                                        .executes(ctx -> setNickname(ctx.getSource(), StringArgumentType.getString(ctx, "nickname")))))
                        .then(ClientCommandManager.literal("clear")
                                .executes(ctx -> {
                                    // The chat clear runs in this order: clear the local disguise,
                                    // clear the visual preview, then send a clear to the server.
                                    // The success message is sent without checking whether a
                                    // disguise existed.
                                    PocketMorph.DISGUISE_STATE.describe();
                                    PocketMorph.DISGUISE_STATE.clear();
                                    PocketMorph.VISUAL_PREVIEW_STATE.clear();
                                    ClientDisguiseSyncManager.syncLocalDisguiseClear(ctx.getSource().getClient());
                                    ctx.getSource().sendFeedback(class_2561.method_43470("[PocketMorph] Transformation cleared."));
                                    return 1;
                                }))
                        .then(ClientCommandManager.argument("target", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> CobblemonSpeciesResolver.suggestTarget(builder))
                                .executes(ctx -> {
                                    // The target is a greedy string, so everything after
                                    // "/disguise " arrives as one value. For example "pikachu
                                    // shiny" is handed whole to the resolver, which splits it into
                                    // species and properties.
                                    String target = StringArgumentType.getString(ctx, "target");
                                    return handleDisguiseSetCombined(ctx.getSource(), target);
                                }))
        );
    }

    /**
     * Routes the chat command into the shared apply path with "command" as the source label, using
     * the source's player and sendFeedback as the message sink.
     */
    private static int handleDisguiseSetCombined(FabricClientCommandSource source, String targetInput) {
        return applyDisguiseTarget(source.getClient(), source.getPlayer(), source::sendFeedback, targetInput, "command");
    }

    /**
     * Passing a null custom display name makes applyDisguise skip the nickname step, so any
     * nickname already stored on the disguise state is left as it is.
     */
    static int applyDisguiseTarget(
            class_310 client,
            class_1657 player,
            Consumer<class_2561> feedback,
            String targetInput,
            String sourceName
    ) {
        return applyDisguiseTarget(client, player, feedback, targetInput, sourceName, null);
    }

    /**
     * Trims and parses the raw text, then hands the parsed species and properties to
     * applyDisguise. Every failure returns 0 and sends feedback before any disguise state is
     * changed.
     */
    static int applyDisguiseTarget(
            class_310 client,
            class_1657 player,
            Consumer<class_2561> feedback,
            String targetInput,
            String sourceName,
            @Nullable String customDisplayName
    ) {
        // A null feedback becomes a no-op consumer, so every later step can call accept without a
        // null check; the same pattern is used in each GUI entry point below.
        Consumer<class_2561> safeFeedback = feedback == null ? message -> { } : feedback;
        if (client == null) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Cannot transform right now."));
            return 0;
        }

        // A null or whitespace-only input becomes "", which fails the isEmpty check and asks the
        // player to enter a Pokémon.
        String target = targetInput == null ? "" : targetInput.trim();
        if (target.isEmpty()) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Enter a Pokémon first."));
            return 0;
        }

        // An empty Optional means the resolver found no species in the text. The rejection is
        // logged with the source label so the origin of bad input is visible in the log.
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        if (parsed.isEmpty()) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Unknown Pokémon: " + target));
            PocketMorph.LOGGER.warn("[{}] rejected unknown disguise target '{}' from {}", "PocketMorph", target, sourceName);
            return 0;
        }

        return applyDisguise(client, player, safeFeedback, parsed.get().species(), parsed.get().properties(), sourceName, customDisplayName);
    }

    /**
     * The gates run in a fixed order: Cobblemon loaded, species known, properties valid, dex
     * requirement met, scale allowed. Each failure returns 0 before DISGUISE_STATE is touched, so
     * a rejected request leaves the current disguise and its nickname in place. After capabilities
     * are resolved, the state, the preview, the convergence controller and the server are updated
     * in that order.
     */
    private static int applyDisguise(
            class_310 client,
            class_1657 player,
            Consumer<class_2561> feedback,
            String speciesInput,
            String properties,
            String sourceName,
            @Nullable String customDisplayName
    ) {
        if (!CobblemonSpeciesResolver.isCobblemonLoaded()) {
            feedback.accept(class_2561.method_43470("[PocketMorph] Cobblemon is not loaded."));
            return 0;
        }

        // The species is normalized once here, and the normalized value (resolved.get()) is what
        // every later step and the stored state use, not the raw input.
        Optional<String> resolved = CobblemonSpeciesResolver.normalizeSpecies(speciesInput);
        if (resolved.isEmpty()) {
            feedback.accept(class_2561.method_43470("[PocketMorph] Unknown Pokémon: " + speciesInput));
            PocketMorph.LOGGER.warn("[{}] rejected unknown species '{}' from {}", "PocketMorph", speciesInput, sourceName);
            return 0;
        }

        // The validator returns both a verdict and normalized properties. Later steps use only
        // normalizedProperties, so the stored state holds the normalized form.
        CobblemonPropertiesResolver.ValidationResult propertyCheck = CobblemonPropertiesResolver.validate(resolved.get(), properties);
        if (!propertyCheck.valid()) {
            feedback.accept(class_2561.method_43470("[PocketMorph] Invalid options: " + propertyCheck.detail()));
            PocketMorph.LOGGER.warn(
                    "[{}] rejected invalid properties '{}' for species '{}' from {}: {}",
                    "PocketMorph",
                    properties,
                    resolved.get(),
                    sourceName,
                    propertyCheck.detail()
            );
            return 0;
        }

        // When the player's method_7337 is true, that is passed to the dex gate as the bypass
        // flag. A null player always gets false.
        boolean allowCreativeDexBypass = player != null && player.method_7337();
        CobblemonPokedexResolver.GateResult dexGate = CobblemonPokedexResolver.canUseSpecies(
                resolved.get(),
                propertyCheck.normalizedProperties(),
                PocketMorphConfig.getEffectiveServerTransformations(),
                allowCreativeDexBypass
        );
        // The gate was checked against the effective server transformation rules, while the log
        // line reports dexRequirement from getServer(); the two can differ when effective rules
        // come from elsewhere.
        if (!dexGate.allowed()) {
            feedback.accept(class_2561.method_43470("[PocketMorph] " + dexGate.detail()));
            PocketMorph.LOGGER.info(
                    "[{}] disguise blocked by dex requirement; source={}, species={}, properties={}, mode={}, detail={}",
                    "PocketMorph",
                    sourceName,
                    resolved.get(),
                    propertyCheck.normalizedProperties(),
                    PocketMorphConfig.getServer().transformations.dexRequirement,
                    dexGate.detail()
            );
            return 0;
        }

        // The requested scale is taken from the normalized properties. validateRequestedScale
        // returns null when the scale is acceptable under the effective rules, and otherwise a
        // reason that is shown to the player and logged.
        ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(propertyCheck.normalizedProperties());
        String scaleValidationFailure = PocketMorphConfig.validateRequestedScale(
                resolvedProperties.scale(),
                PocketMorphConfig.getEffectiveServerTransformations()
        );
        if (scaleValidationFailure != null) {
            feedback.accept(class_2561.method_43470("[PocketMorph] Invalid scale: " + scaleValidationFailure));
            PocketMorph.LOGGER.warn(
                    "[{}] rejected scale property for species '{}' from {}: {}",
                    "PocketMorph",
                    resolved.get(),
                    sourceName,
                    scaleValidationFailure
            );
            return 0;
        }

        // Capabilities are resolved against the current client world field_1687 using the
        // normalized species and properties. Their flags and base stats are copied field by field
        // into the disguise state below.
        CobblemonCapabilityResolver.CapabilityResult capabilityResult = CobblemonCapabilityResolver.resolve(
                resolved.get(),
                propertyCheck.normalizedProperties(),
                client.field_1687
        );

        // The stored owner is the player's method_5667 id, or null when no player was passed in,
        // for example from a GUI call without one.
        PocketMorph.DISGUISE_STATE.setDisguise(
                player != null ? player.method_5667() : null,
                resolved.get(),
                propertyCheck.normalizedProperties(),
                capabilityResult.canFly(),
                capabilityResult.canBreatheUnderwater(),
                capabilityResult.canResistFire(),
                capabilityResult.canUseGroundedLandSpeedBoost(),
                capabilityResult.canUseGroundTypeMiningHaste(),
                capabilityResult.baseSpeed(),
                capabilityResult.baseAttack(),
                capabilityResult.resolved()
        );

        // A null custom name leaves the existing nickname alone. A blank one clears it, and any
        // other value is stored trimmed, so "  Sparky " is saved as "Sparky".
        if (customDisplayName != null) {
            String nickname = customDisplayName.trim();
            if (nickname.isBlank()) {
                PocketMorph.DISGUISE_STATE.clearCustomDisplayName();
            } else {
                PocketMorph.DISGUISE_STATE.setCustomDisplayName(nickname);
            }
        }
        // The preview is refreshed first so the new species and properties are rendered. The
        // convergence controller is armed with a tag such as "local-transform:command". The server
        // sync comes last so it carries the fully updated state.
        refreshPreviewState(client);
        LocalTransformationConvergenceController.arm(client, "local-transform:" + sourceName);
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(client);


        // The feedback uses the trimmed custom name when one was given; otherwise it falls back to
        // the prettified species id.
        String displayName = customDisplayName != null && !customDisplayName.trim().isBlank()
                ? customDisplayName.trim()
                : prettifySpeciesName(resolved.get());
        feedback.accept(class_2561.method_43470("[PocketMorph] Transformed into " + displayName + "."));
        PocketMorph.LOGGER.info(
                "[{}] disguise accepted from {}; state={}, propertyMode={}, capabilities={}",
                "PocketMorph",
                sourceName,
                PocketMorph.DISGUISE_STATE.describe(),
                propertyCheck.mode(),
                capabilityResult.describe()
        );
        return 1;
    }

    /**
     * Turns a namespaced id into a title-cased name. For "cobblemon:mr_mime" the part after the
     * colon is "mr_mime", the separators become spaces giving "mr mime", and the result is "Mr
     * Mime". A trailing colon such as "abc:" keeps the whole string. Input made only of
     * separators, such as "__", yields an empty builder, so the trimmed original is returned.
     */
    private static String prettifySpeciesName(String species) {
        if (species == null || species.isBlank()) {
            return "Pokémon";
        }

        String clean = species.trim();
        int colon = clean.indexOf(':');
        // The prefix is dropped only when at least one character follows the colon; "abc:" is left
        // as it is rather than becoming "".
        if (colon >= 0 && colon + 1 < clean.length()) {
            clean = clean.substring(colon + 1);
        }

        clean = clean.replace('_', ' ').replace('-', ' ');
        StringBuilder out = new StringBuilder();
        for (String part : clean.split("\\s+")) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            // Only the first letter of each word is upper-cased and the rest are lower-cased with
            // Locale.ROOT, so "PIKACHU" becomes "Pikachu" whatever the default locale.
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.isEmpty() ? species.trim() : out.toString();
    }


    /**
     * The command path queues the open instead of opening at once, so the screen appears when the
     * next END_CLIENT_TICK runs handleQueuedGuiOpen. It fails only when there is no client or no
     * player.
     */
    static int openGui(FabricClientCommandSource source) {
        var client = source.getClient();
        if (client == null || source.getPlayer() == null) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Cannot open the GUI right now."));
            return 0;
        }

        queueOpenGui(client, "command");
        return 1;
    }

    /**
     * Opens right away; the hotkey loop uses this after its own screen and timing checks have
     * passed.
     */
    static void openGui(class_310 client) {
        openGuiNow(client);
    }

    /**
     * A null or blank source label is stored as "unknown", so the log line and handleQueuedGuiOpen
     * always have a label to print.
     */
    private static void queueOpenGui(class_310 client, String sourceName) {
        if (client == null) {
            return;
        }

        guiOpenQueued = true;
        guiOpenQueuedSource = sourceName == null || sourceName.isBlank() ? "unknown" : sourceName;
        PocketMorph.LOGGER.debug("[{}] PocketMorph GUI open queued from {}", "PocketMorph", guiOpenQueuedSource);
    }

    /**
     * When the player is missing, the flag stays set and the open is retried on every following
     * tick until a player exists.
     */
    private static void handleQueuedGuiOpen(class_310 client) {
        if (!guiOpenQueued) {
            return;
        }

        if (client == null || client.field_1724 == null) {
            return;
        }

        String sourceName = guiOpenQueuedSource == null || guiOpenQueuedSource.isBlank()
                ? "unknown"
                : guiOpenQueuedSource;

        // The flag and label are cleared before the screen opens, so the open cannot run again on
        // the next tick even if the screen change leads to further queueing.
        guiOpenQueued = false;
        guiOpenQueuedSource = "";
        openGuiNow(client);
        PocketMorph.LOGGER.debug("[{}] PocketMorph GUI opened from deferred {} request", "PocketMorph", sourceName);
    }

    /**
     * The screen currently shown (field_1755, possibly null) is passed to the new GUI screen,
     * which can then use it as its parent.
     */
    private static void openGuiNow(class_310 client) {
        if (client == null) {
            return;
        }

        client.method_1507(new PocketMorphGuiScreen(client.field_1755));
    }

    /**
     * GUI counterpart of "/disguise clear". Besides clearing the disguise and the preview, it also
     * clears the convergence controller with the tag "local-clear-gui" before syncing the clear to
     * the server.
     */
    static int clearDisguiseFromGui(class_310 client, Consumer<class_2561> feedback) {
        Consumer<class_2561> safeFeedback = feedback == null ? message -> { } : feedback;
        if (client == null) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Cannot clear transform right now."));
            return 0;
        }

        PocketMorph.DISGUISE_STATE.describe();
        PocketMorph.DISGUISE_STATE.clear();
        PocketMorph.VISUAL_PREVIEW_STATE.clear();
        LocalTransformationConvergenceController.clear("local-clear-gui");
        ClientDisguiseSyncManager.syncLocalDisguiseClear(client);
        safeFeedback.accept(class_2561.method_43470("[PocketMorph] Transformation cleared."));
        return 1;
    }

    /**
     * With no active disguise, the preview is cleared and 0 is returned. Otherwise the preview is
     * refreshed, convergence is armed and the server is synced. The result is 1 only if the
     * preview reports ready afterwards, even though "Preview rebuilt." is always sent.
     */
    static int rebuildPreviewFromGui(class_310 client, Consumer<class_2561> feedback) {
        Consumer<class_2561> safeFeedback = feedback == null ? message -> { } : feedback;
        if (client == null) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Cannot rebuild preview right now."));
            return 0;
        }

        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            PocketMorph.VISUAL_PREVIEW_STATE.clear();
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] No active transform."));
            return 0;
        }

        refreshPreviewState(client);
        LocalTransformationConvergenceController.arm(client, "manual-preview-rebuild-gui");
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(client);
        safeFeedback.accept(class_2561.method_43470("[PocketMorph] Preview rebuilt."));
        return PocketMorph.VISUAL_PREVIEW_STATE.ready() ? 1 : 0;
    }

    /**
     * Sends the GUI's battler action with the current species and properties; a throw from send is
     * reported through feedback and returns 0.
     */
    static int requestSelfBattlerDebugFromGui(class_310 client, String action, Consumer<class_2561> feedback) {
        Consumer<class_2561> safeFeedback = feedback == null ? message -> { } : feedback;
        if (client == null || client.field_1724 == null) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Cannot use battler action right now."));
            return 0;
        }

        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        String properties = PocketMorph.DISGUISE_STATE.getProperties();
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerDebugRequestPayload(action, species, properties));
            return 1;
        } catch (Throwable ignored) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Battler action failed."));
            return 0;
        }
    }

    /**
     * Returns 1 when the request reached send. Failure messages for this path come from
     * sendSelfBattlerItemRequest, which writes them to the player directly.
     */
    static int requestSelfBattlerItemFromGui(class_310 client, String action, Consumer<class_2561> feedback) {
        boolean sent = sendSelfBattlerItemRequest(client, action, "GUI");
        return sent ? 1 : 0;
    }

    private static boolean isQuietSelfBattlerItemGuiAction(String action) {
        if (action == null) {
            return false;
        }
        String lower = action.toLowerCase(Locale.ROOT);
        return lower.equals("use")
                || lower.equals("useitem")
                || lower.equals("use-item")
                || lower.equals("interact")
                || lower.equals("right-click")
                || lower.equals("rightclick");
    }

    /**
     * The camera controller flips its stored default and returns the new value, which is echoed as
     * ON or OFF.
     */
    static int toggleBattleCameraDefaultFromGui(class_310 client, Consumer<class_2561> feedback) {
        Consumer<class_2561> safeFeedback = feedback == null ? message -> { } : feedback;
        if (client == null || client.field_1724 == null) {
            safeFeedback.accept(class_2561.method_43470("[PocketMorph] Cannot change battle camera right now."));
            return 0;
        }

        boolean enabled = SelfBattlerBattleCameraController.toggleDefaultFromGui(client);
        safeFeedback.accept(class_2561.method_43470("[PocketMorph] Battle camera default: " + (enabled ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Reports "default" when the disguise has no custom name, or a null or blank one; with no
     * active disguise it returns 0.
     */
    private static int sendNicknameStatus(FabricClientCommandSource source) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] No active transform."));
            return 0;
        }

        String nickname = PocketMorph.DISGUISE_STATE.getCustomDisplayName();
        if (nickname == null || nickname.isBlank()) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Nickname: default."));
        } else {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Nickname: " + nickname));
        }
        return 1;
    }

    /**
     * A nickname needs an active disguise. Input that is empty after trimming is treated as a
     * clear request, so "/disguise nickname    " reaches the same path as "nickname clear".
     */
    private static int setNickname(FabricClientCommandSource source, String nicknameInput) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Transform before setting a nickname."));
            return 0;
        }

        String nickname = nicknameInput == null ? "" : nicknameInput.trim();
        if (nickname.isEmpty()) {
            return clearNickname(source);
        }

        // The nickname is stored trimmed and then synced right away, so the server sees it without
        // a new transform.
        PocketMorph.DISGUISE_STATE.setCustomDisplayName(nickname);
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Nickname set: " + nickname));
        PocketMorph.LOGGER.info("[{}] disguise nickname set: {}", "PocketMorph", nickname);
        return 1;
    }

    /**
     * Clears the nickname and syncs; it fails only when there is no active disguise at all, not
     * when no nickname was set.
     */
    private static int clearNickname(FabricClientCommandSource source) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] No active nickname."));
            return 0;
        }

        PocketMorph.DISGUISE_STATE.clearCustomDisplayName();
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Nickname cleared."));
        PocketMorph.LOGGER.info("[{}] disguise nickname cleared", "PocketMorph");
        return 1;
    }

    /**
     * Always prints the state, but returns 1 only when a disguise is active, so a command chained
     * on the result can tell the two cases apart.
     */
    private static int sendStatus(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Current transform: " + PocketMorph.DISGUISE_STATE.describe()));
        PocketMorph.LOGGER.info("[{}] /disguise status executed; state={}", "PocketMorph", PocketMorph.DISGUISE_STATE.describeDetailed());
        return PocketMorph.DISGUISE_STATE.hasDisguise() ? 1 : 0;
    }

    /**
     * Prints three views of the config: the effective server rules, the locally loaded common
     * config and the client config.
     */
    private static int sendConfigStatus(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("[PocketMorph] effective server rules: " + PocketMorphConfig.describeEffectiveServerTransformations()));
        source.sendFeedback(class_2561.method_43470("[PocketMorph] local common config: " + PocketMorphConfig.describeServer()));
        source.sendFeedback(class_2561.method_43470("[PocketMorph] client config: " + PocketMorphConfig.describeClient()));
        return 1;
    }

    private static int sendConfigPath(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Server config: " + PocketMorphConfig.getServerPath().toAbsolutePath()));
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Client config: " + PocketMorphConfig.getClientPath().toAbsolutePath()));
        return 1;
    }

    /**
     * Both configs are reloaded and the disguise is re-synced even when one reload fails. The
     * result is 1 only when both succeeded; otherwise the message notes that defaults were
     * restored.
     */
    private static int reloadConfig(FabricClientCommandSource source) {
        boolean serverOk = PocketMorphConfig.reloadCommon();
        boolean clientOk = PocketMorphConfig.reloadClient();
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Config reload " + ((serverOk && clientOk) ? "complete." : "complete; defaults restored where needed.")));
        return serverOk && clientOk ? 1 : 0;
    }

    /**
     * Resets both config files to defaults, then re-syncs the current disguise so the server is
     * informed after the reset.
     */
    private static int resetConfig(FabricClientCommandSource source) {
        PocketMorphConfig.resetCommonToDefaults();
        PocketMorphConfig.resetClientToDefaults();
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Config reset to defaults."));
        return 1;
    }

    /**
     * Command version of rebuildPreviewFromGui; the convergence tag
     * "manual-preview-rebuild-command" tells the two callers apart in debug output.
     */
    private static int rebuildPreview(FabricClientCommandSource source) {
        if (!PocketMorph.DISGUISE_STATE.hasDisguise()) {
            PocketMorph.VISUAL_PREVIEW_STATE.clear();
            source.sendFeedback(class_2561.method_43470("[PocketMorph] No active transform."));
            return 0;
        }

        refreshPreviewState(source.getClient());
        LocalTransformationConvergenceController.arm(source.getClient(), "manual-preview-rebuild-command");
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Preview rebuilt."));
        return PocketMorph.VISUAL_PREVIEW_STATE.ready() ? 1 : 0;
    }

    /**
     * Re-checks the stored disguise against the effective rules. Clears it without a server
     * message when the species is blank or no longer resolves. Clears it and also sends a clear to
     * the server when the properties are invalid or the scale is rejected. A failed dex gate is
     * only logged and the disguise is kept.
     */
    public static void revalidateLocalDisguiseAgainstEffectiveServerConfig(class_310 client) {
        if (client == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return;
        }

        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        // A disguise flag with a blank species cannot be revalidated, so both the disguise and the
        // preview are dropped locally.
        if (species == null || species.isBlank()) {
            PocketMorph.DISGUISE_STATE.clear();
            PocketMorph.VISUAL_PREVIEW_STATE.clear();
            return;
        }

        Optional<String> normalized = CobblemonSpeciesResolver.normalizeSpecies(species);
        if (normalized.isEmpty()) {
            PocketMorph.LOGGER.warn("[{}] cleared local disguise after authoritative server sync because species '{}' is no longer valid", "PocketMorph", species);
            PocketMorph.DISGUISE_STATE.clear();
            PocketMorph.VISUAL_PREVIEW_STATE.clear();
            return;
        }

        String normalizedSpecies = normalized.get();
        // Validation runs on the normalized species with the properties that are currently stored;
        // normalizedProperties is then used for both the dex gate and the scale check.
        CobblemonPropertiesResolver.ValidationResult propertyCheck = CobblemonPropertiesResolver.validate(normalizedSpecies, PocketMorph.DISGUISE_STATE.getProperties());
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        boolean allowCreativeDexBypass = client.field_1724 != null && client.field_1724.method_7337();
        CobblemonPokedexResolver.GateResult dexGate = CobblemonPokedexResolver.canUseSpecies(
                normalizedSpecies,
                propertyCheck.normalizedProperties(),
                effective,
                allowCreativeDexBypass
        );
        String scaleValidationFailure = PocketMorphConfig.validateRequestedScale(
                ResolvedDisguiseProperties.from(propertyCheck.normalizedProperties()).scale(),
                effective
        );

        // The property failure takes priority in the log detail; the scale reason is logged only
        // when the properties themselves passed.
        if (!propertyCheck.valid() || scaleValidationFailure != null) {
            PocketMorph.LOGGER.info(
                    "[{}] cleared local disguise after authoritative server sync; species={}, detail={}",
                    "PocketMorph",
                    normalizedSpecies,
                    !propertyCheck.valid() ? propertyCheck.detail() : scaleValidationFailure
            );
            PocketMorph.DISGUISE_STATE.clear();
            PocketMorph.VISUAL_PREVIEW_STATE.clear();
            ClientDisguiseSyncManager.syncLocalDisguiseClear(client);
            return;
        }
        // A failed dex gate is reported at info level and does not remove the disguise.
        if (!dexGate.allowed()) {
            PocketMorph.LOGGER.info(
                    "[{}] keeping active local disguise after authoritative server sync despite dex gate: species={}, detail={}",
                    "PocketMorph",
                    normalizedSpecies,
                    dexGate.detail()
            );
        }
    }

    /**
     * Each probe command below follows the same pattern: call the visual-transform helper, then
     * send the resulting line to chat and to the log.
     */
    private static int sendHeldItemOrientationProbeStatus(FabricClientCommandSource source) {
        String detail = PocketMorphHeldItemVisualTransform.describeCharizardHeldItemOrientationProbeDebug();
        String line = "[PocketMorph] held item orientation probe: " + detail;
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    /**
     * The mode string comes from the literal chosen in the command tree. The helper returns the
     * mode actually applied, and that value is the one echoed.
     */
    private static int setHeldItemOrientationProbe(FabricClientCommandSource source, String mode) {
        String applied = PocketMorphHeldItemVisualTransform.setCharizardHeldItemOrientationProbeMode(mode);
        String line = "[PocketMorph] held item orientation probe mode set to " + applied
                + ". Recheck base/Mega Charizard immediately; use /disguise debug to log the active mode.";
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    /**
     * Advances to the next orientation mode in the helper's own sequence and reports the mode it
     * landed on.
     */
    private static int cycleHeldItemOrientationProbe(FabricClientCommandSource source) {
        String applied = PocketMorphHeldItemVisualTransform.cycleCharizardHeldItemOrientationProbeMode();
        String line = "[PocketMorph] held item orientation probe mode cycled to " + applied
                + ". Recheck the held item; repeat /disguise debughelditem cycle to try the next mode.";
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    private static int sendRayquazaHeldItemOffsetProbeStatus(FabricClientCommandSource source) {
        String detail = PocketMorphHeldItemVisualTransform.describeRayquazaHeldItemOffsetProbeDebug();
        String line = "[PocketMorph] Rayquaza held item offset probe: " + detail;
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    /**
     * Takes one of the literals "auto", "mouth" or "none" from the rayquaza branch and echoes the
     * mode the helper applied.
     */
    private static int setRayquazaHeldItemOffsetProbe(FabricClientCommandSource source, String mode) {
        String applied = PocketMorphHeldItemVisualTransform.setRayquazaHeldItemOffsetProbeMode(mode);
        String line = "[PocketMorph] Rayquaza mouth item offset mode set to " + applied
                + ". Recheck Rayquaza immediately; use /disguise debug to log the active offset mode.";
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    private static int cycleRayquazaHeldItemOffsetProbe(FabricClientCommandSource source) {
        String applied = PocketMorphHeldItemVisualTransform.cycleRayquazaHeldItemOffsetProbeMode();
        String line = "[PocketMorph] Rayquaza mouth item offset mode cycled to " + applied
                + ". Recheck the held item; repeat /disguise debughelditem rayquaza cycle to try the next offset.";
        source.sendFeedback(class_2561.method_43470(line));
        PocketMorph.LOGGER.info(line);
        return 1;
    }

    /**
     * Refreshes the preview and syncs first, so the report reflects the current state. With a
     * player present, it requests debug snapshots, passing the player's field_6012 and 120, and
     * asks for the renderable entity using the current tick delta. The debug lines are then built
     * and sent.
     */
    private static int sendDebug(FabricClientCommandSource source) {
        refreshPreviewState(source.getClient());
        ClientDisguiseSyncManager.syncLocalDisguiseToServer(source.getClient());
        if (source.getClient() != null && source.getClient().field_1724 != null) {
            SurrogateDisguiseController.INSTANCE.requestDebugSnapshots(source.getClient().field_1724.field_6012, 120);
            float tickDelta = source.getClient().method_60646().method_60637(true);
            SurrogateDisguiseController.INSTANCE.getRenderableEntity(source.getClient().field_1724, tickDelta);
        }
        for (String line : PreviewDebugUtil.buildLines()) {
            source.sendFeedback(class_2561.method_43470(line));
        }
        return 1;
    }

    /**
     * Sleep, session and ride reports each build their lines elsewhere and send every line to both
     * chat and the log.
     */
    private static int sendSleepDebug(FabricClientCommandSource source) {
        for (String line : PreviewDebugUtil.buildSleepLines(source.getClient())) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }
        return 1;
    }

    private static int sendSessionDebug(FabricClientCommandSource source) {
        for (String line : ClientDisguiseSyncManager.buildSessionDebugLines(source.getClient())) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }
        return 1;
    }

    private static int sendRideDebug(FabricClientCommandSource source) {
        for (String line : TransformedPlayerRideRenderManager.buildRideDebugLines()) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }
        return 1;
    }

    private static int sendSelfBattlerDebug(FabricClientCommandSource source, String action) {
        if (source == null || source.getClient() == null || source.getClient().field_1724 == null) {
            if (source != null) {
                source.sendFeedback(class_2561.method_43470("[PocketMorph] Cannot run battler debug right now."));
            }
            return 0;
        }

        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        String properties = PocketMorph.DISGUISE_STATE.getProperties();
        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerDebugRequestPayload(action, species, properties));
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Battler debug requested."));
            return 1;
        } catch (Throwable ignored) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Battler debug request failed."));
            PocketMorph.LOGGER.info(
                    "[{}] battler debug fallback: hasDisguise={} species={} properties={}",
                    "PocketMorph",
                    PocketMorph.DISGUISE_STATE.hasDisguise(),
                    (species == null || species.isBlank()) ? "<none>" : species,
                    (properties == null || properties.isBlank()) ? "<none>" : properties
            );

            if (species != null && !species.isBlank()) {
                SelfBattlerManager.BattleIdentity identity = SelfBattlerManager.buildBattleIdentity(species, properties);
                PocketMorph.LOGGER.info(
                        "[{}] battler debug fallback identity: key={} functionalTokens={} ignoredVisualTokens={} ignoredOtherTokens={}",
                        "PocketMorph",
                        identity.key(),
                        identity.functionalTokens(),
                        identity.ignoredVisualTokens(),
                        identity.ignoredOtherTokens()
                );
            }

            return 0;
        }
    }

    /**
     * The local first-person camera lines and the convergence lines are always printed. The server
     * half is requested only when method_1562 is non-null; otherwise the player is told it is
     * unavailable because the client is not connected.
     */
    private static int sendCameraDebug(FabricClientCommandSource source) {
        for (String line : MorphCameraResolver.buildFirstPersonCameraDebugLines(source.getClient())) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }

        for (String line : LocalTransformationConvergenceController.buildDebugLines()) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }

        if (source.getClient() != null && source.getClient().method_1562() != null) {
            ClientPlayNetworking.send(new ModPayloads.CameraDebugRequestPayload());
        } else {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] camera server/throw debug unavailable: not connected"));
        }
        return 1;
    }

    /**
     * Item actions come from fixed literals; "clearheld" arrives as "clear-held" and "useitem" as
     * "use". A missing client or player is reported here before the request helper runs.
     */
    private static int sendSelfBattlerItem(FabricClientCommandSource source, String action) {
        if (source == null || source.getClient() == null || source.getClient().field_1724 == null) {
            if (source != null) {
                source.sendFeedback(class_2561.method_43470("[PocketMorph] Cannot use battler item action right now."));
            }
            return 0;
        }

        boolean sent = sendSelfBattlerItemRequest(source.getClient(), action, "command");
        return sent ? 1 : 0;
    }

    /**
     * Bare "debugselector" uses the filter "can_fly" without a list. "debugselector <word>" uses
     * that word, and adding "list" also requests the list. A null or empty report returns 0.
     */
    private static int sendSelectorDebug(FabricClientCommandSource source, String filter, boolean includeList) {
        List<String> lines = PocketMorphGuiScreen.buildSelectorFilterDebugReport(filter, includeList);
        if (lines == null || lines.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] selector debug unavailable."));
            return 0;
        }

        for (String line : lines) {
            source.sendFeedback(class_2561.method_43470(line));
        }
        return 1;
    }

    /**
     * The header line is sent before the player check, so a failed run still shows "Lava debug:"
     * followed by the reason.
     */
    private static int sendLavaDebug(FabricClientCommandSource source) {
        class_746 player = source.getPlayer();
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Lava debug:"));

        if (player == null) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Cannot run lava debug right now."));
            return 0;
        }

        class_243 velocity = player.method_18798();
        // Horizontal speed ignores the vertical part: a velocity of x=0.3, z=0.4 gives
        // sqrt(0.09+0.16)=0.5, printed as h=0.5000 with the Locale.ROOT format.
        double hSpeed = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
        boolean hasDisguise = PocketMorph.DISGUISE_STATE.hasDisguise();
        source.sendFeedback(class_2561.method_43470("[PocketMorph] lava client state: hasDisguise=" + hasDisguise
                + " disguise=" + PocketMorph.DISGUISE_STATE.describeDetailed()
                + " previewReady=" + PocketMorph.VISUAL_PREVIEW_STATE.ready()));
        source.sendFeedback(class_2561.method_43470("[PocketMorph] lava client environment: inLava=" + player.method_5771()
                + " touchingWater=" + player.method_5799()
                + " submergedWater=" + player.method_5869()
                + " hasVehicle=" + player.method_5765()
                + " spectator=" + player.method_7325()
                + " sneaking=" + player.method_5715()));
        source.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                "[PocketMorph] lava client velocity: x=%.4f y=%.4f z=%.4f h=%.4f",
                velocity.field_1352,
                velocity.field_1351,
                velocity.field_1350,
                hSpeed)));
        source.sendFeedback(class_2561.method_43470(ClientFireTypeLavaMovementController.buildClientDebugLine(player)));
        source.sendFeedback(class_2561.method_43470("[PocketMorph] lava effective server rules: enabled="
                + PocketMorphConfig.isEffectiveLavaSwimEnabled()
                + " multiplier=" + PocketMorphConfig.getEffectiveLavaSwimMultiplier()
                + " controller=client-input-driven"));

        // The client-side report is complete before the server request; only a throw from send
        // makes the method return 0.
        try {
            ClientPlayNetworking.send(new ModPayloads.LavaDebugRequestPayload());
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Lava server debug requested."));
            return 1;
        } catch (Throwable ignored) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Lava server debug request failed."));
            return 0;
        }
    }

    private static int sendPerfDebug(FabricClientCommandSource source) {
        for (String line : PerfDebugProfiler.buildDebugLines()) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }
        return 1;
    }

    /**
     * The message says "enabled and reset", matching what the profiler does when enabled, while
     * disabling reports only "disabled".
     */
    private static int setPerfDebugEnabled(FabricClientCommandSource source, boolean enabled) {
        PerfDebugProfiler.setEnabled(enabled);
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Performance profiling " + (enabled ? "enabled and reset." : "disabled.")));
        PocketMorph.LOGGER.info("[{}] perf debug profiling {}", "PocketMorph", enabled ? "enabled" : "disabled");
        return 1;
    }

    /**
     * Only the counters are cleared; the enabled flag stays as it is, and the message tells the
     * player how to start profiling when it is off.
     */
    private static int resetPerfDebug(FabricClientCommandSource source) {
        PerfDebugProfiler.reset();
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Perf counters reset. Profiling is "
                + (PerfDebugProfiler.isEnabled() ? "enabled." : "disabled; use /disguise debugperf enable to start.")));
        PocketMorph.LOGGER.info("[{}] perf debug counters reset; enabled={}", "PocketMorph", PerfDebugProfiler.isEnabled());
        return 1;
    }

    private static int resetRideDebug(FabricClientCommandSource source) {
        TransformedPlayerRideRenderManager.resetDebugCounters();
        source.sendFeedback(class_2561.method_43470("[PocketMorph] Ride counters reset."));
        PocketMorph.LOGGER.info("[{}] ride debug counters reset", "PocketMorph");
        return 1;
    }

    /**
     * The crosshair target (field_1765) must be a class_3966 hit whose entity is a class_742
     * player other than the local player, compared by method_5667. Each failed step explains what
     * to change, and a self-target is pointed to /disguise debug.
     */
    private static int sendRemoteTargetDebug(FabricClientCommandSource source) {
        if (source.getClient() == null || source.getClient().field_1724 == null) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Cannot run debug right now."));
            return 0;
        }

        if (!(source.getClient().field_1765 instanceof class_3966 hitResult)) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Look at a transformed player and try again."));
            return 0;
        }

        if (!(hitResult.method_17782() instanceof class_742 targetPlayer)) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Target is not a player."));
            return 0;
        }

        if (targetPlayer.method_5667().equals(source.getClient().field_1724.method_5667())) {
            source.sendFeedback(class_2561.method_43470("[PocketMorph] Target is you; use /disguise debug."));
            return 0;
        }

        for (String line : PreviewDebugUtil.buildRemoteLines(targetPlayer)) {
            source.sendFeedback(class_2561.method_43470(line));
            PocketMorph.LOGGER.info(line);
        }
        return 1;
    }

    /**
     * Without a world or an active disguise, both state objects are marked not ready with the
     * reason "client world unavailable". When the active surrogate already matches the disguise,
     * it is reused. Only in the remaining case is a full surrogate refresh forced.
     */
    private static void refreshPreviewState(class_310 client) {
        if (client == null || client.field_1687 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                    PocketMorph.DISGUISE_STATE.getSpecies(),
                    PocketMorph.DISGUISE_STATE.getProperties(),
                    false,
                    "client world unavailable",
                    null
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(false, "client world unavailable");
            return;
        }

        // The expected key joins species and properties with "|" and treats null as "", so species
        // "pikachu" with properties "shiny" gives "pikachu|shiny", and with no properties it gives
        // "pikachu|".
        String expectedKey = (PocketMorph.DISGUISE_STATE.getSpecies() == null ? "" : PocketMorph.DISGUISE_STATE.getSpecies())
                + "|"
                + (PocketMorph.DISGUISE_STATE.getProperties() == null ? "" : PocketMorph.DISGUISE_STATE.getProperties());
        // String.valueOf turns a null active key into "null". That string has no "|" and so never
        // equals the expected key, which always falls through to forceRefresh.
        if (SurrogateDisguiseController.INSTANCE.getSurrogate() != null
                && expectedKey.equals(String.valueOf(SurrogateDisguiseController.INSTANCE.getActiveKey()))) {
            PocketMorph.VISUAL_PREVIEW_STATE.update(
                    PocketMorph.DISGUISE_STATE.getSpecies(),
                    PocketMorph.DISGUISE_STATE.getProperties(),
                    true,
                    "debug snapshot reused active surrogate",
                    SurrogateDisguiseController.INSTANCE.getSurrogate()
            );
            PocketMorph.DISGUISE_STATE.setPreviewState(true, "debug snapshot reused active surrogate");
            return;
        }

        // Reached when there is no surrogate or its key differs from the current disguise; the
        // refresh itself is left to the surrogate controller.
        SurrogateDisguiseController.INSTANCE.forceRefresh(client);
    }
}
