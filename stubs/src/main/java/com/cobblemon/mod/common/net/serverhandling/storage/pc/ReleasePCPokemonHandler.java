// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a PC release. The stand-in has no PC, so
// no PC is ever open and, as in Cobblemon then, nothing is released.
package com.cobblemon.mod.common.net.serverhandling.storage.pc;

import com.cobblemon.mod.common.net.messages.server.storage.pc.ReleasePCPokemonPacket;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ReleasePCPokemonHandler {
    public static final ReleasePCPokemonHandler INSTANCE = new ReleasePCPokemonHandler();

    public void handle(ReleasePCPokemonPacket packet, MinecraftServer server, class_3222 player) {
    }
}
