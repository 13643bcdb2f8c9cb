// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a side of a battle, a player and the
// Pokémon they bring.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;

public class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }
}
