// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the species registry, loaded from the
// data/cobblemon/species/<generation>/<name>.json files under the cobblemon mod's roots; lookups are exact or none.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;

public final class PokemonSpecies {
    private static Map<String, Species> byName;

    public static Collection<Species> getSpecies() {
        return registry().values();
    }

    public static Species getByName(String name) {
        return registry().get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Species are read once, at the first lookup, and kept for the rest of the process; Cobblemon
     * itself loads species as data-pack data, which a reload replaces.
     */
    private static Map<String, Species> registry() {
        if (byName == null) {
            Map<String, Species> loaded = new TreeMap<>();
            for (Path root : FabricLoader.getInstance().getModContainer("cobblemon").orElseThrow().getRootPaths()) {
                Path dir = root.resolve("data/cobblemon/species");
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path file : walk.filter(p -> p.toString().endsWith(".json")).toList()) {
                        String id = file.getFileName().toString().replace(".json", "");
                        try (Reader reader = Files.newBufferedReader(file)) {
                            loaded.put(id, new Species(id, JsonParser.parseReader(reader).getAsJsonObject()));
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            byName = loaded;
        }
        return byName;
    }
}
