// Stand-in for Minecraft 1.21.1 class_1144 (SoundManager), intermediary names; knows the sounds.json ids of every mod.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import standin.Console;

public class class_1144 {
    private Map<class_2960, class_1146> sounds;

    /**
     * Sounds load once, on the first lookup, from every mod's assets folder, with an empty set per
     * sounds.json key; the game loads them through resource reloading, resource packs included.
     */
    public class_1146 method_4869(class_2960 id) {
        if (sounds == null) {
            sounds = new HashMap<>();
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                for (Path root : mod.getRootPaths()) {
                    load(root.resolve("assets"));
                }
            }
        }
        return sounds.get(id);
    }

    /**
     * Nothing is played: a known id is only printed to the console and an unknown one is dropped
     * without a message.
     */
    public void method_4873(class_1113 sound) {
        if (method_4869(sound.method_4775()) != null) {
            Console.print("sound", sound.method_4775().toString());
        }
    }

    private void load(Path assets) {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("sounds.json");
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                String name = namespace.getFileName().toString().replace("/", "");
                try (Reader reader = Files.newBufferedReader(file)) {
                    for (String key : JsonParser.parseReader(reader).getAsJsonObject().keySet()) {
                        class_2960 id = class_2960.method_12829(name + ":" + key);
                        if (id != null) {
                            sounds.put(id, new class_1146());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
