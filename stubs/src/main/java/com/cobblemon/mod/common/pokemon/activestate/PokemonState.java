// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): where a Pokémon is, in storage or out.
package com.cobblemon.mod.common.pokemon.activestate;

public abstract class PokemonState {
}
