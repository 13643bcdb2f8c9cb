// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the Cobblemon object, server player data.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PlayerInstancedDataStoreManager playerDataManager = new PlayerInstancedDataStoreManager();

    public PlayerInstancedDataStoreManager getPlayerDataManager() {
        return playerDataManager;
    }
}
