// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a player's six-slot party, kept in memory
// only (a restart empties it); each change is sent to the owner's client.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_310;
import net.minecraft.class_3222;

public class PlayerPartyStore {
    private final UUID playerUuid;
    private final Pokemon[] slots = new Pokemon[6];

    public PlayerPartyStore(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public Pokemon get(PartyPosition position) {
        return get(position.getSlot());
    }

    public void set(PartyPosition position, Pokemon pokemon) {
        slots[position.getSlot()] = pokemon;
        send(playerUuid);
    }

    public boolean remove(Pokemon pokemon) {
        int slot = Arrays.asList(slots).indexOf(pokemon);
        if (slot < 0) {
            return false;
        }
        set(new PartyPosition(slot), null);
        return true;
    }

    public int size() {
        return slots.length;
    }

    public int occupied() {
        return (int) Arrays.stream(slots).filter(pokemon -> pokemon != null).count();
    }

    public PartyPosition getFirstAvailablePosition() {
        int slot = Arrays.asList(slots).indexOf(null);
        return slot < 0 ? null : new PartyPosition(slot);
    }

    public void sendTo(class_3222 player) {
        send(player.method_5667());
    }

    // The stand-in has one client, the local player's.
    private void send(UUID target) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1724.method_5667().equals(target)) {
            List<Pokemon> clientSlots = CobblemonClient.INSTANCE.getStorage().getParty().getSlots();
            clientSlots.clear();
            clientSlots.addAll(Arrays.asList(slots));
        }
    }
}
