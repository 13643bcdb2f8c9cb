// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): each player's data on the server; each
// player's Pokédex is kept in the world save as cobblemon/pokedex/<uuid>.json, read at the server's start, written at its stop.
package com.cobblemon.mod.common.api.storage.player;

import com.cobblemon.mod.common.api.pokedex.PokedexManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public class PlayerInstancedDataStoreManager {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(class_2960.class,
            (JsonDeserializer<class_2960>) (json, type, context) -> class_2960.method_12829(json.getAsString())).create();

    private final Map<UUID, PokedexManager> pokedexData = new HashMap<>();
    private Path pokedexDir;

    public PokedexManager getPokedexData(UUID player) {
        return pokedexData.computeIfAbsent(player, id -> new PokedexManager());
    }

    public void setup(MinecraftServer server) {
        pokedexDir = server.method_27050(class_5218.field_24188).resolve("cobblemon/pokedex");
        try (Stream<Path> files = Files.isDirectory(pokedexDir) ? Files.list(pokedexDir) : Stream.empty()) {
            for (Path file : files.toList()) {
                pokedexData.put(UUID.fromString(file.getFileName().toString().replace(".json", "")),
                        GSON.fromJson(Files.readString(file), PokedexManager.class));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        try {
            Files.createDirectories(pokedexDir);
            for (Map.Entry<UUID, PokedexManager> entry : pokedexData.entrySet()) {
                Files.writeString(pokedexDir.resolve(entry.getKey() + ".json"), GSON.toJson(entry.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
