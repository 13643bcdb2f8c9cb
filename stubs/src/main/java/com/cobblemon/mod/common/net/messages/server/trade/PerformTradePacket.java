// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a client's request to trade the Pokémon
// it offers.
package com.cobblemon.mod.common.net.messages.server.trade;

import java.util.UUID;

public class PerformTradePacket {
    private final UUID pokemonOfferId;

    public PerformTradePacket(UUID pokemonOfferId) {
        this.pokemonOfferId = pokemonOfferId;
    }

    public UUID getPokemonOfferId() {
        return pokemonOfferId;
    }
}
