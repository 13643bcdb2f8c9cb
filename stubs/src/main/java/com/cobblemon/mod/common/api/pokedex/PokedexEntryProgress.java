// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): how far a Pokédex entry is known.
package com.cobblemon.mod.common.api.pokedex;

public enum PokedexEntryProgress {
    NONE,
    ENCOUNTERED,
    CAUGHT
}
