package com.renbevio.pocketmorph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class SelfBattlerManager {
	private static final String BUILD = PocketMorphBuildInfo.DISPLAY_NAME;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
	private static final Set<UUID> ACTIVE_ENTRY_ABSENT_CACHE = ConcurrentHashMap.newKeySet();
	private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
	private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
	private static final Map<UUID, BattleCameraClientState> BATTLE_CAMERA_CLIENT_STATES = new ConcurrentHashMap<>();
	private static final Map<UUID, class_243> BATTLE_CAMERA_PLAYER_LOCK_POSITIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> NEXT_EVOLUTION_RECONCILE_CHECK_MS = new ConcurrentHashMap<>();

	public record BattleIdentity(
			String displaySpecies,
			String speciesId,
			String key,
			List<String> functionalTokens,
			List<String> ignoredVisualTokens,
			List<String> ignoredOtherTokens) {
	}

	public static void handleDisconnect(class_3222 player) {
		if (player == null) return;
		final UUID ownerUuid = player.method_5667();
		ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
		ACTIVE_LABEL_LEVEL_HINTS.remove(ownerUuid);
		COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(ownerUuid);
		BATTLE_CAMERA_CLIENT_STATES.remove(ownerUuid);
		BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(ownerUuid);
		NEXT_EVOLUTION_RECONCILE_CHECK_MS.remove(ownerUuid);
		ServerDisguiseSyncManager.forgetSelfBattlerBattleRenderCadence(ownerUuid);
	}

	public static void saveAllActiveRecords(MinecraftServer server) {
		ACTIVE_ENTRY_ABSENT_CACHE.clear();
		BATTLE_CAMERA_CLIENT_STATES.clear();
		BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.clear();
		NEXT_EVOLUTION_RECONCILE_CHECK_MS.clear();
		ServerDisguiseSyncManager.clearSelfBattlerBattleRenderCadence();
		if (server == null || ACTIVE_PARTY_ENTRIES.isEmpty()) return;
		for (Map.Entry<UUID, ActivePartyEntry> mapEntry : new ArrayList<>(ACTIVE_PARTY_ENTRIES.entrySet())) {
			class_3222 player = server.method_3760().method_14602(mapEntry.getKey());
			if (player == null) continue;
			List<String> lines = new ArrayList<>();
			ActivePartyEntry active = mapEntry.getValue();
			Object pokemon = getActivePokemon(player, active);
			if (pokemon != null) {
				savePokemonRecord(player, active.key(), active.species(), active.creationInput(), pokemon, lines, "server-stop");
				writeActiveEntry(player, active, lines);
			}
			logLifecycleLines(lines);
		}
	}

	private static void appendSavedRecordSummary(List<String> lines, class_3222 player, String currentKey) {
		if (lines == null || player == null) return;
		try {
			JsonObject store = readPlayerStore(player, lines, true);
			JsonObject records = recordsObject(store);
			int count = records == null ? 0 : records.size();
			boolean hasCurrent = records != null && !clean(currentKey, "").isBlank() && records.has(currentKey);
			lines.add("[PocketMorph] self battler persistent records: count=" + count
					+ " currentKeySaved=" + hasCurrent
					+ " file=" + playerStorePath(player).toAbsolutePath());
		} catch (Throwable t) {
			lines.add("[PocketMorph] self battler persistent records: summary failed: " + shortError(t));
		}
	}

	private static Object loadSavedPokemonRecord(class_3222 player, BattleIdentity identity, String creationInput, List<String> lines) {
		if (player == null || identity == null) return null;
		JsonObject store = readPlayerStore(player, lines, true);
		JsonObject records = recordsObject(store);
		if (records == null || !records.has(identity.key()) || !records.get(identity.key()).isJsonObject()) return null;
		JsonObject record = records.getAsJsonObject(identity.key());
		JsonObject json = null;
		JsonElement pokemonElement = record.get("pokemon");
		if (pokemonElement != null && pokemonElement.isJsonObject()) json = pokemonElement.getAsJsonObject();
		if (json == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load failed: consolidated record has no pokemon JSON for key=" + identity.key());
			return null;
		}
		Object registry = registryManager(player);
		if (registry == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load skipped: registry manager unavailable for key=" + identity.key());
			return null;
		}
		try {
			Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
			Object pokemon = pokemonClass.getConstructor().newInstance();
			Method load = findJsonMethod(pokemonClass, "loadFromJSON", registry, json);
			if (load == null) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent load failed: Pokemon.loadFromJSON method unavailable for key=" + identity.key());
				return null;
			}
			Object loaded = load.invoke(pokemon, registry, json);
			Object out = loaded == null ? pokemon : loaded;
			safeSetTradeableFalse(out);
			markPocketMorphSelfBattler(out, identity.key());
			if (lines != null) lines.add("[PocketMorph] self battler persistent load: restored saved Pokemon for key=" + identity.key()
					+ " from consolidated file " + playerStorePath(player).getFileName() + " " + describePokemon(out));
			return out;
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load failed for key=" + identity.key() + ": " + shortError(t) + "; creating a fresh self-Pokemon instead.");
			return null;
		}
	}

	private static void savePokemonRecord(class_3222 player, String key, String species, String creationInput, Object pokemon, List<String> lines, String reason) {
		if (player == null || pokemon == null || clean(key, "").isBlank()) return;
		UUID pokemonUuid = extractPokemonUuid(pokemon);
		if (shouldBlockEvolutionConflictRecordWrite(player, key, pokemonUuid, reason, lines)) return;
		Object registry = registryManager(player);
		if (registry == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent save skipped: registry manager unavailable for key=" + key + " reason=" + printable(reason));
			return;
		}
		try {
			JsonObject pokemonJson = new JsonObject();
			Method save = findJsonMethod(pokemon.getClass(), "saveToJSON", registry, pokemonJson);
			if (save == null) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent save failed: Pokemon.saveToJSON method unavailable for key=" + key);
				return;
			}
			Object saved = save.invoke(pokemon, registry, pokemonJson);
			JsonObject out = saved instanceof JsonObject savedJson ? savedJson : pokemonJson;
			JsonObject store = readPlayerStore(player, lines, true);
			JsonObject records = recordsObject(store);
			JsonObject previous = records.has(key) && records.get(key).isJsonObject() ? records.getAsJsonObject(key) : null;
			long now = System.currentTimeMillis();
			JsonObject record = new JsonObject();
			record.addProperty("key", clean(key, ""));
			record.addProperty("species", clean(species, ""));
			record.addProperty("creationInput", clean(creationInput, ""));
			record.addProperty("pokemonUuid", printableUuid(pokemonUuid));
			record.addProperty("createdAtMs", previous == null ? now : jsonLong(previous, "createdAtMs", now));
			record.addProperty("updatedAtMs", now);
			record.addProperty("build", BUILD);
			record.add("pokemon", out);
			records.add(key, record);
			writePlayerStore(player, store, lines, "save-record:" + printable(reason));
			if (lines != null) lines.add("[PocketMorph] self battler persistent save: key=" + key + " reason=" + printable(reason)
					+ " file=" + playerStorePath(player).getFileName() + " " + describePokemon(pokemon));
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent save failed for key=" + key + ": " + shortError(t));
		}
	}

	private static JsonObject readPlayerStore(class_3222 player, List<String> lines, boolean allowMigration) {
		JsonObject store = null;
		Path path = playerStorePath(player);
		if (Files.exists(path)) {
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				JsonElement parsed = JsonParser.parseReader(reader);
				if (parsed != null && parsed.isJsonObject()) store = parsed.getAsJsonObject();
			} catch (Throwable t) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent store read failed for " + path.getFileName() + ": " + shortError(t)
						+ "; using an empty in-memory store so no existing records are overwritten unless a save succeeds.");
			}
		}
		if (store == null) store = newEmptyStore(player);
		normalizeStore(player, store);
		if (allowMigration) migrateLegacyRecords(player, store, lines);
		return store;
	}

	private static JsonObject newEmptyStore(class_3222 player) {
		JsonObject store = new JsonObject();
		store.addProperty("schemaVersion", 1);
		store.addProperty("pocketMorphBuild", BUILD);
		UUID uuid = player == null ? null : player.method_5667();
		store.addProperty("playerUuid", uuid == null ? "unknown-player" : uuid.toString());
		store.addProperty("createdAtMs", System.currentTimeMillis());
		store.addProperty("updatedAtMs", System.currentTimeMillis());
		store.add("records", new JsonObject());
		return store;
	}

	private static void normalizeStore(class_3222 player, JsonObject store) {
		if (store == null) return;
		if (!store.has("schemaVersion")) store.addProperty("schemaVersion", 1);
		store.addProperty("pocketMorphBuild", BUILD);
		UUID uuid = player == null ? null : player.method_5667();
		if (!store.has("playerUuid")) store.addProperty("playerUuid", uuid == null ? "unknown-player" : uuid.toString());
		if (!store.has("createdAtMs")) store.addProperty("createdAtMs", System.currentTimeMillis());
		if (!store.has("records") || !store.get("records").isJsonObject()) store.add("records", new JsonObject());
	}

	private static JsonObject recordsObject(JsonObject store) {
		if (store == null) return null;
		if (!store.has("records") || !store.get("records").isJsonObject()) store.add("records", new JsonObject());
		return store.getAsJsonObject("records");
	}

	private static JsonObject activeObject(JsonObject store) {
		if (store == null || !store.has("active") || !store.get("active").isJsonObject()) return null;
		return store.getAsJsonObject("active");
	}

	private static void writePlayerStore(class_3222 player, JsonObject store, List<String> lines, String reason) {
		if (player == null || store == null) return;
		normalizeStore(player, store);
		store.addProperty("updatedAtMs", System.currentTimeMillis());
		store.addProperty("pocketMorphBuild", BUILD);
		Path path = playerStorePath(player);
		Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				GSON.toJson(store, writer);
			}
			try {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (Throwable atomicMoveFailure) {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
			}
			if (lines != null) lines.add("[PocketMorph] self battler persistent store write: reason=" + printable(reason)
					+ " records=" + recordsObject(store).size()
					+ " file=" + path.toAbsolutePath());
		} catch (Throwable t) {
			try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
			if (lines != null) lines.add("[PocketMorph] self battler persistent store write failed: reason=" + printable(reason)
					+ " error=" + shortError(t));
		}
	}

	private static void migrateLegacyRecords(class_3222 player, JsonObject store, List<String> lines) {
		if (player == null || store == null) return;
		JsonObject records = recordsObject(store);
		int imported = 0;
		List<Path> legacyDirs = new ArrayList<>();
		legacyDirs.add(legacyRecordsDir(player.method_5667()));
		legacyDirs.add(legacyPlayerDir(player.method_5667()));
		for (Path legacyRecords : legacyDirs) {
			if (!Files.isDirectory(legacyRecords)) continue;
			try (Stream<Path> stream = Files.list(legacyRecords)) {
				List<Path> jsonFiles = stream.filter(path -> path.getFileName().toString().endsWith(".json"))
						.sorted()
						.toList();
				for (Path jsonPath : jsonFiles) {
					String name = jsonPath.getFileName().toString();
					String stem = name.substring(0, name.length() - ".json".length());
					String key = decodeLegacyRecordStem(stem);
					Properties props = new Properties();
					Path propPath = legacyRecords.resolve(stem + ".properties");
					if (Files.exists(propPath)) {
						try (Reader reader = Files.newBufferedReader(propPath, StandardCharsets.UTF_8)) {
							props.load(reader);
						} catch (Throwable t) {
							if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: could not read " + propPath.getFileName() + ": " + shortError(t));
						}
					}
					key = clean(props.getProperty("key", key), key);
					if (key.isBlank() || records.has(key)) continue;
					try (Reader reader = Files.newBufferedReader(jsonPath, StandardCharsets.UTF_8)) {
						JsonElement parsed = JsonParser.parseReader(reader);
						if (parsed == null || !parsed.isJsonObject()) continue;
						long now = System.currentTimeMillis();
						JsonObject record = new JsonObject();
						record.addProperty("key", key);
						record.addProperty("species", props.getProperty("species", ""));
						record.addProperty("creationInput", props.getProperty("creationInput", ""));
						record.addProperty("pokemonUuid", props.getProperty("pokemonUuid", "<unknown>"));
						record.addProperty("createdAtMs", parseLong(props.getProperty("updatedAtMs", ""), now));
						record.addProperty("updatedAtMs", parseLong(props.getProperty("updatedAtMs", ""), now));
						record.addProperty("build", props.getProperty("build", "legacy"));
						record.addProperty("legacyImportedFrom", legacyRecordRoot().toAbsolutePath().toString());
						record.add("pokemon", parsed.getAsJsonObject());
						records.add(key, record);
						imported++;
					} catch (Throwable t) {
						if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: could not import " + jsonPath.getFileName() + ": " + shortError(t));
					}
				}
			} catch (Throwable t) {
				if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: record scan failed for " + legacyRecords + ": " + shortError(t));
			}
		}
		if (!store.has("active")) {
			ActivePartyEntry legacyActive = readLegacyActiveEntry(player, lines);
			if (legacyActive != null) {
				JsonObject active = new JsonObject();
				active.addProperty("key", clean(legacyActive.key(), ""));
				active.addProperty("pokemonUuid", printableUuid(legacyActive.pokemonUuid()));
				active.addProperty("slot", Math.max(0, legacyActive.slot()));
				active.addProperty("species", clean(legacyActive.species(), ""));
				active.addProperty("creationInput", clean(legacyActive.creationInput(), ""));
				active.addProperty("updatedAtMs", System.currentTimeMillis());
				active.addProperty("build", "legacy-imported");
				store.add("active", active);
				imported++;
			}
		}
		if (imported > 0) {
			writePlayerStore(player, store, lines, "legacy-migration");
			if (lines != null) lines.add("[PocketMorph] self battler legacy migration: imported " + imported
					+ " legacy item(s) into consolidated per-player file; old files were left untouched at "
					+ legacyRecordRoot().toAbsolutePath());
		}
	}

	private static ActivePartyEntry readLegacyActiveEntry(class_3222 player, List<String> lines) {
		if (player == null) return null;
		Path active = legacyActiveMetaPath(player.method_5667());
		if (!Files.exists(active)) return null;
		try (Reader reader = Files.newBufferedReader(active, StandardCharsets.UTF_8)) {
			Properties props = new Properties();
			props.load(reader);
			String key = props.getProperty("key", "").trim();
			if (key.isBlank()) return null;
			UUID pokemonUuid = parseUuid(props.getProperty("pokemonUuid", ""));
			int slot = parseInt(props.getProperty("slot", "0"), 0);
			String species = props.getProperty("species", "pokemon");
			String creationInput = props.getProperty("creationInput", species);
			return new ActivePartyEntry(key, pokemonUuid, Math.max(0, slot), species, creationInput);
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler legacy active read failed: " + shortError(t));
			return null;
		}
	}

	private static Method findJsonMethod(Class<?> type, String name, Object registry, JsonObject json) {
		for (Method method : type.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
			Class<?>[] params = method.getParameterTypes();
			if (registry != null && !params[0].isInstance(registry)) continue;
			if (!params[1].isInstance(json) && !params[1].isAssignableFrom(JsonObject.class)) continue;
			return method;
		}
		return null;
	}

	private static Object registryManager(class_3222 player) {
		try {
			MinecraftServer server = player == null ? null : player.method_5682();
			return server == null ? null : server.method_30611();
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void markPocketMorphSelfBattler(Object pokemon, String key) {
		try {
			Object persistent = invokeNoArg(pokemon, "getPersistentData");
			if (persistent instanceof class_2487 nbt) {
				nbt.method_10556("PocketMorphSelfBattler", true);
				nbt.method_10582("PocketMorphSelfBattlerKey", clean(key, ""));
				nbt.method_10582("PocketMorphSelfBattlerBuild", BUILD);
			}
		} catch (Throwable ignored) {
		}
	}

	private static int findPartySlotByPokemonUuid(Object party, UUID uuid) {
		if (party == null || uuid == null) return -1;
		int size = partySize(party);
		for (int slot = 0; slot < size; slot++) {
			Object pokemon = invokeOneArg(party, "get", slot);
			UUID found = extractPokemonUuid(pokemon);
			if (uuid.equals(found)) return slot;
		}
		return -1;
	}

	private static int partySize(Object party) {
		Object size = invokeNoArg(party, "size");
		return size instanceof Number n ? Math.max(0, n.intValue()) : 6;
	}

	private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
		private String describe() {
			return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid)
				+ ", species=" + species + ", creationInput='" + creationInput + "'";
		}
	}
}
