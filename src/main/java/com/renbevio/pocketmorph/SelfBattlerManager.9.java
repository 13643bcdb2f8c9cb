package com.renbevio.pocketmorph;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Set<UUID> ACTIVE_ENTRY_ABSENT_CACHE = ConcurrentHashMap.newKeySet();
    private static volatile Method BATTLE_BY_PARTICIPATING_PLAYER_METHOD;

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key
                    + ", slot=" + (slot + 1)
                    + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species
                    + ", creationInput='" + creationInput + "'";
        }
    }

    private static List<String> buildBattleParticipationReport(class_3222 player, BattleIdentity identity, PocketMorphConfig.SelfBattlerOptions options) {
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler battle: probe-only mutation=false battleGimmickStateMutation=false");
        lines.add("[PocketMorph] self battler battle-only probe: logs party/original/effected/entity species, form, aspects, Tera/DMax/GMax fields, HP/faint/state, and post-battle operation counts; no battle behavior is intentionally changed.");
        if (player == null) {
            lines.add("[PocketMorph] self battler battle: no server player context");
            return lines;
        }
        if (options == null) {
            options = new PocketMorphConfig.SelfBattlerOptions();
        }

        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        Object activePokemon = active == null ? null : getActivePokemon(player, active);
        UUID trackedUuid = active == null ? null : active.pokemonUuid();
        UUID activePartyUuid = extractPokemonUuid(activePokemon);
        lines.add("[PocketMorph] self battler battle tracked: active=" + (active == null ? "<none>" : active.describe())
                + " partyPokemon=" + describePokemonForBattleProbe(activePokemon));
        lines.add("[PocketMorph] self battler battle partySnapshot: " + describePokemonForBattleGimmickProbe("party", activePokemon));

        Object battle = resolveCobblemonBattleForPlayer(player, lines);
        if (battle == null) {
            lines.add("[PocketMorph] self battler battle result: Cobblemon reports this player is not currently in a battle.");
            lines.add("[PocketMorph] self battler battle next: start a wild/trainer battle with the self-battler available, then run /disguise battler battle while the battle UI is active.");
            return lines;
        }

        Object battleId = invokeNoArg(battle, "getBattleId");
        Object started = invokeNoArg(battle, "getStarted");
        Object ended = invokeNoArg(battle, "getEnded");
        Object turn = invokeNoArg(battle, "getTurn");
        Object time = invokeNoArg(battle, "getTime");
        Object format = invokeNoArg(battle, "getFormat");
        Object pvw = invokeNoArg(battle, "isPvW");
        Object pvp = invokeNoArg(battle, "isPvP");
        Object pvn = invokeNoArg(battle, "isPvN");
        lines.add("[PocketMorph] self battler battle found: battleId=" + printableObject(battleId)
                + " started=" + printableObject(started)
                + " ended=" + printableObject(ended)
                + " turn=" + printableObject(turn)
                + " time=" + printableObject(time)
                + " format=" + shortObject(format)
                + " pvw=" + printableObject(pvw)
                + " pvp=" + printableObject(pvp)
                + " pvn=" + printableObject(pvn));

        Object actor = invokeOneArg(battle, "getActor", player);
        lines.add("[PocketMorph] self battler battle actor: " + describeBattleActor(actor));
        boolean listedInActorTeam = appendBattlePokemonList(lines, "actorTeam", invokeNoArg(actor, "getPokemonList"), trackedUuid, activePartyUuid, 8);
        boolean activeInBattle = appendActiveBattlePokemonList(lines, battle, trackedUuid, activePartyUuid, 8);
        boolean participating = listedInActorTeam || activeInBattle;
        boolean hideNow = options.enableSelfBattlers && options.hideRealPlayerModelWhenSelfBattlerActive && activeInBattle;
        lines.add("[PocketMorph] self battler battle match: trackedUuid=" + printableUuid(trackedUuid)
                + " activePartyUuid=" + printableUuid(activePartyUuid)
                + " listedInActorTeam=" + listedInActorTeam
                + " currentlyActive=" + activeInBattle
                + " hideRealPlayerModelNow=" + hideNow);
        lines.add("[PocketMorph] self battler battle result: debug report only; it does not change moves, battle control, or gimmick behavior.");
        if (participating) {
            lines.add("[PocketMorph] self battler battle note: actor/active-slot matching is available; while currentlyActive=true, the real transformed player render and transform label should be hidden for viewers and local first-/third-person transformed-body rendering.");
        } else if (active != null) {
            lines.add("[PocketMorph] self battler battle note: active self-battler is tracked in the party, but this battle report did not find its UUID in the actor team/active slots.");
        }
        return lines;
    }

    // Looks up Cobblemon's BattleRegistry reflectively and caches the method.
    private static Object resolveCobblemonBattleForPlayer(class_3222 player, List<String> lines) {
        if (player == null) {
            return null;
        }
        try {
            Method method = BATTLE_BY_PARTICIPATING_PLAYER_METHOD;
            if (method == null) {
                Class<?> registryClass = Class.forName("com.cobblemon.mod.common.battles.BattleRegistry");
                method = registryClass.getMethod("getBattleByParticipatingPlayer", class_3222.class);
                BATTLE_BY_PARTICIPATING_PLAYER_METHOD = method;
            }
            return method.invoke(null, player);
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler battle lookup failed: " + shortError(t));
            }
            return null;
        }
    }

    private static String describeBattleActor(Object actor) {
        if (actor == null) {
            return "<none>";
        }
        Object uuid = invokeNoArg(actor, "getUuid");
        Object showdownId = invokeNoArg(actor, "getShowdownId");
        Object initialized = invokeNoArg(actor, "isInitialized");
        Object mustChoose = invokeNoArg(actor, "getMustChoose");
        Object type = invokeNoArg(actor, "getType");
        Object activePokemon = invokeNoArg(actor, "getActivePokemon");
        int activeCount = countIterable(activePokemon, 8);
        return "Actor{class=" + actor.getClass().getName()
                + ", uuid=" + printableObject(uuid)
                + ", showdownId=" + printableObject(showdownId)
                + ", type=" + shortObject(type)
                + ", initialized=" + printableObject(initialized)
                + ", mustChoose=" + printableObject(mustChoose)
                + ", activeCount=" + activeCount + "}";
    }

    private static boolean appendBattlePokemonList(List<String> lines, String label, Object iterable, UUID trackedUuid, UUID activePartyUuid, int limit) {
        if (lines == null) {
            return false;
        }
        if (iterable instanceof Iterable<?> values) {
            boolean matched = false;
            int count = 0;
            for (Object value : values) {
                if (count >= limit) {
                    lines.add("[PocketMorph] self battler battle " + label + ": ...truncated after " + limit + " entries");
                    break;
                }
                BattlePokemonProbe probe = describeBattlePokemonValue(value);
                matched |= probe.matches(trackedUuid, activePartyUuid);
                lines.add("[PocketMorph] self battler battle " + label + "[" + count + "]: " + probe.describe());
                count++;
            }
            if (count == 0) {
                lines.add("[PocketMorph] self battler battle " + label + ": <empty>");
            }
            return matched;
        }
        lines.add("[PocketMorph] self battler battle " + label + ": <unavailable> value=" + shortObject(iterable));
        return false;
    }

    private static boolean appendActiveBattlePokemonList(List<String> lines, Object battle, UUID trackedUuid, UUID activePartyUuid, int limit) {
        if (lines == null) {
            return false;
        }
        Object iterable = invokeNoArg(battle, "getActivePokemon");
        if (iterable instanceof Iterable<?> values) {
            boolean matched = false;
            int count = 0;
            for (Object activeSlot : values) {
                if (count >= limit) {
                    lines.add("[PocketMorph] self battler battle activeSlots: ...truncated after " + limit + " entries");
                    break;
                }
                Object battlePokemon = invokeNoArg(activeSlot, "getBattlePokemon");
                BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
                boolean slotMatch = probe.matches(trackedUuid, activePartyUuid);
                matched |= slotMatch;
                Object actor = invokeNoArg(activeSlot, "getActor");
                Object pnx = invokeNoArg(activeSlot, "getPNX");
                Object gone = invokeNoArg(activeSlot, "isGone");
                Object alive = invokeNoArg(activeSlot, "isAlive");
                lines.add("[PocketMorph] self battler battle activeSlots[" + count + "]: match=" + slotMatch
                        + " pnx=" + printableObject(pnx)
                        + " actor=" + describeBattleActorBrief(actor)
                        + " gone=" + printableObject(gone)
                        + " alive=" + printableObject(alive)
                        + " pokemon=" + probe.describe());
                count++;
            }
            if (count == 0) {
                lines.add("[PocketMorph] self battler battle activeSlots: <empty>");
            }
            return matched;
        }
        lines.add("[PocketMorph] self battler battle activeSlots: <unavailable> value=" + shortObject(iterable));
        return false;
    }

    private static boolean hasMatchingActiveBattleSlot(Object battle, UUID trackedUuid, UUID activePartyUuid) {
        Object iterable = invokeNoArg(battle, "getActivePokemon");
        if (iterable instanceof Iterable<?> values) {
            for (Object activeSlot : values) {
                Object battlePokemon = invokeNoArg(activeSlot, "getBattlePokemon");
                BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
                if (probe.matches(trackedUuid, activePartyUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMatchingBattleParticipant(class_3222 player, Object battle, UUID trackedUuid, UUID activePartyUuid) {
        if (battle == null) {
            return false;
        }
        if (hasMatchingActiveBattleSlot(battle, trackedUuid, activePartyUuid)) {
            return true;
        }
        Object actor = player == null ? null : invokeOneArg(battle, "getActor", player);
        Object actorPokemonList = actor == null ? null : invokeNoArg(actor, "getPokemonList");
        if (actorPokemonList instanceof Iterable<?> values) {
            for (Object value : values) {
                BattlePokemonProbe probe = describeBattlePokemonValue(value);
                if (probe.matches(trackedUuid, activePartyUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String describeBattleActorBrief(Object actor) {
        if (actor == null) {
            return "<none>";
        }
        Object uuid = invokeNoArg(actor, "getUuid");
        Object showdownId = invokeNoArg(actor, "getShowdownId");
        return "Actor{uuid=" + printableObject(uuid) + ", showdownId=" + printableObject(showdownId) + "}";
    }

    private static BattlePokemonProbe describeBattlePokemonValue(Object value) {
        if (value == null) {
            return new BattlePokemonProbe("<null>", null, null, null, null, null, null, null, "<none>", "<none>", "<none>", "<none>", false, -1, -1);
        }
        Object original = invokeNoArg(value, "getOriginalPokemon");
        Object effected = invokeNoArg(value, "getEffectedPokemon");
        UUID originalUuid = extractPokemonUuid(original);
        UUID effectedUuid = extractPokemonUuid(effected);
        UUID directUuid = extractPokemonUuid(value);
        Object sentOut = invokeNoArg(value, "isSentOut");
        Object canBeSentOut = invokeNoArg(value, "canBeSentOut");
        Object gone = invokeNoArg(value, "getGone");
        Object entity = invokeNoArg(value, "getEntity");
        Object illusion = invokeNoArg(value, "getIllusion");
        int postBattlePokemonOps = countCollectionLike(invokeNoArg(value, "getPostBattlePokemonOperations"), 32);
        int postBattleEntityOps = countCollectionLike(invokeNoArg(value, "getPostBattleEntityOperations"), 32);
        return new BattlePokemonProbe(
                value.getClass().getName(),
                directUuid,
                originalUuid,
                effectedUuid,
                sentOut,
                canBeSentOut,
                gone,
                entity,
                describePokemonForBattleGimmickProbe("original", original),
                describePokemonForBattleGimmickProbe("effected", effected),
                describePokemonEntityForBattleGimmickProbe(entity),
                describeBattlePokemonBrief("illusion", illusion),
                original != null && original == effected,
                postBattlePokemonOps,
                postBattleEntityOps);
    }

    private static String describePokemonForBattleProbe(Object pokemon) {
        if (pokemon == null) {
            return "<none>";
        }
        return describePokemon(pokemon)
                + " held=" + describeItemStack(getPokemonItemStack(pokemon, true))
                + " cosmetic=" + describeItemStack(getPokemonItemStack(pokemon, false));
    }

    private static String describePokemonForBattleGimmickProbe(String label, Object pokemon) {
        if (pokemon == null) {
            return label + "=<none>";
        }
        UUID uuid = extractPokemonUuid(pokemon);
        Object level = invokeNoArg(pokemon, "getLevel");
        Object currentHealth = invokeNoArg(pokemon, "getCurrentHealth");
        Object maxHealth = invokeNoArg(pokemon, "getMaxHealth");
        Object fainted = invokeNoArg(pokemon, "isFainted");
        Object shiny = invokeNoArg(pokemon, "getShiny");
        Object gender = invokeNoArg(pokemon, "getGender");
        Object species = invokeNoArg(pokemon, "getSpecies");
        Object form = invokeNoArg(pokemon, "getForm");
        Object aspects = invokeNoArg(pokemon, "getAspects");
        Object forcedAspects = invokeNoArg(pokemon, "getForcedAspects");
        Object scale = invokeNoArg(pokemon, "getScaleModifier");
        Object teraType = invokeNoArg(pokemon, "getTeraType");
        Object dmaxLevel = invokeNoArg(pokemon, "getDmaxLevel");
        Object gmaxFactor = invokeNoArg(pokemon, "getGmaxFactor");
        Object ability = invokeNoArg(pokemon, "getAbility");
        Object primaryType = invokeNoArg(pokemon, "getPrimaryType");
        Object secondaryType = invokeNoArg(pokemon, "getSecondaryType");
        Object state = invokeNoArg(pokemon, "getState");
        String selfKey = getPocketMorphSelfBattlerKey(pokemon);
        return label + "=PokemonSnapshot{class=" + pokemon.getClass().getName()
                + ", uuid=" + printableUuid(uuid)
                + ", level=" + printableObject(level)
                + ", hp=" + printableObject(currentHealth) + "/" + printableObject(maxHealth)
                + ", fainted=" + printableObject(fainted)
                + ", shiny=" + printableObject(shiny)
                + ", gender=" + printableObject(gender)
                + ", species=" + describeSpecies(species)
                + ", form=" + describeForm(form)
                + ", aspects=" + printableObject(aspects)
                + ", forcedAspects=" + printableObject(forcedAspects)
                + ", scale=" + printableObject(scale)
                + ", teraType=" + shortObject(teraType)
                + ", dmaxLevel=" + printableObject(dmaxLevel)
                + ", gmaxFactor=" + printableObject(gmaxFactor)
                + ", ability=" + shortObject(ability)
                + ", primaryType=" + shortObject(primaryType)
                + ", secondaryType=" + shortObject(secondaryType)
                + ", state=" + shortObject(state)
                + ", pocketMorphKey=" + printable(selfKey)
                + "}";
    }

    private static String describePokemonEntityForBattleGimmickProbe(Object entity) {
        if (entity == null) {
            return "entity=<none>";
        }
        Object pokemon = invokeNoArg(entity, "getPokemon");
        Object battleId = invokeNoArg(entity, "getBattleId");
        Object beamMode = invokeNoArg(entity, "getBeamMode");
        Object phasingTargetId = invokeNoArg(entity, "getPhasingTargetId");
        Object removed = invokeNoArg(entity, "isRemoved");
        return "entity=PokemonEntitySnapshot{class=" + entity.getClass().getName()
                + ", battleId=" + printableObject(battleId)
                + ", beamMode=" + printableObject(beamMode)
                + ", phasingTargetId=" + printableObject(phasingTargetId)
                + ", removed=" + printableObject(removed)
                + ", pokemon=" + describePokemonForBattleGimmickProbe("entityPokemon", pokemon)
                + "}";
    }

    private static String describeBattlePokemonBrief(String label, Object value) {
        if (value == null) {
            return label + "=<none>";
        }
        Object original = invokeNoArg(value, "getOriginalPokemon");
        Object effected = invokeNoArg(value, "getEffectedPokemon");
        return label + "=BattlePokemonBrief{class=" + value.getClass().getName()
                + ", directUuid=" + printableUuid(extractPokemonUuid(value))
                + ", originalUuid=" + printableUuid(extractPokemonUuid(original))
                + ", effectedUuid=" + printableUuid(extractPokemonUuid(effected))
                + ", originalEffectedSameObject=" + (original != null && original == effected)
                + "}";
    }

    private static int countCollectionLike(Object value, int limit) {
        if (value == null) {
            return -1;
        }
        if (value instanceof Collection<?> collection) {
            return collection.size();
        }
        return countIterable(value, limit);
    }

    private static int countIterable(Object iterable, int limit) {
        if (iterable instanceof Iterable<?> values) {
            int count = 0;
            for (Object ignored : values) {
                count++;
                if (count >= limit) {
                    break;
                }
            }
            return count;
        }
        return -1;
    }

    private static void appendActiveEntryLine(List<String> lines, class_3222 player) {
        ActivePartyEntry active = player == null ? null : ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        lines.add("[PocketMorph] self battler activeEntry=" + (active == null ? "<none>" : active.describe()));
    }

    private static boolean activeEntryStillInParty(class_3222 player, ActivePartyEntry entry) {
        if (player == null || entry == null) {
            return false;
        }
        Object party = resolveParty(player, null);
        if (party == null) {
            return false;
        }
        Object pokemon = invokeOneArg(party, "get", entry.slot());
        UUID found = extractPokemonUuid(pokemon);
        return entry.pokemonUuid() != null && entry.pokemonUuid().equals(found);
    }

    private static Object getActivePokemon(class_3222 player, ActivePartyEntry entry) {
        if (player == null || entry == null) {
            return null;
        }
        Object party = resolveParty(player, null);
        if (party == null) {
            return null;
        }
        Object pokemon = invokeOneArg(party, "get", entry.slot());
        UUID found = extractPokemonUuid(pokemon);
        if (entry.pokemonUuid() != null && !entry.pokemonUuid().equals(found)) {
            int scanned = findPartySlotByPokemonUuid(party, entry.pokemonUuid());
            return scanned >= 0 ? invokeOneArg(party, "get", scanned) : null;
        }
        return pokemon;
    }

    private static void ensureActiveEntryLoadedFromDisk(class_3222 player, List<String> lines) {
        if (player == null) {
            return;
        }
        UUID ownerUuid = player.method_5667();
        if (ACTIVE_PARTY_ENTRIES.containsKey(ownerUuid) || ACTIVE_ENTRY_ABSENT_CACHE.contains(ownerUuid)) {
            return;
        }

        ActivePartyEntry persisted = readActiveEntry(player, lines);
        if (persisted == null) {
            ACTIVE_ENTRY_ABSENT_CACHE.add(ownerUuid);
            return;
        }

        Object party = resolveParty(player, null);
        if (party == null) {
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, persisted);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: loaded active marker from disk, but party was not available for UUID verification yet. entry=" + persisted.describe());
            }
            return;
        }

        int slot = persisted.slot();
        Object pokemon = invokeOneArg(party, "get", slot);
        UUID found = extractPokemonUuid(pokemon);
        if (persisted.pokemonUuid() != null && persisted.pokemonUuid().equals(found)) {
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, persisted);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: recovered active party tracking from disk at slot " + (slot + 1) + " key=" + persisted.key());
            }
            return;
        }

        int scannedSlot = findPartySlotByPokemonUuid(party, persisted.pokemonUuid());
        if (scannedSlot >= 0) {
            ActivePartyEntry relocated = new ActivePartyEntry(persisted.key(), persisted.pokemonUuid(), scannedSlot, persisted.species(), persisted.creationInput());
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, relocated);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            writeActiveEntry(player, relocated, lines);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: recovered active party tracking from disk after slot scan. oldSlot=" + (persisted.slot() + 1) + " newSlot=" + (scannedSlot + 1) + " key=" + persisted.key());
            }
            return;
        }

        if (lines != null) {
            lines.add("[PocketMorph] self battler persistent active: active marker exists for key=" + persisted.key() + " uuid=" + printableUuid(persisted.pokemonUuid()) + ", but that Pokemon is not currently in the party. Saved record remains available for add/sync.");
        }
    }

    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens, List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

}
