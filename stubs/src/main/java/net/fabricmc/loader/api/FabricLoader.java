// Stand-in for Fabric Loader's FabricLoader API: only the members the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.instance();
    }

    /** {@code <game dir>/config}. */
    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);
}
