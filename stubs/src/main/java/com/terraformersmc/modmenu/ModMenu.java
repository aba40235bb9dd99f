// Stand-in for Mod Menu: opens a mod's config screen through the "modmenu" entrypoint that the loader created.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {
    }

    /** The config screen of the mod, with {@code parent} to return to, or null when it offers none. */
    public static Screen getConfigScreen(String modId, Screen parent) {
        return FabricLoader.getInstance().getModContainer(modId).stream()
                .flatMap(mod -> mod.entrypoints("modmenu").stream())
                .map(entrypoint -> ((ModMenuApi) entrypoint).getModConfigScreenFactory().create(parent))
                .findFirst().orElse(null);
    }
}
