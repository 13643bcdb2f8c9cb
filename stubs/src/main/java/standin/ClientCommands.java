// Stand-in host: Fabric API's client command setup, the client dispatcher and the command source of the local client.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7157;

public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    public static CommandDispatcher<FabricClientCommandSource> register(class_7157 registryAccess) {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess);
        return dispatcher;
    }

    public static CommandDispatcher<FabricClientCommandSource> dispatcher() {
        if (dispatcher == null) {
            throw new IllegalStateException("ClientCommands.register has not been called");
        }
        return dispatcher;
    }

    public static FabricClientCommandSource source() {
        return new Source(class_310.method_1551());
    }

    private record Source(class_310 client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            // Prints to the console under a chat label, where Fabric's client source adds the
            // message to the chat HUD.
            Console.print("chat", message.getString());
        }

        // No op level reaches the stand-in client, so only level 0 is allowed.
        @Override
        public boolean method_9259(int level) {
            return level == 0;
        }

        @Override
        public class_310 getClient() {
            return client;
        }

        @Override
        public class_746 getPlayer() {
            return client.field_1724;
        }
    }
}
