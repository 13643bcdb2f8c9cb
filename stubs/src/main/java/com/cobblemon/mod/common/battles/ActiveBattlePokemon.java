// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a battle slot and the Pokémon out in it.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class ActiveBattlePokemon {
    private final BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattlePokemon battlePokemon) {
        this.battlePokemon = battlePokemon;
    }

    public BattlePokemon getBattlePokemon() {
        return battlePokemon;
    }
}
