// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the Cobblemon object, server player data and
// Pokémon storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();
    private final PokemonStoreManager storage = new PokemonStoreManager();

    public PlayerInstancedDataStoreManager getPlayerDataManager() {
        return playerDataManager;
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }
}
