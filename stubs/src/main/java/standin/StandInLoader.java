// Stand-in host: Fabric Loader's mod discovery, reading every fabric.mod.json on the context class loader's path.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader implements FabricLoader {
    private static StandInLoader instance;

    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private StandInLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static StandInLoader init(Path gameDir) throws IOException {
        StandInLoader loader = new StandInLoader(gameDir.toAbsolutePath());
        Files.createDirectories(loader.getConfigDir());
        Set<URI> found = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                found.add(url.toURI());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        for (URI uri : found) {
            loader.add(uri);
        }
        instance = loader;
        return loader;
    }

    public static StandInLoader get() {
        if (instance == null) {
            throw new IllegalStateException("StandInLoader.init(gameDir) has not been called");
        }
        return instance;
    }

    private void add(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path json = Path.of(uri);
        // Reads only id, version and entrypoints; dependencies and nested jars are ignored, and no
        // entries for Minecraft, Java or the loader itself are added, so isModLoaded("minecraft")
        // is false, unlike Fabric Loader.
        JsonObject root = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (root.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("entrypoints").entrySet()) {
                entrypoints.put(entry.getKey(), names(entry.getValue(), "value"));
            }
        }
        Mod mod = new Mod(root.get("id").getAsString(), root.get("version").getAsString(), List.of(json.getParent()),
                entrypoints);
        Mod old = mods.putIfAbsent(mod.id(), mod);
        if (old != null) {
            throw new IllegalStateException("Mod " + mod.id() + " found twice: " + old.roots() + " and " + mod.roots());
        }
    }

    private static List<String> names(JsonElement array, String key) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array.getAsJsonArray()) {
                // Object entries give their value and their adapter field is ignored, so Fabric's
                // language adapters are not honored.
                names.add(e.isJsonObject() ? e.getAsJsonObject().get(key).getAsString() : e.getAsString());
            }
        }
        return names;
    }

    public List<String> entrypoints(String key) {
        List<String> names = new ArrayList<>();
        for (Mod mod : mods.values()) {
            names.addAll(mod.entrypoints().getOrDefault(key, List.of()));
        }
        return names;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public record Mod(String id, String version, List<Path> roots, Map<String, List<String>> entrypoints)
            implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public List<Path> getRootPaths() {
            return roots;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }
    }
}
