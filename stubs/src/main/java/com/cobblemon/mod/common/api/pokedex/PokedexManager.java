// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): one player's Pokédex, empty until encounters.
package com.cobblemon.mod.common.api.pokedex;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2960;

public class PokedexManager {
    private final Map<class_2960, SpeciesDexRecord> speciesRecords = new HashMap<>();

    public Map<class_2960, SpeciesDexRecord> getSpeciesRecords() {
        return speciesRecords;
    }

    public void encounter(Pokemon pokemon) {
        speciesRecords.computeIfAbsent(pokemon.getSpecies().getResourceIdentifier(), id -> new SpeciesDexRecord())
                .encounter(pokemon);
    }
}
