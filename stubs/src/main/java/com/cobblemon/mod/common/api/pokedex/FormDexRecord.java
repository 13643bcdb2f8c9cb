// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): what a Pokédex knows of one form.
package com.cobblemon.mod.common.api.pokedex;

import java.util.HashSet;
import java.util.Set;

public class FormDexRecord {
    private PokedexEntryProgress knowledge = PokedexEntryProgress.NONE;
    private final Set<Boolean> seenShinyStates = new HashSet<>();

    void encounter(boolean shiny) {
        if (knowledge == PokedexEntryProgress.NONE) {
            knowledge = PokedexEntryProgress.ENCOUNTERED;
        }
        seenShinyStates.add(shiny);
    }

    public PokedexEntryProgress getKnowledge() {
        return knowledge;
    }

    public boolean hasSeenShinyState(boolean shiny) {
        return seenShinyStates.contains(shiny);
    }
}
