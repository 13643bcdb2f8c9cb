// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a client's request to release a Pokémon
// from the PC.
package com.cobblemon.mod.common.net.messages.server.storage.pc;

import java.util.UUID;

public class ReleasePCPokemonPacket {
    private final UUID pokemonID;

    public ReleasePCPokemonPacket(UUID pokemonID) {
        this.pokemonID = pokemonID;
    }

    public UUID getPokemonID() {
        return pokemonID;
    }
}
