// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the Cobblemon object, server player data and
// Pokémon storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class Cobblemon implements ModInitializer {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();
    private final PokemonStoreManager storage = new PokemonStoreManager();

    @Override
    public void onInitialize() { // main entrypoint: the players' data is read from the world save at start, written at stop
        ServerLifecycleEvents.SERVER_STARTED.register(INSTANCE.playerDataManager::setup);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> INSTANCE.playerDataManager.saveAll());
    }

    public PlayerInstancedDataStoreManager getPlayerDataManager() {
        return playerDataManager;
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }
}
