// Stand-in for Minecraft 1.21.1 MinecraftServer, intermediary names; the integrated server of the one-thread host.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5455;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final class_3218 overworld = new class_3218(this);
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_5455.class_6890 registryManager = new class_5455.class_6890() {
    };

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
    }

    @Override
    public void execute(Runnable task) {
        // Runs every task at once on the calling thread; Minecraft queues tasks from other threads
        // for the server thread.
        task.run();
    }

    public void standinTick() {
        for (class_3222 player : List.copyOf(playerManager.method_14571())) {
            player.method_5773();
        }
        overworld.standinTick();
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_5455.class_6890 method_30611() {
        return registryManager;
    }

    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.method_27423()).normalize();
    }
}
