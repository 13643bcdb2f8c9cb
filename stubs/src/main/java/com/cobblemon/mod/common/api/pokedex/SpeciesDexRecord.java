// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): what a Pokédex knows of one species.
package com.cobblemon.mod.common.api.pokedex;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeciesDexRecord {
    private final Map<String, FormDexRecord> formRecords = new HashMap<>();

    void encounter(Pokemon pokemon) {
        formRecords.computeIfAbsent(pokemon.getForm().getName().toLowerCase(Locale.ROOT), name -> new FormDexRecord())
                .encounter(pokemon.getShiny());
    }

    public boolean hasAtLeast(PokedexEntryProgress progress) {
        for (FormDexRecord record : formRecords.values()) {
            if (record.getKnowledge().compareTo(progress) >= 0) {
                return true;
            }
        }
        return false;
    }

    public FormDexRecord getFormRecord(String formName) {
        return formRecords.get(formName.toLowerCase(Locale.ROOT));
    }
}
