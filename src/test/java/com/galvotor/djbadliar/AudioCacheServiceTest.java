/*
 * Robolectric tests for AudioCacheService, run against a local MediaHost that serves two audio
 * files and one HTML page. AsyncTasks are forced to run inline, and the service's local broadcasts
 * are recorded as short strings in heard. runStartedServices then plays the part of the device,
 * handling each intent the app started in order and idling the main looper so broadcasts arrive.
 * Because the map registry and LocalBroadcastManager are shared across the process, tearDown
 * clears every map name the tests use and destroys every service they built.
 */
package com.galvotor.djbadliar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the prefix shared by the service's intent extras, such as FROM_URI, AUTOPLAY and
     * FILENAME.
     */
    private static final String X = "com.galvotor.djbadliar.extra.";
    private static final String A = "http://media.example.com/music/a.wav";
    private static final String B = "http://media.example.com/music/b.mp3";
    private static final String PAGE = "http://media.example.com/music/page.mp3";
    /**
     * A is large enough to take several reads to copy, while B is a few ASCII bytes served as
     * audio/mpeg.
     */
    private static final byte[] A_BYTES = new byte[40000];
    private static final byte[] B_BYTES = "ID3 b".getBytes(StandardCharsets.US_ASCII);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();   //"ACTION url" of the service's broadcasts
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each entry keeps the action's last segment plus the FROM_URI extra. For example, the
            // DOWNLOADED action for a becomes "DOWNLOADED " followed by the URL, and a broadcast
            // without the extra ends in "null".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "FROM_URI"));
        }
    };
    /**
     * Service controllers are kept here so tearDown can destroy every service a test built.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private String tmpdir;
    private MediaHost host;

    @Before
    public void setUp() throws Exception {
        // What the platform does when the app's process starts.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Temporary files created by the code under test land in the app's cache directory, and
        // tearDown restores the previous value.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        host = MediaHost.start();
        host.put("/music/a.wav", "audio/wav", A_BYTES);
        host.put("/music/b.mp3", "audio/mpeg", B_BYTES);
        host.put("/music/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.US_ASCII));
        // AsyncTask background work now runs synchronously on the calling thread, so only the main
        // looper has to be idled for results to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // The service sends its broadcasts with CATEGORY_DEFAULT, so the filter needs that
        // category for any action to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED")) {
            filter.addAction("com.galvotor.djbadliar.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the map registry are process-wide: nothing may outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        host.close();
        System.setProperty("java.io.tmpdir", tmpdir);
        for (String name : Arrays.asList("audio_cache.dat", "other.dat")) {
            // A null map unregisters the name, so the next test starts as a new process would,
            // with no maps.
            AudioCacheService.registerMap(name, null);
        }
    }

    private AudioCacheService newCacheService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private static Intent cacheAction(String action, String url) {
        return new Intent("com.galvotor.djbadliar.AudioCache.action." + action).putExtra(X + "FROM_URI", url);
    }

    /** Runs every service the app has started, in order, as the device would, and delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        // onHandleIntent is protected on IntentService, so it is called through reflection to run
        // each started service synchronously.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Intent intent;
        // Intents are taken in the order they were started, so a download queued before a cancel
        // is handled first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
            // Idling the main looper delivers the local broadcasts and AsyncTask results this
            // service produced before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // DOWNLOAD with autoplay, ALREADY_IN_CACHE, DELETE, SAVE_CACHE, then LOAD_CACHE in a new process,
    // which makes the loaded file current.
    @Test
    public void downloadsDeletesSavesAndLoadsTheCache() throws Exception {
        AudioCacheService cache = newCacheService();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The start ids 1 to 6 only need to differ between calls on the same service.
        cache.onStartCommand(cacheAction("DOWNLOAD", A).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
        cache.onStartCommand(cacheAction("DOWNLOAD", B), 0, 2);
        runStartedServices();
        assertEquals(Arrays.asList("DOWNLOADED " + A, "DOWNLOADED " + B), heard);
        assertArrayEquals(A_BYTES, Files.readAllBytes(new File(cache.getFilePath(A)).toPath()));
        assertArrayEquals(B_BYTES, Files.readAllBytes(new File(cache.getFilePath(B)).toPath()));
        // Local broadcasts are not recorded in this list, so its first entry is the autoplay
        // intent fired through the PendingIntent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        heard.clear();
        cache.onStartCommand(cacheAction("DOWNLOAD", A), 0, 3);
        // A file already in the cache starts no download service.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());     //no download, no notification
        String bPath = cache.getFilePath(B);
        cache.onStartCommand(cacheAction("DELETE", B), 0, 4);
        // ALREADY_IN_CACHE and DELETED are sent without a started service, so only the looper
        // needs idling to deliver them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + A, "DELETED " + B), heard);
        assertFalse(new File(bPath).exists());

        Intent save = new Intent("com.galvotor.djbadliar.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat");
        cache.onStartCommand(save, 0, 5);
        // Under Robolectric this moves the paused clock forward 1 ms, so the state change below
        // happens at a later time than the save request.
        SystemClock.sleep(1);
        cache.setEntryState(PAGE, CacheItem.Status.QUEUED);     //changed while the save runs
        runStartedServices();
        // Entries 0 and 1 are ALREADY_IN_CACHE and DELETED. The save broadcast carries no
        // FROM_URI, so it reads "null".
        assertEquals("SAVED null", heard.get(2));
        cache.onStartCommand(save.putExtra(X + "ONLY_IF_CHANGED", true), 0, 6);
        // ONLY_IF_CHANGED still starts a save, because the PAGE entry was changed after the first
        // save began.
        assertNotNull(shadowOf(app).peekNextStartedService());
        runStartedServices();

        AudioCacheService.registerMap("audio_cache.dat", null);     //a new process has no maps
        AudioCacheService fresh = newCacheService();
        fresh.onStartCommand(new Intent("com.galvotor.djbadliar.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
        runStartedServices();
        CacheItem a = fresh.getCacheItem(A);
        assertTrue(a.isCached);
        assertEquals(CacheItem.Status.READY, a.status);
        // The loaded entry's file name resolves to the same path the first service used for A.
        assertEquals(cache.getFilePath(A), fresh.getFilePath(a.fileName));
        // B was deleted before the save, so the loaded map does not mark it as cached.
        assertFalse(fresh.getCacheItem(B).isCached);
        fresh.onStartCommand(new Intent("com.galvotor.djbadliar.AudioCache.action.LOAD_CACHE"), 0, 2);
        // A second LOAD_CACHE, this time without a file name, still starts a service.
        assertNotNull(shadowOf(app).peekNextStartedService());     //the finished load is not in the way
    }

    // An HTML answer is refused and leaves no file; a cancelled request downloads nothing.
    @Test
    public void refusedAndCancelledDownloadsStoreNothing() throws Exception {
        AudioCacheService cache = newCacheService();
        // PAGE is served as text/html, so the download ends in ERROR. The ERROR broadcast has no
        // FROM_URI, which is why it is recorded as "ERROR null".
        cache.requestDownload(PAGE);
        runStartedServices();
        assertEquals(Arrays.asList("ERROR null"), heard);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(PAGE).status);

        cache.requestDownload(A);
        cache.cancelDownload(A);
        // The download intent was started first and the cancel intent second, so they come out in
        // that order.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The cancel is delivered through onStartCommand before onHandleIntent runs the download,
        // as it would be if it arrived while the download was still queued.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(A).status);
        // A cancelled download must leave no partial file in the cache directory.
        assertArrayEquals(new String[0], new File(cache.getCachePath()).list());
    }

    // The player's own file is merged once, then deleted and marked not found; a download that
    // ends after the player switched files is written by the updater to the file it was asked for.
    @Test
    public void mergesThePlayerFileOnceAndUpdatesANonCurrentFile() throws Exception {
        AudioCacheMap player = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        player.setCached(B, true);
        // A separate player cache file with B marked cached is the file that gets merged in.
        player.save(app, "player_cache.dat");
        AudioCacheService cache = newCacheService();
        cache.selectCache("audio_cache.dat");
        cache.loadIfNotFound("player_cache.dat");
        // The merge marks B cached and deletes the player's file.
        runStartedServices();
        assertTrue(cache.getCacheItem(B).isCached);
        assertFalse(app.getFileStreamPath("player_cache.dat").exists());
        cache.loadIfNotFound("player_cache.dat");
        // Once the file is gone, a second loadIfNotFound has nothing to merge and starts no
        // service.
        assertNull(shadowOf(app).peekNextStartedService());

        heard.clear();
        cache.requestDownload(A);
        // The map is switched while the download of A is still queued.
        cache.selectCache("other.dat");
        runStartedServices();
        assertTrue(heard.contains("DOWNLOADED " + A));
        // A is not loaded in the other.dat map even though the DOWNLOADED broadcast was sent.
        assertFalse(cache.isLoaded(A));
        // The finished download was recorded in audio_cache.dat, the map that was current when the
        // download was requested.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(A));
        cache.selectCache("audio_cache.dat");
        assertTrue(cache.getCacheItem(A).isCached);
    }
}
