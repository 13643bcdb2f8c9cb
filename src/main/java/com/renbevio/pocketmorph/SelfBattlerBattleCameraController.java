/*
 * Runs a client-side camera mode that, while the local player's synced disguise state says a
 * self-battler is in battle, switches the perspective and anchors the camera on the matching
 * Pokémon entity. tick drives the lifecycle: it asks resolveAvailability each frame, auto-enables
 * when the config default is on and the Pokémon is not suppressed, and disables once availability
 * is lost. enable and disable share the static state: the saved perspective, the cached entity
 * lookup and the last state sent to the server. resolveBattleCamera turns the found entity's size
 * into an anchor point and distance. handleToggleHotkey and handleRawKeyPressed give manual
 * control, and a short time window stops one key press from toggling twice.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5498;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only battle camera controller for the self-battler Pokémon.
 */
public final class SelfBattlerBattleCameraController {
    /**
     * Half-size of the box, built around the player's bounds, that is scanned for the battling
     * Pokémon when the cached id no longer matches.
     */
    private static final double DEFAULT_SEARCH_RADIUS = 96.0D;
    /**
     * Minimum and maximum distance from the camera to the anchor; the two size factors below push
     * the distance out from the minimum.
     */
    private static final double MIN_CAMERA_DISTANCE = 3.10D;
    private static final double MAX_CAMERA_DISTANCE = 7.25D;
    private static final double HEIGHT_DISTANCE_FACTOR = 0.18D;
    private static final double WIDTH_DISTANCE_FACTOR = 0.70D;
    private static final double ANCHOR_HEIGHT_FACTOR = 0.68D;
    private static final double MIN_ANCHOR_HEIGHT = 0.65D;

    /**
     * Only enable sets this true and only disable clears it; the movement lock and
     * resolveBattleCamera do nothing while it is false.
     */
    private static boolean enabled = false;
    /**
     * Perspective read from field_1690 just before enable switches it, written back by disable;
     * null means there is nothing to restore.
     */
    @Nullable
    private static class_5498 savedPerspective = null;
    @Nullable
    private static UUID cachedPokemonUuid = null;
    /**
     * -1 means no entity is cached; any value is trusted only while cachedPokemonUuid still
     * matches and the entity re-checks against it.
     */
    private static int cachedEntityId = -1;
    /**
     * Keys of the last logged state and the last logged entity miss, so repeated identical events
     * log once.
     */
    private static String lastStateLogKey = "";
    private static String lastEntityMissLogKey = "";
    /**
     * The state last sent, or recorded, for the server, and when; these drive the two-second
     * resync and let disable send "inactive" even when the camera itself was already off.
     */
    private static boolean lastServerCameraState = false;
    private static long lastServerCameraStateSyncMs = 0L;
    private static long lastRawKeyToggleMs = 0L;
    @Nullable
    private static UUID manualDefaultSuppressPokemonUuid = null;

    private SelfBattlerBattleCameraController() {
    }

    public static void handleToggleHotkey(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // Turning off by hand: record the current Pokémon before calling disable, because disable
        // keeps the suppression only for the exact reason "manual-toggle".
        if (enabled) {
            BattleCameraAvailability availability = resolveAvailability(client);
            manualDefaultSuppressPokemonUuid = availability.available() ? availability.pokemonUuid() : null;
            disable(client, "manual-toggle", true);
            return;
        }

        BattleCameraAvailability availability = resolveAvailability(client);
        if (!availability.available()) {
            // Sends "inactive" even though nothing was enabled, so the server is not left
            // believing the camera is on.
            syncServerCameraState(client, false, null, "toggle-unavailable");
            client.field_1724.method_7353(
                    class_2561.method_43470("[PocketMorph] Battle camera unavailable: " + availability.reason()),
                    false
            );
            logStateOnce(
                    "toggle-unavailable|" + availability.reason(),
                    "self battler battle camera toggle unavailable: reason=" + availability.reason()
            );
            return;
        }

        // Enabling by hand lifts any earlier suppression.
        manualDefaultSuppressPokemonUuid = null;
        enable(client, availability, "manual-enable", true);
    }

    /**
     * Persists the GUI default toggle. If enabling it during a live self-battler battle, turn it on immediately.
     */
    public static boolean toggleDefaultFromGui(class_310 client) {
        // The value returned by the config call is taken as the new default state.
        boolean enabledByDefault = PocketMorphConfig.toggleSelfBattlerBattleCameraDefaultEnabled();
        // Changing the default clears suppression, so a later tick may auto-enable for the current
        // Pokémon too.
        manualDefaultSuppressPokemonUuid = null;
        if (!enabledByDefault) {
            disable(client, "default-disabled", false);
            return false;
        }

        BattleCameraAvailability availability = resolveAvailability(client);
        if (availability.available()) {
            // Passes false for notifyPlayer, so the player gets no chat message here, unlike the
            // hotkey path.
            enable(client, availability, "default-enabled-from-gui", false);
        }
        return true;
    }

    public static boolean isDefaultEnabled() {
        return PocketMorphConfig.isSelfBattlerBattleCameraDefaultEnabled();
    }

    public static void tick(class_310 client) {
        // Missing client, player or world while enabled forces a silent disable; the perspective
        // is restored only if field_1690 can still be reached.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            if (enabled) {
                disable(client, "client-or-world-unavailable", false);
            }
            return;
        }

        BattleCameraAvailability availability = resolveAvailability(client);
        if (!enabled) {
            // Nothing is in battle, so stale suppression is dropped and the next battle can
            // auto-enable again.
            if (!availability.available()) {
                manualDefaultSuppressPokemonUuid = null;
                return;
            }
            // Auto-enable needs the default to be on and the current Pokémon not suppressed by a
            // manual turn-off.
            if (PocketMorphConfig.isSelfBattlerBattleCameraDefaultEnabled() && !isDefaultSuppressedFor(availability.pokemonUuid())) {
                enable(client, availability, "default-auto-enable", false);
            }
            return;
        }

        if (!availability.available()) {
            // Clear suppression before disable, because the lost-availability reason is never
            // "manual-toggle".
            manualDefaultSuppressPokemonUuid = null;
            disable(client, availability.reason(), true);
            return;
        }

        // The lock is reapplied every tick because input may press the keys again between ticks.
        applyMovementLock(client);
        maybeResyncServerCameraState(client, availability.pokemonUuid());
    }

    public static BattleCameraAdjustment resolveBattleCamera(class_310 client, float tickDelta, boolean actualThirdPerson) {
        // Returns the inactive adjustment (anchor class_243.field_1353, distance 0) unless the
        // mode is on and actualThirdPerson is true.
        if (!enabled || !actualThirdPerson || client == null || client.field_1724 == null || client.field_1687 == null) {
            return BattleCameraAdjustment.inactive();
        }

        BattleCameraAvailability availability = resolveAvailability(client);
        if (!availability.available() || availability.pokemonUuid() == null) {
            return BattleCameraAdjustment.inactive();
        }

        class_1297 entity = findSelfBattlerEntity(client, availability.pokemonUuid());
        if (entity == null) {
            // Logged once per UUID and reason; a successful lookup clears the key so a later miss
            // logs again.
            logEntityMissOnce(availability.pokemonUuid(), "matching PokemonEntity not visible client-side yet");
            return BattleCameraAdjustment.inactive();
        }

        // The entity's position is passed through method_16436 with tickDelta and the entity's two
        // values for each axis.
        double rawX = class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317());
        double rawY = class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318());
        double rawZ = class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321());
        // Height and width are floored at 0.10 so tiny or zero-size boxes still get a sensible
        // distance.
        double height = Math.max(0.10D, entity.method_17682());
        double width = Math.max(0.10D, entity.method_17681());
        double anchorHeight = Math.max(MIN_ANCHOR_HEIGHT, height * ANCHOR_HEIGHT_FACTOR);
        // Worked example: height 1.0 and width 0.6 give 3.10 + 0.18 + 0.42 = 3.70, an anchor
        // height of max(0.65, 0.68) = 0.68, and a pull-in argument of (1.0 - 2.0) * 0.22 = -0.22.
        double baseDistance = MIN_CAMERA_DISTANCE + (height * HEIGHT_DISTANCE_FACTOR) + (width * WIDTH_DISTANCE_FACTOR);
        // Larger forms: height 3.0 and width 2.0 give a base of 3.10 + 0.54 + 1.40 = 5.04 and a
        // pull-in argument of (3.0 - 2.0) * 0.22 = 0.22, bounded to 0.0..1.35. The distance
        // argument is then 4.82, bounded to 3.10..7.25.
        double largeFormPullIn = class_3532.method_15350((Math.max(height, width) - 2.0D) * 0.22D, 0.0D, 1.35D);
        double distance = class_3532.method_15350(baseDistance - largeFormPullIn, MIN_CAMERA_DISTANCE, MAX_CAMERA_DISTANCE);

        class_243 anchor = new class_243(rawX, rawY + anchorHeight, rawZ);
        return new BattleCameraAdjustment(true, anchor, (float) distance, entity, availability.pokemonUuid());
    }

    /**
     * Handles the configured camera binding directly from raw keyboard input.
     */
    public static boolean handleRawKeyPressed(class_310 client, class_304 keyBinding, int keyCode, int scanCode) {
        // A negative keyCode is rejected before asking the binding.
        if (client == null || keyBinding == null || keyCode < 0) {
            return false;
        }

        if (!isAllowedRawKeyScreen(client)) {
            return false;
        }

        try {
            // Any Throwable from the binding's key match counts as "not this key", so input
            // handling never breaks.
            if (!keyBinding.method_1417(keyCode, scanCode)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        handleToggleHotkey(client);
        // The time is recorded after toggling; the KeyBinding path checks it through
        // shouldSuppressKeyBindingToggleAfterRawKeyboardEvent.
        lastRawKeyToggleMs = System.currentTimeMillis();
        return true;
    }

    /** True briefly after raw keyboard handling so the normal KeyBinding fallback does not double-toggle. */
    public static boolean shouldSuppressKeyBindingToggleAfterRawKeyboardEvent() {
        // A negative age, when the clock moved backwards, returns false; for example, an age of
        // 120 ms returns true and 300 ms returns false.
        long age = System.currentTimeMillis() - lastRawKeyToggleMs;
        return age >= 0L && age <= 250L;
    }

    /**
     * With no screen open the raw key is always handled; with a screen open, only Cobblemon battle screens
     * may handle it, so chat, inventory and other UI keep their keys.
     */
    private static boolean isAllowedRawKeyScreen(class_310 client) {
        if (client == null || client.field_1755 == null) {
            return true;
        }
        // The match is on the lowercased runtime class name, so any screen class whose name
        // contains both "cobblemon" and "battle" qualifies.
        String screenName = client.field_1755.getClass().getName().toLowerCase(Locale.ROOT);
        return screenName.contains("cobblemon") && screenName.contains("battle");
    }

    private static boolean isDefaultSuppressedFor(@Nullable UUID pokemonUuid) {
        // A null UUID is never suppressed, even when the stored suppression is also null.
        return pokemonUuid != null && pokemonUuid.equals(manualDefaultSuppressPokemonUuid);
    }

    private static void enable(class_310 client, BattleCameraAvailability availability, String source, boolean notifyPlayer) {
        if (client == null || client.field_1724 == null || !availability.available()) {
            return;
        }

        // The current value is saved before field_1690 is changed, so disable can put it back.
        savedPerspective = client.field_1690 == null ? null : client.field_1690.method_31044();
        enabled = true;
        cachedPokemonUuid = availability.pokemonUuid();
        // Resetting the id makes the next lookup verify the entity for the new Pokémon.
        cachedEntityId = -1;

        // Only writes when the value differs from class_5498.field_26665.
        if (client.field_1690 != null && client.field_1690.method_31044() != class_5498.field_26665) {
            client.field_1690.method_31043(class_5498.field_26665);
        }

        syncServerCameraState(
                client,
                true,
                availability.pokemonUuid(),
                source == null || source.isBlank() ? "enable" : source
        );

        if (notifyPlayer) {
            client.field_1724.method_7353(
                    class_2561.method_43470("[PocketMorph] Battle camera enabled. Press again to disable."),
                    false
            );
        }
        logStateOnce(
                "enabled|" + source + "|" + availability.pokemonUuid(),
                "self battler battle camera enabled: source="
                        + (source == null || source.isBlank() ? "enable" : source)
                        + " pokemonUuid=" + printableUuid(availability.pokemonUuid())
                        + " savedPerspective=" + savedPerspective
        );
    }

    /**
     * Returns the same flag as isEnabled.
     */
    public static boolean shouldLockHiddenPlayerMovement() {
        return enabled;
    }

    /**
     * While camera mode is active, releases the movement keys, stops sprinting and clears horizontal
     * velocity so the hidden player stays in place.
     */
    public static void applyMovementLock(class_310 client) {
        if (!enabled || client == null || client.field_1724 == null || client.field_1690 == null) {
            return;
        }

        releaseMovementKey(client.field_1690.field_1894);
        releaseMovementKey(client.field_1690.field_1881);
        releaseMovementKey(client.field_1690.field_1913);
        releaseMovementKey(client.field_1690.field_1849);
        releaseMovementKey(client.field_1690.field_1903);
        releaseMovementKey(client.field_1690.field_1832);
        releaseMovementKey(client.field_1690.field_1867);

        class_746 player = client.field_1724;
        player.method_5728(false);

        class_243 velocity = player.method_18798();
        // Horizontal velocity is zeroed only when either component is above 0.00001; the vertical
        // component field_1351 is kept as it is.
        if (velocity != null && (Math.abs(velocity.field_1352) > 0.00001D || Math.abs(velocity.field_1350) > 0.00001D)) {
            player.method_18800(0.0D, velocity.field_1351, 0.0D);
        }
    }

    private static void releaseMovementKey(class_304 keyBinding) {
        if (keyBinding == null) {
            return;
        }
        try {
            // A failure on one binding is swallowed so the remaining keys are still released.
            keyBinding.method_23481(false);
        } catch (Throwable ignored) {
        }
    }

    private static void maybeResyncServerCameraState(class_310 client, UUID pokemonUuid) {
        long now = System.currentTimeMillis();
        // While the server was last told "active", it is resent at most every 2,000 ms. After a
        // false state or a failed send, it is sent on the very next tick.
        if (lastServerCameraState && now - lastServerCameraStateSyncMs <= 2_000L) {
            return;
        }
        syncServerCameraState(client, true, pokemonUuid, "periodic-active");
    }

    private static void syncServerCameraState(@Nullable class_310 client, boolean active, @Nullable UUID pokemonUuid, String source) {
        // With no client or player, nothing is sent, but the state is still recorded as if it had
        // been.
        if (client == null || client.field_1724 == null) {
            lastServerCameraState = active;
            lastServerCameraStateSyncMs = System.currentTimeMillis();
            return;
        }

        try {
            ClientPlayNetworking.send(new ModPayloads.SelfBattlerBattleCameraStatePayload(active, pokemonUuid, source));
            // The state and time are updated only after send returns, so a failed send leaves the
            // old state and the next resync retries.
            lastServerCameraState = active;
            lastServerCameraStateSyncMs = System.currentTimeMillis();
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug(
                    "[{}] failed to sync self-battler battle camera state active={} source={}",
                    "PocketMorph",
                    active,
                    source,
                    t
            );
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String buildDebugLine(class_310 client) {
        BattleCameraAvailability availability = resolveAvailability(client);
        class_5498 perspective = client == null || client.field_1690 == null ? null : client.field_1690.method_31044();
        class_1297 cachedEntity = null;
        // The entity is looked up only to report whether the cached id still points at an entity
        // passing method_5805; the cache itself is not touched.
        if (client != null && client.field_1687 != null && cachedEntityId >= 0) {
            cachedEntity = client.field_1687.method_8469(cachedEntityId);
        }
        return "[PocketMorph] self-battler battle camera: enabled=" + enabled
                + " available=" + availability.available()
                + " reason=" + availability.reason()
                + " activePokemonUuid=" + printableUuid(availability.pokemonUuid())
                + " cachedEntityId=" + cachedEntityId
                + " cachedEntityValid=" + (cachedEntity != null && cachedEntity.method_5805())
                + " perspective=" + perspective
                + " savedPerspective=" + savedPerspective
                + " defaultEnabled=" + PocketMorphConfig.isSelfBattlerBattleCameraDefaultEnabled()
                + " defaultSuppressedFor=" + printableUuid(manualDefaultSuppressPokemonUuid)
                + " serverState=" + lastServerCameraState
                + " lastServerSyncAgeMs=" + Math.max(0L, System.currentTimeMillis() - lastServerCameraStateSyncMs);
    }

    private static void disable(@Nullable class_310 client, String reason, boolean notifyPlayer) {
        // The flags are cleared first, so later steps that fail still leave the mode off.
        boolean wasEnabled = enabled;
        enabled = false;
        cachedPokemonUuid = null;
        cachedEntityId = -1;

        class_5498 restore = savedPerspective;
        savedPerspective = null;
        // Only a manual turn-off keeps suppression; every other reason lifts it.
        if (!"manual-toggle".equals(reason)) {
            manualDefaultSuppressPokemonUuid = null;
        }

        if (client != null && client.field_1690 != null && restore != null) {
            try {
                // A failure while restoring the perspective is logged at debug level and does not
                // stop the server sync or the message below.
                client.field_1690.method_31043(restore);
            } catch (Throwable t) {
                PocketMorph.LOGGER.debug("[{}] failed to restore pre-battle-camera perspective={}", "PocketMorph", restore, t);
            }
        }

        // Sends "inactive" when either this side or the last server message says active, so a
        // stale server state is corrected even if enabled was already false.
        if (wasEnabled || lastServerCameraState) {
            syncServerCameraState(client, false, null, reason == null || reason.isBlank() ? "disabled" : reason);
        }

        // Chat message and log only when something was actually turned off.
        if (wasEnabled) {
            String safeReason = reason == null || reason.isBlank() ? "disabled" : reason;
            if (notifyPlayer && client != null && client.field_1724 != null) {
                client.field_1724.method_7353(
                        class_2561.method_43470("[PocketMorph] Battle camera disabled."),
                        false
                );
            }
            logStateOnce(
                    "disabled|" + safeReason,
                    "self battler battle camera disabled: reason=" + safeReason
                            + " restoredPerspective=" + restore
            );
        }
    }

    private static BattleCameraAvailability resolveAvailability(@Nullable class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return BattleCameraAvailability.unavailable("no active client player/world");
        }

        // Availability comes only from the state synced for the local player's own id through
        // ClientDisguiseSyncManager.
        SyncedDisguiseData localState = ClientDisguiseSyncManager.getRemoteState(client.field_1724.method_5667());
        if (localState == null) {
            return BattleCameraAvailability.unavailable("no synced local self-battler battle state");
        }

        // The checks run in order, and the first one that fails gives the reason shown to the
        // player and in the debug line.
        if (!localState.realPlayerModelHiddenForBattle()) {
            return BattleCameraAvailability.unavailable("self-battler is not active in battle");
        }

        UUID pokemonUuid = localState.activeSelfBattlerBattlePokemonUuid();
        if (pokemonUuid == null) {
            return BattleCameraAvailability.unavailable("active self-battler Pokémon UUID is not synced yet");
        }

        return BattleCameraAvailability.available(pokemonUuid);
    }

    @Nullable
    private static class_1297 findSelfBattlerEntity(class_310 client, UUID pokemonUuid) {
        if (client == null || client.field_1687 == null || pokemonUuid == null) {
            return null;
        }

        // Fast path: the cached id is used only when it is for the same Pokémon, the entity still
        // exists, passes method_5805, and still reports that UUID.
        if (cachedPokemonUuid != null && cachedPokemonUuid.equals(pokemonUuid) && cachedEntityId >= 0) {
            class_1297 cached = client.field_1687.method_8469(cachedEntityId);
            if (cached != null && cached.method_5805() && pokemonUuid.equals(extractPokemonUuidFromEntity(cached))) {
                return cached;
            }
        }

        // Invalidate before scanning, so a failed scan leaves no stale id.
        cachedPokemonUuid = pokemonUuid;
        cachedEntityId = -1;
        if (client.field_1724 == null) {
            return null;
        }
        // Queries field_1687 with the player and the player's box grown by DEFAULT_SEARCH_RADIUS,
        // accepting every non-null candidate. The first entity whose UUID matches wins and is
        // cached by its id.
        for (class_1297 entity : client.field_1687.method_8333(
                client.field_1724,
                client.field_1724.method_5829().method_1014(DEFAULT_SEARCH_RADIUS),
                candidate -> candidate != null
        )) {
            UUID candidateUuid = extractPokemonUuidFromEntity(entity);
            if (pokemonUuid.equals(candidateUuid)) {
                cachedEntityId = entity.method_5628();
                lastEntityMissLogKey = "";
                return entity;
            }
        }
        return null;
    }

    @Nullable
    private static UUID extractPokemonUuidFromEntity(@Nullable class_1297 entity) {
        if (entity == null) {
            return null;
        }

        String className = entity.getClass().getName();
        // A cheap class-name check comes before reflection: the exact name, or any class name
        // ending in ".PokemonEntity".
        if (!className.equals("com.cobblemon.mod.common.entity.pokemon.PokemonEntity")
                && !className.endsWith(".PokemonEntity")) {
            return null;
        }

        // Reads getPokemon() and then getUuid() through reflection; a null or failure at either
        // step gives null.
        Object pokemon = invokeNoArg(entity, "getPokemon");
        Object uuid = invokeNoArg(pokemon, "getUuid");
        return uuid instanceof UUID value ? value : null;
    }

    @Nullable
    private static Object invokeNoArg(@Nullable Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            // Only public methods are found by getMethod; any failure, including an exception
            // thrown by the target, gives null.
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void logStateOnce(String key, String message) {
        String safeKey = key == null ? "" : key;
        // Only the same key as the one logged just before is skipped; a different key in between
        // lets the earlier one log again.
        if (safeKey.equals(lastStateLogKey)) {
            return;
        }
        lastStateLogKey = safeKey;
        PocketMorph.LOGGER.info("[{}] {}", "PocketMorph", message == null ? "self battler battle camera state changed" : message);
    }

    private static void logEntityMissOnce(UUID pokemonUuid, String reason) {
        String key = printableUuid(pokemonUuid) + "|" + reason;
        if (key.equals(lastEntityMissLogKey)) {
            return;
        }
        lastEntityMissLogKey = key;
        PocketMorph.LOGGER.info(
                "[{}] self battler battle camera waiting for entity: pokemonUuid={} reason={}",
                "PocketMorph",
                printableUuid(pokemonUuid),
                reason == null || reason.isBlank() ? "unknown" : reason
        );
    }

    private static String printableUuid(@Nullable UUID uuid) {
        return uuid == null ? "<none>" : uuid.toString();
    }

    /**
     * Result of resolveAvailability: when available, it carries the Pokémon UUID; when
     * unavailable, the UUID is null and a reason for the user is given.
     */
    private record BattleCameraAvailability(
            boolean available,
            @Nullable UUID pokemonUuid,
            String reason
    ) {
        private static BattleCameraAvailability available(UUID pokemonUuid) {
            return new BattleCameraAvailability(true, pokemonUuid, "active self-battler battle");
        }

        private static BattleCameraAvailability unavailable(String reason) {
            // A null or blank reason becomes "unavailable".
            return new BattleCameraAvailability(false, null, reason == null || reason.isBlank() ? "unavailable" : reason);
        }
    }

    /**
     * Returned to the camera code: when active is false, the anchor is class_243.field_1353, the
     * distance is 0 and both references are null.
     */
    public record BattleCameraAdjustment(
            boolean active,
            class_243 anchor,
            float distance,
            @Nullable class_1297 entity,
            @Nullable UUID pokemonUuid
    ) {
        private static BattleCameraAdjustment inactive() {
            return new BattleCameraAdjustment(false, class_243.field_1353, 0.0F, null, null);
        }
    }
}
