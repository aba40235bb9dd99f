/*
 * Lists the songs a page at a time, filtered by an applied search text and an optional
 * favorites-only view, with per-row buttons to play a song, toggle it as a favorite and step its
 * volume. The page, filter flags and search strings live in fields, so they survive
 * rebuildWidgets. Each action updates those fields or the config and then rebuilds, letting init
 * recompute the visible list and clamp the page. Config edits go through onConfigChanged, but this
 * screen never saves the config itself.
 */
package dev.kevin.menumusic.ui;

import dev.kevin.menumusic.MenuMusicClient;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Browser with search and per-song volume controls. */
public final class SongBrowserScreen extends Screen {
    private final Screen parent;
    private int page;
    private boolean favoritesOnly;
    /**
     * Typed text is kept here and restored into the new search box after every rebuild, so
     * rebuilding does not lose the text being typed.
     */
    private String searchDraft = "";
    /**
     * Only the Search button copies the draft here, so typing alone never filters the list.
     */
    private String appliedSearch = "";
    private StringWidget currentSong;

    public SongBrowserScreen(Screen parent) {
        super(Component.translatable("menu_music.songs.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        MenuMusicClient mod = MenuMusicClient.get();
        List<Path> songs = visibleSongs(mod);
        int center = this.width / 2;
        // With a 480 px tall window this gives (480 - 180) / 24 = 12 rows; the minimum of 1 keeps
        // the page arithmetic from dividing by zero on very short windows.
        int rowsPerPage = Math.max(1, (this.height - 180) / 24);
        // Rounds up: 25 songs at 12 rows gives (25 + 11) / 12 = 3 pages, and an empty list still
        // counts as one page.
        int pageCount = Math.max(1, (songs.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamps the page after the list shrinks, for example after unfavoriting the last song on
        // the final page or after a reload.
        page = Math.max(0, Math.min(page, pageCount - 1));

        this.addRenderableWidget(new StringWidget(center - 150, 4, 300, 20, this.title, this.font));
        currentSong = this.addRenderableWidget(new StringWidget(center - 200, 23, 400, 20, Component.empty(), this.font));
        updateCurrentSong();

        // Cycles through the playlist names, starting at the active one; choosing another resets
        // to page 0 and rebuilds so the song list is read again.
        this.addRenderableWidget(CycleButton.builder(Component::literal, mod.playlistManager().activePlaylist())
                .withValues(mod.playlistManager().playlistNames())
                .create(center - 200, 44, 400, 20, Component.literal("Playlist"), (button, value) -> {
                    mod.selectPlaylist(value); page = 0; rebuildWidgets();
                }));

        EditBox search = this.addRenderableWidget(new EditBox(this.font, center - 200, 68, 300, 20, Component.literal("Search songs")));
        search.setHint(Component.literal("Search songs..."));
        search.setValue(searchDraft);
        search.setResponder(value -> searchDraft = value);
        this.addRenderableWidget(Button.builder(Component.literal("Search"), button -> { appliedSearch = searchDraft.trim(); page = 0; rebuildWidgets(); })
                .bounds(center + 104, 68, 96, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal(favoritesOnly ? "View: Favorites" : "View: All Songs"), button -> { favoritesOnly = !favoritesOnly; page = 0; rebuildWidgets(); })
                .bounds(center - 200, 92, 195, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Clear Search"), button -> { searchDraft = ""; appliedSearch = ""; page = 0; rebuildWidgets(); })
                .bounds(center + 5, 92, 195, 20).build());

        if (songs.isEmpty()) {
            String message = favoritesOnly ? "No favorite songs match." : "No songs match your search.";
            this.addRenderableWidget(new StringWidget(center - 200, 124, 400, 20, Component.literal(message), this.font));
        } else {
            // Slices the current page: page 2 at 12 rows shows indices 24 up to the smaller of 36
            // and the list size.
            int first = page * rowsPerPage;
            int last = Math.min(first + rowsPerPage, songs.size());
            int y = 116;
            for (int index = first; index < last; index++) {
                Path song = songs.get(index);
                String key = mod.playlistManager().key(song);
                // Favorite state and volume are read once per row when init runs; the Fav lambda
                // relies on the captured flag, which stays correct because every click rebuilds
                // the screen.
                boolean favorite = mod.configManager().get().favorites.contains(key);
                int songVolume = mod.configManager().get().songVolumePercent(key);
                this.addRenderableWidget(Button.builder(Component.literal(displayName(mod, song)), button -> { mod.playback().play(this.minecraft, song); updateCurrentSong(); })
                        .bounds(center - 205, y, 220, 20).build());
                this.addRenderableWidget(Button.builder(Component.literal(favorite ? "Unfav" : "Fav"), button -> {
                    if (favorite) mod.configManager().get().favorites.remove(key); else mod.configManager().get().favorites.add(key);
                    mod.onConfigChanged(); rebuildWidgets();
                }).bounds(center + 19, y, 76, 20).build());
                // Each click steps the volume by 10 percentage points; the label between the
                // buttons shows the value captured at init and is redrawn by the rebuild inside
                // adjustSongVolume.
                this.addRenderableWidget(Button.builder(Component.literal("-"), button -> adjustSongVolume(mod, key, -10)).bounds(center + 99, y, 28, 20).build());
                this.addRenderableWidget(new StringWidget(center + 131, y, 42, 20, Component.literal(songVolume + "%"), this.font));
                this.addRenderableWidget(Button.builder(Component.literal("+"), button -> adjustSongVolume(mod, key, 10)).bounds(center + 177, y, 28, 20).build());
                y += 24;
            }
        }

        int navigationY = this.height - 54;
        // The active flags keep these buttons from moving outside 0 to pageCount - 1, and init
        // clamps the page again in any case.
        Button previous = this.addRenderableWidget(Button.builder(Component.literal("< Previous"), button -> { page--; rebuildWidgets(); })
                .bounds(center - 200, navigationY, 120, 20).build());
        previous.active = page > 0;
        this.addRenderableWidget(new StringWidget(center - 70, navigationY, 140, 20, Component.translatable("menu_music.songs.page", page + 1, pageCount), this.font));
        Button next = this.addRenderableWidget(Button.builder(Component.literal("Next >"), button -> { page++; rebuildWidgets(); })
                .bounds(center + 80, navigationY, 120, 20).build());
        next.active = page + 1 < pageCount;

        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.reload"), button -> {
            button.active = false;
            // The disabled button is never re-enabled directly; the rebuild after the reload
            // finishes replaces it with a fresh enabled one on the client thread.
            mod.playlistManager().reloadAsync().thenRun(() -> this.minecraft.execute(this::rebuildWidgets));
        }).bounds(center - 200, this.height - 30, 120, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(center - 60, this.height - 30, 120, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.open_folder"),
                button -> net.minecraft.util.Util.getPlatform().openPath(mod.playlistManager().musicDirectory()))
                .bounds(center + 80, this.height - 30, 120, 20).build());
    }

    /**
     * Keeps songs that pass both filters: in favorites-only mode a song's key must be in
     * favorites, and a non-blank search must appear, case-insensitively, in its display name.
     */
    private List<Path> visibleSongs(MenuMusicClient mod) {
        String needle = appliedSearch.toLowerCase(java.util.Locale.ROOT);
        return mod.playlistManager().songs().stream()
                .filter(song -> !favoritesOnly || mod.configManager().get().favorites.contains(mod.playlistManager().key(song)))
                .filter(song -> needle.isBlank() || displayName(mod, song).toLowerCase(java.util.Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Strips a trailing ".ogg" in any case from the key, so "Theme.OGG" becomes "Theme"; other
     * names are returned unchanged.
     */
    private static String displayName(MenuMusicClient mod, Path song) {
        String name = mod.playlistManager().key(song);
        return name.toLowerCase(java.util.Locale.ROOT).endsWith(".ogg") ? name.substring(0, name.length() - 4) : name;
    }

    private void adjustSongVolume(MenuMusicClient mod, String song, int change) {
        int current = mod.configManager().get().songVolumePercent(song);
        // Clamps the result to 0 through 150, so 145 + 10 gives 150 and 5 - 10 gives 0.
        int adjusted = Math.max(0, Math.min(150, current + change));
        // Landing on exactly 100 removes the song's entry from songVolumes instead of storing 100.
        if (adjusted == 100) mod.configManager().get().songVolumes.remove(song);
        else mod.configManager().get().songVolumes.put(song, adjusted);
        mod.onConfigChanged();
        rebuildWidgets();
    }

    /**
     * The guard covers ticks that run before init has created the label.
     */
    private void updateCurrentSong() {
        if (currentSong != null) currentSong.setMessage(Component.translatable("menu_music.songs.current", MenuMusicClient.get().playback().currentSongName()));
    }

    /**
     * Polling each tick keeps the current-song label in step when playback advances on its own.
     */
    @Override public void tick() { super.tick(); updateCurrentSong(); }
    @Override public void onClose() { this.minecraft.gui.setScreen(parent); }
}
