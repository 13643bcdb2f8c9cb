// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): each player's data on the server.
package com.cobblemon.mod.common.api.storage.player;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerInstancedDataStoreManager {
    private final Map<UUID, PokedexManager> pokedexData = new HashMap<>();

    public PokedexManager getPokedexData(UUID player) {
        return pokedexData.computeIfAbsent(player, id -> new PokedexManager());
    }
}
