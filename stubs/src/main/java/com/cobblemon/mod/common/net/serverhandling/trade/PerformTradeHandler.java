// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): performs a trade. The stand-in has no
// trades (they need a second client), so as in Cobblemon without an active trade, nothing happens.
package com.cobblemon.mod.common.net.serverhandling.trade;

import com.cobblemon.mod.common.net.messages.server.trade.PerformTradePacket;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PerformTradeHandler {
    public static final PerformTradeHandler INSTANCE = new PerformTradeHandler();

    public void handle(PerformTradePacket packet, MinecraftServer server, class_3222 player) {
    }
}
