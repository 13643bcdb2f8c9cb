/*
 * Keeps the client's copy of each player's synced disguise and sleep state, and pushes the local
 * player's own disguise and sleep state to the server. Incoming states land in REMOTE_STATES
 * through applyRemoteState, which also refreshes that player's hitbox and may latch a self-battler
 * faint suppression; for the local player it can adopt the server's state, either when forced or
 * once after a join while no local disguise exists. Outgoing sync runs from
 * tickLocalSyncHeartbeat, which compares a species|properties signature with the last one sent and
 * resends on change or every 5000 ms. Joining or leaving a server wipes all per-session maps and
 * re-arms the heartbeat. Faint-suppression latches are timed per Pokémon UUID and read by the
 * render and sound checks near the end.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8710;

import org.jetbrains.annotations.Nullable;

public final class ClientDisguiseSyncManager {
    /**
     * Keyed by owner UUID. It also holds the local player's own server echo, which getHitboxState
     * and effectiveLocalRenderProperties trust only while it still matches the local disguise.
     */
    private static final Map<UUID, SyncedDisguiseData> REMOTE_STATES = new ConcurrentHashMap<>();
    /**
     * Only players last reported asleep have an entry; the value is the reported source, or
     * "remote" when the packet carried none.
     */
    private static final Map<UUID, String> REMOTE_SLEEP_SOURCES = new ConcurrentHashMap<>();
    /**
     * Maps a Pokémon UUID to the wall-clock millisecond at which its faint suppression ends;
     * expired entries are dropped lazily by suppressFaint and anyFaintSuppressed, not on a timer.
     */
    private static final Map<UUID, Long> FAINT_SUPPRESSION_UNTIL_MS = new ConcurrentHashMap<>();
    /**
     * Each latch lasts 4000 ms from its latest latch call, so latching the same UUID again pushes
     * the end time forward.
     */
    private static final long FAINT_SUPPRESSION_LATCH_MS = 4000L;
    // Past the server's 3-3.5 s echo guards and well inside its 15 s rejected-sync window.
    private static final long LOCAL_SYNC_HEARTBEAT_MS = 5000L;

    /**
     * Signature last sent or adopted; "" means no disguise was last synced. After a reset to "", a
     * client with no disguise sends nothing, while one with a disguise differs and resends at
     * once.
     */
    private static String lastLocalDisguiseSyncSignature = "";
    private static long lastLocalDisguiseSyncAtMs;
    /**
     * Armed only by a join and cleared by markLocalSynced, so the first local send or adoption
     * closes the window for taking over the server's restored state.
     */
    private static boolean joinRestorePending;
    /**
     * With unexpectedLocalClearCount, counts consecutive recordUnexpectedLocalClear calls for the
     * same signature.
     */
    private static String unexpectedLocalClearSignature = "";
    private static int unexpectedLocalClearCount;

    /**
     * Sleep fields record the last sleep state sent and received. lastLocalSleepSyncState and
     * lastLocalSleepSyncSource also decide whether the heartbeat sends; the times, owner and
     * counts are read only through the getters.
     */
    private static long lastLocalSleepSyncAtMs;
    private static boolean lastLocalSleepSyncState;
    private static String lastLocalSleepSyncSource = "none";
    private static int localSleepSyncSendCount;
    private static long lastRemoteSleepSyncAtMs;
    @Nullable
    private static UUID lastRemoteSleepSyncOwnerUuid;
    private static boolean lastRemoteSleepSyncState;
    private static String lastRemoteSleepSyncSource = "none";
    private static int remoteSleepSyncReceiveCount;

    private ClientDisguiseSyncManager() {
    }

    /**
     * Both hooks reset the session, and only JOIN arms the join restore; registering them more
     * than once would run each reset more than once.
     */
    public static void registerClientLifecycleHooks() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetSession(true));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetSession(false));
    }

    /**
     * Clears the per-session maps, the render and ride managers and the synced server
     * transformations, but leaves the local disguise itself in place so it can be resent.
     */
    private static void resetSession(boolean joined) {
        REMOTE_STATES.clear();
        REMOTE_SLEEP_SOURCES.clear();
        FAINT_SUPPRESSION_UNTIL_MS.clear();
        RemoteDisguiseRenderManager.clearAll();
        TransformedPlayerRideRenderManager.clearAll();
        PocketMorphConfig.clearSyncedServerTransformations();
        // A new server knows nothing of this client: the heartbeat resends the local disguise and sleep state.
        lastLocalDisguiseSyncSignature = "";
        // Resetting to awake means a player already asleep on join is sent once by the heartbeat,
        // while an awake one sends nothing.
        lastLocalSleepSyncState = false;
        lastLocalSleepSyncSource = "none";
        unexpectedLocalClearSignature = "";
        unexpectedLocalClearCount = 0;
        // With no local disguise, the server's restored state for this player becomes the local one.
        joinRestorePending = joined;
        PocketMorph.LOGGER.info("[{}] client session {}: synced disguise states forgotten, localDisguise={}",
                "PocketMorph",
                joined ? "joined" : "left",
                PocketMorph.DISGUISE_STATE.describe());
    }

    /**
     * Null state or null owner is ignored. Every valid state is stored, even the local player's
     * own echo, before the local-only adoption check runs.
     */
    public static void applyRemoteState(SyncedDisguiseData state, boolean forceLocal, String reason) {
        if (state == null || state.ownerUuid() == null) {
            return;
        }
        REMOTE_STATES.put(state.ownerUuid(), state);
        refreshDimensions(state.ownerUuid());
        UUID faintPokemonUuid = state.selfBattlerFaintAnimationSuppressionPokemonUuid();
        // The faint latch applies for any owner's state, which is why it comes before the early
        // return for other players.
        if (state.selfBattlerFaintAnimationSuppressionPending() && faintPokemonUuid != null) {
            latchFaintSuppression(faintPokemonUuid, "synced-state:" + reason);
        }
        // When there is no local player localPlayerUuid is null, equals(null) is false, and the
        // method returns here.
        if (!state.ownerUuid().equals(localPlayerUuid())) {
            return;
        }
        // Example: after a join with no local disguise and forceLocal false, the state is adopted
        // with reason "join-restore"; with a local disguise already set, it is only stored.
        if (forceLocal || (joinRestorePending && !PocketMorph.DISGUISE_STATE.hasDisguise())) {
            adoptAsLocal(state, forceLocal ? reason : "join-restore");
        }
    }

    /**
     * The adopted state becomes the local disguise. markLocalSynced then records its signature, so
     * the next heartbeat does not echo it straight back, and it closes the join-restore window.
     */
    private static void adoptAsLocal(SyncedDisguiseData state, String reason) {
        PocketMorph.DISGUISE_STATE.setDisguise(
                state.ownerUuid(),
                state.species(),
                state.properties(),
                state.canFly(),
                state.canBreatheUnderwater(),
                state.canResistFire(),
                state.canUseGroundedLandSpeedBoost(),
                state.canUseGroundTypeMiningHaste(),
                state.baseSpeedStat(),
                state.baseAttackStat(),
                true
        );
        // A null custom display name leaves any existing one untouched.
        if (state.customDisplayName() != null) {
            PocketMorph.DISGUISE_STATE.setCustomDisplayName(state.customDisplayName());
        }
        markLocalSynced();
        PocketMorph.LOGGER.info("[{}] applied server-authoritative local disguise: reason={}, state={}",
                "PocketMorph", reason, PocketMorph.DISGUISE_STATE.describe());
    }

    /**
     * Also drops the player's sleep entry and render state, then refreshes the hitbox so it no
     * longer follows the removed state.
     */
    public static void removeRemoteState(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        REMOTE_STATES.remove(ownerUuid);
        REMOTE_SLEEP_SOURCES.remove(ownerUuid);
        RemoteDisguiseRenderManager.remove(ownerUuid);
        refreshDimensions(ownerUuid);
    }

    // The hitbox mixin sizes a player from its synced state: a player's box follows each state that arrives or goes.
    private static void refreshDimensions(UUID ownerUuid) {
        class_310 client = class_310.method_1551();
        // The owner is looked up by UUID in field_1687; with no client, no field_1687 or no such
        // entity, nothing is refreshed.
        class_1297 player = client == null || client.field_1687 == null ? null : client.field_1687.method_18470(ownerUuid);
        if (player != null) {
            player.method_18382();
        }
    }

    /**
     * The order matters: the server echo is removed first, then the local state is cleared, and
     * markLocalSynced records the now-empty signature, so the heartbeat does not send a clear of
     * its own back.
     */
    public static void applyAuthoritativeLocalClearFromServer(UUID ownerUuid, String reason) {
        removeRemoteState(ownerUuid);
        boolean hadDisguise = PocketMorph.DISGUISE_STATE.hasDisguise();
        PocketMorph.DISGUISE_STATE.clear();
        PocketMorph.VISUAL_PREVIEW_STATE.clear();
        LocalTransformationConvergenceController.clear("server-clear:" + reason);
        markLocalSynced();
        unexpectedLocalClearSignature = "";
        unexpectedLocalClearCount = 0;
        // The log line is written only when a disguise existed before the clear.
        if (hadDisguise) {
            PocketMorph.LOGGER.info("[{}] local disguise cleared by the server: reason={}", "PocketMorph", reason);
        }
    }

    @Nullable
    public static SyncedDisguiseData getRemoteState(UUID ownerUuid) {
        return ownerUuid == null ? null : REMOTE_STATES.get(ownerUuid);
    }

    /**
     * A null player gives false.
     */
    public static boolean hasRemoteDisguise(class_742 player) {
        return player != null && REMOTE_STATES.containsKey(player.method_5667());
    }

    // The local player's server state only sizes the hitbox while it still matches the local disguise.
    @Nullable
    public static SyncedDisguiseData getHitboxState(UUID ownerUuid) {
        SyncedDisguiseData state = getRemoteState(ownerUuid);
        // A non-null state implies ownerUuid was non-null in getRemoteState, so the equals call is
        // safe here.
        if (state != null && ownerUuid.equals(localPlayerUuid()) && !isSyncedStateCompatibleWithLocal(state)) {
            return null;
        }
        return state;
    }

    public static boolean isSyncedStateCompatibleWithLocal(SyncedDisguiseData state) {
        return DisguiseLabelText.matchesLocalDisguise(state);
    }

    @Nullable
    public static String effectiveLocalRenderProperties(@Nullable String species, @Nullable String properties) {
        // Example: species " Eevee " trims to "Eevee", which matches an echo species "eevee"
        // ignoring case, so a compatible echo's visualPropertiesOverride is returned. A missing
        // echo, a null override or null species, a species mismatch or an incompatible echo
        // returns the caller's properties.
        SyncedDisguiseData local = getRemoteState(localPlayerUuid());
        String override = local == null ? null : local.visualPropertiesOverride();
        if (override == null
                || species == null
                || !species.trim().equalsIgnoreCase(local.species())
                || !isSyncedStateCompatibleWithLocal(local)) {
            return properties;
        }
        return override;
    }

    /**
     * Sends on every call while a disguise exists; throttling is left to tickLocalSyncHeartbeat.
     */
    public static void syncLocalDisguiseToServer(class_310 client) {
        if (client == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return;
        }
        sendLocalState(client, buildLocalState(client));
    }

    /**
     * Returns true only when a sync is sent. It is skipped when a compatible echo already carries
     * the same visualDimensionsActive flag and exactly equal width, height and eye height.
     */
    public static boolean syncLocalConvergedVisualStateToServer(class_310 client) {
        if (client == null || client.field_1724 == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return false;
        }
        SyncedDisguiseData local = buildLocalState(client);
        SyncedDisguiseData remote = getRemoteState(client.field_1724.method_5667());
        if (remote != null
                && isSyncedStateCompatibleWithLocal(remote)
                && remote.visualDimensionsActive() == local.visualDimensionsActive()
                && remote.visualWidth() == local.visualWidth()
                && remote.visualHeight() == local.visualHeight()
                && remote.visualEyeHeight() == local.visualEyeHeight()) {
            return false;
        }
        return sendLocalState(client, local);
    }

    /**
     * Sends a clear even with no disguise set; sendAndMarkSynced then records the current
     * signature.
     */
    public static void syncLocalDisguiseClear(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        sendAndMarkSynced(client, new ModPayloads.DisguiseStateClearPayload(client.field_1724.method_5667()));
    }

    /**
     * Runs the disguise part first, then the sleep part. Example: a last signature of "Pikachu"
     * and a current one of "Pikachu|shiny" sends a sync at once, and an unchanged non-empty
     * signature is resent once 5000 ms have passed since the last mark.
     */
    public static void tickLocalSyncHeartbeat(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            return;
        }
        String signature = localSignature();
        if (!signature.equals(lastLocalDisguiseSyncSignature)
                || (!signature.isEmpty() && System.currentTimeMillis() - lastLocalDisguiseSyncAtMs >= LOCAL_SYNC_HEARTBEAT_MS)) {
            // An empty signature that differs from the last one means the disguise was dropped, so
            // a clear is sent; an empty signature is never resent on the heartbeat.
            if (signature.isEmpty()) {
                syncLocalDisguiseClear(client);
            } else {
                syncLocalDisguiseToServer(client);
            }
        }

        String sleepSource = SurrogateDisguiseController.resolvePlayerSleepingLikeReason(client.field_1724);
        // A null source means the player is not in a sleeping-like state.
        boolean sleeping = sleepSource != null;
        // Nothing is sent when both old and new are awake, or both asleep with the same source; a
        // change of source while asleep is sent.
        if (sleeping == lastLocalSleepSyncState && (!sleeping || sleepSource.equals(lastLocalSleepSyncSource))) {
            return;
        }
        // The sleep fields change only after a successful send, so a failed send is tried again on
        // the next tick.
        if (send(client, new ModPayloads.RemoteSleepStatePayload(client.field_1724.method_5667(), sleeping, sleeping ? sleepSource : ""))) {
            lastLocalSleepSyncAtMs = System.currentTimeMillis();
            lastLocalSleepSyncState = sleeping;
            lastLocalSleepSyncSource = sleeping ? sleepSource : "none";
            localSleepSyncSendCount++;
        }
    }

    private static SyncedDisguiseData buildLocalState(class_310 client) {
        return SyncedDisguiseData.fromLocal(PocketMorph.DISGUISE_STATE, PocketMorphConfig.getClient(), client.field_1724.method_5667());
    }

    private static boolean sendLocalState(class_310 client, SyncedDisguiseData state) {
        // The debug line prints lastLocalDisguiseSyncSignature, which sendAndMarkSynced has just
        // set to the state being sent.
        boolean sent = sendAndMarkSynced(client, new ModPayloads.DisguiseStateSyncPayload(state));
        if (sent) {
            PocketMorph.LOGGER.debug("[{}] local disguise sent to server: {}", "PocketMorph", lastLocalDisguiseSyncSignature);
        }
        return sent;
    }

    /**
     * On failure only the signature is rolled back; the timestamp and the cleared join-restore
     * flag stay. So a changed signature retries on the next tick, while a failed resend of an
     * unchanged one waits another 5000 ms.
     */
    private static boolean sendAndMarkSynced(class_310 client, class_8710 payload) {
        String previousSignature = lastLocalDisguiseSyncSignature;
        // Marked first: a loopback server may answer before send returns.
        markLocalSynced();
        if (send(client, payload)) {
            return true;
        }
        lastLocalDisguiseSyncSignature = previousSignature;
        return false;
    }

    /**
     * Returns false with no connection; any Throwable from the send is logged at debug level and
     * reported as false.
     */
    private static boolean send(class_310 client, class_8710 payload) {
        if (client.method_1562() == null) {
            return false;
        }
        try {
            ClientPlayNetworking.send(payload);
            return true;
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] failed to send {}", "PocketMorph", payload.getClass().getSimpleName(), t);
            return false;
        }
    }

    /**
     * Besides recording the signature and time, it ends the join-restore window.
     */
    private static void markLocalSynced() {
        lastLocalDisguiseSyncSignature = localSignature();
        lastLocalDisguiseSyncAtMs = System.currentTimeMillis();
        joinRestorePending = false;
    }

    // Same "species|properties" signature that ClientModPayloads builds for its echo check.
    private static String localSignature() {
        // Examples: species " Eevee " with blank properties gives "Eevee"; with properties " shiny
        // " it gives "Eevee|shiny"; a blank or null species gives "" whatever the properties.
        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        if (species == null || species.isBlank()) {
            return "";
        }
        String properties = PocketMorph.DISGUISE_STATE.getProperties();
        return properties == null || properties.isBlank() ? species.trim() : species.trim() + "|" + properties.trim();
    }

    @Nullable
    private static UUID localPlayerUuid() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null ? null : client.field_1724.method_5667();
    }

    public static long getLastLocalDisguiseSyncAtMs() {
        return lastLocalDisguiseSyncAtMs;
    }

    public static String getLastLocalDisguiseSyncSignature() {
        return lastLocalDisguiseSyncSignature;
    }

    /**
     * Returns the running count for this signature: the first call for a new signature returns 1,
     * and a null signature is counted as "".
     */
    public static int recordUnexpectedLocalClear(String signature) {
        String safe = signature == null ? "" : signature;
        if (!safe.equals(unexpectedLocalClearSignature)) {
            unexpectedLocalClearSignature = safe;
            unexpectedLocalClearCount = 0;
        }
        return ++unexpectedLocalClearCount;
    }

    public static void applyRemoteSleepState(UUID ownerUuid, boolean sleeping, String source) {
        if (ownerUuid == null) {
            return;
        }
        // A blank or null source is stored as "remote". The last-received source records this
        // normalized value even when the player wakes.
        String safeSource = source == null || source.isBlank() ? "remote" : source;
        if (sleeping) {
            REMOTE_SLEEP_SOURCES.put(ownerUuid, safeSource);
        } else {
            REMOTE_SLEEP_SOURCES.remove(ownerUuid);
        }
        lastRemoteSleepSyncAtMs = System.currentTimeMillis();
        lastRemoteSleepSyncOwnerUuid = ownerUuid;
        lastRemoteSleepSyncState = sleeping;
        lastRemoteSleepSyncSource = safeSource;
        remoteSleepSyncReceiveCount++;
    }

    @Nullable
    public static String getRemoteSleepSource(UUID ownerUuid) {
        return ownerUuid == null ? null : REMOTE_SLEEP_SOURCES.get(ownerUuid);
    }

    public static long getLastLocalSleepSyncAtMs() {
        return lastLocalSleepSyncAtMs;
    }

    public static boolean getLastLocalSleepSyncState() {
        return lastLocalSleepSyncState;
    }

    public static String getLastLocalSleepSyncSource() {
        return lastLocalSleepSyncSource;
    }

    public static int getLocalSleepSyncSendCount() {
        return localSleepSyncSendCount;
    }

    public static long getLastRemoteSleepSyncAtMs() {
        return lastRemoteSleepSyncAtMs;
    }

    @Nullable
    public static UUID getLastRemoteSleepSyncOwnerUuid() {
        return lastRemoteSleepSyncOwnerUuid;
    }

    public static boolean getLastRemoteSleepSyncState() {
        return lastRemoteSleepSyncState;
    }

    public static String getLastRemoteSleepSyncSource() {
        return lastRemoteSleepSyncSource;
    }

    public static int getRemoteSleepSyncReceiveCount() {
        return remoteSleepSyncReceiveCount;
    }

    /**
     * True only when a synced state exists and marks the real player model as hidden for battle.
     */
    public static boolean shouldSuppressRealPlayerModelAndLabelForBattle(UUID ownerUuid) {
        SyncedDisguiseData state = getRemoteState(ownerUuid);
        return state != null && state.realPlayerModelHiddenForBattle();
    }

    /**
     * This and the next three checks resolve the entity's Pokémon UUID and defer to suppressFaint;
     * with no latches, pokemonUuidOf returns null early and skips the reflection.
     */
    public static boolean shouldSuppressSelfBattlerFaintSoundKeyframe(class_1297 entity, class_2960 sound, String source) {
        return suppressFaint(pokemonUuidOf(entity), "sound keyframe", sound, source);
    }

    public static boolean shouldSuppressSelfBattlerFaintPokemonEntityRender(Object entity, String source) {
        return suppressFaint(pokemonUuidOf(entity), "render", null, source);
    }

    public static boolean shouldSuppressSelfBattlerFaintPokemonRenderTransition(Object entity, int beamMode, String source) {
        return suppressFaint(pokemonUuidOf(entity), "transition beamMode", beamMode, source);
    }

    public static boolean shouldSuppressSelfBattlerFaintPokemonRendererBeam(Object entity, String source) {
        return suppressFaint(pokemonUuidOf(entity), "beam", null, source);
    }

    /**
     * Returns early with no latches. When the ball display itself yields no Pokémon UUID, its
     * getEntity result is tried instead.
     */
    public static boolean shouldSuppressSelfBattlerFaintPokemonRendererDrawPokeBall(Object ballDisplay, Object pokeBall, String source) {
        if (FAINT_SUPPRESSION_UNTIL_MS.isEmpty()) {
            return false;
        }
        UUID pokemonUuid = pokemonUuidOf(ballDisplay);
        if (pokemonUuid == null) {
            pokemonUuid = pokemonUuidOf(SelfBattlerPacketReflection.objectGetter(ballDisplay, "getEntity"));
        }
        return suppressFaint(pokemonUuid, "poke ball", pokeBall, source);
    }

    // Recall sounds carry no Pokémon: they are muted while any self-battler faint is latched.
    public static boolean shouldSuppressSelfBattlerFaintRecallSoundPacket(class_2767 packet, String source) {
        // anyFaintSuppressed also prunes expired latches before this check.
        if (!anyFaintSuppressed()) {
            return false;
        }
        // The sound id is reached by three reflective getter calls; only a class_2960 whose
        // method_12832 text contains "recall" counts.
        Object entry = SelfBattlerPacketReflection.objectGetter(packet, "method_11894");
        Object sound = SelfBattlerPacketReflection.objectGetter(entry, "comp_349");
        return isRecallSound(SelfBattlerPacketReflection.objectGetter(sound, "method_14833"), source);
    }

    /**
     * Same test as the packet check, applied to a sound instance's method_4775 value.
     */
    public static boolean shouldSuppressSelfBattlerFaintSoundInstance(class_1113 sound, String source) {
        return anyFaintSuppressed() && isRecallSound(SelfBattlerPacketReflection.objectGetter(sound, "method_4775"), source);
    }

    // A battle health change to 0 for the local self-battler latches the faint before the server's state says so.
    public static void maybeLatchSelfBattlerFaintFromBattleHealthChangePacket(Object packet, class_310 client, String source) {
        // Health above 0 returns here; only a new health of 0 or less goes on to the match.
        if (client == null || client.field_1724 == null || SelfBattlerPacketReflection.intGetter(packet, "getNewHealth", 1) > 0) {
            return;
        }
        SyncedDisguiseData local = getRemoteState(client.field_1724.method_5667());
        UUID activePokemonUuid = local == null ? null : local.activeSelfBattlerBattlePokemonUuid();
        // Latches only when the packet's pnx resolves to the same battle Pokémon UUID as the local
        // echo's activeSelfBattlerBattlePokemonUuid; with no local echo, nothing is latched.
        if (activePokemonUuid != null
                && activePokemonUuid.equals(resolveClientBattlePokemonUuid(SelfBattlerPacketReflection.objectGetter(packet, "getPnx")))) {
            latchFaintSuppression(activePokemonUuid, source);
        }
    }

    @Nullable
    private static UUID resolveClientBattlePokemonUuid(@Nullable Object pnx) {
        if (!(pnx instanceof String text) || text.isBlank()) {
            return null;
        }
        try {
            Object cobblemonClient = Class.forName("com.cobblemon.mod.common.client.CobblemonClient").getField("INSTANCE").get(null);
            Object battle = SelfBattlerPacketReflection.objectGetter(cobblemonClient, "getBattle");
            if (battle == null) {
                return null;
            }
            Object pair = battle.getClass().getMethod("getPokemonFromPNX", String.class).invoke(battle, text);
            Object activePokemon = SelfBattlerPacketReflection.objectGetter(pair, "getSecond");
            return SelfBattlerPacketReflection.uuidGetter(SelfBattlerPacketReflection.objectGetter(activePokemon, "getBattlePokemon"), "getUuid");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void latchFaintSuppression(UUID pokemonUuid, String source) {
        // put returns the previous end time, so only a UUID's first latch is logged; later latches
        // just extend it.
        if (FAINT_SUPPRESSION_UNTIL_MS.put(pokemonUuid, System.currentTimeMillis() + FAINT_SUPPRESSION_LATCH_MS) == null) {
            PocketMorph.LOGGER.info("[{}] self battler faint suppression latched: pokemonUuid={} source={}", "PocketMorph", pokemonUuid, source);
        }
    }

    /**
     * Expiry is strict: a latch made at t=1000 ends at 5000, suppresses at 5000 and is dropped at
     * 5001. remove(key, value) drops only the end time read here, so a concurrent relatch is not
     * lost.
     */
    private static boolean suppressFaint(@Nullable UUID pokemonUuid, String what, @Nullable Object detail, String source) {
        if (pokemonUuid == null) {
            return false;
        }
        Long until = FAINT_SUPPRESSION_UNTIL_MS.get(pokemonUuid);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() > until) {
            FAINT_SUPPRESSION_UNTIL_MS.remove(pokemonUuid, until);
            return false;
        }
        PocketMorph.LOGGER.debug("[{}] self battler faint suppressed {} {} for pokemonUuid={} at {}", "PocketMorph", what, detail, pokemonUuid, source);
        return true;
    }

    private static boolean anyFaintSuppressed() {
        long now = System.currentTimeMillis();
        // Uses until < now, which keeps the same boundary as suppressFaint: a latch still counts
        // at its exact end millisecond.
        FAINT_SUPPRESSION_UNTIL_MS.values().removeIf(until -> until < now);
        return !FAINT_SUPPRESSION_UNTIL_MS.isEmpty();
    }

    private static boolean isRecallSound(@Nullable Object soundId, String source) {
        // Anything that is not a class_2960, or whose method_12832 text lacks "recall", is not
        // suppressed.
        if (!(soundId instanceof class_2960 id) || !id.method_12832().contains("recall")) {
            return false;
        }
        PocketMorph.LOGGER.debug("[{}] self battler faint suppressed recall sound {} at {}", "PocketMorph", id, source);
        return true;
    }

    @Nullable
    private static UUID pokemonUuidOf(@Nullable Object entity) {
        // With no latches there is nothing to match, so the reflection is skipped.
        if (entity == null || FAINT_SUPPRESSION_UNTIL_MS.isEmpty()) {
            return null;
        }
        return SelfBattlerPacketReflection.uuidGetter(SelfBattlerPacketReflection.objectGetter(entity, "getPokemon"), "getUuid");
    }

    public static List<String> buildSessionDebugLines(@Nullable class_310 client) {
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] Session debug:");
        UUID localUuid = client == null || client.field_1724 == null ? null : client.field_1724.method_5667();
        // A time of 0 or less means nothing was synced this run, shown as -1; otherwise the age,
        // never below 0.
        long syncAgeMs = lastLocalDisguiseSyncAtMs <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - lastLocalDisguiseSyncAtMs);
        lines.add("[PocketMorph] session: connected=" + (client != null && client.method_1562() != null)
                + ", localPlayer=" + localUuid
                + ", localSignature=" + localSignature()
                + ", lastSyncSignature=" + lastLocalDisguiseSyncSignature
                + ", lastSyncAgeMs=" + syncAgeMs
                + ", joinRestorePending=" + joinRestorePending
                + ", unexpectedClears=" + unexpectedLocalClearCount
                + ", remoteStates=" + REMOTE_STATES.size()
                + ", remoteSleeping=" + REMOTE_SLEEP_SOURCES.size()
                + ", faintLatches=" + FAINT_SUPPRESSION_UNTIL_MS.size());
        // The local player's entry also reports whether it is compatible with the local disguise.
        for (SyncedDisguiseData state : REMOTE_STATES.values()) {
            boolean local = state.ownerUuid().equals(localUuid);
            lines.add("[PocketMorph] session state: owner=" + state.ownerUuid()
                    + (local ? " (local, compatible=" + isSyncedStateCompatibleWithLocal(state) + ")" : "")
                    + ", species=" + state.species()
                    + ", properties=" + state.properties()
                    + ", renderProperties=" + state.renderProperties()
                    + ", hiddenForBattle=" + state.realPlayerModelHiddenForBattle()
                    + ", sleep=" + REMOTE_SLEEP_SOURCES.get(state.ownerUuid()));
        }
        return lines;
    }
}
