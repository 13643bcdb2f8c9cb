// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the battles going on, by player.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_3222;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new HashMap<>();

    public static PokemonBattle getBattleByParticipatingPlayer(class_3222 player) {
        return BATTLES.get(player.method_5667());
    }

    // A battle with the player's party, its first Pokémon sent out beside the player; none when the party is empty.
    public static PokemonBattle startBattle(class_3222 player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<BattlePokemon> team = new ArrayList<>();
        for (int slot = 0; slot < party.size(); slot++) {
            if (party.get(slot) != null) {
                team.add(new BattlePokemon(party.get(slot)));
            }
        }
        if (team.isEmpty()) {
            return null;
        }
        PokemonBattle battle = new PokemonBattle(new BattleActor(player.method_5667(), team));
        team.get(0).getOriginalPokemon().sendOut(player.method_37908(), player.method_19538().method_1031(1.5D, 0.0D, 0.0D));
        BATTLES.put(player.method_5667(), battle);
        return battle;
    }

    public static void closeBattle(PokemonBattle battle) {
        battle.end();
        BATTLES.values().remove(battle);
    }
}
