/*
 * Drives AudioService directly, sending it start commands the way the player screens do and
 * checking the local broadcasts it sends back. ShadowMediaPlayer stands in for playback: the
 * bundled assets, the stream and the failing remote track are registered by data source before the
 * service is created. A LocalBroadcastManager receiver appends every broadcast to events. run()
 * clears events, delivers one action, idles the main looper so the player callbacks and broadcasts
 * go through, and returns a copy, so each assertion sees only what that one command caused.
 */
package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService by binding and intents, as the player screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key; for example, the track index travels under EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.galvotor.djbadliar.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "NAME" or "NAME value" (state, now-playing text or error message). */
    private final List<String> events = new ArrayList<>();

    /** Registers what the device's player reports for a bundled track (1 s long). */
    private void addAsset(String name) throws IOException {
        // The key is built from the same descriptor, offset and length the player is given, so
        // with the transform set in the test it becomes "asset@" plus the offset. It is a string,
        // so closing fd afterwards does not affect it. MediaInfo(1000, 0) is a 1000 ms duration
        // with no preparation delay, which is why getDuration returns 1000 and idleFor of 1000 ms
        // ends a track.
        AssetFileDescriptor fd = app.getAssets().openFd(name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), new MediaInfo(1000, 0));
        fd.close();
    }

    /**
     * The tests pass -1 as the index for actions that name no track; the returned list is a copy
     * because the next call clears events.
     */
    private List<String> run(AudioService service, String action, int trackIndex) {
        events.clear();
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(events);
    }

    @Test
    public void playsPausesSkipsStopsAndReportsErrors() throws IOException {
        // An asset's data source is its file descriptor; a new one is opened each time, so the
        // asset is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addAsset("track1.wav");
        addAsset("track2.wav");
        // The stream reports 3600000 ms, one hour; the remote track throws IOException when it is
        // set as a data source, which drives the retry and error cases.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/stream"), new MediaInfo(3600000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/music/remote.wav"), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction("com.galvotor.djbadliar.broadcast." + name);
        }
        // An IntentFilter matches only intents whose categories it lists, so adding the default
        // category lets broadcasts that carry it through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = intent.getStringExtra(EXTRA + "STATE");
                value = value != null ? value : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                value = value != null ? value : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // substring(33) drops the 33-character prefix "com.galvotor.djbadliar.broadcast.",
                // so a state broadcast with Playing becomes "STATE_CHANGED Playing".
                events.add(intent.getAction().substring(33) + (value != null ? " " + value : ""));
            }
        }, filter);

        Intent start = new Intent("com.galvotor.djbadliar.audio.action.START", null, app, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a LocalBinder whose serviceReference yields the running service, so the
        // test calls it directly, as a bound screen does.
        AudioService service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceReference.get();
        assertEquals("No track selected", service.getNowPlayingText());

        Playlist playlist = PlaylistTest.tracksOf(app, PlaylistTest.FIXED_PLAYER).build();
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setAutoResume(false);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Second Set",
                "STATE_CHANGED Playing"), run(service, service.getPlayAction(), 1));
        assertEquals(1000, service.getDuration());
        assertEquals("Second Set", service.getNowPlayingText());

        assertEquals(asList("STATE_CHANGED Paused"), run(service, service.getPauseAction(), -1));

        // NEXT on the last track: repeat off stops, repeat all starts over.
        run(service, service.getPlayAction(), 3);
        // Index 3 is the last track, so NEXT with the default repeat mode broadcasts only Stopped.
        assertEquals(asList("STATE_CHANGED Stopped"), run(service, service.getNextAction(), -1));
        assertEquals("No track selected", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        run(service, service.getPlayAction(), 3);
        // Element 2 is the now-playing text that follows Preparing and TRACK_CHANGED, as in the
        // first play.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Warm Up", run(service, service.getNextAction(), -1).get(2));
        // The 1 s track ends: the next one plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // NEXT wrapped to index 0, so that track's completion after 1000 ms moved playback on to
        // index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        assertEquals(asList("STATE_CHANGED Stopped"), run(service, service.getStopAction(), -1));

        // A failing track after one has played is started again three times, then reported.
        List<String> retried = run(service, service.getPlayAction(), 2);
        // The error is the last event of that command, broadcast once retryCount has reached 3.
        assertEquals(3, service.retryCount);
        assertEquals("ERROR Could not get the selected track", retried.get(retried.size() - 1));
        // Named by the user as the screens do (no retries): reported at once.
        service.retryCount = 0;
        service.setAutoResume(false);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote Mix",
                "STATE_CHANGED Stopped", "ERROR Could not get the selected track"), run(service, service.getPlayAction(), 2));
        // Destroying the controller ends the service.
        controller.destroy();
    }
}
