// Stand-in for Fabric Loader: reads every fabric.mod.json on the class path and creates the mods' entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    private static FabricLoaderImpl instance;
    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoaderImpl(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoaderImpl instance() {
        return instance;
    }

    /** Reads the mods and creates every entrypoint object; the caller runs the "client" ones. */
    public static FabricLoaderImpl load(Path gameDir) {
        FabricLoaderImpl loader = new FabricLoaderImpl(gameDir.toAbsolutePath().normalize());
        instance = loader;
        for (ModMetadata metadata : readMods()) {
            Map<String, List<Object>> created = new LinkedHashMap<>();
            metadata.entrypoints().forEach((key, classes) -> created.put(key, classes.stream().map(FabricLoaderImpl::create).toList()));
            loader.mods.put(metadata.id(), new ModContainer(metadata, created));
        }
        return loader;
    }

    private static Object create(String className) {
        try {
            // Only a no-argument constructor is used here, whereas Fabric Loader also accepts an
            // entrypoint value of the form Class::member that names a static field or method.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not create entrypoint " + className, error);
        }
    }

    static List<ModMetadata> readMods() {
        List<ModMetadata> found = new ArrayList<>();
        try {
            // Only fabric.mod.json files on the system class path are read here, while Fabric
            // Loader also finds mods in the game's mods folder.
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                    if (json.has("entrypoints")) {
                        json.getAsJsonObject("entrypoints").entrySet().forEach(entry ->
                                entrypoints.put(entry.getKey(), strings(entry.getValue(), "value")));
                    }
                    String version = json.get("version").getAsString();
                    found.add(new ModMetadata(json.get("id").getAsString(), () -> version, entrypoints,
                            json.has("mixins") ? strings(json.get("mixins"), "config") : List.of()));
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Could not read fabric.mod.json", error);
        }
        return found;
    }

    /** A list whose items are strings, or objects holding the string under {@code field}. */
    private static List<String> strings(JsonElement array, String field) {
        List<String> values = new ArrayList<>();
        for (JsonElement item : array.getAsJsonArray()) {
            // An object item is cut down to its one named string. So an entrypoint's adapter and a
            // mixin config's environment are ignored here, unlike Fabric Loader, which honours
            // both.
            values.add(item.isJsonObject() ? item.getAsJsonObject().get(field).getAsString() : item.getAsString());
        }
        return values;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public List<ModContainer> mods() {
        return List.copyOf(mods.values());
    }
}
