package com.renbevio.pocketmorph;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class SelfBattlerManager {
    private static final String BUILD = PocketMorphBuildInfo.DISPLAY_NAME;
    private static final Set<UUID> ACTIVE_ENTRY_ABSENT_CACHE = ConcurrentHashMap.newKeySet();

    public record BattleIdentity(
            String displaySpecies,
            String speciesId,
            String key,
            List<String> functionalTokens,
            List<String> ignoredVisualTokens,
            List<String> ignoredOtherTokens
    ) {
    }

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key
                    + ", slot=" + (slot + 1)
                    + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species
                    + ", creationInput='" + creationInput + "'";
        }
    }

    private static ActivePartyEntry readActiveEntry(class_3222 player, List<String> lines) {
        if (player == null) return null;
        JsonObject store = readPlayerStore(player, lines, true);
        JsonObject active = activeObject(store);
        if (active == null) return null;
        String key = jsonString(active, "key", "").trim();
        if (key.isBlank()) return null;
        UUID pokemonUuid = parseUuid(jsonString(active, "pokemonUuid", ""));
        int slot = jsonInt(active, "slot", 0);
        String species = jsonString(active, "species", "pokemon");
        String creationInput = jsonString(active, "creationInput", species);
        return new ActivePartyEntry(key, pokemonUuid, Math.max(0, slot), species, creationInput);
    }

    private static void writeActiveEntry(class_3222 player, ActivePartyEntry entry, List<String> lines) {
        if (player == null || entry == null) return;
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            JsonObject active = new JsonObject();
            active.addProperty("key", clean(entry.key(), ""));
            active.addProperty("pokemonUuid", printableUuid(entry.pokemonUuid()));
            active.addProperty("slot", Math.max(0, entry.slot()));
            active.addProperty("species", clean(entry.species(), ""));
            active.addProperty("creationInput", clean(entry.creationInput(), ""));
            active.addProperty("updatedAtMs", System.currentTimeMillis());
            active.addProperty("build", BUILD);
            store.add("active", active);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(player.method_5667());
            writePlayerStore(player, store, lines, "write-active");
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: wrote active marker key=" + entry.key() + " slot=" + (entry.slot() + 1) + " to consolidated file");
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler persistent active write failed: " + shortError(t));
        }
    }

    private static void clearActiveEntry(class_3222 player, List<String> lines) {
        if (player == null) return;
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            store.remove("active");
            ACTIVE_ENTRY_ABSENT_CACHE.add(player.method_5667());
            writePlayerStore(player, store, lines, "clear-active");
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: cleared active marker in consolidated file; saved records were not deleted");
            }
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active clear failed: " + shortError(t));
            }
        }
    }

    private static Path playerStoreRoot(class_3222 player) {
        try {
            MinecraftServer server = player == null ? null : player.method_5682();
            if (server != null) {
                return server.method_27050(class_5218.field_24188).resolve("pocketmorph/self_battlers");
            }
        } catch (Throwable ignored) {
        }
        return FabricLoader.getInstance().getConfigDir()
                .resolve("pocketmorph-self-battlers")
                .resolve("world-fallback");
    }

    private static Path playerStorePath(class_3222 player) {
        UUID uuid = player == null ? null : player.method_5667();
        return playerStoreRoot(player).resolve((uuid == null ? "unknown-player" : uuid.toString()) + ".json");
    }


    private static Path legacyRecordRoot() {
        return FabricLoader.getInstance().getConfigDir().resolve("pocketmorph-self-battlers");
    }

    private static Path legacyPlayerDir(UUID playerUuid) {
        return legacyRecordRoot().resolve(playerUuid == null ? "unknown-player" : playerUuid.toString());
    }

    private static Path legacyRecordsDir(UUID playerUuid) {
        return legacyPlayerDir(playerUuid).resolve("records");
    }

    private static Path legacyActiveMetaPath(UUID playerUuid) {
        return legacyPlayerDir(playerUuid).resolve("active.properties");
    }

    private static Path legacyRecordJsonPath(UUID playerUuid, String key) {
        return legacyRecordsDir(playerUuid).resolve(recordFileStem(key) + ".json");
    }

    private static Path legacyRecordMetaPath(UUID playerUuid, String key) {
        return legacyRecordsDir(playerUuid).resolve(recordFileStem(key) + ".properties");
    }

    private static String recordFileStem(String key) {
        String cleaned = clean(key, "pokemon");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cleaned.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeLegacyRecordStem(String stem) {
        try {
            String cleanStem = clean(stem, "");
            // Stems are written without padding; restore it before decoding.
            int padding = (4 - (cleanStem.length() % 4)) % 4;
            cleanStem = cleanStem + "=".repeat(padding);
            return new String(Base64.getUrlDecoder().decode(cleanStem), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static UUID parseUuid(String value) {
        try {
            String cleaned = clean(value, "");
            if (cleaned.isBlank() || cleaned.equals("<unknown>")) return null;
            return UUID.fromString(cleaned);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String jsonString(JsonObject object, String key, String fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsString();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int jsonInt(JsonObject object, String key, int fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsInt();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static long jsonLong(JsonObject object, String key, long fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsLong();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(clean(value, String.valueOf(fallback)));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(clean(value, String.valueOf(fallback)));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static Object resolveParty(class_3222 player, List<String> lines) {
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Object storage = invokeNoArg(instance, "getStorage");
            if (storage == null) {
                if (lines != null) lines.add("[PocketMorph] self battler party: Cobblemon storage unavailable");
                return null;
            }
            Method getParty = findCompatibleMethod(storage.getClass(), "getParty", class_3222.class);
            if (getParty == null) {
                if (lines != null) lines.add("[PocketMorph] self battler party: Cobblemon storage.getParty(ServerPlayerEntity) unavailable");
                return null;
            }
            Object party = getParty.invoke(storage, player);
            if (party == null && lines != null) lines.add("[PocketMorph] self battler party: getParty returned null");
            return party;
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler party lookup failed: " + shortError(t));
            return null;
        }
    }

    private static String buildCreationInput(BattleIdentity identity, String properties, PocketMorphConfig.SelfBattlerOptions options) {
        String speciesId = identity == null ? "pokemon" : clean(identity.speciesId(), identity.displaySpecies());
        List<String> tokens = new ArrayList<>();
        String targetForm = targetForm(identity, properties);
        if (!targetForm.isBlank()) {
            tokens.add("form=" + targetForm);
        }
        Boolean shiny = extractShinyProperty(properties);
        if (shiny == Boolean.TRUE) {
            tokens.add("shiny");
        }
        String gender = extractGenderProperty(properties);
        if (!gender.isBlank()) {
            tokens.add("gender=" + gender);
        }
        Float scale = extractScaleModifier(properties);
        if (scale != null) {
            tokens.add("scale_modifier=" + trimFloat(scale));
        }
        for (String aspect : targetAspects(identity, properties)) {
            tokens.add("aspect=" + aspect);
        }
        String out = speciesId;
        if (!tokens.isEmpty()) {
            out += " " + String.join(" ", tokens);
        }
        return out.trim();
    }

    private static void enforceCurrentVisualProperties(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        if (pokemon == null) return;
        stripBattleOnlyVisualState(pokemon, lines);
        applyTargetForm(pokemon, identity, properties, lines);
        applyTargetAspects(pokemon, identity, properties, lines);
        applyTargetScale(pokemon, properties, lines);
        applyTargetShiny(pokemon, properties, lines);
        applyTargetGender(pokemon, properties, lines);
        try {
            Method updateAspects = pokemon.getClass().getMethod("updateAspects");
            updateAspects.invoke(pokemon);
        } catch (Throwable ignored) {
        }
        if (lines != null) lines.add("[PocketMorph] self battler visual verify: " + describePokemon(pokemon));
    }

    private static void stripBattleOnlyVisualState(Object pokemon, List<String> lines) {
        if (pokemon == null) return;
        try {
            Object currentForm = invokeNoArg(pokemon, "getForm");
            if (formHasBattleOnlyVisualToken(currentForm)) {
                Object species = invokeNoArg(pokemon, "getSpecies");
                Object standard = invokeNoArg(species, "getStandardForm");
                Method setForm = standard == null ? null : findCompatibleMethod(pokemon.getClass(), "setForm", standard.getClass());
                if (setForm != null) {
                    setForm.invoke(pokemon, standard);
                    if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize: reset battle-only form before save/apply. before=" + describeForm(currentForm) + " after=" + describeForm(standard));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize warning: form reset failed: " + shortError(t));
        }
        try {
            Object forcedObj = invokeNoArg(pokemon, "getForcedAspects");
            if (!(forcedObj instanceof Iterable<?> existing)) return;
            Set<String> filtered = new HashSet<>();
            boolean changed = false;
            for (Object value : existing) {
                String cleaned = cleanFormToken(String.valueOf(value));
                if (cleaned.isBlank()) continue;
                if (isBattleOnlyVisualToken(cleaned)) {
                    changed = true;
                    continue;
                }
                filtered.add(cleaned);
            }
            if (changed) {
                Method setter = findCompatibleMethod(pokemon.getClass(), "setForcedAspects", Set.class);
                if (setter != null) {
                    setter.invoke(pokemon, filtered);
                    if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize: removed battle-only forced aspect(s); forcedAspects=" + filtered);
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize warning: forced-aspect strip failed: " + shortError(t));
        }
    }

    private static boolean formHasBattleOnlyVisualToken(Object form) {
        if (form == null) return false;
        String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
        String name = cleanFormToken(invokeStringNoArg(form, "getName"));
        if (isBattleOnlyVisualToken(formId) || isBattleOnlyVisualToken(name)) return true;
        Object aspectsObj = invokeNoArg(form, "getAspects");
        if (aspectsObj instanceof Iterable<?> aspects) {
            for (Object aspect : aspects) if (isBattleOnlyVisualToken(String.valueOf(aspect))) return true;
        }
        Object labelsObj = invokeNoArg(form, "getLabels");
        if (labelsObj instanceof Iterable<?> labels) {
            for (Object label : labels) if (isBattleOnlyVisualToken(String.valueOf(label))) return true;
        }
        return false;
    }

    private static void applyTargetForm(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        String formTarget = targetForm(identity, properties);
        List<String> aspectTargets = targetAspects(identity, properties);
        if (formTarget.isBlank() && aspectTargets.isEmpty()) return;
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object formsObj = invokeNoArg(species, "getForms");
            if (!(formsObj instanceof Iterable<?> forms)) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: species forms unavailable for targetForm=" + printable(formTarget));
                return;
            }
            Object selected = null;
            String selectedReason = "";
            for (Object form : forms) {
                String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
                String name = cleanFormToken(invokeStringNoArg(form, "getName"));
                if (!formTarget.isBlank() && (formTarget.equals(formId) || formTarget.equals(name))) {
                    selected = form;
                    selectedReason = "form=" + formTarget;
                    break;
                }
                if (selected == null && !aspectTargets.isEmpty() && formHasAllAspects(form, aspectTargets)) {
                    selected = form;
                    selectedReason = "aspects=" + String.join(",", aspectTargets);
                }
            }
            if (selected == null) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: no Cobblemon form matched targetForm=" + printable(formTarget) + " targetAspects=" + aspectTargets);
                return;
            }
            Method setForm = findCompatibleMethod(pokemon.getClass(), "setForm", selected.getClass());
            if (setForm == null) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: Pokemon.setForm(FormData) unavailable for " + describeForm(selected));
                return;
            }
            Object before = invokeNoArg(pokemon, "getForm");
            setForm.invoke(pokemon, selected);
            if (lines != null) lines.add("[PocketMorph] self battler form apply: " + selectedReason + " before=" + describeForm(before) + " after=" + describeForm(selected));
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler form apply failed: " + shortError(t));
        }
    }

    private static boolean formHasAllAspects(Object form, List<String> requiredAspects) {
        if (form == null || requiredAspects == null || requiredAspects.isEmpty()) return false;
        Object aspectsObj = invokeNoArg(form, "getAspects");
        if (!(aspectsObj instanceof Iterable<?> aspects)) return false;
        List<String> found = new ArrayList<>();
        for (Object aspect : aspects) {
            String text = cleanFormToken(String.valueOf(aspect));
            if (!text.isBlank() && !found.contains(text)) found.add(text);
        }
        return found.containsAll(requiredAspects);
    }

    private static void applyTargetAspects(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        List<String> aspects = targetAspects(identity, properties);
        if (pokemon == null || aspects.isEmpty()) return;
        try {
            Object forcedObj = invokeNoArg(pokemon, "getForcedAspects");
            Set<String> forced = new HashSet<>();
            if (forcedObj instanceof Iterable<?> existing) {
                for (Object value : existing) {
                    String cleaned = cleanFormToken(String.valueOf(value));
                    if (!cleaned.isBlank()) forced.add(cleaned);
                }
            }
            forced.addAll(aspects);
            Method setter = findCompatibleMethod(pokemon.getClass(), "setForcedAspects", Set.class);
            if (setter != null) {
                setter.invoke(pokemon, forced);
                if (lines != null) lines.add("[PocketMorph] self battler aspect apply: forcedAspects=" + forced);
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler aspect apply warning: " + shortError(t));
        }
    }

    private static void applyTargetScale(Object pokemon, String properties, List<String> lines) {
        Float scale = extractScaleModifier(properties);
        if (pokemon == null || scale == null) return;
        try {
            Method setter = pokemon.getClass().getMethod("setScaleModifier", float.class);
            setter.invoke(pokemon, scale);
            if (lines != null) lines.add("[PocketMorph] self battler scale apply: scaleModifier=" + trimFloat(scale));
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler scale apply failed: " + shortError(t));
        }
    }

    private static void applyTargetShiny(Object pokemon, String properties, List<String> lines) {
        if (pokemon == null) return;
        Boolean shinyProperty = extractShinyProperty(properties);
        boolean shiny = shinyProperty != null && shinyProperty;
        try {
            Boolean before = extractPokemonShiny(pokemon);
            Method setter = pokemon.getClass().getMethod("setShiny", boolean.class);
            setter.invoke(pokemon, shiny);
            if (lines != null) {
                if (before != null && before == shiny) {
                    lines.add("[PocketMorph] self battler shiny apply: shiny=" + shiny + " unchanged");
                } else {
                    lines.add("[PocketMorph] self battler shiny apply: shiny=" + shiny + " before=" + printableObject(before));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler shiny apply failed: " + shortError(t));
        }
    }

    private static void applyTargetGender(Object pokemon, String properties, List<String> lines) {
        if (pokemon == null) return;
        String target = extractGenderProperty(properties);
        if (target.isBlank()) return;
        Object gender = resolveCobblemonGender(target);
        if (gender == null) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply skipped: unsupported gender property=" + printable(target));
            return;
        }
        if (!pokemonAllowsGender(pokemon, gender)) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply skipped: species does not allow gender=" + printable(target) + " pokemon=" + describePokemon(pokemon));
            return;
        }
        try {
            Object before = invokeNoArg(pokemon, "getGender");
            Method setter = findCompatibleMethod(pokemon.getClass(), "setGender", gender.getClass());
            if (setter == null) {
                if (lines != null) lines.add("[PocketMorph] self battler gender apply failed: setGender method not found");
                return;
            }
            setter.invoke(pokemon, gender);
            if (lines != null) {
                if (before != null && before.equals(gender)) {
                    lines.add("[PocketMorph] self battler gender apply: gender=" + target + " unchanged");
                } else {
                    lines.add("[PocketMorph] self battler gender apply: gender=" + target + " before=" + printableObject(before));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply failed: " + shortError(t));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object resolveCobblemonGender(String value) {
        String normalized = cleanGenderToken(value);
        if (normalized.isBlank()) return null;
        try {
            Class<?> genderClass = Class.forName("com.cobblemon.mod.common.pokemon.Gender");
            Class enumClass = genderClass.asSubclass(Enum.class);
            return Enum.valueOf(enumClass, normalized.toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean pokemonAllowsGender(Object pokemon, Object gender) {
        if (pokemon == null || gender == null) return false;
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object possible = invokeNoArg(species, "getPossibleGenders");
            if (possible instanceof Iterable<?> values) {
                boolean sawAny = false;
                for (Object value : values) {
                    sawAny = true;
                    if (gender.equals(value)) return true;
                }
                // An empty gender list places no restriction.
                return !sawAny;
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

}
