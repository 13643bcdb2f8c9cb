// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the client's storage, its own party.
package com.cobblemon.mod.common.client.storage;

public class ClientStorageManager {
    private final ClientParty party = new ClientParty();

    public ClientParty getParty() {
        return party;
    }
}
