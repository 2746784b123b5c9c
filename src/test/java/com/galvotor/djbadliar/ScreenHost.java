/*
 * Sets up, for Robolectric screen tests, what a device would provide. It serves the remote files
 * and playlist from a local media host and registers duration and tags for every track with
 * Robolectric's media shadows. It binds one audio service instance to the screens and runs queued
 * started services. Call startMediaHost and registerDevice before a screen loads tracks. Call
 * bindAudioService before a screen binds. runStartedServices then drains whatever the screens
 * started, using that same service.
 */
package com.galvotor.djbadliar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import mediahost.MediaHost;

/**
 * Does the device's part for the player screens under Robolectric: the media host serves the
 * remote files, the device's player and tag reader report what they would for each track, the
 * audio service is handed to the screens that bind it, and started services are run.
 */
final class ScreenHost {
    static final String REMOTE = "http://media.example.com/music/remote.wav";
    static final String STREAM = "http://media.example.com/stream";
    static final String OPENER = "http://media.example.com/music/opener.wav";
    static final String CLOSER = "http://media.example.com/music/closer.wav";

    /**
     * Static helpers only.
     */
    private ScreenHost() {
    }

    /** Starts the media host with the fixed player's remote track, the expandable player's playlist entry and its two tracks. */
    static MediaHost startMediaHost(Context app) throws IOException {
        MediaHost host = MediaHost.start();
        // The three remote tracks all serve the bytes of the bundled track2.wav.
        byte[] audio = read(app.getAssets().open("track2.wav"));
        host.put("/music/remote.wav", "audio/wav", audio);
        host.put("/music/opener.wav", "audio/wav", audio);
        host.put("/music/closer.wav", "audio/wav", audio);
        // The opener is relative to the playlist's path and the closer absolute; both have a 1 s
        // EXTINF and a title.
        host.put("/playlists/mix.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Opener\n../music/opener.wav\n"
                + "#EXTINF:1,Closer\n" + CLOSER + "\n").getBytes(StandardCharsets.UTF_8));
        host.setSong("Night Drive");
        return host;
    }

    /**
     * Registers what the device reports: every file is 1 s of audio with tags (an asset is known
     * by its offset in the package, as each openFd gives a new descriptor), the live stream an
     * hour.
     */
    static void registerDevice(Context app) throws IOException {
        // Keys asset sources by start offset only, so the source registered here matches the one
        // the player later builds from a new descriptor for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] assets = {"track1.wav", "track2.wav", "track3.wav"};
        for (int i = 0; i < assets.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(assets[i]);
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is only needed to build the key, so it is closed at once.
            fd.close();
            // 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
            // Titles follow the array order: track1.wav is "Bundled 1".
            addTags(source, "Bundled " + (i + 1));
        }
        for (String url : new String[]{REMOTE, OPENER, CLOSER}) {
            DataSource source = DataSource.toDataSource(url);
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
            // The title is the last path segment, e.g. REMOTE gives "remote.wav".
            addTags(source, url.substring(url.lastIndexOf('/') + 1));
        }
        // The stream gets a 3,600,000 ms duration (an hour) and no tags.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3600000, 0));
    }

    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Bad Liar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sets");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /** Creates the audio service and hands its binder to every screen that binds it. */
    static AudioService bindAudioService(Application app) {
        Intent start = new Intent("com.galvotor.djbadliar.audio.action.START", null, app, AudioService.class);
        // Created with the START intent, the same one whose binder is handed out below.
        AudioService service = Robolectric.buildService(AudioService.class, start).create().get();
        // Every bindService call for AudioService then receives this binder, so all screens talk
        // to this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        return service;
    }

    /**
     * Runs the services started so far, in order, until none is left: the audio service's intents
     * go to the bound service; any other service is created and run to its end.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Application app, AudioService audioService) throws ClassNotFoundException {
        Intent intent;
        // Takes started services in the order they were started; services started while running
        // are queued and handled by later turns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (className.equals(AudioService.class.getName())) {
                // Goes to the bound instance, so started commands and bound screens share one
                // service's state.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                // Any other service gets a new instance built from the intent's component class
                // name, created and sent the intent.
                Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent)
                        .create().startCommand(0, 1);
            }
            // Drains every looper so work posted by the service finishes before the next intent is
            // taken.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Again, as the other loopers may have posted to it after its turn (the broadcasts).
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096 bytes at a time until read returns -1 at end of stream.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
