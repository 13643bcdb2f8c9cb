// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the CobblemonClient object, the client's Pokédex
// and storage.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private final PokedexManager clientPokedexData = new PokedexManager();
    private final ClientStorageManager storage = new ClientStorageManager();

    public PokedexManager getClientPokedexData() {
        return clientPokedexData;
    }

    public ClientStorageManager getStorage() {
        return storage;
    }
}
