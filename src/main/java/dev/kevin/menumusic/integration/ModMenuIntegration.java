/*
 * Gives Mod Menu a factory that builds MenuMusicConfigScreen through its constructor, passing the
 * parent screen.
 */
package dev.kevin.menumusic.integration;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.kevin.menumusic.ui.MenuMusicConfigScreen;

public final class ModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return MenuMusicConfigScreen::new;
	}
}
