package com.renbevio.pocketmorph;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();

    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens, List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {
    }

    private record PartySelfBattlerCandidate(int slot, UUID pokemonUuid, String key, String species, String creationInput, Object pokemon, String source) {
    }

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + this.key + ", slot=" + (this.slot + 1) + ", pokemonUuid=" + SelfBattlerManager.printableUuid(this.pokemonUuid) + ", species=" + this.species + ", creationInput='" + this.creationInput + "'";
        }
    }


    private static List<String> rescueProtectedSelfBattlerTracking(class_3222 player, BattleIdentity currentIdentity) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler rescue failed: no server player context");
            return lines;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            lines.add("[PocketMorph] self battler rescue failed: party unavailable");
            return lines;
        }
        String preferredKey = currentIdentity == null ? "" : clean(currentIdentity.key(), "");
        String preferredSpecies = currentIdentity == null ? "pokemon" : clean(currentIdentity.displaySpecies(), "pokemon");
        ActivePartyEntry recovered = recoverProtectedSelfBattlerFromParty(player, preferredKey, preferredSpecies, preferredSpecies, lines, "rescue-command");
        if (recovered == null) {
            lines.add("[PocketMorph] self battler rescue result: no protected PocketMorph self-Pokemon was found in the party. Nothing changed.");
            appendPartySummary(lines, party);
            return lines;
        }
        Object pokemon = getActivePokemon(player, recovered);
        if (pokemon != null) {
            savePokemonRecord(player, recovered.key(), recovered.species(), recovered.creationInput(), pokemon, lines, "rescue-recovered-active");
            rememberLabelLevelHint(player, recovered.key(), pokemon);
        }
        sendOwnerPartySnapshot(party, player, lines, "rescue-recovered-active");
        lines.add("[PocketMorph] self battler rescue result: restored active tracking for protected self-Pokemon in party slot " + (recovered.slot() + 1) + " key=" + recovered.key() + " pokemonUuid=" + printableUuid(recovered.pokemonUuid()) + ". /disguise battler remove should work again.");
        appendPartySummary(lines, party);
        return lines;
    }

    private static ActivePartyEntry recoverProtectedSelfBattlerFromParty(class_3222 player, String preferredKey, String fallbackSpecies, String fallbackCreationInput, List<String> lines, String reason) {
        if (player == null) {
            return null;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            return null;
        }
        List<PartySelfBattlerCandidate> candidates = findProtectedSelfBattlersInParty(player, party);
        if (candidates.isEmpty()) {
            return null;
        }
        String cleanedPreferred = clean(preferredKey, "");
        PartySelfBattlerCandidate selected = null;
        if (!cleanedPreferred.isBlank()) {
            for (PartySelfBattlerCandidate candidate : candidates) {
                if (cleanedPreferred.equals(candidate.key())) {
                    selected = candidate;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = candidates.get(0);
        }
        String key = clean(selected.key(), cleanedPreferred);
        if (key.isBlank()) {
            key = cleanedPreferred.isBlank() ? "unknown" : cleanedPreferred;
        }
        String species = clean(selected.species(), clean(fallbackSpecies, "pokemon"));
        String creationInput = clean(selected.creationInput(), clean(fallbackCreationInput, species));
        ActivePartyEntry recovered = new ActivePartyEntry(key, selected.pokemonUuid(), selected.slot(), species, creationInput);
        ACTIVE_PARTY_ENTRIES.put(player.method_5667(), recovered);
        writeActiveEntry(player, recovered, lines);
        if (selected.pokemon() != null) {
            markPocketMorphSelfBattler(selected.pokemon(), key);
            safeSetTradeableFalse(selected.pokemon());
            rememberLabelLevelHint(player, key, selected.pokemon());
        }
        if (lines != null) {
            lines.add("[PocketMorph] self battler rescue: recovered protected party self-Pokemon from slot " + (selected.slot() + 1) + " key=" + key + " pokemonUuid=" + printableUuid(selected.pokemonUuid()) + " source=" + selected.source() + " reason=" + printable(reason));
            if (candidates.size() > 1) {
                lines.add("[PocketMorph] self battler rescue warning: found " + candidates.size() + " protected PocketMorph self-Pokemon in the party. Recovered one; use /disguise battler forceremove to remove all protected orphans if duplicates remain.");
            }
        }
        return recovered;
    }

    private static List<String> forceRemoveProtectedSelfBattlers(class_3222 player, String preferredKey, String reason) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler force-remove failed: no server player context");
            return lines;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            lines.add("[PocketMorph] self battler force-remove failed: party unavailable");
            return lines;
        }
        List<PartySelfBattlerCandidate> candidates = findProtectedSelfBattlersInParty(player, party);
        String cleanedPreferred = clean(preferredKey, "");
        int removed = 0;
        for (PartySelfBattlerCandidate candidate : candidates) {
            if (!cleanedPreferred.isBlank() && !cleanedPreferred.equals(candidate.key())) {
                continue;
            }
            Object pokemon = candidate.pokemon();
            String key = clean(candidate.key(), cleanedPreferred);
            if (pokemon != null && !key.isBlank() && !key.equals("unknown")) {
                savePokemonRecord(player, key, clean(candidate.species(), "pokemon"), clean(candidate.creationInput(), clean(candidate.species(), "pokemon")), pokemon, lines, reason);
            }
            Object position = createPartyPosition(candidate.slot(), lines);
            boolean ok = pokemon != null && invokeRemovePokemon(party, pokemon, lines);
            if (!ok && position != null) {
                ok = invokeClearAtPosition(party, position, lines) || invokeRemoveAtPosition(party, position, lines);
            }
            if (ok) {
                removed++;
                lines.add("[PocketMorph] self battler force-remove: removed protected self-Pokemon from slot " + (candidate.slot() + 1) + " key=" + printable(key) + " pokemonUuid=" + printableUuid(candidate.pokemonUuid()) + " source=" + candidate.source() + " reason=" + printable(reason));
            } else {
                lines.add("[PocketMorph] self battler force-remove failed: could not remove protected self-Pokemon from slot " + (candidate.slot() + 1) + " key=" + printable(key) + " pokemonUuid=" + printableUuid(candidate.pokemonUuid()));
            }
        }
        if (removed > 0) {
            ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
            ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            clearActiveEntry(player, lines);
            sendOwnerPartySnapshot(party, player, lines, "force-remove-protected-self-battlers");
            lines.add("[PocketMorph] self battler force-remove result: removed " + removed + " protected PocketMorph self-Pokemon from the party. Saved records were retained when a key was known.");
        } else {
            lines.add("[PocketMorph] self battler force-remove result: no protected PocketMorph self-Pokemon matched the request. Nothing changed.");
        }
        appendPartySummary(lines, party);
        return lines;
    }

    private static List<PartySelfBattlerCandidate> findProtectedSelfBattlersInParty(class_3222 player, Object party) {
        List<PartySelfBattlerCandidate> out = new ArrayList<>();
        if (player == null || party == null) {
            return out;
        }
        int size = partySize(party);
        for (int slot = 0; slot < size; slot++) {
            Object pokemon = invokeOneArg(party, "get", Integer.valueOf(slot));
            if (pokemon == null) {
                continue;
            }
            UUID uuid = extractPokemonUuid(pokemon);
            String markKey = getPocketMorphSelfBattlerKey(pokemon);
            SavedRecordInfo saved = uuid == null ? null : findSavedRecordByPokemonUuid(player, uuid);
            boolean marked = isPocketMorphSelfBattlerPokemon(pokemon);
            boolean savedMatch = saved != null;
            if (!marked && !savedMatch) {
                continue;
            }
            String key = !clean(markKey, "").isBlank() ? markKey : saved == null ? "" : saved.key();
            String species = saved == null ? inferPokemonSpeciesId(pokemon) : saved.species();
            String creationInput = saved == null ? species : saved.creationInput();
            String source = (marked ? "persistent-nbt" : "") + (marked && savedMatch ? "+" : "") + (savedMatch ? "saved-record-uuid" : "");
            out.add(new PartySelfBattlerCandidate(slot, uuid, key, species, creationInput, pokemon, source));
        }
        return out;
    }

    // Part of the key before the first '|', or the whole key when there is none.
    private static String activeKeySpecies(String key) {
        String cleaned = clean(key, "");
        int pipe = cleaned.indexOf(124);
        return pipe >= 0 ? cleaned.substring(0, pipe) : cleaned;
    }

    private static String normalizePokemonSpeciesForIdentity(String species) {
        String cleaned = clean(species, "");
        if (cleaned.isBlank()) {
            return "";
        }
        return CobblemonSpeciesResolver.normalizeSpecies(cleaned).or((() -> {
            return CobblemonSpeciesResolver.normalizeSpeciesIdentifier(cleaned);
        })).orElse(cleaned).trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeEvolutionTransformProperties(String species, String currentProperties, Object pokemon, List<String> lines) {
        String candidate = buildEvolutionTransformProperties(currentProperties, pokemon, true);
        CobblemonPropertiesResolver.ValidationResult check = CobblemonPropertiesResolver.validate(species, candidate);
        if (check.valid()) {
            return clean(check.normalizedProperties(), "");
        }
        String minimal = buildEvolutionTransformProperties(currentProperties, pokemon, false);
        CobblemonPropertiesResolver.ValidationResult minimalCheck = CobblemonPropertiesResolver.validate(species, minimal);
        if (minimalCheck.valid()) {
            if (lines != null && !candidate.equals(minimal)) {
                lines.add("[PocketMorph] self battler evolution sync: dropped non-portable form/aspect properties for evolved species=" + species + " candidate='" + candidate + "' reason=" + check.detail() + " fallback='" + minimalCheck.normalizedProperties() + "'");
            }
            return clean(minimalCheck.normalizedProperties(), "");
        }
        if (lines != null) {
            lines.add("[PocketMorph] self battler evolution sync warning: evolved property validation failed for species=" + species + " candidate='" + candidate + "' reason=" + check.detail() + " minimal='" + minimal + "' minimalReason=" + minimalCheck.detail() + "; falling back to no properties.");
        }
        return "";
    }

    private static String buildEvolutionTransformProperties(String currentProperties, Object pokemon, boolean includePortableFormProperties) {
        List<String> tokens = new ArrayList<>();
        Boolean shiny = extractPokemonShiny(pokemon);
        if (shiny == Boolean.TRUE) {
            tokens.add("shiny");
        } else if (extractShinyProperty(currentProperties) == Boolean.TRUE) {
            tokens.add("shiny");
        }
        Float scale = extractScaleModifier(currentProperties);
        if (scale != null) {
            tokens.add("scale=" + trimFloat(scale.floatValue()));
        }
        if (includePortableFormProperties) {
            String form = inferNonStandardPokemonFormToken(pokemon);
            if (!form.isBlank()) {
                tokens.add("form=" + form);
            } else {
                String requestedForm = firstRequestedFormToken(currentProperties);
                if (!requestedForm.isBlank()) {
                    tokens.add("form=" + requestedForm);
                }
            }
            for (String aspect : requestedAspectTokens(currentProperties)) {
                tokens.add("aspect=" + aspect);
            }
        }
        return String.join(" ", tokens).trim();
    }

    private static String firstRequestedFormToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf(61);
            if (eq < 0) {
                continue;
            }
            String key = lower.substring(0, eq).trim();
            if (!key.equals("form")) {
                continue;
            }
            String value = cleanFormToken(stripOuterQuotes(lower.substring(eq + 1).trim()));
            return isBattleOnlyVisualToken(value) ? "" : value;
        }
        return "";
    }

    private static List<String> requestedAspectTokens(String properties) {
        List<String> out = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf(61);
            if (eq < 0) {
                continue;
            }
            String key = lower.substring(0, eq).trim();
            if (!key.equals("aspect") && !key.equals("aspects")) {
                continue;
            }
            String value = stripOuterQuotes(lower.substring(eq + 1).trim());
            for (String raw : value.split(",")) {
                String cleaned = cleanFormToken(raw);
                if (!cleaned.isBlank() && !isBattleOnlyVisualToken(cleaned) && !out.contains(cleaned)) {
                    out.add(cleaned);
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    private static String inferNonStandardPokemonFormToken(Object pokemon) {
        if (pokemon == null) {
            return "";
        }
        try {
            Object form = invokeNoArg(pokemon, "getForm");
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object standard = invokeNoArg(species, "getStandardForm");
            String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
            String formName = cleanFormToken(invokeStringNoArg(form, "getName"));
            String standardId = cleanFormToken(invokeStringNoArg(standard, "formOnlyShowdownId"));
            String standardName = cleanFormToken(invokeStringNoArg(standard, "getName"));
            String chosen = !formId.isBlank() ? formId : formName;
            String standardChosen = !standardId.isBlank() ? standardId : standardName;
            if (chosen.isBlank() || chosen.equals("normal") || chosen.equals("standard") || chosen.equals(standardChosen)) {
                return "";
            }
            if (!isBattleOnlyVisualToken(chosen)) {
                return chosen;
            }
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static SavedRecordInfo findSavedRecordByKey(class_3222 player, String key) {
        if (player == null || clean(key, "").isBlank()) {
            return null;
        }
        try {
            JsonObject store = readPlayerStore(player, null, true);
            JsonObject records = recordsObject(store);
            if (records == null || !records.has(key) || !records.get(key).isJsonObject()) {
                return null;
            }
            JsonObject record = records.getAsJsonObject(key);
            return new SavedRecordInfo(clean(jsonString(record, "key", key), key), clean(jsonString(record, "species", "pokemon"), "pokemon"), clean(jsonString(record, "creationInput", jsonString(record, "species", "pokemon")), "pokemon"), parseUuid(jsonString(record, "pokemonUuid", "")));
        } catch (Throwable e) {
            return null;
        }
    }

    private static void removeSavedRecordIfSamePokemonUuid(class_3222 player, String key, UUID pokemonUuid, List<String> lines, String reason) {
        if (player == null || clean(key, "").isBlank() || pokemonUuid == null) {
            return;
        }
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            JsonObject records = recordsObject(store);
            if (records == null || !records.has(key) || !records.get(key).isJsonObject()) {
                return;
            }
            JsonObject record = records.getAsJsonObject(key);
            UUID storedUuid = parseUuid(jsonString(record, "pokemonUuid", ""));
            if (!pokemonUuid.equals(storedUuid)) {
                if (lines != null) {
                    lines.add("[PocketMorph] self battler evolution sync: kept old saved record key=" + key + " because its UUID did not match the evolved active Pokémon. oldRecordUuid=" + printableUuid(storedUuid) + " activeUuid=" + printableUuid(pokemonUuid));
                }
                return;
            }
            records.remove(key);
            writePlayerStore(player, store, lines, "remove-record:" + printable(reason));
            if (lines != null) {
                lines.add("[PocketMorph] self battler evolution sync: removed old saved record key=" + key + " after migrating evolved active Pokémon UUID=" + printableUuid(pokemonUuid));
            }
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler evolution sync warning: failed to remove old saved record key=" + key + ": " + shortError(t));
            }
        }
    }

    private static String prettifySpeciesName(String species) {
        String cleaned = clean(species, "Pokémon").replace('_', ' ').replace('-', ' ');
        if (cleaned.isBlank()) {
            return "Pokémon";
        }
        String[] pieces = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String piece : pieces) {
            if (piece.isBlank()) {
                continue;
            }
            if (out.length() != 0) {
                out.append(' ');
            }
            out.append(piece.substring(0, 1).toUpperCase(Locale.ROOT));
            if (piece.length() > 1) {
                out.append(piece.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.length() == 0 ? "Pokémon" : out.toString();
    }

    private static String getPocketMorphSelfBattlerKey(Object pokemon) {
        if (pokemon == null) {
            return "";
        }
        try {
            Object persistent = invokeNoArg(pokemon, "getPersistentData");
            if (!(persistent instanceof class_2487)) {
                return "";
            }
            class_2487 nbt = (class_2487) persistent;
            return clean(nbt.method_10558("PocketMorphSelfBattlerKey"), "");
        } catch (Throwable e) {
            return "";
        }
    }

    private static SavedRecordInfo findSavedRecordByPokemonUuid(class_3222 player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return null;
        }
        try {
            JsonObject store = readPlayerStore(player, null, true);
            JsonObject records = recordsObject(store);
            if (records == null) {
                return null;
            }
            for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
                JsonElement element;
                if (entry == null || (element = entry.getValue()) == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject record = element.getAsJsonObject();
                UUID recordUuid = parseUuid(jsonString(record, "pokemonUuid", ""));
                if (pokemonUuid.equals(recordUuid)) {
                    String key = clean(jsonString(record, "key", entry.getKey()), entry.getKey());
                    return new SavedRecordInfo(key, clean(jsonString(record, "species", "pokemon"), "pokemon"), clean(jsonString(record, "creationInput", jsonString(record, "species", "pokemon")), "pokemon"), recordUuid);
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static String inferPokemonSpeciesId(Object pokemon) {
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            String id = invokeStringNoArg(species, "showdownId");
            if (!clean(id, "").isBlank()) {
                return clean(id, "pokemon");
            }
            id = invokeStringNoArg(species, "getName");
            if (clean(id, "").isBlank()) {
                return "pokemon";
            }
            return clean(id, "pokemon");
        } catch (Throwable e) {
            return "pokemon";
        }
    }

}
