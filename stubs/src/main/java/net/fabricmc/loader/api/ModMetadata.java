// Stand-in for Fabric Loader's ModMetadata: what the stand-in loader reads from a fabric.mod.json.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

public record ModMetadata(String id, Version getVersion, Map<String, List<String>> entrypoints, List<String> mixins) {
    public interface Version {
        String getFriendlyString();
    }
}
