/*
 * Builds the floating disguise label as a class_2561, both for the local player (from
 * DisguiseState and config) and for other players (from their SyncedDisguiseData). The local path
 * first checks config and whether a disguise is active. It then looks up the synced state for the
 * owner and borrows its labelLevelOverride only if matchesLocalDisguise finds that state describes
 * the same disguise. The result is cached in three static fields, keyed by a string of every input
 * that shapes it, so calls with unchanged state return the same object. Property matching can fall
 * back to comparing parsed key=value token sets, memoised in a bounded map shared by all callers.
 */
package com.renbevio.pocketmorph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

public final class DisguiseLabelText {
    /**
     * Owner key used for the sync lookup and the cache key when DisguiseState has no owner UUID.
     */
    private static final UUID LOCAL_FALLBACK_OWNER = new UUID(0L, 0L);
    /**
     * Once the token map holds more than this many entries it is emptied whole before the next
     * insert, rather than trimmed.
     */
    private static final int FUNCTIONAL_TOKEN_CACHE_LIMIT = 64;
    private static final Map<String, Set<String>> FUNCTIONAL_TOKEN_CACHE = new ConcurrentHashMap<>();
    /**
     * The cache fields are written key, text, then ready flag; a hit needs the ready flag set and
     * a key equal to the freshly built one.
     */
    private static volatile String LOCAL_LABEL_CACHE_KEY;
    private static volatile class_2561 LOCAL_LABEL_CACHE_TEXT;
    private static volatile boolean LOCAL_LABEL_CACHE_READY;

    private DisguiseLabelText() {
    }

    public static @Nullable class_2561 buildLocalText() {
        PocketMorphConfig.ClientConfigData clientConfig = PocketMorphConfig.getClient();
        if (!clientConfig.visuals.showDisguiseLabel || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            // Dropping the cached text whenever no label is shown means the next shown label is
            // built fresh.
            clearLocalLabelCache();
            return null;
        }
        if (!clientConfig.visuals.showDisguiseLabelName) {
            clearLocalLabelCache();
            return null;
        }

        UUID ownerUuid = PocketMorph.DISGUISE_STATE.getOwnerUuid() == null
            ? LOCAL_FALLBACK_OWNER
            : PocketMorph.DISGUISE_STATE.getOwnerUuid();
        // The synced level override is used only when the synced species and properties describe
        // the current local disguise; otherwise authoritativeLevel stays null and the locally
        // resolved level is shown.
        SyncedDisguiseData authoritativeState = ClientDisguiseSyncManager.getRemoteState(ownerUuid);
        Integer authoritativeLevel = matchesLocalDisguise(authoritativeState)
            ? authoritativeState.labelLevelOverride()
            : null;
        // The override is part of the key, so an override that arrives or changes for the same
        // disguise misses the cache and rebuilds the text.
        String cacheKey = localLabelCacheKey(clientConfig, ownerUuid, authoritativeLevel);
        if (LOCAL_LABEL_CACHE_READY && Objects.equals(cacheKey, LOCAL_LABEL_CACHE_KEY)) {
            PerfDebugProfiler.count(PerfDebugProfiler.LOCAL_PREP_LABEL_CACHE_HIT);
            return LOCAL_LABEL_CACHE_TEXT;
        }
        PerfDebugProfiler.count(PerfDebugProfiler.LOCAL_PREP_LABEL_CACHE_MISS);
        // On a miss the label data is rebuilt from the local state, and then the synced level
        // accepted above replaces the local one.
        SyncedDisguiseData localState = SyncedDisguiseData.fromLocal(
            PocketMorph.DISGUISE_STATE,
            clientConfig,
            ownerUuid
        );
        if (authoritativeLevel != null) {
            localState = localState.withLabelLevelOverride(authoritativeLevel);
        }

        String displayName = localState.resolvedDisplayName();
        // Example: display name Fox, level shown and resolved level 12 give "Fox Lv. 12"; with the
        // level switched off the text is just "Fox".
        class_2561 text = clientConfig.visuals.showDisguiseLabelLevel
            ? class_2561.method_43470(displayName + " Lv. " + localState.resolvedShownLevel())
            : class_2561.method_43470(displayName);
        LOCAL_LABEL_CACHE_KEY = cacheKey;
        LOCAL_LABEL_CACHE_TEXT = text;
        LOCAL_LABEL_CACHE_READY = true;
        return text;
    }

    /**
     * Joins the owner, the trimmed species, properties and nickname (null becomes empty), the name
     * and level flags and the override (a null Integer concatenates as "null") with a
     * control-character separator, so a change to any of them gives a different key.
     */
    private static String localLabelCacheKey(PocketMorphConfig.ClientConfigData clientConfig,
                                             UUID ownerUuid,
                                             @Nullable Integer authoritativeLevel) {
        String species = normalized(PocketMorph.DISGUISE_STATE.getSpecies());
        String properties = normalized(PocketMorph.DISGUISE_STATE.getProperties());
        String nickname = normalized(PocketMorph.DISGUISE_STATE.getCustomDisplayName());
        return ownerUuid
            + "\u001f"
            + species
            + "\u001f"
            + properties
            + "\u001f"
            + nickname
            + "\u001f" + "name="
            + clientConfig.visuals.showDisguiseLabelName
            + "\u001f" + "level="
            + clientConfig.visuals.showDisguiseLabelLevel
            + "\u001f" + "override="
            + authoritativeLevel;
    }

    private static void clearLocalLabelCache() {
        LOCAL_LABEL_CACHE_KEY = null;
        LOCAL_LABEL_CACHE_TEXT = null;
        LOCAL_LABEL_CACHE_READY = false;
    }

    /**
     * True only when a synced state exists, a local disguise is active, the trimmed species match
     * ignoring case, and the trimmed property strings are either identical or have compatible
     * functional tokens.
     */
    static boolean matchesLocalDisguise(@Nullable SyncedDisguiseData syncedState) {
        if (syncedState == null || !PocketMorph.DISGUISE_STATE.hasDisguise()) {
            return false;
        }
        if (!normalized(syncedState.species()).equalsIgnoreCase(normalized(PocketMorph.DISGUISE_STATE.getSpecies()))) {
            return false;
        }
        String syncedProperties = normalized(syncedState.properties());
        String localProperties = normalized(PocketMorph.DISGUISE_STATE.getProperties());
        if (syncedProperties.equals(localProperties)) {
            return true;
        }
        return compatibleFunctionalLabelTokens(localProperties, syncedProperties);
    }

    private static String normalized(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Equal token sets match, including two sets both emptied by filtering, such as "level=5"
     * against "shiny=true". Otherwise both sets must be non-empty and one must contain the other,
     * so {aspects=fire} matches {aspects=fire, form=x} but not {aspects=ice}.
     */
    private static boolean compatibleFunctionalLabelTokens(String localProperties, String syncedProperties) {
        Set<String> local = functionalLabelTokens(localProperties);
        Set<String> synced = functionalLabelTokens(syncedProperties);
        if (local.equals(synced)) {
            return true;
        }
        if (local.isEmpty() || synced.isEmpty()) {
            return false;
        }
        return synced.containsAll(local) || local.containsAll(synced);
    }

    /**
     * Parses whitespace-separated tokens after trimming and lower-casing; that lower-cased string
     * is also the cache key. Example: "Shiny=yes aspect=Fire female" gives {aspects=fire,
     * female=true}.
     */
    private static Set<String> functionalLabelTokens(@Nullable String properties) {
        String cacheKey = properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT);
        if (cacheKey.isBlank()) {
            return Collections.emptySet();
        }
        Set<String> cached = FUNCTIONAL_TOKEN_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Set<String> out = new LinkedHashSet<>();
        for (String rawToken : cacheKey.split("\\s+")) {
            String token = rawToken == null ? "" : rawToken.trim();
            if (token.isBlank()) {
                continue;
            }
            // A token with no '=' or with nothing after it becomes key=true, as "female" or "abc="
            // give "female=true" or "abc=true"; a token starting with '=' keeps the whole token as
            // its key.
            int eq = token.indexOf('=');
            String key = eq > 0 ? token.substring(0, eq).trim() : token;
            String value = eq > 0 && eq < token.length() - 1 ? token.substring(eq + 1).trim() : "true";
            if (key.isBlank() || isVisualOrNonIdentityLabelToken(key)) {
                continue;
            }
            if (key.equals("aspect")) {
                key = "aspects";
            }
            out.add(key + "=" + value);
        }
        // Sets are stored unmodifiable because the same instance is handed to every later caller
        // with that key.
        Set<String> immutable = Collections.unmodifiableSet(out);
        if (FUNCTIONAL_TOKEN_CACHE.size() > FUNCTIONAL_TOKEN_CACHE_LIMIT) {
            FUNCTIONAL_TOKEN_CACHE.clear();
        }
        FUNCTIONAL_TOKEN_CACHE.put(cacheKey, immutable);
        return immutable;
    }

    /**
     * Keys ignored when comparing properties: level, scale, naming and shiny keys, plus any key
     * CosmeticDisguisePropertyResolver reports as cosmetic.
     */
    private static boolean isVisualOrNonIdentityLabelToken(String key) {
        return key.equals("level")
            || key.equals("scale")
            || key.equals("scale_modifier")
            || key.equals("shiny")
            || key.equals("nickname")
            || key.equals("name")
            || CosmeticDisguisePropertyResolver.isCosmeticPropertyKey(key);
    }

    /**
     * Remote labels are not cached and obey only the local showDisguiseLabel switch. Whether the
     * name and level appear comes from the synced state's own flags, and a hidden name hides the
     * level too.
     */
    public static @Nullable class_2561 buildRemoteText(@Nullable SyncedDisguiseData syncedState) {
        if (syncedState == null) {
            return null;
        }

        PocketMorphConfig.ClientConfigData clientConfig = PocketMorphConfig.getClient();
        if (!clientConfig.visuals.showDisguiseLabel) {
            return null;
        }
        if (!syncedState.showLabelName()) {
            return null;
        }

        String displayName = syncedState.resolvedDisplayName();
        if (!syncedState.showLabelLevel()) {
            return class_2561.method_43470(displayName);
        }
        return class_2561.method_43470(displayName + " Lv. " + syncedState.resolvedShownLevel());
    }
}
