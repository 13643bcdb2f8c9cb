// Stand-in for Fabric API's ClientPlayNetworking, over the stand-in host's loopback (standin.Network).
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_310;
import net.minecraft.class_8710;
import standin.Network;

public final class ClientPlayNetworking {
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return Network.addClientReceiver(id, handler);
    }

    public static void send(class_8710 payload) {
        Network.sendToServer(payload);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
