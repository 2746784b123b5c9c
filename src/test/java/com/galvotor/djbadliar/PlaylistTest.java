/*
 * Checks the Playlist model directly. Expansion replaces a playlist entry with the tracks fetched
 * from the media host. The playlist file keeps the tracks and the expansion time. Shuffle reorders
 * the tracks but keeps the current one. The static helpers turn a player's track arrays into a
 * PlaylistExpander, serve the expandable player's entry and list a playlist's URIs.
 * PlaylistManagerTest reuses them for its own steps.
 */
package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediahost.MediaHost;

/** The playlist model's rules: expansion, the playlist file, shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Player names used as resource-name prefixes; the fixed player's arrays have no playlist
     * entry, the expandable player's have one.
     */
    static final String FIXED_PLAYER = "Audioplayer_1581836241_04efe125a5";
    static final String EXPANDABLE_PLAYER = "Audioplayer_1586416912_4d5acdd6ab";

    /** A player's track array: kind is files, titles, descriptions or types. */
    static int array(Context app, String player, String kind) {
        // Builds the name player + "_track_" + kind; getIdentifier returns 0 when no array of that
        // name exists.
        return app.getResources().getIdentifier(player + "_track_" + kind, "array", app.getPackageName());
    }

    /** A player's playlist: the fixed player's is fixed, the expandable player's has a playlist entry. */
    static Playlist.PlaylistExpander tracksOf(Context app, String player) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = player + "/playlist_0";
        return expander.addTracks(app, array(app, player, "files"), array(app, player, "titles"),
                array(app, player, "descriptions"), array(app, player, "types"));
    }

    /**
     * The playlist's URIs in index order, so equality also compares order.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    /** Serves the expandable player's playlist entry: one track relative to the playlist, one absolute. */
    static void serveMix(MediaHost host) {
        // A relative track and an absolute one; the blank line between them yields no track.
        host.put("/playlists/mix.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:95,Opener\n../music/opener.mp3\n\nhttp://media.example.com/stream\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void playlistEntryIsReplacedByItsTracksAndAFailedFetchGivesNull() throws IOException {
        // Expandability is decided from the types and files arrays alone, without fetching.
        assertTrue(Playlist.isExpandable(app, array(app, EXPANDABLE_PLAYER, "types"), array(app, EXPANDABLE_PLAYER, "files")));
        assertFalse(Playlist.isExpandable(app, array(app, FIXED_PLAYER, "types"), array(app, FIXED_PLAYER, "files")));
        try (MediaHost host = MediaHost.start()) {
            // Not on the media host yet (404): the entry cannot be fetched.
            assertNull(tracksOf(app, EXPANDABLE_PLAYER).build());
            serveMix(host);
            Playlist playlist = tracksOf(app, EXPANDABLE_PLAYER).build();
            // The relative path is resolved against the entry's location on the host, and the
            // bundled track3.wav ahead of the entry keeps its place.
            assertEquals(asList("track3.wav", "http://media.example.com/music/opener.mp3", "http://media.example.com/stream"),
                    uris(playlist));
            // The title comes from the entry's EXTINF line.
            assertEquals("Opener", playlist.getItem(1).title);
            // With three items, index 3 is one past the end and gives null rather than throwing.
            assertNull(playlist.getItem(3));
        }
    }

    @Test
    public void playlistFileKeepsTheTracksAndTheTimeOfExpansion() throws IOException {
        Playlist playlist = tracksOf(app, FIXED_PLAYER).build();
        playlist.timestamp -= 3600000; // expanded an hour ago
        new Playlist.PlaylistFile(playlist).write(app, "test_playlist.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(app, "test_playlist.json");
        // The timestamp is available from the header alone, before any track is read.
        assertEquals(playlist.timestamp, file.timestamp);
        // readPlaylist is called on the same object after readHeader, which must come first.
        Playlist loaded = file.readPlaylist(app);
        assertEquals(uris(playlist), uris(loaded));
        assertTrue(loaded.matches(playlist));
        // The live-stream type of the fixed player's fourth track survives the round trip through
        // the file.
        assertTrue(loaded.getItem(3).type.isLiveStream());

        // Saved again, the file still dates from the expansion, so it goes stale a day after that
        // however often it is saved.
        new Playlist.PlaylistFile(loaded).write(app, "test_playlist.json");
        // A fresh reader, so the timestamp checked comes from the rewritten file and not from the
        // earlier read.
        file = new Playlist.PlaylistFile();
        file.readHeader(app, "test_playlist.json");
        assertEquals(playlist.timestamp, file.timestamp);
    }

    @Test
    public void shuffleKeepsTheItemsAndTheCurrentTrack() {
        Playlist playlist = tracksOf(app, FIXED_PLAYER).build();
        // Two separate builds share one order, so an unshuffled build is a stable baseline.
        assertTrue(playlist.hasSameOrder(tracksOf(app, FIXED_PLAYER).build()));
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        List<String> before = uris(playlist);
        playlist.shuffle();
        List<String> after = uris(playlist);
        // Sorting compares the URIs as a multiset: no track lost or duplicated, whatever the new
        // order.
        Collections.sort(before);
        Collections.sort(after);
        assertEquals(before, after);
        // The very same object stays current, not merely an equal one.
        assertSame(current, playlist.getCurrentItem());
    }
}
