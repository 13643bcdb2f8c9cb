/*
 * Keeps two client-side stores of capability data, both keyed by a normalized "species|properties"
 * string. The first holds per-variant results sent by the server in reply to throttled requests,
 * each kept for five minutes. The second is a selector snapshot that the server streams in chunks;
 * it is checked against a server revision and saved to a per-server JSON file. resolveOrRequest
 * and peek read the first store, requestSelectorSnapshot starts the second, and accept and
 * acceptSelectorSnapshot consume server payloads and then refresh an open PocketMorphGuiScreen.
 * All state is static: the maps are concurrent, and the methods that reset or change selector
 * progress are synchronized on the class. A SHA-256 fingerprint of local mods, resource packs and
 * pack options is computed on a background future and stored with the disk cache, and clear
 * restarts that computation.
 */
package com.renbevio.pocketmorph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renbevio.pocketmorph.networking.ModPayloads;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class PreviewCapabilityClientCache {
    /**
     * Written into every saved file and mixed into the client fingerprint; loadPersistentCache
     * rejects any file whose schema differs.
     */
    private static final int CACHE_SCHEMA = 4;
    /**
     * 5 × 60 × 1000 = 300,000 ms; per-variant entries older than this are removed when they are
     * next read and count as misses.
     */
    private static final long CACHE_TTL_MS = 5L * 60L * 1000L;
    /**
     * While a per-variant request is unanswered, the same key is not re-sent until at least this
     * many milliseconds have passed.
     */
    private static final long REQUEST_RETRY_MS = 1_500L;
    /**
     * A selector request for an unchanged species set is not re-sent within this window while one
     * is still marked active.
     */
    private static final long SELECTOR_SNAPSHOT_RETRY_MS = 30_000L;
    /**
     * At most this many species names go into one selector request; names after the cap are
     * dropped.
     */
    private static final int MAX_SELECTOR_SPECIES = 2048;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared by per-variant and selector requests, so ids rise across both kinds; accept relies on
     * this order to drop responses older than the pending request.
     */
    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(1L);
    /**
     * Per-variant results with the time they were received, keyed by key(species, properties).
     */
    private static final Map<String, CachedResult> CACHE = new ConcurrentHashMap<>();
    /**
     * Per-variant requests that were sent and are not yet answered; accept removes an entry when
     * its response arrives.
     */
    private static final Map<String, PendingRequest> PENDING = new ConcurrentHashMap<>();
    /**
     * Selector entries for the current server and revision, filled from disk or from streamed
     * chunks; flags of several entries for one species are OR-merged by
     * peekSelectorSnapshot(String).
     */
    private static final Map<String, SelectorSnapshotResult> SELECTOR_SNAPSHOT = new ConcurrentHashMap<>();

    /**
     * Zero means no selector request is in flight; acceptSelectorSnapshot drops any chunk whose id
     * differs from this value.
     */
    private static volatile long activeSelectorRequestId;
    private static volatile long selectorSnapshotRequestedAtMs;
    private static volatile long selectorSnapshotCompletedAtMs;
    private static volatile int selectorSnapshotTotal;
    private static volatile int selectorSnapshotProcessed;
    private static volatile boolean selectorSnapshotComplete;
    private static volatile boolean selectorSnapshotValidated;
    /**
     * Normalized species keys of the last selector request; compared by set equality to detect a
     * repeated request.
     */
    private static volatile Set<String> selectorRequestedSpecies = Set.of();
    private static volatile String selectorServerRevision = "";
    private static volatile String selectorClientFingerprint = "";
    private static volatile String selectorServerKey = "";
    /**
     * Short source tag and longer detail text, shown by selectorSnapshotStatus and written to the
     * logs.
     */
    private static volatile String selectorCacheSource = "none";
    private static volatile String selectorCacheDetail = "not loaded";
    /**
     * Filled once from the completed future; while it is non-blank, no new computation is started.
     */
    private static volatile String memoizedClientFingerprint = "";
    private static volatile CompletableFuture<String> clientFingerprintFuture;

    private PreviewCapabilityClientCache() {
    }

    /**
     * Starts the fingerprint computation on the common pool at most once: it returns at once if a
     * value is already memoized or a future already exists. clear resets both, so the computation
     * can start again afterwards.
     */
    public static synchronized void preparePersistentSelectorCache() {
        if (!memoizedClientFingerprint.isBlank() || clientFingerprintFuture != null) {
            return;
        }
        clientFingerprintFuture = CompletableFuture.supplyAsync(PreviewCapabilityClientCache::computeClientFingerprint);
    }

    /**
     * Returns a fresh cached result when there is one. Otherwise it sends a throttled request and
     * returns the caller's fallback at once; the server's answer arrives later through accept, and
     * only later calls see it.
     */
    public static CobblemonCapabilityResolver.CapabilityResult resolveOrRequest(
            String species,
            String properties,
            CobblemonCapabilityResolver.CapabilityResult fallback
    ) {
        String key = key(species, properties);
        if (key.isBlank()) return fallback;

        long now = System.currentTimeMillis();
        CachedResult cached = CACHE.get(key);
        // An age exactly equal to the TTL still counts as fresh.
        if (cached != null && now - cached.receivedAtMs() <= CACHE_TTL_MS) {
            return cached.result();
        }
        if (cached != null) {
            // The two-argument remove deletes the entry only if it still maps to this stale
            // object, so a newer result stored by accept in the meantime is kept.
            CACHE.remove(key, cached);
        }

        requestIfNeeded(key, species, properties, now);
        return fallback;
    }

    /**
     * Reads the cache the same way as resolveOrRequest but never sends a request; it returns null
     * on a blank species, a miss or an expired entry.
     */
    public static CobblemonCapabilityResolver.CapabilityResult peek(
            String species,
            String properties
    ) {
        String key = key(species, properties);
        if (key.isBlank()) return null;
        long now = System.currentTimeMillis();
        CachedResult cached = CACHE.get(key);
        if (cached != null && now - cached.receivedAtMs() <= CACHE_TTL_MS) {
            return cached.result();
        }
        if (cached != null) {
            CACHE.remove(key, cached);
        }
        return null;
    }

    /**
     * Merges every fresh, resolved variant of a species. Each flag is OR-ed, so one variant that
     * can fly makes the merged result fly. baseSpeed and baseAttack come from the first non-null
     * value met while iterating, and ConcurrentHashMap does not define that order.
     */
    public static CobblemonCapabilityResolver.CapabilityResult peekAnyResolvedForSpecies(String species) {
        String prefix = speciesPrefix(species);
        if (prefix.isBlank()) return null;
        long now = System.currentTimeMillis();
        ArrayList<CobblemonCapabilityResolver.CapabilityResult> results = new ArrayList<>();
        for (Map.Entry<String, CachedResult> entry : CACHE.entrySet()) {
            CachedResult cached = entry.getValue();
            // The prefix ends with '|', so a prefix of "abc|" does not match a key such as
            // "abcd|x".
            if (entry.getKey() == null || cached == null || !entry.getKey().startsWith(prefix)) continue;
            // Expired entries are removed during the scan rather than merged.
            if (now - cached.receivedAtMs() > CACHE_TTL_MS) {
                CACHE.remove(entry.getKey(), cached);
                continue;
            }
            if (cached.result() != null && cached.result().resolved()) {
                results.add(cached.result());
            }
        }
        // With no fresh resolved variant, null is returned instead of an empty merged result.
        if (results.isEmpty()) return null;
        boolean canFly = false;
        boolean canSwim = false;
        boolean lavaSafe = false;
        boolean groundedSpeed = false;
        boolean groundMining = false;
        Integer baseSpeed = null;
        Integer baseAttack = null;
        for (CobblemonCapabilityResolver.CapabilityResult result : results) {
            canFly |= result.canFly();
            canSwim |= result.canBreatheUnderwater();
            lavaSafe |= result.canResistFire();
            groundedSpeed |= result.canUseGroundedLandSpeedBoost();
            groundMining |= result.canUseGroundTypeMiningHaste();
            if (baseSpeed == null && result.baseSpeed() != null) baseSpeed = result.baseSpeed();
            if (baseAttack == null && result.baseAttack() != null) baseAttack = result.baseAttack();
        }
        return CobblemonCapabilityResolver.CapabilityResult.resolved(
                canFly,
                canSwim,
                lavaSafe,
                groundedSpeed,
                groundMining,
                baseSpeed,
                baseAttack,
                "merged " + results.size() + " server-verified preview variant(s) for species"
        );
    }

    public static boolean hasAnyResolvedForSpecies(String species) {
        return peekAnyResolvedForSpecies(species) != null;
    }

    /**
     * Asks the server for selector capabilities of a species list. It first loads the disk cache
     * when the server has changed, then offers the cached revision when the cache covers every
     * requested species, so the server can reply "not modified" instead of streaming the full
     * catalog.
     */
    public static synchronized void requestSelectorSnapshot(List<String> speciesNames) {
        class_310 client = class_310.method_1551();
        // Does nothing when method_1551 returns null, when field_1724 or method_1562 is null, or
        // when the list is null or empty.
        if (client == null || client.field_1724 == null || client.method_1562() == null || speciesNames == null || speciesNames.isEmpty()) {
            return;
        }

        // normalized keeps the trimmed spelling that is sent to the server, while normalizedKeys
        // holds lowercase keys used for comparison. For example, ["Abc", "abc"] gives two names
        // but one key, so the total progress counts names while the set check counts keys.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        LinkedHashSet<String> normalizedKeys = new LinkedHashSet<>();
        for (String species : speciesNames) {
            String key = normalizeSpeciesKey(species);
            if (key.isBlank()) continue;
            normalized.add(species.trim());
            normalizedKeys.add(key);
            // The cap is checked after adding, so normalized never holds more than
            // MAX_SELECTOR_SPECIES names.
            if (normalized.size() >= MAX_SELECTOR_SPECIES) break;
        }
        if (normalized.isEmpty()) return;

        Set<String> requestedSet = Set.copyOf(normalizedKeys);
        String serverKey = currentServerKey(client);
        String clientFingerprint = clientFingerprintIfReady();
        // On a new server, memory is wiped and the key and fingerprint are set before
        // loadPersistentCache runs, because cachePath and the file checks read selectorServerKey
        // and selectorClientFingerprint.
        boolean serverChanged = !serverKey.equals(selectorServerKey);
        if (serverChanged) {
            clearSelectorSnapshotMemory();
            selectorServerKey = serverKey;
            selectorClientFingerprint = clientFingerprint;
            loadPersistentCache(requestedSet);
        } else if (!clientFingerprint.isBlank() && !"pending".equals(clientFingerprint)) {
            selectorClientFingerprint = clientFingerprint;
        }

        // A revision is offered only when a known revision exists and every requested species has
        // a default entry (empty properties); otherwise an empty revision asks for the full
        // catalog.
        boolean completeForRequestedSet = hasCachedDefaultForAll(requestedSet);
        String offeredRevision = completeForRequestedSet ? selectorServerRevision : "";
        long now = System.currentTimeMillis();
        boolean sameRequestSet = requestedSet.equals(selectorRequestedSpecies);
        // A set that has already been validated and completed is not requested again.
        if (sameRequestSet && selectorSnapshotComplete && selectorSnapshotValidated) {
            return;
        }
        // The same set is not re-sent while a request is active and was sent no more than 30,000
        // ms ago.
        if (sameRequestSet
                && activeSelectorRequestId > 0L
                && now - selectorSnapshotRequestedAtMs <= SELECTOR_SNAPSHOT_RETRY_MS) {
            return;
        }

        long requestId = NEXT_REQUEST_ID.getAndIncrement();
        activeSelectorRequestId = requestId;
        selectorSnapshotRequestedAtMs = now;
        selectorSnapshotCompletedAtMs = 0L;
        selectorSnapshotTotal = normalized.size();
        // When the cache covers the set, progress shows as full and complete at once, but
        // validated stays false until the server answers.
        selectorSnapshotProcessed = completeForRequestedSet ? normalized.size() : 0;
        selectorSnapshotComplete = completeForRequestedSet;
        selectorSnapshotValidated = false;
        selectorRequestedSpecies = requestedSet;
        selectorCacheDetail = completeForRequestedSet
                ? "disk cache loaded; awaiting server revision validation"
                : "cache miss; awaiting shared server catalog";
        try {
            // Logs the first 12 hex characters of the hashed server key rather than the key
            // itself.
            PocketMorph.LOGGER.debug(
                    "[{}] selector cache request: server={} source={} coverage={}/{} offeredRevision={} clientFingerprint={}",
                    "PocketMorph",
                    shortStableHash(serverKey).substring(0, 12),
                    selectorCacheSource,
                    completeForRequestedSet
                            ? normalized.size()
                            : selectorSnapshotResolvedCount(),
                    normalized.size(),
                    shortHash(offeredRevision),
                    shortHash(clientFingerprint)
            );
            // The fingerprint may be "pending" here when the background computation has not
            // finished yet.
            ClientPlayNetworking.send(new ModPayloads.SelectorCapabilitySnapshotRequestPayload(
                    requestId,
                    offeredRevision,
                    clientFingerprint,
                    List.copyOf(normalized)
            ));
        } catch (Throwable ignored) {
            // If the send throws, the active id is cleared, so the next call can send again
            // without waiting out the retry window.
            activeSelectorRequestId = 0L;
        }
    }

    /**
     * An exact lookup by normalized species and properties; nothing is merged.
     */
    public static SelectorSnapshotResult peekSelectorSnapshot(String species, String properties) {
        return SELECTOR_SNAPSHOT.get(selectorKey(species, properties));
    }

    /**
     * OR-merges the flags of every entry for the species, including entries that are not resolved,
     * but returns null unless at least one entry is resolved.
     */
    public static SelectorSnapshotResult peekSelectorSnapshot(String species) {
        String prefix = speciesPrefix(species);
        if (prefix.isBlank()) return null;
        boolean resolved = false;
        boolean canFly = false;
        boolean canSwim = false;
        boolean lavaSafe = false;
        boolean fastLand = false;
        boolean slowLand = false;
        boolean groundMining = false;
        for (Map.Entry<String, SelectorSnapshotResult> entry : SELECTOR_SNAPSHOT.entrySet()) {
            if (!entry.getKey().startsWith(prefix) || entry.getValue() == null) continue;
            SelectorSnapshotResult result = entry.getValue();
            resolved |= result.resolved();
            canFly |= result.canFly();
            canSwim |= result.canSwim();
            lavaSafe |= result.lavaSafe();
            fastLand |= result.fastLand();
            slowLand |= result.slowLand();
            groundMining |= result.groundMining();
        }
        return resolved ? new SelectorSnapshotResult(true, canFly, canSwim, lavaSafe, fastLand, slowLand, groundMining) : null;
    }

    /**
     * Counts distinct species among the resolved entries, using the text before the first '|' of
     * each key.
     */
    public static int selectorSnapshotResolvedCount() {
        LinkedHashSet<String> species = new LinkedHashSet<>();
        for (Map.Entry<String, SelectorSnapshotResult> entry : SELECTOR_SNAPSHOT.entrySet()) {
            if (entry.getValue() != null && entry.getValue().resolved()) {
                int split = entry.getKey().indexOf('|');
                species.add(split < 0 ? entry.getKey() : entry.getKey().substring(0, split));
            }
        }
        return species.size();
    }

    public static boolean isSelectorSnapshotValidated() {
        return selectorSnapshotValidated && selectorSnapshotComplete;
    }

    /**
     * Gives "serverKey|revision", with "pending" in place of a blank revision, or "" when no
     * server key is set.
     */
    static String selectorSnapshotIdentity() {
        if (selectorServerKey.isBlank()) return "";
        return selectorServerKey + "|" + (selectorServerRevision.isBlank() ? "pending" : selectorServerRevision);
    }

    /**
     * True as soon as the snapshot is complete and non-empty, even before the server has validated
     * a snapshot loaded from disk.
     */
    public static boolean isSelectorSnapshotUsable() {
        return selectorSnapshotComplete && !SELECTOR_SNAPSHOT.isEmpty();
    }

    /**
     * Builds a one-line status; for example "idle 0/0 species=0 variants=0 source=none
     * revision=none detail=not loaded" after a reset.
     */
    public static String selectorSnapshotStatus() {
        String state = selectorSnapshotValidated && selectorSnapshotComplete
                ? "complete"
                : activeSelectorRequestId > 0L ? "validating/loading" : "idle";
        return state + " "
                + selectorSnapshotProcessed + "/" + selectorSnapshotTotal
                + " species=" + selectorSnapshotResolvedCount()
                + " variants=" + SELECTOR_SNAPSHOT.size()
                + " source=" + selectorCacheSource
                + " revision=" + shortHash(selectorServerRevision)
                + " detail=" + selectorCacheDetail;
    }

    /**
     * Applies one chunk of the streamed selector snapshot. Only chunks for the active request id
     * are used, and the final chunk validates and saves the snapshot.
     */
    public static synchronized void acceptSelectorSnapshot(
            ModPayloads.SelectorCapabilitySnapshotChunkPayload payload,
            class_310 client
    ) {
        if (payload == null || payload.requestId() != activeSelectorRequestId) return;
        // The server confirmed the offered revision, so the entries already loaded from disk are
        // accepted unchanged and no entries are read from this payload.
        if (payload.notModified()) {
            selectorServerRevision = payload.serverRevision();
            selectorSnapshotTotal = Math.max(selectorSnapshotTotal, payload.totalSpecies());
            selectorSnapshotProcessed = selectorSnapshotTotal;
            selectorSnapshotComplete = true;
            selectorSnapshotValidated = true;
            selectorSnapshotCompletedAtMs = System.currentTimeMillis();
            activeSelectorRequestId = 0L;
            selectorCacheSource = "disk-hit";
            selectorCacheDetail = "server revision matched; network catalog download skipped";
            // An empty change list together with complete=true still tells the screen that loading
            // has finished.
            refreshGui(client, List.of(), true);
            PocketMorph.LOGGER.debug(
                    "[{}] selector persistent cache validated: revision={} species={} variants={}",
                    "PocketMorph",
                    shortHash(selectorServerRevision),
                    selectorSnapshotResolvedCount(),
                    SELECTOR_SNAPSHOT.size()
            );
            return;
        }
        // A chunk with a different non-blank revision discards all stored entries first, so
        // entries from two revisions are never mixed; later chunks of the same revision add to the
        // map without clearing it.
        if (!payload.serverRevision().isBlank() && !payload.serverRevision().equals(selectorServerRevision)) {
            SELECTOR_SNAPSHOT.clear();
            selectorSnapshotProcessed = 0;
            selectorSnapshotComplete = false;
            selectorSnapshotValidated = false;
        }
        if (!payload.serverRevision().isBlank()) {
            selectorServerRevision = payload.serverRevision();
        }

        ArrayList<String> changedSpecies = new ArrayList<>();
        for (ModPayloads.SelectorCapabilitySnapshotEntry entry : payload.entries()) {
            if (entry == null) continue;
            String key = selectorKey(entry.species(), entry.properties());
            if (key.isBlank()) continue;
            SelectorSnapshotResult result = new SelectorSnapshotResult(
                    entry.resolved(),
                    entry.canFly(),
                    entry.canSwim(),
                    entry.lavaSafe(),
                    entry.fastLand(),
                    entry.slowLand(),
                    entry.groundMining()
            );
            // Records compare by their components, so a species is listed as changed only when its
            // value differs from the stored one; one species can be listed several times if
            // several of its variants change.
            SelectorSnapshotResult previous = SELECTOR_SNAPSHOT.put(key, result);
            if (!result.equals(previous)) {
                changedSpecies.add(entry.species());
            }
        }

        // Math.max keeps the totals from going down if a chunk reports lower counts than an
        // earlier one.
        selectorSnapshotTotal = Math.max(selectorSnapshotTotal, payload.totalSpecies());
        selectorSnapshotProcessed = Math.max(selectorSnapshotProcessed, payload.processedSpecies());
        selectorSnapshotComplete = payload.complete();
        selectorCacheSource = "server-shared-build";
        selectorCacheDetail = payload.complete()
                ? "shared server catalog downloaded and persisted"
                : "shared server catalog streaming";
        // The final chunk marks the snapshot validated, ends the active request and writes the
        // disk cache.
        if (payload.complete()) {
            selectorSnapshotValidated = true;
            selectorSnapshotCompletedAtMs = System.currentTimeMillis();
            activeSelectorRequestId = 0L;
            savePersistentCache();
            PocketMorph.LOGGER.debug(
                    "[{}] selector authoritative snapshot ready: processed={}/{} species={} variants={} revision={} source={}",
                    "PocketMorph",
                    selectorSnapshotProcessed,
                    selectorSnapshotTotal,
                    selectorSnapshotResolvedCount(),
                    SELECTOR_SNAPSHOT.size(),
                    shortHash(selectorServerRevision),
                    selectorCacheSource
            );
        }
        refreshGui(client, changedSpecies, payload.complete());
    }

    /**
     * Stores one per-variant response and refreshes the open screen for that species and
     * properties.
     */
    public static void accept(ModPayloads.PreviewCapabilityResponsePayload payload, class_310 client) {
        if (payload == null) return;
        String key = key(payload.species(), payload.properties());
        if (key.isBlank()) return;

        PendingRequest pending = PENDING.get(key);
        // A response whose id is lower than the pending request's id is ignored, so an older
        // answer cannot replace a newer request. With nothing pending, the response is always
        // accepted.
        if (pending != null && payload.requestId() < pending.requestId()) return;
        // Removing the pending entry lets the next cache miss send a request at once instead of
        // waiting out the retry gap.
        PENDING.remove(key);

        // An unresolved response is cached as an unknown result that keeps only the detail text,
        // and it expires after the same TTL.
        CobblemonCapabilityResolver.CapabilityResult result = payload.resolved()
                ? CobblemonCapabilityResolver.CapabilityResult.resolved(
                        payload.canFly(),
                        payload.canBreatheUnderwater(),
                        payload.canResistFire(),
                        payload.canUseGroundedLandSpeedBoost(),
                        payload.canUseGroundTypeMiningHaste(),
                        payload.baseSpeed(),
                        payload.baseAttack(),
                        payload.detail()
                )
                : CobblemonCapabilityResolver.CapabilityResult.unknown(payload.detail());
        CACHE.put(key, new CachedResult(result, System.currentTimeMillis()));

        if (client != null && client.field_1755 instanceof PocketMorphGuiScreen screen) {
            screen.refreshPreviewCapabilitiesFromServer(payload.species(), payload.properties());
        }
    }

    /**
     * Wipes both stores, the server key and the fingerprint, then starts a new fingerprint
     * computation straight away.
     */
    public static synchronized void clear() {
        CACHE.clear();
        PENDING.clear();
        clearSelectorSnapshotMemory();
        selectorServerKey = "";
        selectorClientFingerprint = "";
        memoizedClientFingerprint = "";
        clientFingerprintFuture = null;
        preparePersistentSelectorCache();
    }

    /**
     * Compares normalized keys; for example, " ABC " with "X   Y" matches "abc" with "x y".
     */
    public static boolean matches(String firstSpecies, String firstProperties, String secondSpecies, String secondProperties) {
        return key(firstSpecies, firstProperties).equals(key(secondSpecies, secondProperties));
    }

    private static void refreshGui(
            class_310 client,
            List<String> changedSpecies,
            boolean complete
    ) {
        // Does nothing unless field_1755 currently holds a PocketMorphGuiScreen.
        if (client == null || !(client.field_1755 instanceof PocketMorphGuiScreen screen)) return;
        screen.refreshSelectorCapabilitiesFromServer(
                changedSpecies,
                complete,
                selectorSnapshotProcessed,
                selectorSnapshotTotal
        );
    }

    /**
     * Resets revision, progress and status text but leaves the server key and fingerprint alone;
     * the callers set or clear those themselves.
     */
    private static void clearSelectorSnapshotMemory() {
        SELECTOR_SNAPSHOT.clear();
        activeSelectorRequestId = 0L;
        selectorSnapshotRequestedAtMs = 0L;
        selectorSnapshotCompletedAtMs = 0L;
        selectorSnapshotTotal = 0;
        selectorSnapshotProcessed = 0;
        selectorSnapshotComplete = false;
        selectorSnapshotValidated = false;
        selectorRequestedSpecies = Set.of();
        selectorServerRevision = "";
        selectorCacheSource = "none";
        selectorCacheDetail = "not loaded";
    }

    /**
     * Needs a non-blank revision, because without one there is nothing to offer the server. It
     * only checks that each species has a default "species|" entry, whether or not that entry is
     * resolved.
     */
    private static boolean hasCachedDefaultForAll(Set<String> requestedSpecies) {
        if (requestedSpecies == null || requestedSpecies.isEmpty() || selectorServerRevision.isBlank()) return false;
        for (String species : requestedSpecies) {
            if (!SELECTOR_SNAPSHOT.containsKey(selectorKey(species, ""))) return false;
        }
        return true;
    }

    /**
     * Loads the saved snapshot for selectorServerKey into memory. Progress is marked complete only
     * if the file covers every requested species, and validated stays false until the server
     * confirms the revision.
     */
    private static void loadPersistentCache(Set<String> requestedSpecies) {
        Path path = cachePath();
        if (path == null || !Files.isRegularFile(path)) {
            selectorCacheSource = "disk-miss";
            selectorCacheDetail = "no persistent cache for this server";
            return;
        }

        try {
            PersistentSelectorCache persisted = GSON.fromJson(Files.readString(path), PersistentSelectorCache.class);
            // The whole file is rejected when the schema, the stored server key or the checksum
            // recomputed over the entries does not match.
            if (persisted == null
                    || persisted.schema != CACHE_SCHEMA
                    || !selectorServerKey.equals(persisted.serverKey)
                    || persisted.entries == null
                    || !checksum(persisted.entries).equals(persisted.checksum)) {
                selectorCacheSource = "disk-invalid";
                selectorCacheDetail = "schema, server identity, or checksum mismatch";
                return;
            }

            // The fingerprint comparison only chooses the detail text; a changed local fingerprint
            // does not reject the file, because the server revision check decides.
            boolean fingerprintReady = !selectorClientFingerprint.isBlank()
                    && !"pending".equals(selectorClientFingerprint);
            boolean clientFingerprintChanged = fingerprintReady
                    && (persisted.clientFingerprint == null
                    || !selectorClientFingerprint.equals(persisted.clientFingerprint));
            SELECTOR_SNAPSHOT.clear();
            for (PersistentEntry entry : persisted.entries) {
                if (entry == null) continue;
                // Entries are put into the map without a blank check, so a saved entry with a
                // blank species is stored under the key "".
                SELECTOR_SNAPSHOT.put(selectorKey(entry.species, entry.properties), entry.result());
            }
            selectorServerRevision = persisted.serverRevision == null ? "" : persisted.serverRevision;
            selectorSnapshotTotal = requestedSpecies == null ? 0 : requestedSpecies.size();
            selectorSnapshotProcessed = hasCachedDefaultForAll(requestedSpecies) ? selectorSnapshotTotal : 0;
            // Complete only when at least one species was requested and every requested species
            // has a default entry.
            selectorSnapshotComplete = selectorSnapshotProcessed == selectorSnapshotTotal && selectorSnapshotTotal > 0;
            selectorSnapshotValidated = false;
            selectorCacheSource = "disk-loaded";
            selectorCacheDetail = !fingerprintReady
                    ? "persistent cache loaded; local fingerprint still preparing; server validation required"
                    : clientFingerprintChanged
                    ? "persistent cache loaded; local pack fingerprint changed; server revision remains authoritative"
                    : "persistent cache loaded; server validation required";
            PocketMorph.LOGGER.debug(
                    "[{}] selector persistent cache loaded: server={} revision={} species={} variants={} clientFingerprintChanged={}",
                    "PocketMorph",
                    shortStableHash(selectorServerKey).substring(0, 12),
                    shortHash(selectorServerRevision),
                    selectorSnapshotResolvedCount(),
                    SELECTOR_SNAPSHOT.size(),
                    clientFingerprintChanged
            );
        } catch (Throwable t) {
            selectorCacheSource = "disk-invalid";
            selectorCacheDetail = "read failed: " + t.getClass().getSimpleName();
        }
    }

    private static void savePersistentCache() {
        Path path = cachePath();
        // Saving is skipped when there is no server key, no known revision or no entries.
        if (path == null || selectorServerRevision.isBlank() || SELECTOR_SNAPSHOT.isEmpty()) return;

        try {
            Files.createDirectories(path.getParent());
            ArrayList<PersistentEntry> entries = new ArrayList<>();
            // Keys are split at the first '|' only, so properties that contain '|' are kept whole.
            for (Map.Entry<String, SelectorSnapshotResult> mapEntry : SELECTOR_SNAPSHOT.entrySet()) {
                String raw = mapEntry.getKey();
                int split = raw.indexOf('|');
                String species = split < 0 ? raw : raw.substring(0, split);
                String properties = split < 0 ? "" : raw.substring(split + 1);
                entries.add(PersistentEntry.from(species, properties, mapEntry.getValue()));
            }
            // Sorting by species and then properties makes the file contents stable between saves.
            entries.sort(Comparator
                    .comparing((PersistentEntry entry) -> entry.species)
                    .thenComparing(entry -> entry.properties));

            PersistentSelectorCache persisted = new PersistentSelectorCache();
            persisted.schema = CACHE_SCHEMA;
            persisted.serverKey = selectorServerKey;
            // Picks up a fingerprint that finished after the request was sent, so the file stores
            // the real value instead of "pending" when possible.
            String readyFingerprint = clientFingerprintIfReady();
            if (!readyFingerprint.isBlank() && !"pending".equals(readyFingerprint)) {
                selectorClientFingerprint = readyFingerprint;
            }
            persisted.clientFingerprint = selectorClientFingerprint;
            persisted.serverRevision = selectorServerRevision;
            persisted.savedAtEpochMs = System.currentTimeMillis();
            persisted.entries = entries;
            persisted.checksum = checksum(entries);

            // Writes to a ".tmp" sibling and then moves it over the target, so the target never
            // holds a half-written file. If the atomic move throws an IOException, a plain
            // replacing move is used instead.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(persisted), StandardCharsets.UTF_8);
            try {
                Files.move(
                        temp,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException atomicUnavailable) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            PocketMorph.LOGGER.debug(
                    "[{}] selector persistent cache saved: file={} revision={} species={} variants={}",
                    "PocketMorph",
                    path.getFileName(),
                    shortHash(selectorServerRevision),
                    selectorSnapshotResolvedCount(),
                    SELECTOR_SNAPSHOT.size()
            );
        } catch (Throwable t) {
            // A failed save is logged and otherwise ignored; the in-memory snapshot stays usable.
            PocketMorph.LOGGER.warn("[{}] unable to persist selector cache: {}", "PocketMorph", t.toString());
        }
    }

    /**
     * The file name is the first 24 hex characters of the SHA-256 of the server key, placed under
     * the config directory in "pocketmorph-selector-cache".
     */
    private static Path cachePath() {
        if (selectorServerKey.isBlank()) return null;
        String name = shortStableHash(selectorServerKey) + ".json";
        return FabricLoader.getInstance().getConfigDir().resolve("pocketmorph-selector-cache").resolve(name);
    }

    /**
     * Looks up methods by name through reflection, and each lookup yields null on any failure. A
     * running integrated server gives "singleplayer"; otherwise the entry's address or name is
     * trimmed and lowercased, with "remote:unknown" as the last resort.
     */
    private static String currentServerKey(class_310 client) {
        if (client == null) return "unknown";
        Object integrated = invokeNoArg(client, "isIntegratedServerRunning");
        if (!(integrated instanceof Boolean)) integrated = invokeNoArg(client, "isInSingleplayer");
        if (Boolean.TRUE.equals(integrated)) return "singleplayer";

        Object entry = invokeNoArg(client, "getCurrentServerEntry");
        if (entry != null) {
            Object address = readFieldOrGetter(entry, "address", "getAddress");
            if (address != null && !address.toString().isBlank()) {
                return "remote:" + address.toString().trim().toLowerCase(Locale.ROOT);
            }
            Object name = readFieldOrGetter(entry, "name", "getName");
            if (name != null && !name.toString().isBlank()) {
                return "remote-name:" + name.toString().trim().toLowerCase(Locale.ROOT);
            }
        }
        return "remote:unknown";
    }

    /**
     * Tries the getter first and then a declared field, walking up the superclasses. A getter that
     * returns null also falls through to the field lookup.
     */
    private static Object readFieldOrGetter(Object target, String fieldName, String getterName) {
        if (target == null) return null;
        Object value = invokeNoArg(target, getterName);
        if (value != null) return value;
        Class<?> current = target.getClass();
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * getMethod only finds public methods, including inherited ones. Any exception returns null,
     * so a missing method and a method that returns null look the same to callers.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) return null;
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the memoized fingerprint, or "pending" until the future finishes. It starts the
     * computation when needed, and the lock is held only while the future is read or created.
     */
    private static String clientFingerprintIfReady() {
        if (!memoizedClientFingerprint.isBlank()) return memoizedClientFingerprint;
        CompletableFuture<String> future;
        synchronized (PreviewCapabilityClientCache.class) {
            preparePersistentSelectorCache();
            future = clientFingerprintFuture;
        }
        if (future != null && future.isDone()) {
            try {
                String computed = future.join();
                // A blank or failed computation is replaced by "fallback-" plus the hex hashCode
                // of the build version string.
                memoizedClientFingerprint = computed == null || computed.isBlank()
                        ? "fallback-" + Integer.toHexString(PocketMorphBuildInfo.VERSION.hashCode())
                        : computed;
            } catch (Throwable t) {
                memoizedClientFingerprint = "fallback-" + Integer.toHexString(PocketMorphBuildInfo.VERSION.hashCode());
            }
            return memoizedClientFingerprint;
        }
        return "pending";
    }

    /**
     * Digests the schema, a format tag, then the relative path, size and modification time of each
     * regular file under mods and resourcepacks, then the pack lines of options.txt. Touching any
     * of those files changes the result.
     */
    private static String computeClientFingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateDigest(digest, "schema=" + CACHE_SCHEMA);
            updateDigest(digest, "fingerprintFormat=server-keyed-v1");
            Path gameDir = FabricLoader.getInstance().getGameDir();
            appendTreeMetadata(digest, gameDir.resolve("mods"), gameDir);
            appendTreeMetadata(digest, gameDir.resolve("resourcepacks"), gameDir);
            appendResourcePackSelection(digest, gameDir.resolve("options.txt"));
            return hex(digest.digest());
        } catch (Throwable t) {
            return "fallback-" + Integer.toHexString(PocketMorphBuildInfo.VERSION.hashCode());
        }
    }

    private static void appendResourcePackSelection(MessageDigest digest, Path optionsFile) throws IOException {
        if (optionsFile == null || !Files.isRegularFile(optionsFile)) {
            updateDigest(digest, "resourcePacks=<missing>");
            return;
        }
        for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
            // Only the enabled and incompatible resource pack lines go into the digest; every
            // other option is ignored.
            if (!line.startsWith("resourcePacks:") && !line.startsWith("incompatibleResourcePacks:")) continue;
            updateDigest(digest, line.trim());
        }
    }

    private static void appendTreeMetadata(MessageDigest digest, Path root, Path base) throws IOException {
        // A missing directory adds a "missing:" marker, so an absent directory hashes differently
        // from an empty one.
        if (root == null || !Files.exists(root)) {
            updateDigest(digest, "missing:" + root);
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Files are sorted by their full path string, so the digest does not depend on the
            // order of the file walk.
            List<Path> files = stream
                    .filter(candidate -> Files.isRegularFile(candidate))
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
            for (Path file : files) {
                appendFileMetadata(digest, file, base);
            }
        }
    }

    private static void appendFileMetadata(MessageDigest digest, Path file, Path base) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return;
        String relative;
        try {
            relative = base.toAbsolutePath().normalize()
                    .relativize(file.toAbsolutePath().normalize())
                    .toString();
        } catch (Throwable ignored) {
            // If the path cannot be made relative to the base, the full path string is used
            // instead.
            relative = file.toString();
        }
        // Backslashes become '/', so the same layout gives the same text on every platform.
        updateDigest(digest, relative.replace('\\', '/'));
        updateDigest(digest, Long.toString(Files.size(file)));
        updateDigest(digest, Long.toString(Files.getLastModifiedTime(file).toMillis()));
    }

    /**
     * Sorts the non-null entries by species and then properties and digests their canonical
     * strings, so the result does not depend on list order; a null or empty list gives the digest
     * of no input.
     */
    private static String checksum(List<PersistentEntry> entries) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (entries != null) {
            entries.stream()
                    .filter(entry -> entry != null)
                    .sorted(Comparator
                            .comparing((PersistentEntry entry) -> entry.species)
                            .thenComparing(entry -> entry.properties))
                    .forEach(entry -> updateDigest(digest, entry.canonical()));
        }
        return hex(digest.digest());
    }

    private static void updateDigest(MessageDigest digest, String value) {
        digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        // A zero byte after each value keeps the boundaries between values, so "ab" then "c"
        // digests differently from "a" then "bc".
        digest.update((byte) 0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The byte is widened with its sign, so the shift is masked; for example, -1 becomes
            // 0xFFFFFFFF, and (>>> 4) & 0xF gives 15, written as 'f'.
            out.append(Character.forDigit((value >>> 4) & 0xF, 16));
            out.append(Character.forDigit(value & 0xF, 16));
        }
        return out.toString();
    }

    /**
     * Returns 24 hex characters (96 bits) of SHA-256, or the hex String.hashCode if no digest can
     * be made.
     */
    private static String shortStableHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateDigest(digest, value);
            return hex(digest.digest()).substring(0, 24);
        } catch (Throwable ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Log-only shortening: the first 12 characters, or "none" when the value is blank.
     */
    private static String shortHash(String value) {
        if (value == null || value.isBlank()) return "none";
        return value.substring(0, Math.min(12, value.length()));
    }

    /**
     * Sends one per-variant request unless one for the key was sent less than 1,500 ms ago. The
     * pending entry is recorded only after a successful send, and a failed send removes it so the
     * next miss tries again.
     */
    private static void requestIfNeeded(String key, String species, String properties, long now) {
        PendingRequest pending = PENDING.get(key);
        if (pending != null && now - pending.sentAtMs() < REQUEST_RETRY_MS) return;

        class_310 client = class_310.method_1551();
        // The same client and connection checks as requestSelectorSnapshot; without them nothing
        // is sent or recorded.
        if (client == null || client.field_1724 == null || client.method_1562() == null) return;

        long requestId = NEXT_REQUEST_ID.getAndIncrement();
        try {
            ClientPlayNetworking.send(new ModPayloads.PreviewCapabilityRequestPayload(
                    requestId,
                    species == null ? "" : species,
                    properties == null ? "" : properties
            ));
            PENDING.put(key, new PendingRequest(requestId, now));
        } catch (Throwable ignored) {
            PENDING.remove(key);
        }
    }

    private static String speciesPrefix(String species) {
        String normalizedSpecies = normalizeSpeciesKey(species);
        // The trailing '|' limits prefix scans to exactly this species.
        return normalizedSpecies.isBlank() ? "" : normalizedSpecies + "|";
    }

    private static String normalizeSpeciesKey(String species) {
        return species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizePropertiesKey(String properties) {
        // Besides trimming and lowercasing, runs of whitespace collapse to one space; for example,
        // "A \t B" becomes "a b".
        return properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * A blank species gives "" whatever the properties are. Otherwise the key is
     * "species|properties", so empty properties give "abc|", which is the default entry that
     * hasCachedDefaultForAll looks for.
     */
    private static String selectorKey(String species, String properties) {
        String normalizedSpecies = normalizeSpeciesKey(species);
        if (normalizedSpecies.isBlank()) return "";
        return normalizedSpecies + "|" + normalizePropertiesKey(properties);
    }

    private static String key(String species, String properties) {
        return selectorKey(species, properties);
    }

    /**
     * Selector flags for one variant; record equality is what acceptSelectorSnapshot uses to
     * detect changes.
     */
    public record SelectorSnapshotResult(
            boolean resolved,
            boolean canFly,
            boolean canSwim,
            boolean lavaSafe,
            boolean fastLand,
            boolean slowLand,
            boolean groundMining
    ) {
    }

    private record CachedResult(CobblemonCapabilityResolver.CapabilityResult result, long receivedAtMs) {
    }

    private record PendingRequest(long requestId, long sentAtMs) {
    }

    /**
     * Serialized by Gson exactly as it is stored on disk; the checksum covers only the entries,
     * not the header fields.
     */
    private static final class PersistentSelectorCache {
        int schema;
        String serverKey;
        String clientFingerprint;
        String serverRevision;
        long savedAtEpochMs;
        String checksum;
        List<PersistentEntry> entries;
    }

    private static final class PersistentEntry {
        String species;
        String properties;
        boolean resolved;
        boolean canFly;
        boolean canSwim;
        boolean lavaSafe;
        boolean fastLand;
        boolean slowLand;
        boolean groundMining;

        /**
         * A null result leaves every flag false, and null species or properties become "".
         */
        static PersistentEntry from(
                String species,
                String properties,
                SelectorSnapshotResult result
        ) {
            PersistentEntry out = new PersistentEntry();
            out.species = species == null ? "" : species;
            out.properties = properties == null ? "" : properties;
            if (result != null) {
                out.resolved = result.resolved();
                out.canFly = result.canFly();
                out.canSwim = result.canSwim();
                out.lavaSafe = result.lavaSafe();
                out.fastLand = result.fastLand();
                out.slowLand = result.slowLand();
                out.groundMining = result.groundMining();
            }
            return out;
        }

        SelectorSnapshotResult result() {
            return new SelectorSnapshotResult(
                    resolved,
                    canFly,
                    canSwim,
                    lavaSafe,
                    fastLand,
                    slowLand,
                    groundMining
            );
        }

        /**
         * Joins every field with '|' in a fixed order; checksum digests this text, so changing the
         * order or the format invalidates files that are already saved.
         */
        String canonical() {
            return String.join("|",
                    species == null ? "" : species,
                    properties == null ? "" : properties,
                    Boolean.toString(resolved),
                    Boolean.toString(canFly),
                    Boolean.toString(canSwim),
                    Boolean.toString(lavaSafe),
                    Boolean.toString(fastLand),
                    Boolean.toString(slowLand),
                    Boolean.toString(groundMining));
        }
    }
}
