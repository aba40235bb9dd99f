/*
 * Drives the mod's screens through a TestClient booted in a temporary game directory: it clicks
 * widgets by their label and checks drawn texts, log lines, config fields and the newest sound's
 * volume. Each test boots its own client with the given song files and closes it through
 * try-with-resources. The settings test checks that each control changes the live config object at
 * once and that Done writes config.json and returns to the title screen. The other tests cover the
 * song browser's paging, search, favorites, playlist and per-song volume, the two instruction
 * pages, and the Mod Menu entrypoint.
 */
package dev.kevin.menumusic.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.ModMenu;

import dev.kevin.menumusic.TestClient;
import dev.kevin.menumusic.config.MenuMusicConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {
    @TempDir
    Path dir;

    @Test
    void settingsChangeTheConfigAtOnceAndDoneSavesAndReturns() throws Exception {
        // Two songs are booted. The wait of up to 100 ticks is for the first song, a.ogg, to
        // start.
        try (TestClient test = TestClient.boot(dir, "a.ogg", "long.ogg")) {
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            // The title screen is kept so the test can check that Done returns to this very
            // instance.
            Screen title = test.client.gui.screen();
            test.press(InputConstants.KEY_M);
            MenuMusicConfig config = test.mod().configManager().get();
            test.click("Shuffle: OFF");
            assertTrue(config.shuffle);
            ((AbstractSliderButton) test.widget("Volume: 70%")).dragTo(0.5);
            assertEquals(50, config.volumePercent);
            assertEquals(0.5f, test.newest().getVolume(), 0.001f);
            ((AbstractSliderButton) test.widget("Crossfade: 2.0 s")).dragTo(0.0);
            assertEquals(0.0, config.crossfadeSeconds);
            // With only two songs, Next moves from a.ogg to the other one, long.ogg.
            test.click("Next ⏭");
            assertTrue(test.log().contains("Now playing long.ogg"));
            test.click("⏯ Play / Pause");
            assertTrue(test.mod().playback().isUserPaused());
            // Previous goes back to a. After one tick, the status line shows the song count, the
            // current song and the muffle support.
            test.click("⏮ Previous");
            test.tick(1);
            assertTrue(test.texts().contains("2 song(s) • a • Muffle support: OpenAL EFX available"), test.texts().toString());

            // Reload greys out its own button until the rescan ends, so the test waits for the
            // button to be active again before it leaves the screen.
            test.click("Reload");
            assertFalse(test.widget("Reload").active);
            test.tickUntil(() -> test.widget("Reload").active, 100);
            // This settings screen is kept to show that Back from both sub-screens returns to the
            // same instance.
            Screen settings = test.client.gui.screen();
            test.click("Songs");
            assertInstanceOf(SongBrowserScreen.class, test.client.gui.screen());
            test.click("Back");
            test.click("Instructions");
            assertInstanceOf(InstructionsScreen.class, test.client.gui.screen());
            test.click("Back");
            assertSame(settings, test.client.gui.screen());
            test.click("Open Folder");
            assertTrue(test.log().contains("Opening folder " + TestClient.music(dir)));
            test.click("Done");
            assertSame(title, test.client.gui.screen());
            // Done has written the changed shuffle flag to config/menu_music/config.json under the
            // temporary game directory.
            assertTrue(Files.readString(dir.resolve("config/menu_music/config.json")).contains("\"shuffle\": true"));
        }
    }

    @Test
    void theSongBrowserFiltersPagesPlaysAndSetsFavoritesAndVolumes() {
        // The third song lies in a rock folder, so it is listed as rock/long and forms the rock
        // playlist.
        try (TestClient test = TestClient.boot(dir, "a.ogg", "b.ogg", "rock/long.ogg=long.ogg")) {
            test.client.gui.setScreen(new SongBrowserScreen(new PauseScreen()));
            // 240 px high: two songs a page.
            assertTrue(test.texts().containsAll(List.of("a", "b", "Page 1 / 2")));
            // Three songs at two a page make two pages. Page 2 holds only rock/long, so Next is
            // disabled there.
            test.click("Next >");
            assertTrue(test.texts().containsAll(List.of("rock/long", "Page 2 / 2")));
            assertFalse(test.widget("Next >").active);
            test.click("rock/long");
            assertTrue(test.log().contains("Now playing long.ogg"));
            assertTrue(test.texts().contains("Current: long"));

            ((EditBox) test.widget("Search songs")).insertText("zz");
            test.click("Search");
            assertTrue(test.texts().contains("No songs match your search."));
            test.click("Clear Search");
            // The view button names the current view, so clicking "View: All Songs" switches to
            // favorites. There are none yet.
            test.click("View: All Songs");
            assertTrue(test.texts().contains("No favorite songs match."));
            test.click("View: Favorites");
            // Back in the all-songs view, the first Fav button belongs to a, so a becomes the only
            // favorite and b drops out of the favorites view.
            test.click("Fav");
            test.click("View: All Songs");
            assertTrue(test.texts().containsAll(List.of("a", "Unfav")) && !test.texts().contains("b"));
            test.click("View: Favorites");

            // Clicking the playlist button moves from All Songs to the rock playlist.
            test.click("Playlist: All Songs");
            assertEquals("rock", test.mod().playlistManager().activePlaylist());
            // 45 ticks is longer than the default 2.0 s crossfade (40 ticks at 20 a second), and
            // the volume is read after that wait.
            test.tick(45);
            test.click("+");
            // The same map object is asserted after each change, so the per-song volumes are
            // changed in place in the live config.
            Map<String, Integer> volumes = test.mod().configManager().get().songVolumes;
            assertEquals(Map.of("rock/long.ogg", 110), volumes);
            // Global 70 % times the song's 110 % gives 0.7 × 1.10 = 0.77.
            assertEquals(0.77f, test.newest().getVolume(), 0.001f);
            // Twelve steps of 10 down from 110 would reach -10, but the stored value stops at 0.
            for (int step = 0; step < 12; step++) test.click("-");
            assertEquals(Map.of("rock/long.ogg", 0), volumes);
            // Ten steps up from 0 reach 100, and the entry is then removed, leaving the map empty.
            for (int step = 0; step < 10; step++) test.click("+");
            assertEquals(Map.of(), volumes);
            test.click("Reload");
            test.tickUntil(() -> test.widget("Reload").active, 100);
            test.click("Back");
            assertInstanceOf(PauseScreen.class, test.client.gui.screen());
        }
    }

    @Test
    void theInstructionsHaveTwoTranslatedPages() {
        try (TestClient test = TestClient.boot(dir)) {
            test.client.gui.setScreen(new InstructionsScreen(new TitleScreen()));
            assertFalse(test.widget("< Previous").active);
            assertTrue(test.texts().contains("Menu Music Instructions (1 / 2)"));
            test.click("Next >");
            assertFalse(test.widget("Next >").active);
            assertTrue(test.texts().contains("Making playlists"));
            // No text may still show a raw menu_music. translation key.
            assertTrue(test.texts().stream().noneMatch(text -> text.contains("menu_music.")), test.texts().toString());
            test.click("< Previous");
            assertTrue(test.texts().contains("Adding songs"));
            test.click("Back");
            assertInstanceOf(TitleScreen.class, test.client.gui.screen());
        }
    }

    @Test
    void modMenuOpensTheSettingsOverTheGivenParent() {
        try (TestClient test = TestClient.boot(dir)) {
            Screen parent = new PauseScreen();
            // ModMenu.getConfigScreen finds the mod by the id menu_music and builds its screen
            // from the "modmenu" entrypoint over the given parent.
            test.client.gui.setScreen(ModMenu.getConfigScreen("menu_music", parent));
            assertInstanceOf(MenuMusicConfigScreen.class, test.client.gui.screen());
            test.click("Done");
            assertSame(parent, test.client.gui.screen());
        }
    }
}
