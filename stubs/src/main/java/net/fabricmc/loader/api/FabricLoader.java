// Stand-in for Fabric Loader's FabricLoader: answered by the stand-in host's mod discovery.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import standin.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.get();
    }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();

    Path getConfigDir();
}
