/*
 * Loads, repairs, saves and reports PocketMorph's two JSON settings files in the loader's config
 * directory: one holds gameplay rules for the server side and one holds client-only visuals. Each
 * load parses a file with Gson and hands it to its data class's sanitize, which raises old files
 * to the current configVersion, clamps numbers and rewrites the documentation strings. The result
 * is then written straight back, so the disk copy matches memory. A legacy combined file is split
 * into the two files once per process, and unreadable files are renamed to timestamped backups
 * before defaults replace them. Optional values pushed in through the setSynced methods take
 * precedence over the local server settings in the effective getters.
 */
package com.renbevio.pocketmorph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder: the private constructor blocks instances, and each public method that reads
 * or replaces the shared static fields is synchronized on the class. Callers therefore see one
 * consistent pair of config objects and one consistent set of synced overrides, and the private
 * helpers that change these fields run under that same lock because only synchronized methods call
 * them.
 */
public final class PocketMorphConfig {
    /**
     * Pretty printing puts one key per line, which addConfigOptionSpacing depends on when it
     * decides where blank lines go. Disabling HTML escaping keeps characters such as =, < and > in
     * the comment strings readable, for example the text scale=<value>, instead of writing them as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Shared by every backup rename. The stamp has one-second resolution and the moves use
     * REPLACE_EXISTING, so two backups of the same file made within the same second leave only the
     * later one on disk.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Resolved once when the class initializes, so FabricLoader must already be available before
     * anything touches this class; every path below is derived from it.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    /**
     * Older single-file layout; migrateLegacyIfNeeded reads it, writes whichever split files are
     * missing, and then renames it so it is not picked up again.
     */
    private static final Path LEGACY_CONFIG_PATH = CONFIG_DIR.resolve("pocketmorph.json");
    /**
     * Gameplay rules file, read and written only through ServerConfigData; reloadCommon renames it
     * to a pocketmorph-server.invalid- backup when it cannot be read.
     */
    private static final Path SERVER_CONFIG_PATH = CONFIG_DIR.resolve("pocketmorph-server.json");
    /**
     * Client visuals file, read and written only through ClientConfigData; reloadClient renames it
     * to a pocketmorph-client.invalid- backup when it cannot be read.
     */
    private static final Path CLIENT_CONFIG_PATH = CONFIG_DIR.resolve("pocketmorph-client.json");

    /**
     * Stored in TransformationOptions.dexRequirement and
     * LegacyTransformationOptions.dexRequirement; a null value read from a file is repaired to
     * SEEN by every sanitizer here.
     */
    public enum TransformationDexRequirement {
        OFF,
        SEEN,
        CAUGHT
    }

    /**
     * Chooses how grounded movement speed is altered. isEffectiveGroundedLandSpeedBoostEnabled
     * reports true only for LEGACY_FAST_ONLY, so OFF and ALL_BY_BASE_STAT both read as false
     * there; a null mode is always repaired to LEGACY_FAST_ONLY.
     */
    public enum GroundMovementSpeedMode {
        OFF,
        LEGACY_FAST_ONLY,
        ALL_BY_BASE_STAT
    }

    /**
     * Lower bound checked first by validateRequestedScale. MIN_SERVER_MAX_SCALE reuses this value,
     * so a sanitized maxEntityScale is never below it, and some requested scale can always satisfy
     * both the lower check and the server maximum.
     */
    public static final float MIN_ALLOWED_COMMAND_SCALE = 0.1F;
    public static final float MIN_SERVER_MAX_SCALE = MIN_ALLOWED_COMMAND_SCALE;
    /**
     * maxEntityScale is kept in 0.1..40 by clampFloat: a value of 50 in the file becomes 40, 0.01
     * becomes 0.1, and NaN or infinity falls back to the default of 4.0.
     */
    public static final float MAX_SERVER_MAX_SCALE = 40.0F;
    public static final float DEFAULT_SERVER_MAX_SCALE = 4.0F;

    /**
     * One range shared by the hitbox minimum, maximum and maximum-height scales; after clamping,
     * the sanitizers also raise both maxima to at least the minimum.
     */
    public static final float MIN_TRANSFORMED_HITBOX_SCALE = 0.2F;
    public static final float MAX_TRANSFORMED_HITBOX_SCALE = 5.0F;
    public static final float DEFAULT_TRANSFORMED_HITBOX_MIN_SCALE = 0.35F;
    public static final float DEFAULT_TRANSFORMED_HITBOX_MAX_SCALE = 2.75F;
    /**
     * Equal to MAX_TRANSFORMED_HITBOX_SCALE, so the default height cap sits at the very top of the
     * allowed range and is also what a zero or negative height in the file is replaced with.
     */
    public static final float DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE = 5.0F;

    /**
     * Bounds for the two step-assist settings, applied with clampFloat, so out-of-range finite
     * values are pulled to the nearest bound: a threshold of 1.0 becomes 1.8 and 12 becomes 10.
     */
    public static final float MIN_LARGE_MORPH_STEP_HEIGHT_THRESHOLD = 1.8F;
    public static final float MAX_LARGE_MORPH_STEP_HEIGHT_THRESHOLD = 10.0F;
    public static final float DEFAULT_LARGE_MORPH_STEP_HEIGHT_THRESHOLD = 2.5F;
    public static final float MIN_LARGE_MORPH_STEP_HEIGHT_AMOUNT = 0.6F;
    public static final float MAX_LARGE_MORPH_STEP_HEIGHT_AMOUNT = 5.0F;
    public static final float DEFAULT_LARGE_MORPH_STEP_HEIGHT_AMOUNT = 1.5F;
    /**
     * Integer range applied with clampInt, which replaces rather than clamps: a threshold of 0 or
     * 300 becomes the default 80, not 1 or 255.
     */
    public static final int MIN_TRANSFORMED_UNARMED_ATTACK_THRESHOLD = 1;
    public static final int MAX_TRANSFORMED_UNARMED_ATTACK_THRESHOLD = 255;
    public static final int DEFAULT_TRANSFORMED_UNARMED_ATTACK_THRESHOLD = 80;
    /**
     * A single 0..100 range serves both the flat unarmed bonus and the per-10 bonus; each of those
     * two settings has its own fallback default when the value is not finite.
     */
    public static final float MIN_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS = 0.0F;
    public static final float MAX_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS = 100.0F;
    public static final float DEFAULT_TRANSFORMED_UNARMED_ATTACK_BASE_DAMAGE_BONUS = 4.0F;
    public static final float DEFAULT_TRANSFORMED_UNARMED_ATTACK_DAMAGE_PER_10 = 4.0F;

    /**
     * Clamped range used both when the server file is sanitized and when a synced multiplier
     * arrives through setSyncedServerLavaSwimRules, so either source ends up within 1.0..4.0.
     */
    public static final float MIN_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER = 1.0F;
    public static final float MAX_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER = 4.0F;
    public static final float DEFAULT_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER = 1.6F;

    /**
     * Also enforced by clampInt, so a neutral base speed of 250 falls back to 65 rather than being
     * capped at 199, and 3 falls back to 65 rather than rising to 6.
     */
    public static final int MIN_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED = 6;
    public static final int MAX_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED = 199;
    public static final int DEFAULT_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED = 65;
    /**
     * The minimum multiplier's range ends at 1.0 and the maximum multiplier's range starts at 1.0,
     * so after sanitizing the minimum can never exceed the maximum even though no explicit
     * ordering check exists for this pair.
     */
    public static final float MIN_GROUND_MOVEMENT_MINIMUM_MULTIPLIER = 0.10F;
    public static final float MAX_GROUND_MOVEMENT_MINIMUM_MULTIPLIER = 1.00F;
    public static final float DEFAULT_GROUND_MOVEMENT_MINIMUM_MULTIPLIER = 0.65F;
    public static final float MIN_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER = 1.00F;
    public static final float MAX_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER = 4.00F;
    public static final float DEFAULT_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER = 1.35F;

    /**
     * clampInt range for the cry cooldown: 0 lies inside the range and is kept, while -1 or 61
     * both become the default of 3.
     */
    public static final int MIN_TRANSFORMATION_CRY_COOLDOWN_SECONDS = 0;
    public static final int MAX_TRANSFORMATION_CRY_COOLDOWN_SECONDS = 60;
    public static final int DEFAULT_TRANSFORMATION_CRY_COOLDOWN_SECONDS = 3;

    /**
     * Client camera and first-person bounds, applied in ClientConfigData.sanitize; the height
     * threshold range is also applied by LegacyConfigData.sanitize during migration.
     */
    public static final float MIN_LARGE_MORPH_CAMERA_THRESHOLD = 0.5F;
    public static final float MAX_LARGE_MORPH_CAMERA_THRESHOLD = 40.0F;
    public static final float DEFAULT_LARGE_MORPH_CAMERA_THRESHOLD = 2.0F;

    public static final float MIN_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER = 0.25f;
    public static final float MAX_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER = 4.0f;
    public static final float DEFAULT_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER = 1.0f;

    public static final float MIN_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS = 2.0f;
    public static final float MAX_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS = 64.0f;
    public static final float DEFAULT_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS = 24.0f;

    public static final float MIN_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET = 0.0F;
    public static final float MAX_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET = 12.0F;
    public static final float DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET = 0.15F;

    /**
     * Live settings objects. getServer and getClient hand out these same instances, not copies, so
     * a field changed by a caller is seen by every reader until a load, reload or reset replaces
     * the object.
     */
    private static ServerConfigData currentServer = ServerConfigData.defaults();
    private static ClientConfigData currentClient = ClientConfigData.defaults();
    /**
     * Synced overrides: null means nothing has been pushed, so the matching effective getter falls
     * back to currentServer. The transformation override is set on its own, the ground and lava
     * values by their two setters, and clearSyncedServerTransformations returns all eight to null
     * together.
     */
    private static TransformationOptions syncedServerTransformations = null;
    private static GroundMovementSpeedMode syncedServerGroundMovementSpeedMode = null;
    private static Boolean syncedServerGroundedLandSpeedForAllEligibleEnabled = null;
    private static Integer syncedServerGroundMovementNeutralBaseSpeed = null;
    private static Float syncedServerGroundMovementMinimumMultiplier = null;
    private static Float syncedServerGroundMovementMaximumMultiplier = null;
    private static Boolean syncedServerLavaSwimEnabled = null;
    private static Float syncedServerLavaSwimMultiplier = null;
    /**
     * Short note of how the current object was obtained, such as loaded from disk or recovered
     * with defaults; appended at the end of describeServer and describeClient.
     */
    private static String lastServerLoadDetail = "defaults active";
    private static String lastClientLoadDetail = "defaults active";
    /**
     * Set before the first migration attempt, so the legacy file is examined at most once per
     * process, even when that attempt fails partway.
     */
    private static boolean checkedLegacyMigration;

    private PocketMorphConfig() {
    }

    /**
     * Common-side entry point. After the legacy check, a missing file is written out from defaults
     * and the hitbox cache is cleared so it is rebuilt from those limits; an existing file goes
     * through reloadCommon, whose success or failure is reported only through the log here.
     */
    public static synchronized void loadCommonOrCreate() {
        migrateLegacyIfNeeded();
        // Checked after migration on purpose: migrateLegacyIfNeeded may have just written this
        // file, in which case it is read back through reloadCommon instead of being replaced by
        // defaults.
        if (Files.notExists(SERVER_CONFIG_PATH)) {
            currentServer = ServerConfigData.defaults().sanitized();
            saveServerInternal(currentServer);
            lastServerLoadDetail = "created default config";
            // Cleared on this path too, because any cached hitbox results were computed under
            // whatever settings were in memory before.
            MorphHitboxResolver.clearCache();
            PocketMorph.LOGGER.info("[{}] Created server config at {}", "PocketMorph", SERVER_CONFIG_PATH.toAbsolutePath());
            return;
        }
        reloadCommon();
    }

    /**
     * Client-side counterpart of loadCommonOrCreate, with the same order of legacy check,
     * existence test and either create or reload, but no hitbox cache to clear.
     */
    public static synchronized void loadClientOrCreate() {
        migrateLegacyIfNeeded();
        if (Files.notExists(CLIENT_CONFIG_PATH)) {
            currentClient = ClientConfigData.defaults().sanitized();
            saveClientInternal(currentClient);
            lastClientLoadDetail = "created default config";
            PocketMorph.LOGGER.info("[{}] Created client config at {}", "PocketMorph", CLIENT_CONFIG_PATH.toAbsolutePath());
            return;
        }
        reloadClient();
    }

    /**
     * Returns true when the file was parsed and applied. On any IO or runtime failure the broken
     * file is renamed to a pocketmorph-server.invalid-<stamp>.json backup, defaults are installed
     * and written to the original path, and false is returned.
     */
    public static synchronized boolean reloadCommon() {
        migrateLegacyIfNeeded();
        try (Reader reader = Files.newBufferedReader(SERVER_CONFIG_PATH)) {
            // Parsed to a tree first so applyServerConfigMigrationHints can see which keys were
            // actually present. An empty file or a root that is not an object makes
            // getAsJsonObject throw, which the RuntimeException branch handles like any read
            // error.
            JsonObject rawRoot = JsonParser.parseReader(reader).getAsJsonObject();
            ServerConfigData parsed = GSON.fromJson(rawRoot, ServerConfigData.class);
            // Derives groundMovementSpeedMode from the older boolean key when the file predates
            // the mode. sanitize still applies its own version gates afterwards, so for a file
            // below version 2 the mode ends up LEGACY_FAST_ONLY whatever the hint chose.
            applyServerConfigMigrationHints(rawRoot, parsed);
            // sanitize changes the parsed object in place and returns it: older files are
            // upgraded, null groups filled, comment strings reset and every number bounded.
            currentServer = ServerConfigData.sanitize(parsed);
            // Written back at once, so the file gains any new keys, refreshed comment text,
            // version 24 and the blank-line layout; the next load of this file therefore passes
            // none of the version gates.
            saveServerInternal(currentServer);
            lastServerLoadDetail = "loaded from disk";
            // Hitbox scale limits may have changed with the new values, so previously cached
            // hitbox results are dropped.
            MorphHitboxResolver.clearCache();
            PocketMorph.LOGGER.info("[{}] Loaded server config from {}", "PocketMorph", SERVER_CONFIG_PATH.toAbsolutePath());
            return true;
        } catch (IOException | RuntimeException ex) {
            // The exception is passed as the last logger argument after both placeholders are
            // filled, so the stack trace is logged along with the message.
            PocketMorph.LOGGER.warn("[{}] Failed to read server config {}; keeping safe defaults", "PocketMorph", SERVER_CONFIG_PATH.toAbsolutePath(), ex);
            backupBrokenConfigQuietly(SERVER_CONFIG_PATH, "pocketmorph-server.invalid-");
            // defaults() already runs sanitize, so the object written here is complete, at version
            // 24, with every group present.
            currentServer = ServerConfigData.defaults();
            saveServerInternal(currentServer);
            lastServerLoadDetail = "recovered with defaults after read error";
            return false;
        }
    }

    /**
     * Same flow as reloadCommon without the raw-tree step or migration hints. Here only IO and
     * JSON parse exceptions lead to the backup-and-defaults path, returning false; success returns
     * true.
     */
    public static synchronized boolean reloadClient() {
        migrateLegacyIfNeeded();
        try (Reader reader = Files.newBufferedReader(CLIENT_CONFIG_PATH)) {
            // Gson fills the fields present in the file; keys that are absent keep the field
            // initializers of ClientConfigData, and a null result is turned into a default object
            // by sanitize.
            ClientConfigData parsed = GSON.fromJson(reader, ClientConfigData.class);
            currentClient = ClientConfigData.sanitize(parsed);
            // Written back so new visual keys, refreshed comments and version 10 reach the disk
            // copy right away.
            saveClientInternal(currentClient);
            lastClientLoadDetail = "loaded from disk";
            PocketMorph.LOGGER.info("[{}] Loaded client config from {}", "PocketMorph", CLIENT_CONFIG_PATH.toAbsolutePath());
            return true;
        } catch (IOException | JsonParseException ex) {
            PocketMorph.LOGGER.warn("[{}] Failed to read client config {}; keeping safe defaults", "PocketMorph", CLIENT_CONFIG_PATH.toAbsolutePath(), ex);
            backupBrokenConfigQuietly(CLIENT_CONFIG_PATH, "pocketmorph-client.invalid-");
            currentClient = ClientConfigData.defaults();
            saveClientInternal(currentClient);
            lastClientLoadDetail = "recovered with defaults after read error";
            return false;
        }
    }

    /**
     * Replaces the live object rather than editing it, so a caller still holding the object
     * previously returned by getServer keeps the old values; the hitbox cache is dropped because
     * the limits are back at defaults.
     */
    public static synchronized void resetCommonToDefaults() {
        currentServer = ServerConfigData.defaults();
        saveServerInternal(currentServer);
        lastServerLoadDetail = "reset to defaults";
        MorphHitboxResolver.clearCache();
    }

    /**
     * Client counterpart of resetCommonToDefaults: a fresh default object, written to disk, with
     * the load note updated.
     */
    public static synchronized void resetClientToDefaults() {
        currentClient = ClientConfigData.defaults();
        saveClientInternal(currentClient);
        lastClientLoadDetail = "reset to defaults";
    }

    /**
     * Returns the live object under the lock; callers get no snapshot, and later loads replace
     * rather than change the object they hold.
     */
    public static synchronized ServerConfigData getServer() {
        return currentServer;
    }

    public static synchronized ClientConfigData getClient() {
        return currentClient;
    }

    /**
     * sanitize returns the same instance it is given, so this step repairs the live object in
     * place before the flag is set. The new value is then saved and returned as stored.
     */
    public static synchronized boolean setShowBattlerHudOutsideBattle(boolean visible) {
        currentClient = ClientConfigData.sanitize(currentClient);
        currentClient.visuals.showBattlerHudOutsideBattle = visible;
        saveClientInternal(currentClient);
        lastClientLoadDetail = "updated Battler HUD visibility in game";
        return currentClient.visuals.showBattlerHudOutsideBattle;
    }

    /**
     * Prefers the synced copy when one has been pushed; otherwise returns the live transformations
     * of the local server config, not a copy.
     */
    public static synchronized TransformationOptions getEffectiveServerTransformations() {
        return syncedServerTransformations != null ? syncedServerTransformations : currentServer.transformations;
    }

    public static synchronized boolean hasSyncedServerTransformations() {
        return syncedServerTransformations != null;
    }

    /**
     * Stores a sanitized copy, so later changes to the caller's object do not leak into the
     * override, and a null argument becomes a default options object rather than clearing the
     * override.
     */
    public static synchronized void setSyncedServerTransformations(TransformationOptions transformations) {
        syncedServerTransformations = copyTransformationOptions(transformations);
    }

    /**
     * Stores the ground rules as passed, replacing only a null mode with LEGACY_FAST_ONLY; the
     * numbers are kept without range checks, and each effective getter below then prefers them
     * over the local config.
     */
    public static synchronized void setSyncedServerGroundMovementRules(
            GroundMovementSpeedMode mode,
            boolean allowAllEligiblePokemon,
            int neutralBaseSpeed,
            float minimumMultiplier,
            float maximumMultiplier
    ) {
        syncedServerGroundMovementSpeedMode = mode == null ? GroundMovementSpeedMode.LEGACY_FAST_ONLY : mode;
        syncedServerGroundedLandSpeedForAllEligibleEnabled = allowAllEligiblePokemon;
        syncedServerGroundMovementNeutralBaseSpeed = neutralBaseSpeed;
        syncedServerGroundMovementMinimumMultiplier = minimumMultiplier;
        syncedServerGroundMovementMaximumMultiplier = maximumMultiplier;
    }

    /**
     * The multiplier goes through clampFloat: 6.0 is stored as 4.0, 0.5 as 1.0, and NaN or
     * infinity as 1.6.
     */
    public static synchronized void setSyncedServerLavaSwimRules(boolean enabled, float multiplier) {
        syncedServerLavaSwimEnabled = enabled;
        syncedServerLavaSwimMultiplier = clampFloat(
                multiplier,
                MIN_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER,
                MAX_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER,
                DEFAULT_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER
        );
    }

    /**
     * Uses the boxed synced value when it is non-null and the local server ability otherwise; each
     * of the effective getters below follows this same null-or-local rule for its own field.
     */
    public static synchronized boolean isEffectiveLavaSwimEnabled() {
        return syncedServerLavaSwimEnabled != null
                ? syncedServerLavaSwimEnabled
                : currentServer.abilities.enableFireTypeLavaSwimBoost;
    }

    public static synchronized float getEffectiveLavaSwimMultiplier() {
        return syncedServerLavaSwimMultiplier != null
                ? syncedServerLavaSwimMultiplier
                : currentServer.abilities.fireTypeLavaSwimBoostMultiplier;
    }

    public static synchronized GroundMovementSpeedMode getEffectiveGroundMovementSpeedMode() {
        return syncedServerGroundMovementSpeedMode != null
                ? syncedServerGroundMovementSpeedMode
                : currentServer.abilities.groundMovementSpeedMode;
    }

    /**
     * Derived from the effective mode instead of a stored flag: true only when that mode, from
     * sync or from the local file, is LEGACY_FAST_ONLY.
     */
    public static synchronized boolean isEffectiveGroundedLandSpeedBoostEnabled() {
        return getEffectiveGroundMovementSpeedMode() == GroundMovementSpeedMode.LEGACY_FAST_ONLY;
    }

    public static synchronized boolean isEffectiveGroundedLandSpeedForAllEligibleEnabled() {
        return syncedServerGroundedLandSpeedForAllEligibleEnabled != null
                ? syncedServerGroundedLandSpeedForAllEligibleEnabled
                : currentServer.abilities.allowGroundedLandSpeedBoostForAllEligiblePokemon;
    }

    public static synchronized int getEffectiveGroundMovementNeutralBaseSpeed() {
        return syncedServerGroundMovementNeutralBaseSpeed != null
                ? syncedServerGroundMovementNeutralBaseSpeed
                : currentServer.abilities.groundMovementNeutralBaseSpeed;
    }

    public static synchronized float getEffectiveGroundMovementMinimumMultiplier() {
        return syncedServerGroundMovementMinimumMultiplier != null
                ? syncedServerGroundMovementMinimumMultiplier
                : currentServer.abilities.groundMovementMinimumMultiplier;
    }

    public static synchronized float getEffectiveGroundMovementMaximumMultiplier() {
        return syncedServerGroundMovementMaximumMultiplier != null
                ? syncedServerGroundMovementMaximumMultiplier
                : currentServer.abilities.groundMovementMaximumMultiplier;
    }

    /**
     * Resets all eight override fields, not only the transformations, so afterwards every
     * effective getter reads the local server config again.
     */
    public static synchronized void clearSyncedServerTransformations() {
        syncedServerTransformations = null;
        syncedServerGroundMovementSpeedMode = null;
        syncedServerGroundedLandSpeedForAllEligibleEnabled = null;
        syncedServerGroundMovementNeutralBaseSpeed = null;
        syncedServerGroundMovementMinimumMultiplier = null;
        syncedServerGroundMovementMaximumMultiplier = null;
        syncedServerLavaSwimEnabled = null;
        syncedServerLavaSwimMultiplier = null;
    }

    /**
     * The source label reflects only whether transformations were synced; ground and lava
     * overrides are not part of this text. Species lists are reported by size only.
     */
    public static synchronized String describeEffectiveServerTransformations() {
        TransformationOptions effective = getEffectiveServerTransformations();
        String source = syncedServerTransformations != null ? "authoritative server sync" : "local common config";
        return source
                + " {dexRequirement=" + effective.dexRequirement
                + ", creativeModeDexBypass=" + effective.enableCreativeModePokedexBypass
                + ", enforcePokedexShinyRestrictions=" + effective.enforcePokedexShinyRestrictions
                + ", maxEntityScale=" + effective.maxEntityScale
                + ", transformedHitboxMatching=" + effective.enableTransformedHitboxMatching
                + ", transformedHitboxMinScale=" + effective.transformedHitboxMinScale
                + ", transformedHitboxMaxScale=" + effective.transformedHitboxMaxScale
                + ", transformedHitboxMaxHeightScale=" + effective.transformedHitboxMaxHeightScale
                + ", largeMorphStepHeightAssist=" + effective.enableLargeMorphStepHeightAssist
                + ", largeMorphStepHeightThreshold=" + effective.largeMorphStepHeightAssistMinHeight
                + ", largeMorphStepHeightAmount=" + effective.largeMorphStepHeightAssistAmount
                + ", whitelistEnabled=" + effective.enableSpeciesWhitelist
                + ", whitelistSize=" + effective.speciesWhitelist.size()
                + ", blacklistEnabled=" + effective.enableSpeciesBlacklist
                + ", blacklistSize=" + effective.speciesBlacklist.size()
                + "}";
    }

    /**
     * Returned without locking because the path fields are final and set once at class
     * initialization.
     */
    public static Path getServerPath() {
        return SERVER_CONFIG_PATH;
    }

    public static Path getClientPath() {
        return CLIENT_CONFIG_PATH;
    }

    /**
     * Built under the class lock from the live server object, so the text reflects one consistent
     * state; synced overrides are not included, only local values and the last load note.
     */
    public static synchronized String describeServer() {
        return "path=" + SERVER_CONFIG_PATH.toAbsolutePath()
                + ", abilities={flight=" + currentServer.abilities.enableMorphFlight
                + ", waterBreathing=" + currentServer.abilities.enableMorphWaterBreathing
                + ", fireResistance=" + currentServer.abilities.enableMorphFireResistance
                + ", fireTypeLavaSwimBoost=" + currentServer.abilities.enableFireTypeLavaSwimBoost
                + ", fireTypeLavaSwimBoostMultiplier=" + currentServer.abilities.fireTypeLavaSwimBoostMultiplier
                + ", swimBoost=" + currentServer.abilities.enableAquaticSwimBoost
                + ", groundMovementSpeedMode=" + currentServer.abilities.groundMovementSpeedMode
                + ", groundedLandSpeedForAllEligible=" + currentServer.abilities.allowGroundedLandSpeedBoostForAllEligiblePokemon
                + ", groundMovementNeutralBaseSpeed=" + currentServer.abilities.groundMovementNeutralBaseSpeed
                + ", groundMovementMinimumMultiplier=" + currentServer.abilities.groundMovementMinimumMultiplier
                + ", groundMovementMaximumMultiplier=" + currentServer.abilities.groundMovementMaximumMultiplier
                + ", groundedLandSpeedBoostLevel=" + currentServer.abilities.groundedLandSpeedBoostLevel
                + ", variableGroundedLandSpeedBoost=" + currentServer.abilities.enableVariableGroundedLandSpeedBoost
                + ", transformedUnarmedAttackDamage=" + currentServer.abilities.enableTransformedUnarmedAttackDamage
                + ", transformedUnarmedAttackThreshold=" + currentServer.abilities.transformedUnarmedAttackBaseStatThreshold
                + ", transformedUnarmedAttackBaseDamageBonus=" + currentServer.abilities.transformedUnarmedAttackBaseDamageBonus
                + ", variableTransformedUnarmedAttackDamage=" + currentServer.abilities.enableVariableTransformedUnarmedAttackDamage
                + ", transformedUnarmedAttackDamagePer10=" + currentServer.abilities.transformedUnarmedAttackDamagePer10BaseAttack
                + ", transformedPlayerRiding=" + currentServer.abilities.enableTransformedPlayerRiding
                + ", transformedPassengerAllowed=" + currentServer.abilities.allowTransformedPlayersToRideOtherTransformedPlayers
                + ", shareAquaticWaterBreathingWithRiders=" + currentServer.abilities.shareAquaticWaterBreathingWithRiders
                + ", shareFireResistanceWithRiders=" + currentServer.abilities.shareFireResistanceWithRiders
                + ", groundTypeMiningHaste=" + currentServer.abilities.enableGroundTypeMiningHaste
                + ", groundTypeMiningHasteLevel=" + currentServer.abilities.groundTypeMiningHasteLevel
                + ", transformationCry=" + currentServer.abilities.enableTransformationCry
                + ", transformationCryCooldownSeconds=" + currentServer.abilities.transformationCryCooldownSeconds
                + "}, transformations={dexRequirement=" + currentServer.transformations.dexRequirement
                + ", creativeModeDexBypass=" + currentServer.transformations.enableCreativeModePokedexBypass
                + ", enforcePokedexShinyRestrictions=" + currentServer.transformations.enforcePokedexShinyRestrictions
                + ", maxEntityScale=" + currentServer.transformations.maxEntityScale
                + ", transformedHitboxMatching=" + currentServer.transformations.enableTransformedHitboxMatching
                + ", transformedHitboxMinScale=" + currentServer.transformations.transformedHitboxMinScale
                + ", transformedHitboxMaxScale=" + currentServer.transformations.transformedHitboxMaxScale
                + ", transformedHitboxMaxHeightScale=" + currentServer.transformations.transformedHitboxMaxHeightScale
                + ", largeMorphStepHeightAssist=" + currentServer.transformations.enableLargeMorphStepHeightAssist
                + ", largeMorphStepHeightThreshold=" + currentServer.transformations.largeMorphStepHeightAssistMinHeight
                + ", largeMorphStepHeightAmount=" + currentServer.transformations.largeMorphStepHeightAssistAmount
                + "}, selfBattlers={enabled=" + currentServer.selfBattlers.enableSelfBattlers
                + ", multiFormStorage=" + currentServer.selfBattlers.enableMultiFormStorage
                + ", ignoreLevelProperties=" + currentServer.selfBattlers.ignoreDisguiseLevelPropertiesWhenEnabled
                + ", autoSwapOnTransform=" + currentServer.selfBattlers.autoSwapSelfBattlerOnTransform
                + ", heldItemAccess=" + currentServer.selfBattlers.enableSelfBattlerHeldItemAccess
                + ", cosmeticItemAccess=" + currentServer.selfBattlers.enableSelfBattlerCosmeticItemAccess
                + "}, logging={detailedLifecycle=" + currentServer.logging.enableDetailedLifecycleLogging
                + "}, detail=" + lastServerLoadDetail;
    }

    /**
     * Client summary built the same way as describeServer, ending with the note on how the current
     * client object was obtained.
     */
    public static synchronized String describeClient() {
        return "path=" + CLIENT_CONFIG_PATH.toAbsolutePath()
                + ", visuals={disguiseLabel=" + currentClient.visuals.showDisguiseLabel
                + ", disguiseLabelName=" + currentClient.visuals.showDisguiseLabelName
                + ", disguiseLabelLevel=" + currentClient.visuals.showDisguiseLabelLevel
                + ", largeMorphCamera=" + currentClient.visuals.enableLargeMorphCameraAdjustments
                + ", largeMorphThreshold=" + currentClient.visuals.largeMorphCameraHeightThreshold
                + ", zoomMultiplier=" + currentClient.visuals.largeMorphCameraZoomMultiplier
                + ", maxDistanceBonus=" + currentClient.visuals.largeMorphCameraMaxDistanceBonus
                + ", transformedShinySound=" + currentClient.visuals.enableTransformedPlayerShinySound
                + ", selfBattlerBattleCameraDefault=" + currentClient.visuals.enableSelfBattlerBattleCameraByDefault
                + ", battlerHudOutsideBattle=" + currentClient.visuals.showBattlerHudOutsideBattle
                + ", firstPersonCamera=" + currentClient.visuals.enableFirstPersonMorphCameraAdjustments
                + ", firstPersonForwardOffset=" + currentClient.visuals.firstPersonMorphCameraForwardOffset
                + ", firstPersonModel=" + currentClient.visuals.enableFirstPersonTransformedModel
                + ", hideVanillaFirstPersonHand=" + currentClient.visuals.hideVanillaFirstPersonHandWhenTransformed
                + "}, detail=" + lastClientLoadDetail;
    }

    public static synchronized boolean isSelfBattlerBattleCameraDefaultEnabled() {
        return currentClient.visuals.enableSelfBattlerBattleCameraByDefault;
    }

    /**
     * Sets the flag on the live object first; sanitized() then repairs that same object in place
     * before it is saved, so memory and file agree and the returned value is the flag just stored.
     */
    public static synchronized boolean setSelfBattlerBattleCameraDefaultEnabled(boolean enabled) {
        currentClient.visuals.enableSelfBattlerBattleCameraByDefault = enabled;
        saveClientInternal(currentClient.sanitized());
        lastClientLoadDetail = "updated in game";
        return currentClient.visuals.enableSelfBattlerBattleCameraByDefault;
    }

    /**
     * Flips whatever the live object currently holds; reading and writing happen in one lock hold
     * because the nested synchronized call re-enters the class lock already held here.
     */
    public static synchronized boolean toggleSelfBattlerBattleCameraDefaultEnabled() {
        return setSelfBattlerBattleCameraDefaultEnabled(!currentClient.visuals.enableSelfBattlerBattleCameraByDefault);
    }

    @Nullable
    public static synchronized String validateRequestedScale(@Nullable Float requestedScale) {
        // Validates against the local server transformations, not any synced copy; getServer is
        // synchronized too and re-enters the lock already held.
        return validateRequestedScale(requestedScale, getServer().transformations);
    }

    @Nullable
    public static String validateRequestedScale(@Nullable Float requestedScale, @Nullable TransformationOptions transformations) {
        if (requestedScale == null) {
            return null;
        }

        // Checked before the range tests because NaN compares false against every bound and would
        // otherwise pass both the lower and upper check.
        if (!Float.isFinite(requestedScale)) {
            return "scale must be a finite number";
        }

        if (requestedScale < MIN_ALLOWED_COMMAND_SCALE) {
            return "scale must be at least " + trimFloat(MIN_ALLOWED_COMMAND_SCALE);
        }

        // Works on a sanitized copy, so the caller's options are never changed and a missing or
        // out-of-range maxEntityScale is bounded first; null options give the default limit of
        // 4.0. Only the argument is touched, which is why this overload needs no lock.
        TransformationOptions safe = sanitizeTransformationOptions(copyTransformationOptions(transformations));
        float maxScale = safe.maxEntityScale;
        if (requestedScale > maxScale) {
            return "scale may not exceed the server maxEntityScale of " + trimFloat(maxScale);
        }

        return null;
    }

    /**
     * Bridges the older boolean enableGroundedLandSpeedBoost to groundMovementSpeedMode using the
     * raw tree, because ServerConfigData has no field for the old key and Gson drops it.
     */
    private static void applyServerConfigMigrationHints(JsonObject rawRoot, ServerConfigData parsed) {
        if (rawRoot == null || parsed == null) {
            return;
        }
        // Filled here because the mode is written below; sanitize would otherwise be the first
        // place to create this group.
        if (parsed.abilities == null) {
            parsed.abilities = new AbilityOptions();
        }
        // A missing or non-primitive configVersion counts as 0 here, while the parsed object keeps
        // its initializer of 24 when the key is absent, so in that case this hint runs but
        // sanitize's version gates do not. A non-numeric primitive throws and is caught by
        // reloadCommon.
        int version = rawRoot.has("configVersion") && rawRoot.get("configVersion").isJsonPrimitive()
                ? rawRoot.get("configVersion").getAsInt()
                : 0;
        JsonObject rawAbilities = rawRoot.has("abilities") && rawRoot.get("abilities").isJsonObject()
                ? rawRoot.getAsJsonObject("abilities")
                : null;
        // Only files below version 22 that lack the mode key are mapped, so a mode already in the
        // file is kept. A missing old boolean counts as enabled: false gives OFF, while true or no
        // key gives LEGACY_FAST_ONLY.
        if (version < 22 && rawAbilities != null && !rawAbilities.has("groundMovementSpeedMode")) {
            boolean legacyEnabled = !rawAbilities.has("enableGroundedLandSpeedBoost")
                    || rawAbilities.get("enableGroundedLandSpeedBoost").getAsBoolean();
            parsed.abilities.groundMovementSpeedMode = legacyEnabled
                    ? GroundMovementSpeedMode.LEGACY_FAST_ONLY
                    : GroundMovementSpeedMode.OFF;
        }
    }

    /**
     * Called under the class lock from every load and reload method; the flag makes the work
     * happen at most once per process.
     */
    private static void migrateLegacyIfNeeded() {
        if (checkedLegacyMigration) {
            return;
        }
        checkedLegacyMigration = true;

        // No legacy file means nothing to migrate; the split files are then created or loaded by
        // the normal paths.
        if (Files.notExists(LEGACY_CONFIG_PATH)) {
            return;
        }
        // With both split files present the legacy file is left where it is and ignored, so
        // existing split settings always win.
        if (Files.exists(SERVER_CONFIG_PATH) && Files.exists(CLIENT_CONFIG_PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(LEGACY_CONFIG_PATH)) {
            LegacyConfigData legacy = GSON.fromJson(reader, LegacyConfigData.class);
            // Fills null groups and bounds the camera threshold, so the migrate methods below can
            // read every legacy field without null checks.
            LegacyConfigData safeLegacy = LegacyConfigData.sanitize(legacy);

            // Only missing files are created, so a split file already on disk is never overwritten
            // with legacy values.
            if (Files.notExists(SERVER_CONFIG_PATH)) {
                currentServer = migrateServerFromLegacy(safeLegacy);
                saveServerInternal(currentServer);
                lastServerLoadDetail = "migrated from legacy config";
            }

            if (Files.notExists(CLIENT_CONFIG_PATH)) {
                currentClient = migrateClientFromLegacy(safeLegacy);
                saveClientInternal(currentClient);
                lastClientLoadDetail = "migrated from legacy config";
            }

            // The legacy file is renamed only after both writes; the next process then finds no
            // legacy file and returns early.
            String timestamp = LocalDateTime.now().format(BACKUP_STAMP);
            Path backupPath = LEGACY_CONFIG_PATH.resolveSibling("pocketmorph.legacy-migrated-" + timestamp + ".json");
            Files.move(LEGACY_CONFIG_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
            PocketMorph.LOGGER.info("[{}] Migrated legacy config {} to split server/client files; backup saved to {}", "PocketMorph", LEGACY_CONFIG_PATH.toAbsolutePath(), backupPath.toAbsolutePath());
        } catch (IOException | JsonParseException ex) {
            PocketMorph.LOGGER.warn("[{}] Failed to migrate legacy config {}; using defaults for new files", "PocketMorph", LEGACY_CONFIG_PATH.toAbsolutePath(), ex);
            backupBrokenConfigQuietly(LEGACY_CONFIG_PATH, "pocketmorph.legacy-invalid-");
        }
    }

    /**
     * Only five ability switches, the dex requirement and the scale limit come from legacy data;
     * every other field keeps its default. The old boolean maps true to LEGACY_FAST_ONLY and false
     * to OFF.
     */
    private static ServerConfigData migrateServerFromLegacy(LegacyConfigData legacy) {
        ServerConfigData migrated = ServerConfigData.defaults();
        migrated.abilities.enableMorphFlight = legacy.abilities.enableMorphFlight;
        migrated.abilities.enableMorphWaterBreathing = legacy.abilities.enableMorphWaterBreathing;
        migrated.abilities.enableMorphFireResistance = legacy.abilities.enableMorphFireResistance;
        migrated.abilities.enableAquaticSwimBoost = legacy.abilities.enableAquaticSwimBoost;
        migrated.abilities.groundMovementSpeedMode = legacy.abilities.enableGroundedLandSpeedBoost
                ? GroundMovementSpeedMode.LEGACY_FAST_ONLY
                : GroundMovementSpeedMode.OFF;
        migrated.transformations.dexRequirement = legacy.transformations.dexRequirement;
        migrated.transformations.maxEntityScale = DEFAULT_SERVER_MAX_SCALE;
        // Defaults are already version 24, so this sanitize only bounds values and refreshes
        // comments; no version gate runs.
        return migrated.sanitized();
    }

    /**
     * The legacy file had no name or level label switches, so both are turned on. The label
     * toggle, camera toggle and height threshold carry over; zoom and distance bonus take
     * defaults.
     */
    private static ClientConfigData migrateClientFromLegacy(LegacyConfigData legacy) {
        ClientConfigData migrated = ClientConfigData.defaults();
        migrated.visuals.showDisguiseLabel = legacy.visuals.showDisguiseLabel;
        migrated.visuals.showDisguiseLabelName = true;
        migrated.visuals.showDisguiseLabelLevel = true;
        migrated.visuals.enableLargeMorphCameraAdjustments = legacy.visuals.enableLargeMorphCameraAdjustments;
        migrated.visuals.largeMorphCameraHeightThreshold = legacy.visuals.largeMorphCameraHeightThreshold;
        migrated.visuals.largeMorphCameraZoomMultiplier = DEFAULT_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER;
        migrated.visuals.largeMorphCameraMaxDistanceBonus = DEFAULT_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS;
        return migrated.sanitized();
    }

    /**
     * Renames a broken file to the prefix plus a yyyyMMdd-HHmmss stamp and .json beside it, so the
     * user's content survives while defaults are written in its place. A failed rename is ignored
     * and the caller then writes defaults over the original path.
     */
    private static void backupBrokenConfigQuietly(Path path, String prefix) {
        if (Files.notExists(path)) {
            return;
        }
        try {
            String timestamp = LocalDateTime.now().format(BACKUP_STAMP);
            Path backupPath = path.resolveSibling(prefix + timestamp + ".json");
            Files.move(path, backupPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }

    private static void saveServerInternal(ServerConfigData data) {
        saveInternal(SERVER_CONFIG_PATH, data);
    }

    private static void saveClientInternal(ClientConfigData data) {
        saveInternal(CLIENT_CONFIG_PATH, data);
    }

    /**
     * Creates the config directory if needed and overwrites the whole file. A write failure is
     * only logged, so the in-memory settings stay in effect even when the disk copy is stale.
     */
    private static void saveInternal(Path path, Object data) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, formatReadableConfigJson(data));
        } catch (IOException ex) {
            PocketMorph.LOGGER.warn("[{}] Failed to save config to {}", "PocketMorph", path.toAbsolutePath(), ex);
        }
    }

    /**
     * Gson output is post-processed so each setting block is set apart by a blank line.
     */
    private static String formatReadableConfigJson(Object data) {
        return addConfigOptionSpacing(GSON.toJson(data));
    }

    /**
     * Re-joins Gson's lines with the platform line separator and adds one empty line after lines
     * picked by shouldInsertConfigBlankLine. Blank or null input is returned as is. The capacity
     * estimate allows two extra characters per line for separators.
     */
    private static String addConfigOptionSpacing(String json) {
        if (json == null || json.isBlank()) {
            return json;
        }

        String newline = System.lineSeparator();
        // A limit of -1 keeps trailing empty pieces, so no original line is lost when the text is
        // re-joined.
        String[] lines = json.split("\\R", -1);
        StringBuilder builder = new StringBuilder(json.length() + lines.length * 2);

        for (int i = 0; i < lines.length; i++) {
            builder.append(lines[i]);
            // No separator after the last piece, so the result ends exactly where Gson's output
            // ended.
            if (i < lines.length - 1) {
                builder.append(newline);
                if (shouldInsertConfigBlankLine(lines, i)) {
                    builder.append(newline);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Decides spacing from the current and next trimmed lines. After the flight comment line the
     * next key is enableMorphFlight, so no gap keeps comment and setting together; after the
     * enableMorphFlight line the next line is another quoted key, so a gap is added.
     */
    private static boolean shouldInsertConfigBlankLine(String[] lines, int index) {
        String line = lines[index].trim();
        // A line without a trailing comma ends an object, a list or the document, so nothing
        // follows it inside the same block.
        if (line.isEmpty() || !line.endsWith(",")) {
            return false;
        }

        String next = index + 1 < lines.length ? lines[index + 1].trim() : "";
        // No gap before a closing brace or bracket, so the last member of an object or list stays
        // attached to its end.
        if (next.isEmpty() || next.equals("}") || next.equals("]")) {
            return false;
        }

        String key = extractJsonObjectKey(line);
        // Lines without a key, such as a list element like charizard or a closing brace with a
        // comma, get a gap only when the next line starts with a quote; adjacent string entries in
        // a species list are spaced apart this way too.
        if (key == null) {
            return next.startsWith("\"");
        }

        // A real setting line is set apart from whatever quoted line follows it.
        if (!key.startsWith("_")) {
            return next.startsWith("\"");
        }

        // Documentation keys get a gap unless the next key is the setting they describe;
        // _fileComment followed by _editingNotes gets a gap.
        String nextKey = extractJsonObjectKey(next);
        if (nextKey == null) {
            return false;
        }

        return !isConfigCommentValuePair(key, nextKey);
    }

    /**
     * Matches the _<name>Comment convention: _groundMovementSpeedModeComment loses its leading
     * underscore and the Comment suffix to become groundMovementSpeedMode and pairs only with that
     * exact next key. _sectionComment reduces to section and _editingNotes lacks the suffix, so
     * neither pairs.
     */
    private static boolean isConfigCommentValuePair(String commentKey, String nextKey) {
        if (commentKey == null || nextKey == null || !commentKey.startsWith("_") || !commentKey.endsWith("Comment")) {
            return false;
        }
        String describedKey = commentKey.substring(1, commentKey.length() - "Comment".length());
        return describedKey.equals(nextKey);
    }

    @Nullable
    private static String extractJsonObjectKey(String line) {
        // Takes the text between the first two quotes of a trimmed line and accepts it as a key
        // only when a colon comes after the closing quote; a list element has no such colon, and
        // an empty key also yields null.
        if (line == null || !line.startsWith("\"")) {
            return null;
        }

        int end = line.indexOf("\"", 1);
        if (end <= 1) {
            return null;
        }

        int colon = line.indexOf(':', end + 1);
        if (colon < 0) {
            return null;
        }

        return line.substring(1, end);
    }

    /**
     * Non-finite input falls back to the default; finite input is pulled to the nearest bound, so
     * 0.05 with bounds 0.1..40 becomes 0.1. Every caller here passes min no greater than max.
     */
    private static float clampFloat(float value, float min, float max, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Unlike clampFloat, an out-of-range value is replaced by the fallback rather than moved to
     * the nearest bound.
     */
    private static int clampInt(int value, int min, int max, int fallback) {
        return value < min || value > max ? fallback : value;
    }

    /**
     * Prints whole values without a decimal part for player messages: 4.0 becomes 4 while 2.75
     * stays 2.75, and values within 0.0001 of a whole number count as whole.
     */
    private static String trimFloat(float value) {
        if (Math.abs(value - Math.round(value)) < 0.0001F) {
            return Integer.toString(Math.round(value));
        }
        return Float.toString(value);
    }

    /**
     * Normalizes a species list: nulls and blank entries are dropped, others trimmed and
     * lower-cased in the root locale, and duplicates removed at their first position. A list of
     * padded Charizard, charizard, null and Mr Mime becomes charizard and mr mime. Returns a new
     * mutable list, never null.
     */
    private static List<String> sanitizeSpeciesList(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>();
        }

        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String entry : raw) {
            if (entry == null) {
                continue;
            }
            String cleaned = entry.trim();
            if (cleaned.isBlank()) {
                continue;
            }
            seen.add(cleaned.toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(seen);
    }

    /**
     * Copies every setting field into a new object with fresh list copies, so the source's lists
     * are not shared, then sanitizes the copy. The documentation strings are not copied and keep
     * their initial values. A null input yields sanitized defaults.
     */
    private static TransformationOptions copyTransformationOptions(TransformationOptions input) {
        TransformationOptions source = input == null ? new TransformationOptions() : input;
        TransformationOptions copy = new TransformationOptions();
        copy.dexRequirement = source.dexRequirement;
        copy.enableCreativeModePokedexBypass = source.enableCreativeModePokedexBypass;
        copy.enforcePokedexShinyRestrictions = source.enforcePokedexShinyRestrictions;
        copy.enableSpeciesWhitelist = source.enableSpeciesWhitelist;
        copy.speciesWhitelist = source.speciesWhitelist == null ? new ArrayList<>() : new ArrayList<>(source.speciesWhitelist);
        copy.enableSpeciesBlacklist = source.enableSpeciesBlacklist;
        copy.speciesBlacklist = source.speciesBlacklist == null ? new ArrayList<>() : new ArrayList<>(source.speciesBlacklist);
        copy.maxEntityScale = source.maxEntityScale;
        copy.enableTransformedHitboxMatching = source.enableTransformedHitboxMatching;
        copy.transformedHitboxMinScale = source.transformedHitboxMinScale;
        copy.transformedHitboxMaxScale = source.transformedHitboxMaxScale;
        copy.transformedHitboxMaxHeightScale = source.transformedHitboxMaxHeightScale;
        copy.enableLargeMorphStepHeightAssist = source.enableLargeMorphStepHeightAssist;
        copy.largeMorphStepHeightAssistMinHeight = source.largeMorphStepHeightAssistMinHeight;
        copy.largeMorphStepHeightAssistAmount = source.largeMorphStepHeightAssistAmount;
        return sanitizeTransformationOptions(copy);
    }

    /**
     * Changes and returns the given object, or a new default one when null. It applies the same
     * transformation rules as the later part of ServerConfigData.sanitize, for copies handled
     * outside a full server sanitize.
     */
    public static TransformationOptions sanitizeTransformationOptions(TransformationOptions input) {
        TransformationOptions out = input == null ? new TransformationOptions() : input;
        if (out.dexRequirement == null) {
            out.dexRequirement = TransformationDexRequirement.SEEN;
        }
        out.speciesWhitelist = sanitizeSpeciesList(out.speciesWhitelist);
        out.speciesBlacklist = sanitizeSpeciesList(out.speciesBlacklist);
        out.maxEntityScale = clampFloat(out.maxEntityScale, MIN_SERVER_MAX_SCALE, MAX_SERVER_MAX_SCALE, DEFAULT_SERVER_MAX_SCALE);
        out.transformedHitboxMinScale = clampFloat(out.transformedHitboxMinScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MIN_SCALE);
        out.transformedHitboxMaxScale = clampFloat(out.transformedHitboxMaxScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MAX_SCALE);
        // Keeps the maximum at least the minimum: with a minimum of 1.2 and a maximum of 0.5, the
        // maximum becomes 1.2.
        if (out.transformedHitboxMaxScale < out.transformedHitboxMinScale) {
            out.transformedHitboxMaxScale = out.transformedHitboxMinScale;
        }
        // Zero or negative heights take the default 5.0 before clamping; clampFloat alone would
        // have raised them only to 0.2.
        if (out.transformedHitboxMaxHeightScale <= 0.0F) {
            out.transformedHitboxMaxHeightScale = DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE;
        }
        out.transformedHitboxMaxHeightScale = clampFloat(out.transformedHitboxMaxHeightScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE);
        // Raised after its own clamp, so the height cap also never drops below the minimum scale.
        if (out.transformedHitboxMaxHeightScale < out.transformedHitboxMinScale) {
            out.transformedHitboxMaxHeightScale = out.transformedHitboxMinScale;
        }
        out.largeMorphStepHeightAssistMinHeight = clampFloat(out.largeMorphStepHeightAssistMinHeight, MIN_LARGE_MORPH_STEP_HEIGHT_THRESHOLD, MAX_LARGE_MORPH_STEP_HEIGHT_THRESHOLD, DEFAULT_LARGE_MORPH_STEP_HEIGHT_THRESHOLD);
        out.largeMorphStepHeightAssistAmount = clampFloat(out.largeMorphStepHeightAssistAmount, MIN_LARGE_MORPH_STEP_HEIGHT_AMOUNT, MAX_LARGE_MORPH_STEP_HEIGHT_AMOUNT, DEFAULT_LARGE_MORPH_STEP_HEIGHT_AMOUNT);
        return out;
    }

    /**
     * Shape of the server file: a version number, three documentation strings and four option
     * groups, all public so Gson reads and writes them directly.
     */
    public static final class ServerConfigData {
        /**
         * The initializer equals the current version, so new objects, and files that omit this
         * key, pass none of the upgrade gates in sanitize.
         */
        public int configVersion = 24;
        /**
         * Documentation text written into the file; sanitize resets it on every load, so edits to
         * it do not persist.
         */
        public String _fileComment = "Server-side PocketMorph settings. These control disguise rules, abilities, riding, and size limits.";
        public String _editingNotes = "Fields whose names start with _ are documentation only and are safe to leave alone. Boolean settings accept true or false. Selection settings list allowed values in their comment line. Numeric settings are sanitized back into their allowed range on reload; if min/max values are reversed, PocketMorph repairs them safely.";
        public String _groupingNotes = "Config options are grouped by purpose: abilities = gameplay buffs, transformations = disguise rules and size limits, selfBattlers = optional self-Pokémon battle settings, and logging = troubleshooting controls. Client-only camera and label settings live in pocketmorph-client.json.";
        public AbilityOptions abilities = new AbilityOptions();
        public TransformationOptions transformations = new TransformationOptions();
        public SelfBattlerOptions selfBattlers = new SelfBattlerOptions();
        public LoggingOptions logging = new LoggingOptions();

        /**
         * Passed through sanitize so a default object has the same refreshed comments and bounded
         * values as a loaded one.
         */
        public static ServerConfigData defaults() {
            return sanitize(new ServerConfigData());
        }

        /**
         * Sanitizes this object in place and returns it, not a copy.
         */
        public ServerConfigData sanitized() {
            return sanitize(this);
        }

        /**
         * Upgrades and repairs in place. Each version gate resets the settings added at that
         * version to their defaults, replacing what an older file held, then every group is
         * filled, comments refreshed and numbers bounded. A version 21 file gets a neutral base
         * speed of 65, multipliers 0.65 and 1.35, and the cry defaults, whatever those keys
         * contained.
         */
        public static ServerConfigData sanitize(ServerConfigData input) {
            ServerConfigData out = input == null ? new ServerConfigData() : input;
            if (out.abilities == null) {
                out.abilities = new AbilityOptions();
            }
            // Gates are cumulative: a version 1 file passes through every one of them in order.
            if (out.configVersion < 2) {
                out.abilities.groundMovementSpeedMode = GroundMovementSpeedMode.LEGACY_FAST_ONLY;
            }
            if (out.configVersion < 3) {
                out.abilities.groundedLandSpeedBoostLevel = 2;
                out.abilities.enableVariableGroundedLandSpeedBoost = true;
            }
            if (out.configVersion < 4) {
                // The transformations group may still be null at this point, so each gate that
                // touches it creates one first.
                if (out.transformations == null) {
                    out.transformations = new TransformationOptions();
                }
                out.transformations.enableTransformedHitboxMatching = true;
                out.transformations.transformedHitboxMinScale = DEFAULT_TRANSFORMED_HITBOX_MIN_SCALE;
                out.transformations.transformedHitboxMaxScale = DEFAULT_TRANSFORMED_HITBOX_MAX_SCALE;
                out.transformations.transformedHitboxMaxHeightScale = DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE;
            }
            if (out.configVersion < 5) {
                if (out.transformations == null) {
                    out.transformations = new TransformationOptions();
                }
                out.transformations.enableLargeMorphStepHeightAssist = true;
                out.transformations.largeMorphStepHeightAssistMinHeight = DEFAULT_LARGE_MORPH_STEP_HEIGHT_THRESHOLD;
                out.transformations.largeMorphStepHeightAssistAmount = DEFAULT_LARGE_MORPH_STEP_HEIGHT_AMOUNT;
            }
            if (out.configVersion < 6) {
                if (out.transformations == null) {
                    out.transformations = new TransformationOptions();
                }
                out.transformations.enableSpeciesWhitelist = false;
                out.transformations.speciesWhitelist = new ArrayList<>();
                out.transformations.enableSpeciesBlacklist = false;
                out.transformations.speciesBlacklist = new ArrayList<>();
            }
            if (out.configVersion < 7) {
                out.abilities.enableGroundTypeMiningHaste = true;
                out.abilities.groundTypeMiningHasteLevel = 1;
                if (out.transformations == null) {
                    out.transformations = new TransformationOptions();
                }
                out.transformations.enableCreativeModePokedexBypass = true;
            }
            if (out.configVersion < 8) {
                out.abilities.enableTransformedUnarmedAttackDamage = true;
                out.abilities.transformedUnarmedAttackBaseStatThreshold = DEFAULT_TRANSFORMED_UNARMED_ATTACK_THRESHOLD;
                out.abilities.transformedUnarmedAttackBaseDamageBonus = DEFAULT_TRANSFORMED_UNARMED_ATTACK_BASE_DAMAGE_BONUS;
                out.abilities.enableVariableTransformedUnarmedAttackDamage = true;
                out.abilities.transformedUnarmedAttackDamagePer10BaseAttack = DEFAULT_TRANSFORMED_UNARMED_ATTACK_DAMAGE_PER_10;
            }
            if (out.configVersion < 10) {
                out.abilities.enableTransformedPlayerRiding = true;
                out.abilities.allowTransformedPlayersToRideOtherTransformedPlayers = true;
                out.abilities.shareAquaticWaterBreathingWithRiders = true;
            }
            if (out.configVersion < 12) {
                out.abilities.enableFireTypeLavaSwimBoost = true;
                out.abilities.fireTypeLavaSwimBoostMultiplier = DEFAULT_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER;
                out.abilities.shareFireResistanceWithRiders = true;
            }
            if (out.configVersion < 13) {
                if (out.transformations == null) {
                    out.transformations = new TransformationOptions();
                }
                out.transformations.transformedHitboxMaxHeightScale = DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE;
            }
            if (out.configVersion < 20) {
                out.abilities.allowGroundedLandSpeedBoostForAllEligiblePokemon = false;
            }
            if (out.configVersion < 22) {
                out.abilities.groundMovementNeutralBaseSpeed = DEFAULT_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED;
                out.abilities.groundMovementMinimumMultiplier = DEFAULT_GROUND_MOVEMENT_MINIMUM_MULTIPLIER;
                out.abilities.groundMovementMaximumMultiplier = DEFAULT_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER;
            }
            if (out.configVersion < 23) {
                out.abilities.enableTransformationCry = true;
                out.abilities.transformationCryCooldownSeconds =
                        DEFAULT_TRANSFORMATION_CRY_COOLDOWN_SECONDS;
            }
            if (out.selfBattlers == null) {
                out.selfBattlers = new SelfBattlerOptions();
            }
            if (out.logging == null) {
                out.logging = new LoggingOptions();
            }
            // Stamped after all gates, so the saved file will not run them again on its next load.
            out.configVersion = 24;
            out._fileComment = "Server-side PocketMorph settings. These control disguise rules, abilities, riding, and size limits.";
            out._editingNotes = "Fields whose names start with _ are documentation only and are safe to leave alone. Boolean settings accept true or false. Selection settings list allowed values in their comment line. Numeric settings are sanitized back into their allowed range on reload; if min/max values are reversed, PocketMorph repairs them safely.";
            out._groupingNotes = "Config options are grouped by purpose: abilities = gameplay buffs, transformations = disguise rules and size limits, selfBattlers = optional self-Pokémon battle settings, and logging = troubleshooting controls. Client-only camera and label settings live in pocketmorph-client.json.";
            // Repairs a null mode, as when the key holds null in the file.
            if (out.abilities.groundMovementSpeedMode == null) {
                out.abilities.groundMovementSpeedMode = GroundMovementSpeedMode.LEGACY_FAST_ONLY;
            }
            out.abilities.groundMovementNeutralBaseSpeed = clampInt(
                    out.abilities.groundMovementNeutralBaseSpeed,
                    MIN_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED,
                    MAX_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED,
                    DEFAULT_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED
            );
            out.abilities.groundMovementMinimumMultiplier = clampFloat(
                    out.abilities.groundMovementMinimumMultiplier,
                    MIN_GROUND_MOVEMENT_MINIMUM_MULTIPLIER,
                    MAX_GROUND_MOVEMENT_MINIMUM_MULTIPLIER,
                    DEFAULT_GROUND_MOVEMENT_MINIMUM_MULTIPLIER
            );
            out.abilities.groundMovementMaximumMultiplier = clampFloat(
                    out.abilities.groundMovementMaximumMultiplier,
                    MIN_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER,
                    MAX_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER,
                    DEFAULT_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER
            );
            out.abilities.transformationCryCooldownSeconds = clampInt(
                    out.abilities.transformationCryCooldownSeconds,
                    MIN_TRANSFORMATION_CRY_COOLDOWN_SECONDS,
                    MAX_TRANSFORMATION_CRY_COOLDOWN_SECONDS,
                    DEFAULT_TRANSFORMATION_CRY_COOLDOWN_SECONDS
            );
            // Levels use a true clamp rather than clampInt: 0 becomes 1 and 9 becomes 5.
            out.abilities.groundedLandSpeedBoostLevel = Math.max(1, Math.min(5, out.abilities.groundedLandSpeedBoostLevel));
            out.abilities.groundTypeMiningHasteLevel = Math.max(1, Math.min(5, out.abilities.groundTypeMiningHasteLevel));
            out.abilities.fireTypeLavaSwimBoostMultiplier = clampFloat(
                    out.abilities.fireTypeLavaSwimBoostMultiplier,
                    MIN_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER,
                    MAX_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER,
                    DEFAULT_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER
            );
            out.abilities.transformedUnarmedAttackBaseStatThreshold = clampInt(
                    out.abilities.transformedUnarmedAttackBaseStatThreshold,
                    MIN_TRANSFORMED_UNARMED_ATTACK_THRESHOLD,
                    MAX_TRANSFORMED_UNARMED_ATTACK_THRESHOLD,
                    DEFAULT_TRANSFORMED_UNARMED_ATTACK_THRESHOLD
            );
            out.abilities.transformedUnarmedAttackBaseDamageBonus = clampFloat(
                    out.abilities.transformedUnarmedAttackBaseDamageBonus,
                    MIN_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS,
                    MAX_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS,
                    DEFAULT_TRANSFORMED_UNARMED_ATTACK_BASE_DAMAGE_BONUS
            );
            out.abilities.transformedUnarmedAttackDamagePer10BaseAttack = clampFloat(
                    out.abilities.transformedUnarmedAttackDamagePer10BaseAttack,
                    MIN_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS,
                    MAX_TRANSFORMED_UNARMED_ATTACK_DAMAGE_BONUS,
                    DEFAULT_TRANSFORMED_UNARMED_ATTACK_DAMAGE_PER_10
            );
            // Comment strings are rewritten here so any text changed in the file is put back
            // before saving.
            out.abilities.refreshComments();
            if (out.transformations == null) {
                out.transformations = new TransformationOptions();
            }
            out.transformations.speciesWhitelist = sanitizeSpeciesList(out.transformations.speciesWhitelist);
            out.transformations.speciesBlacklist = sanitizeSpeciesList(out.transformations.speciesBlacklist);
            out.transformations.refreshComments();
            if (out.selfBattlers == null) {
                out.selfBattlers = new SelfBattlerOptions();
            }
            out.selfBattlers.refreshComments();
            if (out.logging == null) {
                out.logging = new LoggingOptions();
            }
            out.logging.refreshComments();
            // From here the transformation rules match sanitizeTransformationOptions step for
            // step, after the lists above.
            if (out.transformations.dexRequirement == null) {
                out.transformations.dexRequirement = TransformationDexRequirement.SEEN;
            }
            out.transformations.maxEntityScale = clampFloat(out.transformations.maxEntityScale, MIN_SERVER_MAX_SCALE, MAX_SERVER_MAX_SCALE, DEFAULT_SERVER_MAX_SCALE);
            out.transformations.transformedHitboxMinScale = clampFloat(out.transformations.transformedHitboxMinScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MIN_SCALE);
            out.transformations.transformedHitboxMaxScale = clampFloat(out.transformations.transformedHitboxMaxScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MAX_SCALE);
            if (out.transformations.transformedHitboxMaxScale < out.transformations.transformedHitboxMinScale) {
                out.transformations.transformedHitboxMaxScale = out.transformations.transformedHitboxMinScale;
            }
            if (out.transformations.transformedHitboxMaxHeightScale <= 0.0f) {
                out.transformations.transformedHitboxMaxHeightScale = DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE;
            }
            out.transformations.transformedHitboxMaxHeightScale = clampFloat(out.transformations.transformedHitboxMaxHeightScale, MIN_TRANSFORMED_HITBOX_SCALE, MAX_TRANSFORMED_HITBOX_SCALE, DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE);
            if (out.transformations.transformedHitboxMaxHeightScale < out.transformations.transformedHitboxMinScale) {
                out.transformations.transformedHitboxMaxHeightScale = out.transformations.transformedHitboxMinScale;
            }
            out.transformations.largeMorphStepHeightAssistMinHeight = clampFloat(out.transformations.largeMorphStepHeightAssistMinHeight, MIN_LARGE_MORPH_STEP_HEIGHT_THRESHOLD, MAX_LARGE_MORPH_STEP_HEIGHT_THRESHOLD, DEFAULT_LARGE_MORPH_STEP_HEIGHT_THRESHOLD);
            out.transformations.largeMorphStepHeightAssistAmount = clampFloat(out.transformations.largeMorphStepHeightAssistAmount, MIN_LARGE_MORPH_STEP_HEIGHT_AMOUNT, MAX_LARGE_MORPH_STEP_HEIGHT_AMOUNT, DEFAULT_LARGE_MORPH_STEP_HEIGHT_AMOUNT);
            return out;
        }
    }

    /**
     * Shape of the client file, with a single visuals group; it is versioned separately from the
     * server file.
     */
    public static final class ClientConfigData {
        /**
         * As with the server data, a file without configVersion keeps this 10 and passes none of
         * the gates.
         */
        public int configVersion = 10;
        public String _fileComment = "Client-only PocketMorph settings. These control labels, camera, first-person view, and visuals.";
        public String _editingNotes = "Fields whose names start with _ are documentation only and are safe to leave alone. Boolean settings accept true or false. Numeric settings are sanitized back into their allowed range on reload. In multiplayer, these options only affect the local player using this config file.";
        public String _groupingNotes = "Client visuals are intentionally separate from server/common gameplay rules. If a setting affects abilities, Pokedex restrictions, hitboxes, riding permission, whitelist, or blacklist behavior, look in pocketmorph-server.json instead.";
        public VisualOptions visuals = new VisualOptions();

        public static ClientConfigData defaults() {
            return sanitize(new ClientConfigData());
        }

        public ClientConfigData sanitized() {
            return sanitize(this);
        }

        /**
         * Same in-place pattern as the server sanitize. A version 4 file gets first-person camera
         * adjustments on, a 0.15 forward offset and the first-person model off, whereas a
         * brand-new object has that model on.
         */
        public static ClientConfigData sanitize(ClientConfigData input) {
            ClientConfigData out = input == null ? new ClientConfigData() : input;
            if (out.visuals == null) {
                out.visuals = new VisualOptions();
            }
            if (out.configVersion < 2) {
                out.visuals.showDisguiseLabelLevel = true;
            }
            if (out.configVersion < 3) {
                out.visuals.showDisguiseLabelName = true;
            }
            if (out.configVersion < 4) {
                out.visuals.enableTransformedPlayerShinySound = true;
            }
            if (out.configVersion < 5) {
                out.visuals.enableFirstPersonMorphCameraAdjustments = true;
                out.visuals.firstPersonMorphCameraForwardOffset = DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET;
                out.visuals.enableFirstPersonTransformedModel = false;
            }
            if (out.configVersion < 6) {
                out.visuals.hideVanillaFirstPersonHandWhenTransformed = true;
            }
            if (out.configVersion < 8) {
                out.visuals.enableSelfBattlerBattleCameraByDefault = true;
            }
            if (out.configVersion < 10) {
                out.visuals.showBattlerHudOutsideBattle = true;
            }
            out.configVersion = 10;
            out._fileComment = "Client-only PocketMorph settings. These control labels, camera, first-person view, and visuals.";
            out._editingNotes = "Fields whose names start with _ are documentation only and are safe to leave alone. Boolean settings accept true or false. Numeric settings are sanitized back into their allowed range on reload. In multiplayer, these options only affect the local player using this config file.";
            out._groupingNotes = "Client visuals are intentionally separate from server/common gameplay rules. If a setting affects abilities, Pokedex restrictions, hitboxes, riding permission, whitelist, or blacklist behavior, look in pocketmorph-server.json instead.";
            // refreshComments only rewrites strings, so placing it before the clamps does not
            // affect the numbers.
            out.visuals.refreshComments();
            out.visuals.largeMorphCameraHeightThreshold = clampFloat(out.visuals.largeMorphCameraHeightThreshold, MIN_LARGE_MORPH_CAMERA_THRESHOLD, MAX_LARGE_MORPH_CAMERA_THRESHOLD, DEFAULT_LARGE_MORPH_CAMERA_THRESHOLD);
            out.visuals.largeMorphCameraZoomMultiplier = clampFloat(out.visuals.largeMorphCameraZoomMultiplier, MIN_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER, MAX_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER, DEFAULT_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER);
            out.visuals.largeMorphCameraMaxDistanceBonus = clampFloat(out.visuals.largeMorphCameraMaxDistanceBonus, MIN_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS, MAX_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS, DEFAULT_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS);
            out.visuals.firstPersonMorphCameraForwardOffset = clampFloat(out.visuals.firstPersonMorphCameraForwardOffset, MIN_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET, MAX_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET, DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET);
            return out;
        }
    }

    /**
     * Gameplay ability settings, each preceded by a _<name>Comment string so the written file
     * explains itself; that pairing is what addConfigOptionSpacing uses to keep comment and
     * setting together.
     */
    public static final class AbilityOptions {
        public String _sectionComment = "Gameplay abilities granted by transformed Pokémon.";
        public String _enableMorphFlightComment = "Default: true. Allowed: true or false. Allows flying disguises to use flight.";
        public boolean enableMorphFlight = true;
        public String _enableMorphWaterBreathingComment = "Default: true. Allowed: true or false. Allows aquatic disguises to breathe underwater.";
        public boolean enableMorphWaterBreathing = true;
        public String _enableMorphFireResistanceComment = "Default: true. Allowed: true or false. Allows fire-resistant disguises to resist fire and lava damage.";
        public boolean enableMorphFireResistance = true;
        public String _enableFireTypeLavaSwimBoostComment = "Default: true. Allowed: true or false. Enables controlled lava swimming for fire-resistant disguises, including horizontal steering and jump/sneak vertical movement.";
        public boolean enableFireTypeLavaSwimBoost = true;
        public String _fireTypeLavaSwimBoostMultiplierComment = "Default: 1.6. Allowed range: 1.0 to 4.0. Controls both horizontal and vertical controlled lava-swim speed. Very high values can be difficult to control.";
        public float fireTypeLavaSwimBoostMultiplier = DEFAULT_FIRE_TYPE_LAVA_SWIM_BOOST_MULTIPLIER;
        public String _enableAquaticSwimBoostComment = "Default: true. Allowed: true or false. Gives aquatic disguises a swim-speed boost underwater.";
        public boolean enableAquaticSwimBoost = true;
        public String _groundMovementSpeedModeComment = "Default: LEGACY_FAST_ONLY. Allowed: OFF, LEGACY_FAST_ONLY, or ALL_BY_BASE_STAT. OFF disables PocketMorph ground-speed changes. LEGACY_FAST_ONLY uses the existing Speed-effect system for qualifying fast disguises. ALL_BY_BASE_STAT gives every transformation a positive or negative temporary movement-speed modifier from its resolved form's base Speed while grounded.";
        public GroundMovementSpeedMode groundMovementSpeedMode = GroundMovementSpeedMode.LEGACY_FAST_ONLY;
        public String _allowGroundedLandSpeedBoostForAllEligiblePokemonComment = "Default: false. Allowed: true or false. Used only by LEGACY_FAST_ONLY. When enabled, every qualifying fast disguise may receive the normal Speed effect while grounded, regardless of flight, aquatic, or other abilities.";
        /**
         * The alternate name lets a file that still uses the older key load into this field; Gson
         * writes the primary name, so the next save renames the key in the file.
         */
        @SerializedName(value = "allowGroundedLandSpeedBoostForAllEligiblePokemon", alternate = {"allowGroundedLandSpeedBoostForFlyingPokemon"})
        public boolean allowGroundedLandSpeedBoostForAllEligiblePokemon = false;
        public String _groundedLandSpeedBoostLevelComment = "Default: 2. Allowed range: 1 to 5. Used only by LEGACY_FAST_ONLY. Speed effect level used when variable speed scaling is off. High levels can make movement hard to control.";
        public int groundedLandSpeedBoostLevel = 2;
        public String _enableVariableGroundedLandSpeedBoostComment = "Default: true. Allowed: true or false. Used only by LEGACY_FAST_ONLY. Lets very fast disguises receive stronger Speed effects based on their base Speed stat.";
        public boolean enableVariableGroundedLandSpeedBoost = true;
        public String _groundMovementNeutralBaseSpeedComment = "Default: 65. Allowed range: 6 to 199. Used only by ALL_BY_BASE_STAT. A transformation at this base Speed keeps normal player movement. The default is the nearest-five rounded average across all 1,025 canonical National Pokedex species.";
        public int groundMovementNeutralBaseSpeed = DEFAULT_GROUND_MOVEMENT_NEUTRAL_BASE_SPEED;
        public String _groundMovementMinimumMultiplierComment = "Default: 0.65. Allowed range: 0.10 to 1.0. Used only by ALL_BY_BASE_STAT. Lowest grounded movement multiplier for extremely slow transformations.";
        public float groundMovementMinimumMultiplier = DEFAULT_GROUND_MOVEMENT_MINIMUM_MULTIPLIER;
        public String _groundMovementMaximumMultiplierComment = "Default: 1.35. Allowed range: 1.0 to 4.0. Used only by ALL_BY_BASE_STAT. Highest grounded movement multiplier for extremely fast transformations. High values can be difficult to control.";
        public float groundMovementMaximumMultiplier = DEFAULT_GROUND_MOVEMENT_MAXIMUM_MULTIPLIER;
        public String _enableTransformationCryComment = "Default: true. Allowed: true or false. Allows transformed players to play their current Pokémon cry with the optional cry hotkey. The request is validated and broadcast by the server so nearby players can hear it.";
        public boolean enableTransformationCry = true;
        public String _transformationCryCooldownSecondsComment = "Default: 3. Allowed range: 0 to 60 seconds. Server-enforced cooldown between manual transformation cries. Use 0 to disable the cooldown; low values may allow sound spam.";
        public int transformationCryCooldownSeconds =
                DEFAULT_TRANSFORMATION_CRY_COOLDOWN_SECONDS;
        public String _enableTransformedUnarmedAttackDamageComment = "Default: true. Allowed: true or false. Adds extra melee damage while transformed and empty-handed.";
        public boolean enableTransformedUnarmedAttackDamage = true;
        public String _transformedUnarmedAttackBaseStatThresholdComment = "Default: 80. Allowed range: 1 to 255. Base Attack value where extra variable unarmed damage begins.";
        public int transformedUnarmedAttackBaseStatThreshold = DEFAULT_TRANSFORMED_UNARMED_ATTACK_THRESHOLD;
        public String _transformedUnarmedAttackBaseDamageBonusComment = "Default: 4.0. Allowed range: 0.0 to 100.0. Flat damage added to transformed empty-hand attacks. High values can make melee damage very strong.";
        public float transformedUnarmedAttackBaseDamageBonus = DEFAULT_TRANSFORMED_UNARMED_ATTACK_BASE_DAMAGE_BONUS;
        public String _enableVariableTransformedUnarmedAttackDamageComment = "Default: true. Allowed: true or false. Adds more empty-hand damage for each 10 base Attack above the threshold.";
        public boolean enableVariableTransformedUnarmedAttackDamage = true;
        public String _transformedUnarmedAttackDamagePer10BaseAttackComment = "Default: 4.0. Allowed range: 0.0 to 100.0. Extra damage for each 10 base Attack above the threshold. High values can make melee damage very strong.";
        public float transformedUnarmedAttackDamagePer10BaseAttack = DEFAULT_TRANSFORMED_UNARMED_ATTACK_DAMAGE_PER_10;
        public String _enableTransformedPlayerRidingComment = "Default: true. Allowed: true or false. Allows players to ride transformed players when that disguise is already rideable.";
        public boolean enableTransformedPlayerRiding = true;
        public String _allowTransformedPlayersToRideOtherTransformedPlayersComment = "Default: true. Allowed: true or false. Allows transformed players to ride other transformed players.";
        public boolean allowTransformedPlayersToRideOtherTransformedPlayers = true;
        public String _shareAquaticWaterBreathingWithRidersComment = "Default: true. Allowed: true or false. Gives riders water breathing while mounted on a rideable aquatic disguise.";
        public boolean shareAquaticWaterBreathingWithRiders = true;
        public String _shareFireResistanceWithRidersComment = "Default: true. Allowed: true or false. Gives riders fire resistance while mounted on a rideable fire-resistant disguise.";
        public boolean shareFireResistanceWithRiders = true;
        public String _enableGroundTypeMiningHasteComment = "Default: true. Allowed: true or false. Gives Ground-type disguises Haste for mining.";
        public boolean enableGroundTypeMiningHaste = true;
        public String _groundTypeMiningHasteLevelComment = "Default: 1. Allowed range: 1 to 5. Haste level used for Ground-type mining. High levels can make mining much faster than normal.";
        public int groundTypeMiningHasteLevel = 1;

        /**
         * Rewrites every comment string with its current text and leaves all setting values
         * untouched.
         */
        private void refreshComments() {
            _sectionComment = "Gameplay abilities granted by transformed Pokémon.";
            _enableMorphFlightComment = "Default: true. Allowed: true or false. Allows flying disguises to use flight.";
            _enableMorphWaterBreathingComment = "Default: true. Allowed: true or false. Allows aquatic disguises to breathe underwater.";
            _enableMorphFireResistanceComment = "Default: true. Allowed: true or false. Allows fire-resistant disguises to resist fire and lava damage.";
            _enableFireTypeLavaSwimBoostComment = "Default: true. Allowed: true or false. Enables controlled lava swimming for fire-resistant disguises, including horizontal steering and jump/sneak vertical movement.";
            _fireTypeLavaSwimBoostMultiplierComment = "Default: 1.6. Allowed range: 1.0 to 4.0. Controls both horizontal and vertical controlled lava-swim speed. Very high values can be difficult to control.";
            _enableAquaticSwimBoostComment = "Default: true. Allowed: true or false. Gives aquatic disguises a swim-speed boost underwater.";
            _groundMovementSpeedModeComment = "Default: LEGACY_FAST_ONLY. Allowed: OFF, LEGACY_FAST_ONLY, or ALL_BY_BASE_STAT. OFF disables PocketMorph ground-speed changes. LEGACY_FAST_ONLY uses the existing Speed-effect system for qualifying fast disguises. ALL_BY_BASE_STAT gives every transformation a positive or negative temporary movement-speed modifier from its resolved form's base Speed while grounded.";
            _allowGroundedLandSpeedBoostForAllEligiblePokemonComment = "Default: false. Allowed: true or false. Used only by LEGACY_FAST_ONLY. When enabled, every qualifying fast disguise may receive the normal Speed effect while grounded, regardless of flight, aquatic, or other abilities.";
            _groundedLandSpeedBoostLevelComment = "Default: 2. Allowed range: 1 to 5. Used only by LEGACY_FAST_ONLY. Speed effect level used when variable speed scaling is off. High levels can make movement hard to control.";
            _enableVariableGroundedLandSpeedBoostComment = "Default: true. Allowed: true or false. Used only by LEGACY_FAST_ONLY. Lets very fast disguises receive stronger Speed effects based on their base Speed stat.";
            _groundMovementNeutralBaseSpeedComment = "Default: 65. Allowed range: 6 to 199. Used only by ALL_BY_BASE_STAT. A transformation at this base Speed keeps normal player movement. The default is the nearest-five rounded average across all 1,025 canonical National Pokedex species.";
            _groundMovementMinimumMultiplierComment = "Default: 0.65. Allowed range: 0.10 to 1.0. Used only by ALL_BY_BASE_STAT. Lowest grounded movement multiplier for extremely slow transformations.";
            _groundMovementMaximumMultiplierComment = "Default: 1.35. Allowed range: 1.0 to 4.0. Used only by ALL_BY_BASE_STAT. Highest grounded movement multiplier for extremely fast transformations. High values can be difficult to control.";
            _enableTransformationCryComment =
                    "Default: true. Allowed: true or false. Allows transformed players to play their current Pokémon cry with the optional cry hotkey. The request is validated and broadcast by the server so nearby players can hear it.";
            _transformationCryCooldownSecondsComment =
                    "Default: 3. Allowed range: 0 to 60 seconds. Server-enforced cooldown between manual transformation cries. Use 0 to disable the cooldown; low values may allow sound spam.";
            _enableTransformedUnarmedAttackDamageComment = "Default: true. Allowed: true or false. Adds extra melee damage while transformed and empty-handed.";
            _transformedUnarmedAttackBaseStatThresholdComment = "Default: 80. Allowed range: 1 to 255. Base Attack value where extra variable unarmed damage begins.";
            _transformedUnarmedAttackBaseDamageBonusComment = "Default: 4.0. Allowed range: 0.0 to 100.0. Flat damage added to transformed empty-hand attacks. High values can make melee damage very strong.";
            _enableVariableTransformedUnarmedAttackDamageComment = "Default: true. Allowed: true or false. Adds more empty-hand damage for each 10 base Attack above the threshold.";
            _transformedUnarmedAttackDamagePer10BaseAttackComment = "Default: 4.0. Allowed range: 0.0 to 100.0. Extra damage for each 10 base Attack above the threshold. High values can make melee damage very strong.";
            _enableTransformedPlayerRidingComment = "Default: true. Allowed: true or false. Allows players to ride transformed players when that disguise is already rideable.";
            _allowTransformedPlayersToRideOtherTransformedPlayersComment = "Default: true. Allowed: true or false. Allows transformed players to ride other transformed players.";
            _shareAquaticWaterBreathingWithRidersComment = "Default: true. Allowed: true or false. Gives riders water breathing while mounted on a rideable aquatic disguise.";
            _shareFireResistanceWithRidersComment = "Default: true. Allowed: true or false. Gives riders fire resistance while mounted on a rideable fire-resistant disguise.";
            _enableGroundTypeMiningHasteComment = "Default: true. Allowed: true or false. Gives Ground-type disguises Haste for mining.";
            _groundTypeMiningHasteLevelComment = "Default: 1. Allowed range: 1 to 5. Haste level used for Ground-type mining. High levels can make mining much faster than normal.";
        }
    }

    /**
     * Transformation rules; also the type passed to setSyncedServerTransformations and
     * validateRequestedScale, both of which work on copies made by copyTransformationOptions.
     */
    public static final class TransformationOptions {
        public String _sectionComment = "Rules that decide which disguises players may use.";
        public String _dexRequirementComment = "Default: SEEN. Allowed: OFF, SEEN, or CAUGHT. Controls whether players must have seen or caught a Pokémon before using it as a disguise.";
        public TransformationDexRequirement dexRequirement = TransformationDexRequirement.SEEN;
        public String _enableCreativeModePokedexBypassComment = "Default: true. Allowed: true or false. Lets Creative-mode players ignore Pokédex requirements.";
        public boolean enableCreativeModePokedexBypass = true;
        public String _enforcePokedexShinyRestrictionsComment = "Default: true. Allowed: true or false. Requires shiny disguises to be discovered when Pokédex requirements are enabled.";
        public boolean enforcePokedexShinyRestrictions = true;
        public String _enableSpeciesWhitelistComment = "Default: false. Allowed: true or false. If enabled, only Pokémon in speciesWhitelist can be used.";
        public boolean enableSpeciesWhitelist = false;
        public String _speciesWhitelistComment = "Default: []. Add Pokémon names or IDs, such as [\"charizard\", \"Mr Mime\", \"cobblemon:stakataka\"]. This list is for species only, not forms or scale.";
        /**
         * Sanitizing lower-cases, trims and de-duplicates the entries, so the written file shows
         * them normalized.
         */
        public List<String> speciesWhitelist = new ArrayList<>();
        public String _enableSpeciesBlacklistComment = "Default: false. Allowed: true or false. If enabled, Pokémon in speciesBlacklist cannot be used.";
        public boolean enableSpeciesBlacklist = false;
        public String _speciesBlacklistComment = "Default: []. Add Pokémon names or IDs, such as [\"mewtwo\", \"Giratina\", \"cobblemon:stakataka\"]. This list blocks whole species only.";
        public List<String> speciesBlacklist = new ArrayList<>();
        public String _maxEntityScaleComment = "Default: 4.0. Allowed range: 0.10 to 40.0. Highest allowed scale=<value>. Very large values can reduce FPS and make big Pokémon harder to use.";
        public float maxEntityScale = DEFAULT_SERVER_MAX_SCALE;
        public String _enableTransformedHitboxMatchingComment = "Default: true. Allowed: true or false. Makes your player hitbox better match the size of the transformed Pokémon.";
        public boolean enableTransformedHitboxMatching = true;
        public String _transformedHitboxMinScaleComment = "Default: 0.35. Allowed range: 0.20 to 5.0. Smallest width or height multiplier used for transformed hitboxes.";
        public float transformedHitboxMinScale = DEFAULT_TRANSFORMED_HITBOX_MIN_SCALE;
        public String _transformedHitboxMaxScaleComment = "Default: 2.75. Allowed range: 0.20 to 5.0. Largest width multiplier used for transformed hitboxes. High values can make doorways and tight spaces harder to use.";
        public float transformedHitboxMaxScale = DEFAULT_TRANSFORMED_HITBOX_MAX_SCALE;
        public String _transformedHitboxMaxHeightScaleComment = "Default: 5.0. Allowed range: 0.20 to 5.0. Largest height multiplier used for transformed hitboxes. High values can make caves and low ceilings harder to use.";
        public float transformedHitboxMaxHeightScale = DEFAULT_TRANSFORMED_HITBOX_MAX_HEIGHT_SCALE;
        public String _enableLargeMorphStepHeightAssistComment = "Default: true. Allowed: true or false. Helps very large transformed players step over blocks more smoothly.";
        public boolean enableLargeMorphStepHeightAssist = true;
        public String _largeMorphStepHeightAssistMinHeightComment = "Default: 2.5. Allowed range: 1.80 to 10.0. Transformed hitbox height needed before step assist turns on.";
        public float largeMorphStepHeightAssistMinHeight = DEFAULT_LARGE_MORPH_STEP_HEIGHT_THRESHOLD;
        public String _largeMorphStepHeightAssistAmountComment = "Default: 1.5. Allowed range: 0.60 to 5.0. Step height used while large-form step assist is active. High values can let large forms step up more than expected.";
        public float largeMorphStepHeightAssistAmount = DEFAULT_LARGE_MORPH_STEP_HEIGHT_AMOUNT;

        private void refreshComments() {
            _sectionComment = "Rules that decide which disguises players may use.";
            _dexRequirementComment = "Default: SEEN. Allowed: OFF, SEEN, or CAUGHT. Controls whether players must have seen or caught a Pokémon before using it as a disguise.";
            _enableCreativeModePokedexBypassComment = "Default: true. Allowed: true or false. Lets Creative-mode players ignore Pokédex requirements.";
            _enforcePokedexShinyRestrictionsComment = "Default: true. Allowed: true or false. Requires shiny disguises to be discovered when Pokédex requirements are enabled.";
            _enableSpeciesWhitelistComment = "Default: false. Allowed: true or false. If enabled, only Pokémon in speciesWhitelist can be used.";
            _speciesWhitelistComment = "Default: []. Add Pokémon names or IDs, such as [\"charizard\", \"Mr Mime\", \"cobblemon:stakataka\"]. This list is for species only, not forms or scale.";
            _enableSpeciesBlacklistComment = "Default: false. Allowed: true or false. If enabled, Pokémon in speciesBlacklist cannot be used.";
            _speciesBlacklistComment = "Default: []. Add Pokémon names or IDs, such as [\"mewtwo\", \"Giratina\", \"cobblemon:stakataka\"]. This list blocks whole species only.";
            _maxEntityScaleComment = "Default: 4.0. Allowed range: 0.10 to 40.0. Highest allowed scale=<value>. Very large values can reduce FPS and make big Pokémon harder to use.";
            _enableTransformedHitboxMatchingComment = "Default: true. Allowed: true or false. Makes your player hitbox better match the size of the transformed Pokémon.";
            _transformedHitboxMinScaleComment = "Default: 0.35. Allowed range: 0.20 to 5.0. Smallest width or height multiplier used for transformed hitboxes.";
            _transformedHitboxMaxScaleComment = "Default: 2.75. Allowed range: 0.20 to 5.0. Largest width multiplier used for transformed hitboxes. High values can make doorways and tight spaces harder to use.";
            _transformedHitboxMaxHeightScaleComment = "Default: 5.0. Allowed range: 0.20 to 5.0. Largest height multiplier used for transformed hitboxes. High values can make caves and low ceilings harder to use.";
            _enableLargeMorphStepHeightAssistComment = "Default: true. Allowed: true or false. Helps very large transformed players step over blocks more smoothly.";
            _largeMorphStepHeightAssistMinHeightComment = "Default: 2.5. Allowed range: 1.80 to 10.0. Transformed hitbox height needed before step assist turns on.";
            _largeMorphStepHeightAssistAmountComment = "Default: 1.5. Allowed range: 0.60 to 5.0. Step height used while large-form step assist is active. High values can let large forms step up more than expected.";
        }
    }

    /**
     * Self-battler settings; its refreshComments is the only one that also repairs a value,
     * initialIvsMode.
     */
    public static final class SelfBattlerOptions {
        public String _sectionComment = "Self-Pokémon battle settings. These control the optional feature that lets your transformed Pokémon act as your own battle Pokémon.";
        public String _enableSelfBattlersComment = "Default: true. Allowed: true or false. Enables the self-Pokémon battle feature.";
        public boolean enableSelfBattlers = true;
        public String _enableMultiFormStorageComment = "Default: true. Allowed: true or false. Keeps separate saved self-Pokémon data for different functional forms.";
        public boolean enableMultiFormStorage = true;
        public String _ignoreDisguiseLevelPropertiesWhenEnabledComment = "Default: true. Allowed: true or false. When self-Pokémon are enabled, their saved Cobblemon level is used instead of level= in disguise text.";
        public boolean ignoreDisguiseLevelPropertiesWhenEnabled = true;
        public String _autoSwapSelfBattlerOnTransformComment = "Default: false. Allowed: true or false. When enabled, changing your transform also updates the active self-Pokémon when safe.";
        public boolean autoSwapSelfBattlerOnTransform = false;
        public String _enableSelfBattlerHeldItemAccessComment = "Default: true. Allowed: true or false. Allows the battler panel to move your main-hand item into the active self-Pokémon held-item slot.";
        public boolean enableSelfBattlerHeldItemAccess = true;
        public String _enableSelfBattlerCosmeticItemAccessComment = "Default: true. Allowed: true or false. Allows the battler panel to apply valid cosmetic items to the active self-Pokémon.";
        public boolean enableSelfBattlerCosmeticItemAccess = true;
        /**
         * Documentation only, with no setting beside it, so the spacing logic treats it like any
         * unpaired documentation key.
         */
        public String _storageTransferPolicyComment = "Self-Pokémon cannot be moved into PC, trade, pasture, daycare, or similar storage. This protects the saved player-linked Pokémon and cannot be changed.";
        public String _initialIvsModeComment = "Default: random. Allowed: random or max. Controls IVs when a brand-new self-Pokémon is created.";
        public String initialIvsMode = "random";
        public String _hideRealPlayerModelWhenSelfBattlerActiveComment = "Default: true. Allowed: true or false. Hides your normal transformed player model while your self-Pokémon is active in battle.";
        public boolean hideRealPlayerModelWhenSelfBattlerActive = true;

        private void refreshComments() {
            _sectionComment = "Self-Pokémon battle settings. These control the optional feature that lets your transformed Pokémon act as your own battle Pokémon.";
            _enableSelfBattlersComment = "Default: true. Allowed: true or false. Enables the self-Pokémon battle feature.";
            _enableMultiFormStorageComment = "Default: true. Allowed: true or false. Keeps separate saved self-Pokémon data for different functional forms.";
            _ignoreDisguiseLevelPropertiesWhenEnabledComment = "Default: true. Allowed: true or false. When self-Pokémon are enabled, their saved Cobblemon level is used instead of level= in disguise text.";
            _autoSwapSelfBattlerOnTransformComment = "Default: false. Allowed: true or false. When enabled, changing your transform also updates the active self-Pokémon when safe.";
            _enableSelfBattlerHeldItemAccessComment = "Default: true. Allowed: true or false. Allows the battler panel to move your main-hand item into the active self-Pokémon held-item slot.";
            _enableSelfBattlerCosmeticItemAccessComment = "Default: true. Allowed: true or false. Allows the battler panel to apply valid cosmetic items to the active self-Pokémon.";
            _storageTransferPolicyComment = "Self-Pokémon cannot be moved into PC, trade, pasture, daycare, or similar storage. This protects the saved player-linked Pokémon and cannot be changed.";
            _initialIvsModeComment = "Default: random. Allowed: random or max. Controls IVs when a brand-new self-Pokémon is created.";
            // Accepts random or max in any letter case and keeps the user's casing, so MAX stays
            // MAX; null or any other text becomes random.
            if (initialIvsMode == null || (!initialIvsMode.equalsIgnoreCase("random") && !initialIvsMode.equalsIgnoreCase("max"))) {
                initialIvsMode = "random";
            }
            _hideRealPlayerModelWhenSelfBattlerActiveComment = "Default: true. Allowed: true or false. Hides your normal transformed player model while your self-Pokémon is active in battle.";
        }
    }

    /**
     * Client visual settings; the four numeric fields here are bounded in
     * ClientConfigData.sanitize.
     */
    public static final class VisualOptions {
        public String _sectionComment = "Client-only visual and camera settings.";
        public String _showDisguiseLabelComment = "Default: true. Allowed: true or false. Shows PocketMorph disguise labels on your client.";
        public boolean showDisguiseLabel = true;
        public String _showDisguiseLabelNameComment = "Default: true. Allowed: true or false. Allows your disguise name or nickname to appear in labels.";
        public boolean showDisguiseLabelName = true;
        public String _showDisguiseLabelLevelComment = "Default: true. Allowed: true or false. Shows Lv. text in disguise labels when name labels are enabled.";
        public boolean showDisguiseLabelLevel = true;
        public String _enableLargeMorphCameraAdjustmentsComment = "Default: true. Allowed: true or false. Adjusts third-person camera distance for large disguises.";
        public boolean enableLargeMorphCameraAdjustments = true;
        public String _largeMorphCameraHeightThresholdComment = "Default: 2.0. Allowed range: 0.50 to 40.0. Pokémon height where large-form camera adjustments begin.";
        public float largeMorphCameraHeightThreshold = DEFAULT_LARGE_MORPH_CAMERA_THRESHOLD;
        public String _largeMorphCameraZoomMultiplierComment = "Default: 1.0. Allowed range: 0.25 to 4.0. Controls how much extra third-person zoom large disguises get. High values can place the camera very far away.";
        public float largeMorphCameraZoomMultiplier = DEFAULT_LARGE_MORPH_CAMERA_ZOOM_MULTIPLIER;
        public String _largeMorphCameraMaxDistanceBonusComment = "Default: 24.0. Allowed range: 2.0 to 64.0. Maximum extra third-person camera distance for large disguises. High values can feel awkward in tight areas.";
        public float largeMorphCameraMaxDistanceBonus = DEFAULT_LARGE_MORPH_CAMERA_MAX_DISTANCE_BONUS;
        public String _enableSelfBattlerBattleCameraByDefaultComment = "Default: true. Allowed: true or false. Automatically uses the self-battler battle camera when your self-Pokémon is active in battle.";
        public boolean enableSelfBattlerBattleCameraByDefault = true;
        public String _showBattlerHudOutsideBattleComment = "Default: true. Allowed: true or false. Shows the passive Battler sidebar tab and arrow outside battle. The Battler panel hotkey still works when this is hidden, and battle HUD visibility is unaffected.";
        public boolean showBattlerHudOutsideBattle = true;
        public String _enableFirstPersonMorphCameraAdjustmentsComment = "Default: true. Allowed: true or false. Moves first-person view toward the transformed Pokémon's head or eye position.";
        public boolean enableFirstPersonMorphCameraAdjustments = true;
        public String _firstPersonMorphCameraForwardOffsetComment = "Default: 0.15. Allowed range: 0.0 to 12.0. Extra forward camera offset in first person. High values can clip into nearby blocks.";
        public float firstPersonMorphCameraForwardOffset = DEFAULT_FIRST_PERSON_MORPH_CAMERA_FORWARD_OFFSET;
        public String _enableFirstPersonTransformedModelComment = "Default: true. Allowed: true or false. Shows your transformed Pokémon body in first person.";
        public boolean enableFirstPersonTransformedModel = true;
        public String _hideVanillaFirstPersonHandWhenTransformedComment = "Default: true. Allowed: true or false. Hides the normal player hand while transformed. Held items still render normally.";
        public boolean hideVanillaFirstPersonHandWhenTransformed = true;
        public String _enableTransformedPlayerShinySoundComment = "Default: true. Allowed: true or false. Plays PocketMorph's shiny chime for shiny transformed players.";
        public boolean enableTransformedPlayerShinySound = true;

        private void refreshComments() {
            _sectionComment = "Client-only visual and camera settings.";
            _showDisguiseLabelComment = "Default: true. Allowed: true or false. Shows PocketMorph disguise labels on your client.";
            _showDisguiseLabelNameComment = "Default: true. Allowed: true or false. Allows your disguise name or nickname to appear in labels.";
            _showDisguiseLabelLevelComment = "Default: true. Allowed: true or false. Shows Lv. text in disguise labels when name labels are enabled.";
            _enableLargeMorphCameraAdjustmentsComment = "Default: true. Allowed: true or false. Adjusts third-person camera distance for large disguises.";
            _largeMorphCameraHeightThresholdComment = "Default: 2.0. Allowed range: 0.50 to 40.0. Pokémon height where large-form camera adjustments begin.";
            _largeMorphCameraZoomMultiplierComment = "Default: 1.0. Allowed range: 0.25 to 4.0. Controls how much extra third-person zoom large disguises get. High values can place the camera very far away.";
            _largeMorphCameraMaxDistanceBonusComment = "Default: 24.0. Allowed range: 2.0 to 64.0. Maximum extra third-person camera distance for large disguises. High values can feel awkward in tight areas.";
            _enableSelfBattlerBattleCameraByDefaultComment = "Default: true. Allowed: true or false. Automatically uses the self-battler battle camera when your self-Pokémon is active in battle.";
            _showBattlerHudOutsideBattleComment = "Default: true. Allowed: true or false. Shows the passive Battler sidebar tab and arrow outside battle. The Battler panel hotkey still works when this is hidden, and battle HUD visibility is unaffected.";
            _enableFirstPersonMorphCameraAdjustmentsComment = "Default: true. Allowed: true or false. Moves first-person view toward the transformed Pokémon's head or eye position.";
            _firstPersonMorphCameraForwardOffsetComment = "Default: 0.15. Allowed range: 0.0 to 12.0. Extra forward camera offset in first person. High values can clip into nearby blocks.";
            _enableFirstPersonTransformedModelComment = "Default: true. Allowed: true or false. Shows your transformed Pokémon body in first person.";
            _hideVanillaFirstPersonHandWhenTransformedComment = "Default: true. Allowed: true or false. Hides the normal player hand while transformed. Held items still render normally.";
            _enableTransformedPlayerShinySoundComment = "Default: true. Allowed: true or false. Plays PocketMorph's shiny chime for shiny transformed players.";
        }
    }

    /**
     * Logging settings; refreshComments only restores the two documentation strings.
     */
    public static final class LoggingOptions {
        public String _sectionComment = "Logging settings. Defaults keep routine logs quiet; enable detailed logging only while troubleshooting.";
        public String _enableDetailedLifecycleLoggingComment = "Default: false. Allowed: true or false. Enables technical lifecycle logs and verbose player-facing Battler reports for troubleshooting self-Pokémon, transforms, items, and saved data.";
        public boolean enableDetailedLifecycleLogging = false;

        private void refreshComments() {
            _sectionComment = "Logging settings. Defaults keep routine logs quiet; enable detailed logging only while troubleshooting.";
            _enableDetailedLifecycleLoggingComment = "Default: false. Allowed: true or false. Enables technical lifecycle logs and verbose player-facing Battler reports for troubleshooting self-Pokémon, transforms, items, and saved data.";
        }
    }

    /**
     * Shape of the old single file, read only during migration; groups or fields absent from that
     * file keep these initializers.
     */
    private static final class LegacyConfigData {
        public int configVersion = 4;
        public LegacyAbilityOptions abilities = new LegacyAbilityOptions();
        public LegacyTransformationOptions transformations = new LegacyTransformationOptions();
        public LegacyVisualOptions visuals = new LegacyVisualOptions();

        /**
         * Fills null groups and a null dex requirement and bounds the camera threshold, so the
         * migrate methods can read every field directly.
         */
        public static LegacyConfigData sanitize(LegacyConfigData input) {
            LegacyConfigData out = input == null ? new LegacyConfigData() : input;
            if (out.abilities == null) {
                out.abilities = new LegacyAbilityOptions();
            }
            if (out.transformations == null) {
                out.transformations = new LegacyTransformationOptions();
            }
            if (out.transformations.dexRequirement == null) {
                out.transformations.dexRequirement = TransformationDexRequirement.SEEN;
            }
            if (out.visuals == null) {
                out.visuals = new LegacyVisualOptions();
            }
            out.visuals.largeMorphCameraHeightThreshold = clampFloat(out.visuals.largeMorphCameraHeightThreshold, MIN_LARGE_MORPH_CAMERA_THRESHOLD, MAX_LARGE_MORPH_CAMERA_THRESHOLD, DEFAULT_LARGE_MORPH_CAMERA_THRESHOLD);
            out.configVersion = 3;
            return out;
        }
    }

    /**
     * Only these five ability switches exist in the legacy file, and all five are carried into the
     * new server file.
     */
    private static final class LegacyAbilityOptions {
        public boolean enableMorphFlight = true;
        public boolean enableMorphWaterBreathing = true;
        public boolean enableMorphFireResistance = true;
        public boolean enableAquaticSwimBoost = true;
        public boolean enableGroundedLandSpeedBoost = true;
    }

    private static final class LegacyTransformationOptions {
        public TransformationDexRequirement dexRequirement = TransformationDexRequirement.SEEN;
    }

    private static final class LegacyVisualOptions {
        public boolean showDisguiseLabel = true;
        public boolean enableLargeMorphCameraAdjustments = true;
        public float largeMorphCameraHeightThreshold = DEFAULT_LARGE_MORPH_CAMERA_THRESHOLD;
    }
}
