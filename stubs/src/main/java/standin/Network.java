// Stand-in host: Fabric API's play networking as a loopback; payloads are really encoded, queued and decoded on flush().
package standin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

public final class Network {
    private static final Map<class_8710.class_9154<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
    private static final Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();
    private static final ArrayDeque<Packet> QUEUE = new ArrayDeque<>();
    private static MinecraftServer server;
    private static UUID localPlayer;

    public static void connect(MinecraftServer integratedServer, UUID localPlayerUuid) {
        server = integratedServer;
        localPlayer = localPlayerUuid;
    }

    public static void disconnect() {
        QUEUE.clear();
        server = null;
        localPlayer = null;
    }

    public static boolean isConnected() {
        return localPlayer != null;
    }

    public static boolean addServerReceiver(class_8710.class_9154<?> id, ServerPlayNetworking.PlayPayloadHandler<?> handler) {
        return SERVER_RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean addClientReceiver(class_8710.class_9154<?> id, ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        return CLIENT_RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void sendToClient(UUID target, class_8710 payload) {
        class_9129 buf = encode(PayloadTypeRegistry.playS2C(), payload);
        // Encodes for any target but queues only for the local player; Fabric sends to whichever
        // player is given.
        if (target.equals(localPlayer)) {
            QUEUE.add(new Packet(false, payload.method_56479(), buf));
        }
    }

    public static void sendToServer(class_8710 payload) {
        // Drops the payload when not connected, where Fabric's client send throws
        // IllegalStateException.
        if (isConnected()) {
            QUEUE.add(new Packet(true, payload.method_56479(), encode(PayloadTypeRegistry.playC2S(), payload)));
        }
    }

    /**
     * Handlers run only here, on the caller's thread and in send order, rather than as packets
     * arrive over a connection.
     */
    public static void flush() {
        Packet packet;
        while ((packet = QUEUE.poll()) != null) {
            if (packet.toServer()) {
                receiveOnServer(packet);
            } else {
                receiveOnClient(packet);
            }
        }
    }

    private static class_9129 encode(PayloadTypeRegistry<class_9129> registry, class_8710 payload) {
        class_9129 buf = new class_9129();
        registry.codec(payload.method_56479()).encode(buf, payload);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private static void receiveOnServer(Packet packet) {
        class_8710 payload = decode(PayloadTypeRegistry.playC2S(), packet);
        var handler = (ServerPlayNetworking.PlayPayloadHandler<class_8710>) receiver(SERVER_RECEIVERS, packet.id(), "server");
        class_3222 player = server.method_3760().method_14602(localPlayer);
        if (player == null) {
            throw new IllegalStateException("The local player " + localPlayer + " is not on the server");
        }
        handler.receive(payload, new ServerContext(player));
    }

    @SuppressWarnings("unchecked")
    private static void receiveOnClient(Packet packet) {
        class_8710 payload = decode(PayloadTypeRegistry.playS2C(), packet);
        var handler = (ClientPlayNetworking.PlayPayloadHandler<class_8710>) receiver(CLIENT_RECEIVERS, packet.id(), "client");
        class_310 client = class_310.method_1551();
        handler.receive(payload, new ClientContext(client));
    }

    private static class_8710 decode(PayloadTypeRegistry<class_9129> registry, Packet packet) {
        class_9129 buf = new class_9129();
        buf.standinWriteBytes(packet.buf().standinWrittenBytes());
        class_8710 payload = registry.codec(packet.id()).decode(buf);
        if (buf.standinReadableBytes() > 0) {
            throw new IllegalStateException("Payload " + packet.id() + " left " + buf.standinReadableBytes() + " bytes unread");
        }
        return payload;
    }

    private static <H> H receiver(Map<class_8710.class_9154<?>, H> receivers, class_8710.class_9154<?> id, String side) {
        H handler = receivers.get(id);
        if (handler == null) {
            throw new IllegalStateException("No " + side + " receiver registered for payload " + id);
        }
        return handler;
    }

    private record Packet(boolean toServer, class_8710.class_9154<?> id, class_9129 buf) {
    }

    /**
     * Carries only the player; Fabric's context also gives a response sender.
     */
    private record ServerContext(class_3222 player) implements ServerPlayNetworking.Context {
    }

    private record ClientContext(class_310 client) implements ClientPlayNetworking.Context {
    }
}
