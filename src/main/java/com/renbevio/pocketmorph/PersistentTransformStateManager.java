/*
 * Keeps each player's disguise in a JSON file named by the player's UUID under
 * pocketmorph/transforms. That folder sits in the directory given by the server's method_27050, or
 * in the working directory when the player has no server. save writes through a temp file and a
 * move. It skips the write when a signature of the stored fields matches the last one saved or
 * loaded. load reads and checks the file, primes that signature and records whether the save came
 * from an admin command. consumeLoadedAdministrativeOverride reads that flag once, and clear
 * deletes the file and both per-player entries.
 */
package com.renbevio.pocketmorph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_3222;
import net.minecraft.class_5218;

import org.jetbrains.annotations.Nullable;

public final class PersistentTransformStateManager {
    private static final int SCHEMA_VERSION = 2;
    private static final String BUILD = PocketMorphBuildInfo.DISPLAY_NAME;
    private static final String WORLD_TRANSFORM_DIR = "pocketmorph/transforms";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Per-UUID signature of the last file written or read; save compares against it to skip writes
     * that would not change the stored content.
     */
    private static final ConcurrentMap<UUID, String> LAST_SAVED_SIGNATURES = new ConcurrentHashMap<>();
    /**
     * Per-UUID admin flag from the last successful load. Each load starts by removing it, and
     * clear and consumeLoadedAdministrativeOverride remove it too.
     */
    private static final ConcurrentMap<UUID, Boolean> LOADED_ADMINISTRATIVE_OVERRIDES = new ConcurrentHashMap<>();

    private PersistentTransformStateManager() {
    }

    /**
     * A blank species means there is nothing to persist; this returns without touching any
     * existing file.
     */
    public static void save(class_3222 player, SyncedDisguiseData state, String reason) {
        if (player == null || state == null || state.species() == null || state.species().isBlank()) {
            return;
        }
        try {
            StoredTransform stored = new StoredTransform();
            stored.schemaVersion = SCHEMA_VERSION;
            stored.pocketMorphBuild = BUILD;
            stored.playerUuid = player.method_5667().toString();
            // The timestamp and the reason text are not in the signature, only the admin flag
            // taken from the reason, so a save differing only in them is skipped.
            stored.updatedAtMs = System.currentTimeMillis();
            stored.species = clean(state.species(), "");
            stored.properties = clean(state.properties(), "");
            stored.customDisplayName = clean(state.customDisplayName(), "");
            stored.showLabelName = state.showLabelName();
            stored.showLabelLevel = state.showLabelLevel();
            stored.reason = clean(reason, "sync");
            // A reason that starts with admin-command after trimming, in any letter case, marks
            // the save as an administrative override.
            stored.administrativeOverride = isAdministrativeReason(stored.reason);

            String signature = signature(stored);
            String previousSignature = LAST_SAVED_SIGNATURES.get(player.method_5667());
            // The new signature is stored only after a successful write, so a failed write does
            // not block the next attempt.
            if (signature.equals(previousSignature)) {
                return;
            }

            Path path = playerPath(player);
            Files.createDirectories(path.getParent());
            // Writing a sibling .tmp file and then moving it over the target means readers see the
            // old or the new full file, not a partial one.
            Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(stored, writer);
            }
            try {
                // If the file system rejects an atomic move, a plain replacing move is tried; if
                // that also throws, the outer catch logs it.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable atomicMoveFailure) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            LAST_SAVED_SIGNATURES.put(player.method_5667(), signature);
            logLifecycle(
                "[{}] persistent transform saved: player={} species='{}' properties='{}' nickname={} reason={} path={}",
                "PocketMorph",
                player.method_7334().getName(),
                stored.species,
                printable(stored.properties),
                printable(stored.customDisplayName),
                stored.reason,
                path.toAbsolutePath()
            );
        } catch (Throwable t) {
            // Failures are logged, not thrown, so callers are not told that the save failed.
            PocketMorph.LOGGER.warn(
                "[{}] persistent transform save failed for {}: {}: {}",
                "PocketMorph",
                player.method_7334().getName(),
                t.getClass().getSimpleName(),
                String.valueOf(t.getMessage()),
                t
            );
        }
    }

    /**
     * Returns empty when there is no file, the species is blank, the stored UUID does not parse or
     * match, or reading fails; a blank or absent stored UUID is accepted.
     */
    public static Optional<SyncedDisguiseData> load(class_3222 player) {
        if (player == null) {
            return Optional.empty();
        }

        // Removed first so an empty or failed load leaves no flag from an earlier load.
        LOADED_ADMINISTRATIVE_OVERRIDES.remove(player.method_5667());
        Path path = playerPath(player);
        if (Files.notExists(path)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            StoredTransform stored = GSON.fromJson(reader, StoredTransform.class);
            if (stored == null || stored.species == null || stored.species.isBlank()) {
                logLifecycle("[{}] persistent transform ignored: empty stored transform for {} path={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    path.toAbsolutePath()
                );
                return Optional.empty();
            }
            if (stored.playerUuid != null && !stored.playerUuid.isBlank()) {
                try {
                    UUID storedUuid = UUID.fromString(stored.playerUuid);
                    if (!player.method_5667().equals(storedUuid)) {
                        PocketMorph.LOGGER.warn(
                            "[{}] persistent transform ignored: UUID mismatch for {} path={} stored={} actual={}",
                            "PocketMorph",
                            player.method_7334().getName(),
                            path.toAbsolutePath(),
                            storedUuid,
                            player.method_5667()
                        );
                        return Optional.empty();
                    }
                } catch (IllegalArgumentException ex) {
                    PocketMorph.LOGGER.warn(
                        "[{}] persistent transform ignored: invalid stored UUID for {} path={} stored={}",
                        "PocketMorph",
                        player.method_7334().getName(),
                        path.toAbsolutePath(),
                        stored.playerUuid
                    );
                    return Optional.empty();
                }
            }
            // Priming the signature makes an immediate save of the same state a no-op.
            LAST_SAVED_SIGNATURES.put(player.method_5667(), signature(stored));
            LOADED_ADMINISTRATIVE_OVERRIDES.put(player.method_5667(), stored.administrativeOverride);
            // Only species, properties, nickname and the two label flags come from the file; the
            // other fields get fixed values such as false flags, scales of 1 and zero visual size.
            SyncedDisguiseData incoming = new SyncedDisguiseData(
                player.method_5667(),
                clean(stored.species, ""),
                cleanNullable(stored.properties),
                false,
                false,
                false,
                false,
                false,
                null,
                null,
                cleanNullable(stored.customDisplayName),
                stored.showLabelName,
                stored.showLabelLevel,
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
            logLifecycle(
                "[{}] persistent transform loaded: player={} species='{}' properties='{}' nickname={} path={}",
                "PocketMorph",
                player.method_7334().getName(),
                incoming.species(),
                printable(incoming.properties()),
                printable(incoming.customDisplayName()),
                path.toAbsolutePath()
            );
            return Optional.of(incoming);
        } catch (JsonParseException ex) {
            // Malformed JSON moves the file aside under a timestamped .invalid- name so it is not
            // parsed again; other read errors leave the file where it is.
            PocketMorph.LOGGER.warn(
                "[{}] persistent transform read failed for {} path={}; transform will not be restored",
                "PocketMorph",
                player.method_7334().getName(),
                path.toAbsolutePath(),
                ex
            );
            backupBrokenFileQuietly(path);
            return Optional.empty();
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn(
                "[{}] persistent transform read failed for {} path={}: {}: {}",
                "PocketMorph",
                player.method_7334().getName(),
                path.toAbsolutePath(),
                t.getClass().getSimpleName(),
                String.valueOf(t.getMessage()),
                t
            );
            return Optional.empty();
        }
    }

    public static void clear(class_3222 player, String reason) {
        if (player == null) {
            return;
        }
        // Dropping the signature first means the next save writes even a state identical to the
        // deleted one.
        LAST_SAVED_SIGNATURES.remove(player.method_5667());
        LOADED_ADMINISTRATIVE_OVERRIDES.remove(player.method_5667());
        Path path = playerPath(player);
        try {
            // Logs only when a file was actually deleted; a missing file is silent.
            if (Files.deleteIfExists(path)) {
                logLifecycle(
                    "[{}] persistent transform cleared: player={} reason={} path={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    clean(reason, "clear"),
                    path.toAbsolutePath()
                );
            }
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn(
                "[{}] persistent transform clear failed for {} path={}: {}: {}",
                "PocketMorph",
                player.method_7334().getName(),
                path.toAbsolutePath(),
                t.getClass().getSimpleName(),
                String.valueOf(t.getMessage()),
                t
            );
        }
    }

    /**
     * Returns true at most once per load: the entry is removed when read, and an absent or false
     * entry gives false.
     */
    public static boolean consumeLoadedAdministrativeOverride(class_3222 player) {
        if (player == null) {
            return false;
        }
        return Boolean.TRUE.equals(LOADED_ADMINISTRATIVE_OVERRIDES.remove(player.method_5667()));
    }

    private static boolean isAdministrativeReason(@Nullable String reason) {
        return reason != null && reason.trim().toLowerCase(Locale.ROOT).startsWith("admin-command");
    }

    /**
     * Lifecycle messages go to info only when detailed lifecycle logging is on in the server
     * config, otherwise to debug.
     */
    private static void logLifecycle(String message, Object... args) {
        if (isDetailedLifecycleLoggingEnabled()) {
            PocketMorph.LOGGER.info(message, args);
        } else {
            PocketMorph.LOGGER.debug(message, args);
        }
    }

    /**
     * Any failure while reading the config counts as disabled, so logging cannot break save or
     * load.
     */
    private static boolean isDetailedLifecycleLoggingEnabled() {
        try {
            var config = PocketMorphConfig.getServer();
            return config != null && config.logging != null && config.logging.enableDetailedLifecycleLogging;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Joins the compared fields with the U+001F separator so adjacent values cannot run into each
     * other. Example: species 'abc', empty properties and nickname, labels true and false, no
     * admin flag gives 'abc', two empty fields, 'true', 'false', 'false', each separated by
     * U+001F.
     */
    private static String signature(StoredTransform stored) {
        if (stored == null) {
            return "";
        }
        return clean(stored.species, "")
            + '\u001f' + clean(stored.properties, "")
            + '\u001f' + clean(stored.customDisplayName, "")
            + '\u001f' + stored.showLabelName
            + '\u001f' + stored.showLabelLevel
            + '\u001f' + stored.administrativeOverride;
    }

    private static Path playerPath(class_3222 player) {
        Path root = player.method_5682() == null
            ? Path.of(".").resolve(WORLD_TRANSFORM_DIR)
            : player.method_5682().method_27050(class_5218.field_24188).resolve(WORLD_TRANSFORM_DIR);
        // One file per player, named by the UUID string plus .json.
        return root.resolve(player.method_5667().toString() + ".json");
    }

    /**
     * Errors are swallowed so a failed backup cannot hide the original read failure; the move
     * replaces any backup with the same millisecond name.
     */
    private static void backupBrokenFileQuietly(Path path) {
        try {
            if (Files.exists(path)) {
                Path backup = path.resolveSibling(path.getFileName().toString() + ".invalid-" + System.currentTimeMillis());
                Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trims the value and turns null or blank into the fallback.
     */
    private static String clean(@Nullable String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    @Nullable
    private static String cleanNullable(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String printable(@Nullable String value) {
        return value == null || value.isBlank() ? "<none>" : value;
    }

    /**
     * Gson maps these fields to JSON keys by name; the initializers supply values for keys a file
     * does not contain.
     */
    private static final class StoredTransform {
        int schemaVersion = SCHEMA_VERSION;
        String pocketMorphBuild = BUILD;
        String playerUuid = "";
        long updatedAtMs = 0L;
        String species = "";
        String properties = "";
        String customDisplayName = "";
        boolean showLabelName = true;
        boolean showLabelLevel = false;
        boolean administrativeOverride = false;
        String reason = "";
    }
}
