// Stand-in for Fabric API's ServerPlayNetworking, over the stand-in host's loopback (standin.Network).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import standin.Network;

public final class ServerPlayNetworking {
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return Network.addServerReceiver(id, handler);
    }

    public static void send(class_3222 player, class_8710 payload) {
        Network.sendToClient(player.method_5667(), payload);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();
    }
}
