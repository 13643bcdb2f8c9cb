/*
 * Builds one shared catalog of capability entries for requested species and streams it to clients
 * in chunks, tagged with a server revision hash. A request waits until that revision is ready. The
 * revision is computed off the server thread by hashing config values and file metadata, and a
 * client whose cached revision matches gets an immediate reply with no entries. Otherwise each
 * known species is queued for form discovery, each discovered variant is queued for capability
 * resolution, and tick() drains both queues a little at a time while streaming finished species to
 * waiting clients. All state is static and every public method synchronizes on the class, so the
 * non-concurrent collections are only reached under that lock.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class SelectorCapabilitySnapshotServerManager {
	/**
	 * Hashed into the revision, so changing it makes every client's cached revision stop matching.
	 */
	public static final int CACHE_SCHEMA = 4;
	/**
	 * Cap on distinct species keys kept from one request; names past it are dropped.
	 */
	private static final int MAX_REQUESTED_SPECIES = 2048;
	private static final int MAX_DISCOVERIES_PER_TICK = 1;
	private static final int MAX_VARIANTS_PER_TICK = 1;
	private static final int MAX_HANDSHAKES_PER_TICK = 4;
	private static final long MAX_DISCOVERY_NANOS_PER_TICK = 750_000L;
	private static final long MAX_BUILD_NANOS_PER_TICK = 750_000L;
	/**
	 * Catalog work runs only when the gap since the previous tick is under 60 ms; for example, a
	 * 75 ms gap skips discovery and build for that tick.
	 */
	private static final long PAUSE_AFTER_TICK_NANOS = 60_000_000L;
	/**
	 * Target entry count per chunk payload; one chunk is sent per served client per tick.
	 */
	private static final int RESPONSE_CHUNK_SIZE = 64;
	private static final int MAX_CLIENT_CHUNKS_PER_TICK = 8;
	private static final Map<UUID, ClientRequest> REQUESTS = new ConcurrentHashMap<>();
	private static final Map<UUID, PendingHandshake> PENDING_HANDSHAKES = new ConcurrentHashMap<>();
	/**
	 * Maps a trimmed, lower-cased species key to its catalog; every client reads this same
	 * catalog.
	 */
	private static final Map<String, SpeciesCatalog> CATALOG = new LinkedHashMap<>();
	private static final Deque<SpeciesDiscoveryWork> DISCOVERY_QUEUE = new ArrayDeque<>();
	/**
	 * Mirrors the keys in DISCOVERY_QUEUE so a species is queued at most once at a time;
	 * QUEUED_VARIANTS does the same for "speciesKey|propertiesKey".
	 */
	private static final Set<String> QUEUED_SPECIES = new HashSet<>();
	private static final Deque<VariantWork> BUILD_QUEUE = new ArrayDeque<>();
	private static final Set<String> QUEUED_VARIANTS = new HashSet<>();
	/**
	 * Blank until the async revision is joined; while blank, incoming requests are parked as
	 * pending handshakes.
	 */
	private static String serverRevision = "";
	private static CompletableFuture<String> serverRevisionFuture;
	/**
	 * Zero means no tick has been seen yet.
	 */
	private static long lastTickNanos;
	/**
	 * Running total of resolved variants, read only for logging and status.
	 */
	private static long catalogResolvedVariants;
	/**
	 * Index where the next tick's rotating window of clients starts.
	 */
	private static int streamCursor;

	private SelectorCapabilitySnapshotServerManager() {
	}

	/**
	 * Drops calls with no player, a non-positive id or an empty list. Names are then deduplicated;
	 * if none survive, a complete reply with zero counts and no entries is sent at once. Otherwise
	 * the request is answered now, or parked until the revision exists.
	 */
	public static synchronized void request(
		class_3222 player,
		long requestId,
		String cachedServerRevision,
		String clientFingerprint,
		List<String> requestedSpecies
	) {
		if (player == null || requestId <= 0L || requestedSpecies == null || requestedSpecies.isEmpty()) {
			return;
		}
		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}
		List<String> species = normalizeRequestedSpecies(requestedSpecies);
		if (species.isEmpty()) {
			ServerPlayNetworking.send(player, new ModPayloads.SelectorCapabilitySnapshotChunkPayload(
				requestId,
				serverRevision,
				0,
				0,
				true,
				false,
				List.of()
				));
			return;
		}
		if (serverRevision.isBlank()) {
			// The revision is still being computed; answer once it is ready.
			startServerRevisionBuild(server);
			// Keyed by player UUID, so a second request before the revision is ready replaces the
			// first.
			PENDING_HANDSHAKES.put(player.method_5667(), new PendingHandshake(
				player.method_5667(),
				requestId,
				cachedServerRevision == null ? "" : cachedServerRevision,
				clientFingerprint == null ? "" : clientFingerprint,
				species
			));
			return;
		}
		finishRequest(player, requestId, cachedServerRevision, clientFingerprint, species);
	}

	/**
	 * Lets the revision hash start before any client asks, so the first request need not wait for
	 * it.
	 */
	public static synchronized void prepare(MinecraftServer server) {
		if (server != null) {
			startServerRevisionBuild(server);
		}
	}

	/**
	 * The revision is completed first so parked handshakes can be answered in the same tick, then
	 * queued catalog work runs, then results are streamed.
	 */
	public static synchronized void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}
		completeServerRevisionBuild(server);
		processPendingHandshakes(server);
		long now = System.nanoTime();
		// The first tick after start or clearAll has no interval and counts as keeping up.
		long tickInterval = lastTickNanos == 0L ? 0L : now - lastTickNanos;
		lastTickNanos = now;
		if (!DISCOVERY_QUEUE.isEmpty() || !BUILD_QUEUE.isEmpty()) {
			// Skip catalog work on ticks that follow a slow tick.
			boolean serverKeptUpWithDelta = tickInterval == 0L || tickInterval < PAUSE_AFTER_TICK_NANOS;
			if (serverKeptUpWithDelta) {
				processSharedDiscovery();
				processSharedBuild();
			}
		}
		streamReadyResults(server);
	}

	/**
	 * Only this player's request state is dropped; the shared catalog and queues are kept for
	 * other clients.
	 */
	public static synchronized void forget(UUID playerUuid) {
		if (playerUuid != null) {
			REQUESTS.remove(playerUuid);
			PENDING_HANDSHAKES.remove(playerUuid);
		}
	}

	/**
	 * Nulling the future discards the result of any computation still running; the next prepare,
	 * request or tick starts a new one.
	 */
	public static synchronized void clearAll() {
		REQUESTS.clear();
		PENDING_HANDSHAKES.clear();
		CATALOG.clear();
		DISCOVERY_QUEUE.clear();
		QUEUED_SPECIES.clear();
		BUILD_QUEUE.clear();
		QUEUED_VARIANTS.clear();
		serverRevision = "";
		serverRevisionFuture = null;
		lastTickNanos = 0L;
		catalogResolvedVariants = 0L;
		streamCursor = 0;
	}

	/**
	 * Counts a species as complete only when all of its expected variants are resolved.
	 */
	public static synchronized String debugStatus() {
		int completeSpecies = 0;
		for (SpeciesCatalog speciesCatalog : CATALOG.values()) {
			if (speciesCatalog != null && speciesCatalog.complete()) {
				completeSpecies++;
			}
		}
		return "revision=" + shortHash(serverRevision)
			+ " catalogSpecies=" + completeSpecies + "/" + CATALOG.size()
			+ " variants=" + catalogResolvedVariants
			+ " discoveryQueued=" + DISCOVERY_QUEUE.size()
			+ " variantQueued=" + BUILD_QUEUE.size()
			+ " waitingClients=" + REQUESTS.size()
			+ " pendingValidation=" + PENDING_HANDSHAKES.size();
	}

	/**
	 * At most one computation is in flight. supplyAsync without an executor runs it on the common
	 * fork-join pool.
	 */
	private static void startServerRevisionBuild(MinecraftServer server) {
		if (server == null || !serverRevision.isBlank() || serverRevisionFuture != null) {
			return;
		}
		serverRevisionFuture = CompletableFuture.supplyAsync(() -> computeServerRevision(server));
	}

	/**
	 * Never blocks the tick: join is called only after isDone reports true.
	 */
	private static void completeServerRevisionBuild(MinecraftServer server) {
		if (!serverRevision.isBlank()) {
			return;
		}
		startServerRevisionBuild(server);
		CompletableFuture<String> future = serverRevisionFuture;
		if (future == null || !future.isDone()) {
			return;
		}
		try {
			serverRevision = future.join();
			PocketMorph.LOGGER.debug(
				"[{}] selector server revision ready: revision={}",
				"PocketMorph",
				shortHash(serverRevision)
				);
		} catch (Throwable t) {
			// Mixing in nanoTime makes the value differ between runs, so it will not equal a
			// revision a client cached earlier.
			serverRevision = "fallback-" + Integer.toHexString((PocketMorphBuildInfo.VERSION + System.nanoTime()).hashCode());
			PocketMorph.LOGGER.warn("[{}] selector server revision task failed: {}", "PocketMorph", t.toString());
		}
	}

	/**
	 * Answers at most four parked requests per tick. It iterates a copy so entries can be removed
	 * inside the loop; players no longer online are dropped without a reply.
	 */
	private static void processPendingHandshakes(MinecraftServer server) {
		if (serverRevision.isBlank() || PENDING_HANDSHAKES.isEmpty()) {
			return;
		}
		int processed = 0;
		for (PendingHandshake pending : List.copyOf(PENDING_HANDSHAKES.values())) {
			if (processed >= MAX_HANDSHAKES_PER_TICK) {
				break;
			}
			class_3222 player = server.method_3760().method_14602(pending.playerUuid);
			PENDING_HANDSHAKES.remove(pending.playerUuid, pending);
			if (player != null) {
				finishRequest(player, pending.requestId, pending.cachedServerRevision, pending.clientFingerprint, pending.species);
			}
			processed++;
		}
	}

	/**
	 * If the client's cached revision matches, one complete reply is sent with no entries.
	 * Otherwise only names whose lower-cased form appears in the resolver's GUI species list are
	 * kept. For example, "Pikachu" and "Unknownmon" keep just "Pikachu". Kept names are queued for
	 * discovery, and a request is registered that replaces any earlier one from this player.
	 */
	private static void finishRequest(
		class_3222 player,
		long requestId,
		String cachedServerRevision,
		String clientFingerprint,
		List<String> species
	) {
		String revision = serverRevision;
		// This is the only reply whose sixth payload argument is true.
		if (!revision.isBlank() && revision.equals(cachedServerRevision)) {
			// The client's cached catalog matches this server; no entries need to be sent.
			ServerPlayNetworking.send(player, new ModPayloads.SelectorCapabilitySnapshotChunkPayload(
				requestId,
				revision,
				species.size(),
				species.size(),
				true,
				true,
				List.of()
				));
			PocketMorph.LOGGER.debug(
				"[{}] selector cache validated for {}: revision={} species={} clientFingerprint={}",
				"PocketMorph",
				player.method_5477().getString(),
				shortHash(revision),
				species.size(),
				shortHash(clientFingerprint)
				);
			return;
		}

		Set<String> knownKeys = new HashSet<>();
		for (String name : CobblemonSpeciesResolver.listKnownSpeciesNamesForGui()) {
			knownKeys.add(normalizeSpeciesKey(name));
		}
		List<String> knownSpecies = new ArrayList<>();
		for (String requested : species) {
			if (knownKeys.contains(normalizeSpeciesKey(requested))) {
				knownSpecies.add(requested);
				ensureSpeciesDiscoveryQueued(requested);
			}
		}
		REQUESTS.put(player.method_5667(), new ClientRequest(
			player.method_5667(),
			requestId,
			revision,
			clientFingerprint == null ? "" : clientFingerprint,
			List.copyOf(knownSpecies)
			));
	}

	/**
	 * Species already in the catalog are skipped without counting toward the per-tick limit, so
	 * stale queue items are drained for free.
	 */
	private static void processSharedDiscovery() {
		long start = System.nanoTime();
		int processed = 0;
		while (processed < MAX_DISCOVERIES_PER_TICK && !DISCOVERY_QUEUE.isEmpty()) {
			if (processed > 0 && System.nanoTime() - start >= MAX_DISCOVERY_NANOS_PER_TICK) {
				break;
			}
			SpeciesDiscoveryWork work = DISCOVERY_QUEUE.pollFirst();
			if (work == null) {
				break;
			}
			QUEUED_SPECIES.remove(work.speciesKey());
			if (CATALOG.containsKey(work.speciesKey())) {
				continue;
			}
			discoverSpeciesVariants(work.species(), work.speciesKey());
			processed++;
		}
	}

	/**
	 * Skips work whose catalog is gone or whose variant is already resolved. Each resolution bumps
	 * completedVariants, which is what complete() compares against the expected count.
	 */
	private static void processSharedBuild() {
		long start = System.nanoTime();
		int processed = 0;
		while (processed < MAX_VARIANTS_PER_TICK && !BUILD_QUEUE.isEmpty()) {
			if (processed > 0 && System.nanoTime() - start >= MAX_BUILD_NANOS_PER_TICK) {
				break;
			}
			VariantWork work = BUILD_QUEUE.pollFirst();
			if (work == null) {
				break;
			}
			QUEUED_VARIANTS.remove(work.key());
			SpeciesCatalog speciesCatalog = CATALOG.get(work.speciesKey());
			if (speciesCatalog == null || speciesCatalog.entries.containsKey(work.propertiesKey())) {
				continue;
			}
			ModPayloads.SelectorCapabilitySnapshotEntry entry = resolveVariant(work.species(), work.properties());
			speciesCatalog.entries.put(work.propertiesKey(), entry);
			speciesCatalog.completedVariants++;
			catalogResolvedVariants++;
			processed++;
		}
	}

	/**
	 * Serves up to eight clients per tick, starting at streamCursor. With 10 waiting clients and
	 * cursor 6, it serves indexes 6 to 9 and then 0 to 3, and the cursor becomes 14 % 10 = 4.
	 * Clients that are no longer online are removed.
	 */
	private static void streamReadyResults(MinecraftServer server) {
		List<ClientRequest> requests = List.copyOf(REQUESTS.values());
		if (requests.isEmpty()) {
			streamCursor = 0;
			return;
		}
		// Serve a rotating window of clients each tick.
		int limit = Math.min(MAX_CLIENT_CHUNKS_PER_TICK, requests.size());
		int start = Math.floorMod(streamCursor, requests.size());
		streamCursor = (start + limit) % requests.size();
		for (int offset = 0; offset < limit; offset++) {
			ClientRequest request = requests.get((start + offset) % requests.size());
			class_3222 player = server.method_3760().method_14602(request.playerUuid);
			if (player == null) {
				REQUESTS.remove(request.playerUuid, request);
				continue;
			}

			// Whole species are added at once, so the buffer can exceed 64. Filling stops at the
			// first species whose catalog is missing or incomplete, which keeps species in request
			// order.
			while (request.pendingEntries.size() < RESPONSE_CHUNK_SIZE && request.nextSpeciesIndex < request.species.size()) {
				String species = request.species.get(request.nextSpeciesIndex);
				SpeciesCatalog catalog = CATALOG.get(normalizeSpeciesKey(species));
				if (catalog == null || !catalog.complete()) {
					break;
				}
				request.pendingEntries.addAll(catalog.entries.values());
				request.nextSpeciesIndex++;
			}

			// With nothing buffered, the request either has consumed every species and gets a
			// final empty complete reply, or waits for the catalog to fill.
			if (request.pendingEntries.isEmpty()) {
				if (request.nextSpeciesIndex >= request.species.size()) {
					ServerPlayNetworking.send(player, new ModPayloads.SelectorCapabilitySnapshotChunkPayload(
						request.requestId,
						request.serverRevision,
						request.species.size(),
						request.species.size(),
						true,
						false,
						List.of()
						));
					REQUESTS.remove(request.playerUuid, request);
					logRequestComplete(player, request);
				}
				continue;
			}

			ArrayList<ModPayloads.SelectorCapabilitySnapshotEntry> chunk = new ArrayList<>(RESPONSE_CHUNK_SIZE);
			while (chunk.size() < RESPONSE_CHUNK_SIZE && !request.pendingEntries.isEmpty()) {
				chunk.add(request.pendingEntries.removeFirst());
			}
			// For example, with 3 species all consumed and 70 entries buffered, the first chunk
			// takes 64 and is not complete; the next tick sends the remaining 6 with complete set.
			boolean complete = request.nextSpeciesIndex >= request.species.size() && request.pendingEntries.isEmpty();
			ServerPlayNetworking.send(player, new ModPayloads.SelectorCapabilitySnapshotChunkPayload(
				request.requestId,
				request.serverRevision,
				request.species.size(),
				request.nextSpeciesIndex,
				complete,
				false,
				List.copyOf(chunk)
				));
			if (complete) {
				REQUESTS.remove(request.playerUuid, request);
				logRequestComplete(player, request);
			}
		}
	}

	private static void logRequestComplete(class_3222 player, ClientRequest request) {
		PocketMorph.LOGGER.debug(
			"[{}] shared selector catalog delivered to {}: processed={}/{} revision={} variants={} waitingClients={}",
			"PocketMorph",
			player.method_5477().getString(),
			request.species.size(),
			request.species.size(),
			shortHash(request.serverRevision),
			catalogResolvedVariants,
			REQUESTS.size()
			);
	}

	/**
	 * Skips blank keys, species already cataloged and species already queued; the set's add result
	 * doubles as the duplicate check.
	 */
	private static void ensureSpeciesDiscoveryQueued(String requestedSpecies) {
		String species = requestedSpecies == null ? "" : requestedSpecies.trim();
		String speciesKey = normalizeSpeciesKey(species);
		if (speciesKey.isBlank() || CATALOG.containsKey(speciesKey) || !QUEUED_SPECIES.add(speciesKey)) {
			return;
		}
		DISCOVERY_QUEUE.addLast(new SpeciesDiscoveryWork(species, speciesKey));
	}

	/**
	 * The base variant, with empty properties, is entered first. Each non-blank canonical form
	 * adds "form=<name>", deduplicated by its normalized key. If form lookup throws, the catalog
	 * holds only the base variant. Two forms give an expected count of 3, and each variant is
	 * queued for building.
	 */
	private static void discoverSpeciesVariants(String requestedSpecies, String speciesKey) {
		String species = CobblemonSpeciesResolver.normalizeSpecies(requestedSpecies).orElse(requestedSpecies);
		LinkedHashMap<String, String> variants = new LinkedHashMap<>();
		// The base form is always part of the catalog.
		variants.put("", "");
		try {
			for (String form : CobblemonFormResolver.getCanonicalFormNames(species)) {
				if (form == null || form.isBlank()) {
					continue;
				}
				String properties = "form=" + form.trim();
				variants.putIfAbsent(normalizePropertiesKey(properties), properties);
			}
		} catch (Throwable t) {
			PocketMorph.LOGGER.debug(
				"[{}] selector form discovery failed for {}: {}",
				"PocketMorph",
				species,
				t.toString()
				);
		}

		SpeciesCatalog catalog = new SpeciesCatalog(species, variants.size());
		CATALOG.put(speciesKey, catalog);
		for (Map.Entry<String, String> variant : variants.entrySet()) {
			VariantWork work = new VariantWork(species, speciesKey, variant.getValue(), variant.getKey());
			if (QUEUED_VARIANTS.add(work.key())) {
				BUILD_QUEUE.addLast(work);
			}
		}
	}

	/**
	 * Every flag stays false unless the resolver returns a resolved result; an exception also
	 * yields an unresolved entry instead of failing the tick.
	 */
	private static ModPayloads.SelectorCapabilitySnapshotEntry resolveVariant(String species, String properties) {
		boolean resolved = false;
		boolean canFly = false;
		boolean canSwim = false;
		boolean lavaSafe = false;
		boolean fastLand = false;
		boolean slowLand = false;
		boolean groundMining = false;
		try {
			CobblemonCapabilityResolver.CapabilityResult result =
				CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(species, properties);
			if (result != null && result.resolved()) {
				resolved = true;
				canFly = result.canFly();
				canSwim = result.canBreatheUnderwater();
				lavaSafe = result.canResistFire();
				groundMining = result.canUseGroundTypeMiningHaste();
				if (result.baseSpeed() != null) {
					double multiplier = GroundMovementScaling.resolveMultiplier(
						result.baseSpeed(),
						PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
						PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
						PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
					);
					// Multipliers inside the 0.9999 to 1.0001 band count as neutral; for example,
					// 1.00005 sets neither flag, while 1.2 sets fastLand.
					fastLand = multiplier > 1.0001D;
					slowLand = multiplier < 0.9999D;
				}
			}
		} catch (Throwable t) {
			PocketMorph.LOGGER.debug(
				"[{}] shared selector variant resolve failed for {} [{}]: {}",
				"PocketMorph",
				species,
				properties,
				t.toString()
				);
		}
		return new ModPayloads.SelectorCapabilitySnapshotEntry(
			species,
			properties,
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
	 * Trims each name and keeps the first spelling per lower-cased key, preserving order. For
	 * example, ["Pikachu", " pikachu ", "", null] becomes ["Pikachu"]. The cap is checked after
	 * each name, so at most 2048 distinct keys are kept.
	 */
	private static List<String> normalizeRequestedSpecies(List<String> requestedSpecies) {
		LinkedHashMap<String, String> unique = new LinkedHashMap<>();
		for (String raw : requestedSpecies) {
			if (raw == null || raw.isBlank()) {
				continue;
			}
			String normalized = raw.trim();
			String key = normalizeSpeciesKey(normalized);
			if (!key.isBlank()) {
				unique.putIfAbsent(key, normalized);
			}
			if (unique.size() >= MAX_REQUESTED_SPECIES) {
				break;
			}
		}
		return List.copyOf(unique.values());
	}

	/**
	 * Hashes the schema, the resolver tag, the ground-movement settings and the metadata of the
	 * mods, config and datapack files with SHA-256, returned as 64 hex characters. Any failure
	 * yields a session-only fallback value instead.
	 */
	private static String computeServerRevision(MinecraftServer server) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			updateDigest(digest, "schema=" + CACHE_SCHEMA);
			updateDigest(digest, "resolver=registered-species-data-v1");
			updateDigest(digest, "movementMode=" + PocketMorphConfig.getEffectiveGroundMovementSpeedMode());
			updateDigest(digest, "neutral=" + PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed());
			updateDigest(digest, "minimum=" + PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier());
			updateDigest(digest, "maximum=" + PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier());

			Path gameDir = FabricLoader.getInstance().getGameDir();
			appendModsMetadata(digest, gameDir.resolve("mods"), gameDir);
			appendFileMetadata(digest, gameDir.resolve("config").resolve("pocketmorph-server.json"), gameDir);
			appendFileMetadata(digest, gameDir.resolve("config").resolve("cobblemon").resolve("main.json"), gameDir);
			// If the world datapack path lookup throws, the game directory's world/datapacks
			// folder is hashed instead.
			try {
				appendTreeMetadata(digest, server.method_27050(class_5218.field_24186), gameDir);
			} catch (Throwable ignored) {
				appendTreeMetadata(digest, gameDir.resolve("world").resolve("datapacks"), gameDir);
			}
			appendTreeMetadata(digest, gameDir.resolve("global_packs"), gameDir);
			appendTreeMetadata(digest, gameDir.resolve("globalpacks"), gameDir);
			return hex(digest.digest());
		} catch (Throwable t) {
			String fallback = "fallback-" + Integer.toHexString((PocketMorphBuildInfo.VERSION + System.currentTimeMillis()).hashCode());
			PocketMorph.LOGGER.warn(
				"[{}] selector server revision fingerprint fell back to session-only value: {}",
				"PocketMorph",
				t.toString()
				);
			return fallback;
		}
	}

	/**
	 * A missing folder still feeds a "missing:" marker, so absent and empty folders hash
	 * differently. Files are sorted by path so walk order does not change the hash.
	 */
	private static void appendModsMetadata(MessageDigest digest, Path root, Path base) throws IOException {
		if (root == null || !Files.exists(root)) {
			updateDigest(digest, "missing:" + root);
			return;
		}
		try (Stream<Path> stream = Files.walk(root)) {
			List<Path> files = stream
				.filter(Files::isRegularFile)
				.filter(file -> !isPocketMorphOwnJar(file))
				.sorted(Comparator.comparing(Path::toString))
				.toList();
			for (Path file : files) {
				appendFileMetadata(digest, file, base);
			}
		}
	}

	/**
	 * Matches pocketmorph.jar and names starting with "pocketmorph-" or "pocketmorph_",
	 * case-insensitively, so this mod's own jar does not change the revision.
	 */
	private static boolean isPocketMorphOwnJar(Path file) {
		if (file == null || file.getFileName() == null) {
			return false;
		}
		String name = file.getFileName().toString().trim().toLowerCase(Locale.ROOT);
		if (!name.endsWith(".jar")) {
			return false;
		}
		return name.equals("pocketmorph.jar")
			|| name.startsWith("pocketmorph-")
			|| name.startsWith("pocketmorph_");
	}

	private static void appendTreeMetadata(MessageDigest digest, Path root, Path base) throws IOException {
		if (root == null || !Files.exists(root)) {
			updateDigest(digest, "missing:" + root);
			return;
		}
		try (Stream<Path> stream = Files.walk(root)) {
			List<Path> files = stream
				.filter(Files::isRegularFile)
				.sorted(Comparator.comparing(Path::toString))
				.toList();
			for (Path file : files) {
				appendFileMetadata(digest, file, base);
			}
		}
	}

	/**
	 * Hashes the path relative to base with forward slashes, then the size, then the modified time
	 * in millis. Relativize can throw, for example across different roots, and the absolute path
	 * is used then. Only regular files count.
	 */
	private static void appendFileMetadata(MessageDigest digest, Path file, Path base) throws IOException {
		if (file == null || !Files.isRegularFile(file)) {
			return;
		}
		String relative;
		try {
			relative = base == null ? file.toString() : base.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize()).toString();
		} catch (Throwable ignored) {
			relative = file.toString();
		}
		updateDigest(digest, relative.replace('\\', '/'));
		updateDigest(digest, Long.toString(Files.size(file)));
		updateDigest(digest, Long.toString(Files.getLastModifiedTime(file).toMillis()));
	}

	/**
	 * The zero byte after each value keeps boundaries distinct, so "ab" then "c" hashes
	 * differently from "a" then "bc".
	 */
	private static void updateDigest(MessageDigest digest, String value) {
		digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			// Masking after the unsigned shift gives the high nibble even for negative bytes; for
			// example, (byte) 0xA3 yields "a3".
			out.append(Character.forDigit((value >>> 4) & 0x0F, 16));
			out.append(Character.forDigit(value & 0x0F, 16));
		}
		return out.toString();
	}

	/**
	 * Returns the first 12 characters, or "none" for null or blank values.
	 */
	private static String shortHash(String value) {
		if (value == null || value.isBlank()) {
			return "none";
		}
		return value.substring(0, Math.min(12, value.length()));
	}

	private static String normalizeSpeciesKey(String species) {
		return species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Trims, lower-cases and collapses whitespace runs to one space; for example, " Form=Alola "
	 * becomes "form=alola".
	 */
	private static String normalizePropertiesKey(String properties) {
		return properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
	}

	/**
	 * Holds one species' resolved variants keyed by normalized properties; the expected count is
	 * fixed when discovery creates it.
	 */
	private static final class SpeciesCatalog {
		private final String species;
		private final int expectedVariants;
		private final LinkedHashMap<String, ModPayloads.SelectorCapabilitySnapshotEntry> entries = new LinkedHashMap<>();
		private int completedVariants;

		private SpeciesCatalog(String species, int expectedVariants) {
			this.species = species;
			// Clamped to at least 1, so a catalog can never be complete before any variant is
			// resolved.
			this.expectedVariants = Math.max(1, expectedVariants);
		}

		private boolean complete() {
			return completedVariants >= expectedVariants;
		}
	}

	private record SpeciesDiscoveryWork(String species, String speciesKey) {
	}

	private record VariantWork(String species, String speciesKey, String properties, String propertiesKey) {
		/**
		 * Same key format as QUEUED_VARIANTS, so one species and properties pair is queued at most
		 * once at a time.
		 */
		private String key() {
			return speciesKey + "|" + propertiesKey;
		}
	}

	private record PendingHandshake(
		UUID playerUuid,
		long requestId,
		String cachedServerRevision,
		String clientFingerprint,
		List<String> species
	) {
	}

	/**
	 * Per-player streaming state. species holds only the known names, in request order, and
	 * serverRevision is captured when the request is registered.
	 */
	private static final class ClientRequest {
		private final UUID playerUuid;
		private final long requestId;
		private final String serverRevision;
		private final String clientFingerprint;
		private final List<String> species;
		/**
		 * Entries taken from completed catalogs but not yet sent; drained up to 64 at a time.
		 */
		private final Deque<ModPayloads.SelectorCapabilitySnapshotEntry> pendingEntries = new ArrayDeque<>();
		/**
		 * Count of species whose entries have been moved into pendingEntries; also sent as the
		 * progress value in each chunk.
		 */
		private int nextSpeciesIndex;

		private ClientRequest(UUID playerUuid, long requestId, String serverRevision, String clientFingerprint, List<String> species) {
			this.playerUuid = playerUuid;
			this.requestId = requestId;
			this.serverRevision = serverRevision;
			this.clientFingerprint = clientFingerprint;
			this.species = species;
		}
	}
}
