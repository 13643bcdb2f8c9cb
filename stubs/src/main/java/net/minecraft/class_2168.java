// Stand-in for Minecraft 1.21.1 class_2168 (ServerCommandSource), intermediary names; a server command's runner.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import standin.Console;

public class class_2168 implements class_2172 {
    private final class_1297 entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    public class_2168(class_1297 entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    @Override
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // This stub ignores broadcastToOps. Minecraft can also relay the feedback to other
        // operators when it is true.
        Console.print("chat " + name(), feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        Console.print("error " + name(), message.getString());
    }

    private String name() {
        return entity == null ? "console" : entity.method_5477().getString();
    }
}
