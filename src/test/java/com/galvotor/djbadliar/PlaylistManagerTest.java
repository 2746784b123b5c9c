/*
 * Drives each of the three playlist managers through one shared script of intents and checks the
 * broadcasts and stored status after each step. Every manager test builds its service with
 * Robolectric and hands walk the manager's own handler, its action prefix, a player's track arrays
 * and the class's static status and current-playlist accessors. Walk listens on the local
 * broadcast manager for the manager's broadcasts and runs each intent on the test thread. It then
 * idles the main looper and compares the collected events. The steps build on each other in order:
 * the file saved by EXPAND is what the later LOAD, SAVE and stale LOAD read.
 */
package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediahost.MediaHost;

/** The three playlist managers run the intents the players send them, and tell the audio service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; action and broadcast names instead start with the manager's own
     * prefix from getActionPrefix.
     */
    private static final String EXTRA = "com.galvotor.djbadliar.PlaylistManager.extra.";
    private final ContextWrapper app = RuntimeEnvironment.getApplication();

    @Test
    public void manager1() throws IOException {
        Audioplayer_1581836241_04efe125a5_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1581836241_04efe125a5_PlaylistManager.class).create().get();
        // Passing onHandleIntent as the worker runs each intent at once on the test thread instead
        // of on the IntentService's worker thread.
        walk(manager, manager::onHandleIntent, Audioplayer_1581836241_04efe125a5_PlaylistManager.getActionPrefix(), PlaylistTest.FIXED_PLAYER,
                Audioplayer_1581836241_04efe125a5_PlaylistManager::readStatus,
                Audioplayer_1581836241_04efe125a5_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581836241_04efe125a5_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager2() throws IOException {
        Audioplayer_1581836995_7049597271_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1581836995_7049597271_PlaylistManager.class).create().get();
        // Uses the expandable player's arrays, as manager 3 does; only manager 1 walks the fixed
        // player.
        walk(manager, manager::onHandleIntent, Audioplayer_1581836995_7049597271_PlaylistManager.getActionPrefix(), PlaylistTest.EXPANDABLE_PLAYER,
                Audioplayer_1581836995_7049597271_PlaylistManager::readStatus,
                Audioplayer_1581836995_7049597271_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581836995_7049597271_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager3() throws IOException {
        Audioplayer_1586416912_4d5acdd6ab_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class).create().get();
        walk(manager, manager::onHandleIntent, Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getActionPrefix(), PlaylistTest.EXPANDABLE_PLAYER,
                Audioplayer_1586416912_4d5acdd6ab_PlaylistManager::readStatus,
                Audioplayer_1586416912_4d5acdd6ab_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586416912_4d5acdd6ab_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * EXPAND (then saved), LOAD of the fresh file, SAVE of a day-old expansion and its LOAD (STALE),
     * LOAD of a missing file, CANCEL. The intents are built as the players build them, from the
     * given player's track arrays.
     */
    private void walk(IntentService manager, Consumer<Intent> worker, String prefix, String player,
                      Function<ContextWrapper, PlaylistStatus> readStatus, Consumer<Playlist> setCurrentPlaylist,
                      Supplier<Playlist> getCurrentPlaylist) throws IOException {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names under this manager's prefix, so a wrong or extra
        // broadcast shows up in the event list instead of being missed.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent's categories must all be in
        // the filter, while the filter may list ones an intent lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix and the 10 characters of "broadcast.", then appends any STATUS
                // extra, e.g. prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED STALE".
                events.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Clears the events, runs one intent, and idles the main looper so the local broadcasts
        // are delivered. It returns a copy, because the next call clears the shared list.
        Function<Intent, List<String>> handle = intent -> {
            events.clear();
            worker.accept(intent);
            shadowOf(Looper.getMainLooper()).idle();
            return new ArrayList<>(events);
        };
        Class<?> cls = manager.getClass();
        // Named after the manager class, so each manager writes its own file.
        String filename = cls.getSimpleName() + ".json";
        // Every LOAD allows a file age of 86,400,000 ms, that is 24 hours.
        Function<String, Intent> load = name -> new Intent(prefix + "action.LOAD", null, app, cls)
                .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);

        // Created before EXPAND so the expanded tracks can be checked on the audio service
        // afterwards.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        try (MediaHost host = MediaHost.start()) {
            // Only the expandable player's playlist entry needs this; the fixed player's arrays
            // fetch nothing.
            PlaylistTest.serveMix(host);
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
            shell.id = "playlist_0";
            shell.updateMode = Playlist.UpdateMode.AUTOMATIC;
            // The current playlist starts as a bare shell with no tracks, so the tracks checked
            // after EXPAND can only come from the intent's arrays.
            setCurrentPlaylist.accept(shell.build());
            Playlist.PlaylistExpander tracks = PlaylistTest.tracksOf(app, player);
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, cls).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String kind : asList("files", "titles", "descriptions", "types")) {
                // Resource ids are passed under upper-cased keys, e.g. "files" gives FILES_RES_ID
                // and "types" gives TRACK_TYPES_RES_ID. Locale.ROOT keeps the upper-casing
                // independent of the default locale.
                expand.putExtra(EXTRA + (kind.equals("types") ? "TRACK_TYPES" : kind.toUpperCase(Locale.ROOT)) + "_RES_ID",
                        PlaylistTest.array(app, player, kind));
            }
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle.apply(expand));
            assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
            List<String> uris = PlaylistTest.uris(getCurrentPlaylist.get());
            // The manager's expansion must equal one built directly from the same arrays by
            // PlaylistTest.
            assertEquals(PlaylistTest.uris(tracks.build()), uris);
            assertEquals(uris, PlaylistTest.uris(audio.get().getPlaylist()));     //the service plays the expanded tracks

            // A file just written loads, and the status reads FRESH.
            assertEquals(asList("PLAYLIST_LOADED"), handle.apply(load.apply(filename)));
            assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
            assertEquals(uris, PlaylistTest.uris(getCurrentPlaylist.get()));

            // Expanded 25 hours ago: past the players' 24 hour limit.
            getCurrentPlaylist.get().timestamp -= 25 * 3600000L;
            // SAVE writes the backdated timestamp to the file the next LOAD reads.
            assertEquals(asList("PLAYLIST_SAVED"), handle.apply(new Intent(prefix + "action.SAVE", null, app, cls)
                    .putExtra(EXTRA + "FILENAME", filename)));
            // 25 h is 90,000,000 ms, more than the 86,400,000 ms allowed, so the LOAD is refused
            // as STALE.
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle.apply(load.apply(filename)));
            assertEquals(PlaylistStatus.STALE, readStatus.apply(app));
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle.apply(load.apply("missing.json")));
            assertEquals(PlaylistStatus.NOT_FOUND, readStatus.apply(app));

            // CANCEL is handled at once on the main thread; the manager drops every later job.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
            // The same file that loaded FRESH above now fails, so the refusal comes from the
            // cancel and not from the file.
            assertEquals(asList("ERROR CANCELLED_LOADING"), handle.apply(load.apply(filename)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
        } finally {
            // In finally so the audio service is destroyed even when an assertion fails.
            audio.destroy();
        }
    }
}
