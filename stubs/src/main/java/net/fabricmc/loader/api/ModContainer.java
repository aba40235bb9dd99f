// Stand-in for Fabric Loader's ModContainer: one mod's metadata and the entrypoints created for it.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Map<String, List<Object>> entrypoints;

    public ModContainer(ModMetadata metadata, Map<String, List<Object>> entrypoints) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The objects created for one entrypoint key of fabric.mod.json, such as "client" or "modmenu". */
    public List<Object> entrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
