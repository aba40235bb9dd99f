// Stand-in for Minecraft's Language: en_us.json of the stand-in game and of every loaded mod.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.network.chat.Component;

public final class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    /** Loads the translations of "minecraft" and of every mod that the loader found. */
    public static void load(FabricLoaderImpl loader) {
        Language language = new Language();
        language.read("minecraft");
        loader.mods().forEach(mod -> language.read(mod.getMetadata().id()));
        instance = language;
    }

    public static Language getInstance() {
        return instance;
    }

    private void read(String namespace) {
        try (InputStream input = ClassLoader.getSystemResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (input == null) return;
            translations.putAll(new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType()));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The translation with its %s arguments filled in; a missing key stands for itself. */
    public String format(String key, Object... args) {
        Object[] values = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            values[index] = args[index] instanceof Component component ? component.getString() : args[index];
        }
        return String.format(translations.getOrDefault(key, key), values);
    }
}
