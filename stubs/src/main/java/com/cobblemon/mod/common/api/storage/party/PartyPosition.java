// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a slot of a party, counted from 0.
package com.cobblemon.mod.common.api.storage.party;

public class PartyPosition {
    private final int slot;

    public PartyPosition(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
