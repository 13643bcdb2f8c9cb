// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a Pokémon kept in storage, not out.
package com.cobblemon.mod.common.pokemon.activestate;

public class InactivePokemonState extends PokemonState {
}
