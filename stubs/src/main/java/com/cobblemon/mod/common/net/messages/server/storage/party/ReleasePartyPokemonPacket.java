// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a client's request to release a party
// Pokémon.
package com.cobblemon.mod.common.net.messages.server.storage.party;

import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import java.util.UUID;

public class ReleasePartyPokemonPacket {
    private final UUID pokemonID;
    private final PartyPosition position;

    public ReleasePartyPokemonPacket(UUID pokemonID, PartyPosition position) {
        this.pokemonID = pokemonID;
        this.position = position;
    }

    public UUID getPokemonID() {
        return pokemonID;
    }

    public PartyPosition getPosition() {
        return position;
    }
}
