// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): releases a party Pokémon when the slot
// still holds the one asked for.
package com.cobblemon.mod.common.net.serverhandling.storage.party;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.net.messages.server.storage.party.ReleasePartyPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ReleasePartyPokemonHandler {
    public static final ReleasePartyPokemonHandler INSTANCE = new ReleasePartyPokemonHandler();

    public void handle(ReleasePartyPokemonPacket packet, MinecraftServer server, class_3222 player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon pokemon = party.get(packet.getPosition());
        if (pokemon != null && pokemon.getUuid().equals(packet.getPokemonID())) {
            party.remove(pokemon);
        }
    }
}
