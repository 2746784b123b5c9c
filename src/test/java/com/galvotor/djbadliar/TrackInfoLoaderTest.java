/*
 * Tests three background loaders against a loopback media host and Robolectric's metadata shadow.
 * MetadataLoadTask must turn the stream's status page into a LookupResult. AssetLoadTask and
 * StreamLoadTask must return the tags reported for an asset descriptor and a remote URL. A fresh
 * host is started before each test and closed after it, so proxy properties and listener counts
 * never carry from one test to the next. await blocks on the task, then drains the main looper so
 * that the callback which fills the AtomicReference has run before its value is read.
 */
package com.galvotor.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    /**
     * This host is never reached directly: MediaHost.start points the JVM's HTTP proxy at the
     * loopback server, which answers this URL's /stream and /7.html paths itself.
     */
    private static final String STREAM = "http://media.example.com/stream";

    private MediaHost host;

    @Before
    public void startHost() throws Exception {
        host = MediaHost.start();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Waits for the started task and returns what its handler received on the main thread. */
    private static <R> R await(AsyncTask<?, ?, R> task, AtomicReference<R> received) throws Exception {
        // The ten-second bound makes a stuck task fail with a TimeoutException instead of hanging.
        // The returned value is dropped because the test checks what the callback delivered.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received.get();
    }

    @Test
    public void streamStatusCountsTheListenersAndNamesTheSong() throws Exception {
        host.setSong("Night Drive, Part 2");
        HttpURLConnection first = (HttpURLConnection) new URL(STREAM).openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(STREAM).openConnection();
        try {
            // The host counts a listener once it sends it audio.
            first.getInputStream().read();
            // The host counts a listener before writing its first chunk, so once a byte has
            // arrived on each connection, both are counted when the status page is requested.
            second.getInputStream().read();

            AtomicReference<LookupResult> received = new AtomicReference<>();
            LookupResult result = await(new MetadataLoadTask(received::set).execute(STREAM), received);

            // Both connections come from the same loopback address, so current and peak are 2
            // while unique stays 1. The values 32 and 128 are the host's listener limit and
            // bitrate.
            assertEquals(2, result.currentListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(2, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(128, result.bitrate);
            assertEquals(1, result.status);
            // The page ends with "128,Night Drive, Part 2", so this passes only if the title is
            // taken as everything after the sixth comma, not as a single comma-separated field.
            assertEquals("Night Drive, Part 2", result.getSongTitle());
        } finally {
            // Disconnecting ends each stream's write loop with an IOException, which makes the
            // host drop the listener; otherwise the streaming threads would keep writing until the
            // host is closed.
            first.disconnect();
            second.disconnect();
        }
    }

    @Test
    public void aPageThatIsNoStatusLineGivesNoResult() throws Exception {
        // A page put under /7.html replaces the host's computed status line with text that has no
        // comma-separated fields.
        host.put("/7.html", "text/html",
                "<html><body>Stream not available</body></html>".getBytes(StandardCharsets.UTF_8));
        // The reference starts out non-null, so the null assertion proves the callback actually
        // delivered null rather than never running.
        AtomicReference<LookupResult> received = new AtomicReference<>(LookupResult.empty());
        assertNull(await(new MetadataLoadTask(received::set).execute(STREAM), received));
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileAreThoseTheDeviceReports() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
        // The shadow looks metadata up by data source, so this key is built from the same
        // descriptor, start offset and length that the asset descriptor hands to the task.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Warm Up");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Bad Liar");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sets");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String remote = "http://media.example.com/music/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Mix");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guest");

        AtomicReference<AudioMetaData> received = new AtomicReference<>();
        AudioMetaData tags = await(new AssetLoadTask(received::set).execute(asset), received);
        assertEquals("Warm Up", tags.title);
        assertEquals("DJ Bad Liar", tags.artist);
        assertEquals("Sets", tags.album);
        assertEquals("2020", tags.year);

        // The same reference is reused, and the second callback overwrites the asset's tags.
        tags = await(new StreamLoadTask(received::set).execute(remote), received);
        assertEquals("Remote Mix", tags.title);
        assertEquals("Guest", tags.artist);
        // Keys never added for the URL come back as null from the shadow, so album and year stay
        // unset.
        assertNull(tags.album);
        assertNull(tags.year);
    }
}
