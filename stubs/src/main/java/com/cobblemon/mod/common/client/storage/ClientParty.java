// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the party as the client knows it.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;

public class ClientParty {
    private final List<Pokemon> slots = new ArrayList<>();

    public List<Pokemon> getSlots() {
        return slots;
    }
}
