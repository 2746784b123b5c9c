/*
 * Keeps an in-memory map of audio cache entries keyed by source URL, downloads missing files on
 * request, and persists the map's usage data through separate loader, saver and updater services,
 * reporting each outcome as a local broadcast. Requests arrive either as start intents dispatched
 * in onStartCommand or as direct calls through the local binder; downloadFile starts
 * FileDownloader and a foreground notification, and FileDownloaderReceiver turns the downloader's
 * broadcasts back into status changes on currentMap and AudioCache broadcasts. Loads and saves
 * hand only a file name to their service, while the map itself goes through the static cacheMaps
 * registry, which must be filled before that service starts. currentFileName, savingFile and
 * loadingFile guard against duplicate or stale jobs, the three timestamps decide whether a save is
 * needed, and activeDownloads with downloadingUrls decide when the foreground notification goes
 * away.
 */
package com.galvotor.djbadliar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public CacheManager methods below only delegate to currentMap and return an empty or false
 * fallback when it is null, which happens only after onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Name of the cache file whose usage data currentMap belongs to; empty means the default map
     * created at start-up is in use. It is the default target of SAVE_CACHE and LOAD_CACHE, is
     * stamped on each download request, and decides whether a downloader broadcast counts as
     * direct.
     */
    private String currentFileName = "";
    /**
     * Cleared in startLoad when a load of the same name begins, and after any saver outcome, which
     * first starts the load of the pending name.
     */
    private String pendingFileName = "";      //file to load once the running save has finished

    /**
     * Shared by every map this service adopts, so deletions made by a map are reported as DELETED,
     * or as ERROR with the resource text naming the path. The currentMap initializer below passes
     * it to the map constructor, so it has to be declared and set before that initializer runs,
     * which its textual position guarantees.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    //Map in use by the service
    //The static maps are registered by cache file name for AudioCacheLoader and AudioCacheSaver
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Static registry from cache file name to map, created lazily by registerMap, so getMap
     * returns null until the first registration. Its entries are not cleared by onDestroy.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Each receiver is non-null exactly while registered: onCreate registers it only when null,
     * and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All incoming task broadcasts and all outgoing AudioCache broadcasts pass through this
     * manager, so they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * startSave and startLoad refuse a second job for the name held here, and the matching
     * receiver resets it to empty when that job's result arrives. A newer save or load for a
     * different name overwrites it, so only the latest job's broadcasts are acted on.
     */
    private String savingFile;    //file being currently saved to disk
    private String loadingFile;   //file being currently loaded from disk

    /**
     * Worked example: a change at time 100 and a save starting at 150 set savingTime to 150; a
     * further change at 170 moves lastChangeTime to 170, and when SAVED arrives lastSavedTime
     * becomes 150, so isSaveNeeded stays true because 170 > 150. Both fields start at 0, so no
     * save is needed before the first change.
     */
    private long lastChangeTime;  //identifies when current usage data was updated (for check at save)
    private long lastSavedTime;   //identifies when usage data was last saved to disk (for check at save)
    private long savingTime;      //when the running save started: changes after it are not in it

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per download in showDownloadNotification and decremented in finishDownload,
     * which clamps it at 0 and leaves the foreground state when it gets there.
     */
    private int activeDownloads;                       //number active notifications
    /**
     * An ArraySet, so tracking the same URL twice keeps one entry and a single untrack removes it.
     */
    private Set<String> downloadingUrls;               //set whenever a download request is sent
                                                       //cleared on the corresponding broadcast

    private CacheManager.StatusListener listener;      //Extra status listener

    /**
     * Runs once per service instance: creates the notification channel that getNotificationBuilder
     * refers to, makes sure a usable currentMap exists, and registers the four receivers, each
     * only if not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
                                                       //ensure proper broadcasting
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where each notification must name one; this id must
        // equal the "audio_cache" id passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // currentMap was already built by its field initializer, so this covers it being null or
        // the shared AudioCacheMap.EMPTY instance, replacing either with a fresh map of the
        // default size.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY) ) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
                                                             //default map for downloads
        }
        // The status listener is not among the map's constructor arguments, so it is wired here;
        // from then on the map's changes update lastChangeTime and produce STATUS_CHANGE
        // broadcasts.
        currentMap.statusListener = statusListener;          //update listeners
        if (downloaderReceiver == null) {                    //register receiver for FileDownloader broadcasts
            IntentFilter intentFilter = new IntentFilter("com.galvotor.djbadliar.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galvotor.djbadliar.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galvotor.djbadliar.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galvotor.djbadliar.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galvotor.djbadliar.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {                         //register receiver for AudioCacheSaver broadcasts
            IntentFilter intentFilter = new IntentFilter("com.galvotor.djbadliar.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting with an empty savingFile means startSave's duplicate check turns away no
            // name until a save is running.
            savingFile = "";
        }
        if (loaderReceiver == null) {                        //register receiver for AudioCacheLoader broadcasts
            IntentFilter intentFilter = new IntentFilter("com.galvotor.djbadliar.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {                        //register receiver for AudioCacheUpdater broadcasts
            IntentFilter intentFilter = new IntentFilter("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    /**
     * Dispatches on the intent action, which is read without a null check, so every start intent
     * must carry one. START and SET_ITEM change nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String serviceAction = intent.getAction();
        if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.START")) {
            //startup without action: do nothing, stay alive until Activity binds
        } else if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.SAVE_CACHE")) {
            //save currentMap to currentFileName or filename passed
            String selected = intent.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME while currentFileName is "a.cache" saves to
            // "a.cache"; if both are empty, selected stays null or empty and startSave drops the
            // request.
            if ((selected == null) || (selected.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    selected = currentFileName;                 //default to current file name
                }
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save, so repeated requests do nothing while nothing has changed.
            if (intent.getBooleanExtra("com.galvotor.djbadliar.extra.ONLY_IF_CHANGED", false)) {
                if (isSaveNeeded()) {
                    requestSave(selected);
                }
            } else {
                requestSave(selected);
            }
        } else if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.LOAD_CACHE")) {
            //load currentMap from currentFileName or filename passed
            String selected = intent.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
            if ((selected == null) || (selected.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    selected = currentFileName;                 //default to current file name
                }
            }
            // startLoad drops the request when selected is still empty or that file is already
            // loading.
            startLoad(selected);
        } else if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.SET_ITEM")) {
            //no action
        } else if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galvotor.djbadliar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galvotor.djbadliar.extra.AUTOPLAY", false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY_INTENT, if present, travels with the download request and is read back
            // and sent by the receivers once the download completes.
            downloadFile(url, overwrite, autoplay, autoplayAction);
        } else if (serviceAction.equals("com.galvotor.djbadliar.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // unless new start intents are pending, so onStartCommand is not handed a redelivered null
        // intent.
        return START_NOT_STICKY;
    }


    /** showDownloadNotification
     * increment notif count and update, starting in foreground.
     */
    private void showDownloadNotification(Notification n) {
        // Every call must be matched by one finishDownload. All downloads share one notification
        // id, so startForeground replaces the single notification instead of adding one per
        // download, while the counter records how many are still open.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /** saveCurrentIfChanged
     * Save usage-data of the current file if it changed since the last save.
     */
    private void saveCurrentIfChanged() {
        // Saves only when usage data is newer than the last save; with an empty currentFileName
        // startSave drops the request, so the default map is never saved from here.
        if (isSaveNeeded()) {
            startSave(currentFileName, currentMap);
        }
    }

    /** requestSave
     * Save the current usage-data to the given file.
     */
    private void requestSave(String cacheFileName) {
        // Always saves currentMap, whatever name is given; the name only selects the target file.
        startSave(cacheFileName, currentMap);
    }

    /** startSave
     * Start AudioCacheSaver with thread-safe save arguments
     */
    private void startSave(String cacheFileName, AudioCacheMap map) {
        // Runs only with a non-empty name, a map, and no save of that same name already running.
        // Example: while "a.cache" is saving, another request for "a.cache" is ignored, but one
        // for "b.cache" starts and replaces savingFile, so the saver result for "a.cache" is
        // ignored when it arrives.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                && (map != null)
                && ((savingFile == null) || (!cacheFileName.equals(savingFile)))) {
            Context context = this;
            Intent saverIntent = new Intent(context, AudioCacheSaver.class);
                                                                          //register data in Service first
            registerMap(cacheFileName, map);
            saverIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
                                                                          //then start saver
            savingFile = cacheFileName;
            // Recorded before the saver starts: the SAVED handler copies it into lastSavedTime, so
            // changes made while the save runs stay counted as unsaved.
            savingTime = System.currentTimeMillis();
            // Started as a foreground service, which on API 26 and later obliges AudioCacheSaver
            // to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(context, saverIntent);
        }
    }

    /** startLoad
     * Start AudioCacheLoader with a validated filename
     */
    final void startLoad(String cacheFileName) {
        // Unlike startSave it registers no map and uses a plain startService. loadingFile is set
        // so the loader receiver can tell this load's results from merge loads and from stale
        // ones.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                && ((loadingFile == null) || (!cacheFileName.equals(loadingFile)))) {
            Context context = this;
            Intent loaderIntent = new Intent(context, AudioCacheLoader.class);
            loaderIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
            loadingFile = cacheFileName;
            context.startService(loaderIntent);
            // The pending name is cleared only when the load just started is for that same name.
            if (cacheFileName.equals(pendingFileName)) {          //pending load started now,
                pendingFileName = "";                             //so clear it
            }
        }
    }

    /** registerMap
     * Set the (unprocessed) map for the specified filename, or remove it if null
     */
    public static void registerMap(String cacheFileName, AudioCacheMap cache) {
        // Empty or null names are ignored and a null map removes the entry; the checks matter
        // because ConcurrentHashMap accepts neither null keys nor null values.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();       //thread-safe map
            }
            if (cache != null) {
                cacheMaps.put(cacheFileName, cache);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /** getMap
     * Retrieve the map registered for the filename or null
     */
    public static AudioCacheMap getMap(String cacheFileName) {
        // Returns null for an empty or null name, before any registration, or when nothing is
        // registered under the name.
        AudioCacheMap map = null;
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(cacheFileName);
            }
        }
        return map;
    }

    /** loadIfNotFound
     * Load and merge usage-data if the file has not already been marked as not found.
     */
    public final void loadIfNotFound(String cacheFileName) {
        // Throws on a null name. Reads the "notfound_" flag written by markNotFound; if the file
        // was never marked missing and is not the current one, the loader starts with
        // MERGE_AND_DELETE and its LOADED broadcast goes to mergeLoaded. loadingFile is not set
        // here, so startLoad's duplicate guard does not cover these loads.
        if (cacheFileName.length() > 0) {
            boolean missing = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                missing = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
            if (!missing) {                                   //false, try load from file (if first time)
                // The current file's data is already held in currentMap, so it is not merged into
                // itself.
                if (!cacheFileName.equals(currentFileName)) {   //it is not current, so:
                    Context context = this;
                    Intent loaderIntent = new Intent(context, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
                    loaderIntent.putExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE", true);
                    context.startService(loaderIntent);
                }
            }
        }
    }

    /** switchCache
     * Swap the current cache to the specified map, preserving data for the file name.
     */
    private void switchCache(String cacheFileName, boolean mergePrevious) {
        // If nothing is registered under the name, a fresh empty map becomes current, is
        // registered under it, and a load starts; when LOADED arrives the loader receiver calls
        // this method again and adopts whatever map is then registered. Otherwise the registered
        // map is adopted with both listeners attached, and with mergePrevious the outgoing map's
        // data is merged into it unless both are the same object.
        AudioCacheMap map = getMap(cacheFileName);       //map loaded or null
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener =  statusListener;  //update listeners
            registerMap(cacheFileName, currentMap);
            startLoad(cacheFileName);                     //load the new map
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergePrevious && (currentMap != null)) {
                if (map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        // Set in both branches, so after this call currentMap and currentFileName describe the
        // same file.
        currentFileName = cacheFileName;
    }

    /** selectCache
     * Swap the current cache to the specified map, preserving data for the file name.
     */
    public final void selectCache(String cacheFileName) {
        // Throws on a null name. Same name: nothing happens. No current name: the default map's
        // data is merged into the selected file's map, keeping entries gathered before any
        // selection. Otherwise the current map is registered and saved under its own name first,
        // then the switch happens without merging, so the two files stay separate. With a null
        // currentMap it switches without saving.
        if (cacheFileName.length() > 0) {
            if (currentMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;                               //nothing to do
                } else if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(cacheFileName, true);     //init from default map
                    return;
                } else {
                    // Registering keeps the outgoing map reachable under its name, so switching
                    // back can adopt it without a reload and the save started next has it to read.
                    registerMap(currentFileName, currentMap);
                    requestSave(currentFileName);         //before swapping
                }
            }
            switchCache(cacheFileName, false);
        }
    }

    /** isSaveNeeded
     * true if usage data changed after it was last saved
     */

    private  boolean isSaveNeeded() {
        // True only once a change time is newer than the start time of the last completed save.
        return lastChangeTime > lastSavedTime;
    }

    /** trackDownload
     * Register download request for extra notifications during download.
     */
    private void trackDownload(String fromUrl) {
        // Created lazily and dropped again by untrackDownload when it empties; a URL added twice,
        // as by downloadFile and then by the DOWNLOADING broadcast, keeps one entry.
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<String>();
        }
        downloadingUrls.add(fromUrl);
    }

    /** isDownloading
     * Check whether a download request is registered for the url.
     */
    final boolean isDownloading(String fromUrl) {
        // A null or never-tracked URL gives false rather than an exception.
        return (downloadingUrls != null)
                && (fromUrl != null)
                && downloadingUrls.contains(fromUrl);
    }

    /** requestDownload
     * Asynchronously download/cache the file, applying NetworkState policy.
     */
    public final boolean requestDownload(String fromUrl) {
        // Same as downloadFile without overwrite, autoplay or autoplay intent; see downloadFile
        // for the meaning of the result.
        return downloadFile(fromUrl, false, false, null);
    }

    /** getNotificationBuilder
     * Create the download notification builder once and reuse it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each caller sets the content text it needs; values set
        // earlier, such as the progress from a previous PROGRESS broadcast, stay on the builder
        // until replaced. The "audio_cache" channel id must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /** downloadFile
     * Asynchronously download/cache the file, applying NetworkState policy.
     */
    public final boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {
        // Returns true when the URL is already tracked as downloading, when a cached copy still
        // exists on disk, or when a new download was started; false when there is no map, the URL
        // is null or empty, or NetworkState.canDownload() refuses. Example: a URL marked cached
        // whose file was removed falls through to a new download instead of reporting the stale
        // path.
        boolean started = true ;
        if (!isDownloading(fromUrl)) {
            started = false;
            if ((currentMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
                //check if already Cached
                if ((!overwrite) && (currentMap.isCached(fromUrl))) {
                    // A cached entry is served from disk only if its file still exists; then the
                    // status becomes READY and an ALREADY_IN_CACHE broadcast takes the place of a
                    // download.
                    String toFilePath = currentMap.getFilePath(fromUrl);
                    if (new File(toFilePath).exists()) {
                        started = true;              //So no new download is initiated!
                        currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUrl, toFilePath);
                    }
                }
                if (!started) {
                    if (NetworkState.canDownload()) {
                        started = true;
                        // QUEUED is one of the two states in which cancelDownload will send a
                        // cancel request, so a download can be cancelled before the downloader
                        // reports DOWNLOADING.
                        currentMap.setStatus(fromUrl, CacheItem.Status.QUEUED);

                        // Creates the cache directory if it is missing; the result is not checked.
                        new File(currentMap.getCachePath()).mkdirs();
                        // A new path is created and stored in the map before the intent is built,
                        // so TO_PATH is read back from the entry.
                        String toFilePath = currentMap.newFilePath(fromUrl);
                        currentMap.setFilePath(fromUrl, toFilePath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", fromUrl);
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.TO_PATH", currentMap.getFilePath(fromUrl));
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY", autoplay);
                        // The current cache file name at request time; FileDownloaderReceiver
                        // compares the same extra on incoming broadcasts with currentFileName to
                        // tell whether the download still belongs to the current map.
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        long timestamp = System.currentTimeMillis();
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.TIMESTAMP", timestamp);

                        if (autoplayAction != null) {
                            downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT", autoplayAction);
                        }
                        downloadIntent.putExtra("com.galvotor.djbadliar.extra.OVERWRITE", false);

                        ArrayList<String> badMimes = new ArrayList<String>();
                        badMimes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.galvotor.djbadliar.extra.UNACCEPTABLE_MIME_TYPES", badMimes);

                        //Notification UI while downloading
                        Notification note = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Shown before the downloader starts, so activeDownloads counts this
                        // request and the service is in the foreground while it runs.
                        showDownloadNotification(note);

                        startService(downloadIntent);
                        // Tracked after the start request, so further calls for the same URL
                        // return true through isDownloading without starting another download.
                        trackDownload(fromUrl);
                    }
                }
            }
        }
        return started;
    }

    /** cancelDownload
     * Asynchronously cancel the download and clean up.
     */
    public final void cancelDownload(String fromUrl) {
        // Sends CANCEL only for entries whose status is QUEUED or DOWNLOADING; the status change
        // and notification cleanup happen later, when the CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if ((currentMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            CacheItem.Status status = currentMap.getStatus(fromUrl);
            if ((status == CacheItem.Status.QUEUED)
                    || (status == CacheItem.Status.DOWNLOADING)) {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.galvotor.djbadliar.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                intent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", fromUrl);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.galvotor.djbadliar.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.galvotor.djbadliar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** deleteCachedFile
     * Asynchronously delete the cached file and set its status flags.
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        // Returns true as soon as the entry is marked cached, even when its path is empty and
        // nothing else happens; it is gated by the same NetworkState.canDownload() check used for
        // downloads. An existing file is deleted asynchronously by FileDeleter, while an already
        // missing file just has its entry reset, without a broadcast.
        boolean started = false;
        if ((currentMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            //check if already Cached
            if (NetworkState.canDownload()) {
                if (currentMap.isCached(fromUrl)) {
                    started = true;
                    final String filePath = currentMap.getFilePath(fromUrl);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        if (new File(filePath).exists()) {
                            // The callback reads currentMap when it runs, not when the delete
                            // began, so after a cache switch in between it updates the entry in
                            // the newly current map.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        currentMap.setCached(fromUrl, false);
                                        currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                                        broadcastDeleted(fromUrl, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                                currentMap.setCached(fromUrl, false);
                                currentMap.setStatus(fromUrl, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return started;
    }

    // -------------
    // -     Map    -
    // -------------

    /**     getCachePath */
    public final String getCachePath() {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getCachePath();
        }
        return path;
    }

    /**     getCacheItem */
    public final CacheItem getCacheItem(String fromUrl) {
        // Falls back to CacheItem.empty() instead of null when there is no map.
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(fromUrl);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**     isLoaded */
    public final boolean isLoaded(String fromUrl) {
        boolean loaded = false;
        if (currentMap != null) {
            loaded = currentMap.isLoaded(fromUrl);
        }
        return loaded;
    }

    /**     isCached */
    public final boolean isCached(String fromUrl) {
        boolean cached = false;
        if (currentMap != null) {
            cached = currentMap.isCached(fromUrl);
        }
        return cached;
    }

    /**     setEntryFlag */
    public final void setEntryFlag(String fromUrl, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(fromUrl, cached);
        }
    }

    /**     setEntryProgress */
    public final void setEntryProgress(String fromUrl, int percentComplete) {
        if (currentMap != null) {
            currentMap.setProgress(fromUrl, percentComplete);
        }
    }

    /**     setEntryState */
    public final void setEntryState(String fromUrl, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUrl, status);
        }
    }

    /**     setEntryProgressState */
    public final void setEntryProgressState(String fromUrl, int percentComplete, CacheItem.Status status) {
        // Passes both values in a single map call instead of separate setProgress and setStatus
        // calls.
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromUrl, percentComplete, status);
        }
    }

    /**     getFilePath */
    public final String getFilePath(String fromUrl) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getFilePath(fromUrl);
        }
        return path;
    }

    /**     getTempPath */
    public final String getTempPath(String fromUrl) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getTempPath(fromUrl);
        }
        return path;
    }

    /**
     * Returns a LocalBinder holding this instance, so bound clients in the same process call its
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so the results of the save started below are no longer
     * received and do not update lastSavedTime. If a save starts, startSave has registered the map
     * under its name; listeners are then detached and currentMap cleared, so later delegating
     * calls return fallback values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {                      //unregister from Downloader
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {                           //unregister from Saver
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {                          //unregister from Loader
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {                         //unregister from Updater
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (currentMap != null) {
            currentMap.statusListener =  null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // ----------------
    // ----- Tasks ----
    // ----------------

    // -----------------------
    // -----DOWNLOADER-----
    // -----------------------

    /** FileDownloaderReceiver
     * listen to FileDownloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A broadcast is direct when its AUDIO_CACHE_FILENAME equals currentFileName, and a
         * missing name is never direct. Non-direct broadcasts still update currentMap if it has
         * the URL loaded, e.g. a download requested under "a.cache" that finishes after a switch
         * to "b.cache" whose map also holds that URL.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {
            boolean shouldFinish;
            String action = broadcast.getAction();
            String reqFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.AUDIO_CACHE_FILENAME");
            boolean direct = (reqFileName != null) && reqFileName.equals(currentFileName);

            if ("com.galvotor.djbadliar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
                // Each branch requires a URL and either a direct match or an entry in currentMap,
                // so broadcasts for other cache files touch currentMap only where it already has
                // the URL.
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (direct || currentMap.isLoaded(fromUrl))
                  ) {
                    String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.TO_PATH");
                    currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    // Adding again is harmless because the set keeps one entry; it marks the URL
                    // as in progress for the later outcome branches.
                    trackDownload(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            } else if ("com.galvotor.djbadliar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (direct || currentMap.isLoaded(fromUrl)) {
                        String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.TO_PATH");
                        currentMap.setCached(fromUrl, true);
                        currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = broadcast.getBooleanExtra("com.galvotor.djbadliar.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayAction = broadcast.getParcelableExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT");
                            if (autoplayAction != null) {
                                // A cancelled PendingIntent is ignored, so a stale autoplay action
                                // does not stop the remaining steps.
                                try { autoplayAction.send(); } catch (PendingIntent.CanceledException cx) { }
                            }
                        }

                        // shouldFinish must be read before untrackDownload, which removes the URL
                        // and would make isDownloading false.
                        shouldFinish = direct || isDownloading(fromUrl);  //only finish downloads tracked in this state
                        untrackDownload(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        if (shouldFinish) {
                            finishDownload();
                        }
                    }
                    // Downloads recorded under another cache file are written into that file by
                    // AudioCacheUpdater, whether or not currentMap also had the URL; startUpdater
                    // ignores a missing file name or path.
                    if (!direct) {
                        String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.TO_PATH");
                        startUpdater(reqFileName, fromUrl, toPath, broadcast);
                    }
                }
            } else if ("com.galvotor.djbadliar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (direct || currentMap.isLoaded(fromUrl))) {
                    // Example: 1500000 of 3000000 bytes for "/x/cache/song.mp3" shows "song.mp3"
                    // with a half-full bar; notifying under the foreground notification's id
                    // updates that notification in place.
                    long bytes = broadcast.getLongExtra("com.galvotor.djbadliar.extra.PROGRESS_BYTES", 0);
                    long total = broadcast.getLongExtra("com.galvotor.djbadliar.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.TO_PATH");
                    if (toPath != null) {
                        fileName = fileNameOf(toPath);     //last part of filepath
                    }
                    Notification note = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.galvotor.djbadliar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (direct || currentMap.isLoaded(fromUrl))) {
                    // Unlike DOWNLOADED, the URL is untracked only when this broadcast also
                    // finishes the notification.
                    currentMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    shouldFinish = direct || isDownloading(fromUrl);
                    if (shouldFinish) {
                        untrackDownload(fromUrl);
                        finishDownload();
                    }
                }
            } else if ("com.galvotor.djbadliar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (direct || currentMap.isLoaded(fromUrl))) {
                    currentMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                    // A downloader message is rebroadcast in the FILE extra of the ERROR
                    // broadcast; without one, broadcastError sends an empty FILE.
                    String message = broadcast.getStringExtra("com.galvotor.djbadliar.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.ERROR");
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(broadIntent);
                    } else {
                        broadcastError();
                    }
                    shouldFinish = direct || isDownloading(fromUrl);
                    if (shouldFinish) {
                        untrackDownload(fromUrl);
                        finishDownload();
                    }
                }
            }
        }
    }

    // -----------------------
    // -----SAVER-----
    // -----------------------

    /** AudioCacheSaverReceiver
     * listen to AudioCacheSaver broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results for the name in savingFile, so results of a superseded save are
         * ignored. Every accepted outcome clears savingFile and then starts any pending load; only
         * SAVED moves lastSavedTime, to the start time of that save.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();

            if ("com.galvotor.djbadliar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
                    // Using savingTime rather than the current time keeps changes made during the
                    // save counted as unsaved.
                    lastSavedTime = savingTime;
                    broadcastSaved(cacheFileName);
                    savingFile = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);     //switch to pending
                        pendingFileName = "";
                    }
                }
            } else if ("com.galvotor.djbadliar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
                    broadcastCancelled(cacheFileName);
                    savingFile = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);     //switch to pending
                        pendingFileName = "";
                    }
                }
            } else if ("com.galvotor.djbadliar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);     //switch to pending
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // -----------------------
    // -----LOADER-----
    // -----------------------

    /** AudioCacheLoaderReceiver
     * listen to AudioCacheLoader broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED is handled in this order: a MERGE_AND_DELETE load goes to mergeLoaded; a load of
         * the current file adopts the registered map and merges the map used meanwhile into it; a
         * load of another file started by startLoad goes through selectCache, which first saves
         * the current file. Merge loads never touch loadingFile, since loadIfNotFound does not set
         * it.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();

            if ("com.galvotor.djbadliar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    boolean merge = broadcast.getBooleanExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = mergeLoaded(cacheFileName);
                        if (merged) {
                            // Stamping the time makes isSaveNeeded true, so merged or loaded data
                            // is written back by the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // mergePrevious keeps entries changed while the load ran, unless the
                        // registered map is the very map that was current.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingFileName)) {               //Pending finished by its own call
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFile = "";
                    } else if (cacheFileName.equals(loadingFile)) {
                        // Because the name differs from currentFileName, selectCache registers and
                        // saves the current map under its own name before switching.
                        selectCache(cacheFileName);                  //LOAD_CACHE named another file
                        broadcastLoaded(cacheFileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.galvotor.djbadliar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
                    broadcastCancelled(cacheFileName);
                    loadingFile = "";
                }
            } else if ("com.galvotor.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                boolean merge = broadcast.getBooleanExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences, so loadIfNotFound will not
                // start a load for it again; a missing normal load is reported as an error only if
                // it is still the load being tracked.
                if (merge) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if ((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.galvotor.djbadliar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = broadcast.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
                boolean merge = broadcast.getBooleanExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are neither reported nor marked, so loadIfNotFound may
                // try that file again.
                if (!merge) {
                    if ((cacheFileName != null) && (cacheFileName.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /** broadcastLoaded
     * Broadcast that cache was loaded. No reason to broadcast data! Request as necessary.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.LOADED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * broadcastCancelled
     * Broadcast that loading or saving the file was cancelled
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.CANCELLED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * broadcastDownloaded
     * result of a download-request
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        // Also used after AudioCacheUpdater records a download in another cache file, with the
        // path taken from its PATH extra.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.DOWNLOADED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", fromUrl);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * broadcastDownloading
     * broadcast that downloading starts.
     */
    void broadcastDownloading(String fromUrl, String toPath) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.DOWNLOADING");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", fromUrl);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /** broadcastAlreadyInCache
     * send result without downloading if already cached
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        // Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, but under its own action.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", fromUrl);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * broadcastSaved
     * Broadcast that cache was stored to disk. No reason to broadcast data! Receiver may not be active.
     */
    void broadcastSaved(String cacheFileName) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.SAVED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * broadcastDeleted
     * broadcast that a cached-file was deleted
     */
    final void broadcastDeleted(String songURL, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", songURL);
        broadcastIntent.putExtra("com.galvotor.djbadliar.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**      broadcastError
     * broadcast that an error occured (use with caution)
     */
    final void broadcastError() {
        // Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
        // extra.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**      broadcastErrorMessage
     * broadcast that an error occured (use with caution)
     */
    final void broadcastErrorMessage(String file, String message) {
        // For delete failures FILE holds the URL key, not a file path; the path appears only in
        // the message text.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.ERROR_MESSAGE", message);
        broadIntent.putExtra("com.galvotor.djbadliar.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Static and given a Context so receivers can pass the service instance; apply writes the
     * "notfound_" flag asynchronously, and loadIfNotFound reads it back from the same private
     * preferences file.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * mergeLoaded
     * Merge a loaded cache-file that is not the current one into the current map, then delete the file
     */
    private boolean mergeLoaded(String cacheFileName) {
        // The loaded map of another file absorbs currentMap and becomes current under
        // currentFileName, after which the source file is deleted, flagged as not found and
        // dropped from the registry. Example: current "b.cache", merge of "a.cache": a's map takes
        // in b's entries and is registered as "b.cache", and "a.cache" disappears from disk and
        // registry. Returns false when the name is current or nothing is registered under it.
        boolean merged = false;
        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                && (!cacheFileName.equals(currentFileName))) {   //must be new and not current, so:
            AudioCacheMap newMap = getMap(cacheFileName);       //map loaded or null
            if (newMap != null) {
                merged = true;
                newMap.deleteListener = deleteListener;
                newMap.statusListener = statusListener;
                if ((newMap != currentMap) && (currentMap != null)) {
                    newMap.merge(currentMap);            //merge previous data
                }
                currentMap = newMap;
                // Re-registering under the current name means getMap(currentFileName) and the next
                // save use the merged map.
                registerMap(currentFileName, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is ignored.
                File file = getFileStreamPath(cacheFileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                          @Override
                          public final void onDeleted(boolean deleted) { }
                    }).execute(filePath);
                }
                // Flagged so loadIfNotFound will not try to load the deleted file again.
                markNotFound(this, cacheFileName);
                // now actually remove from map
                if (cacheMaps != null) {
                    // Removed last, after currentMap took over the map, so dropping the registry
                    // entry does not lose the merged data.
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
        return merged;
    }

    // ----------------------------
    // -----UPDATER receiver-----
    // ----------------------------

    /** AudioCacheUpdaterReceiver
     * listen to AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results of updates started by startUpdater for downloads recorded in another
         * cache file. Autoplay is fired from the extras of this SAVED broadcast, and DOWNLOADED is
         * broadcast whether or not the URL is still tracked.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();

            if ("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.KEY");

                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    boolean autoplay = broadcast.getBooleanExtra("com.galvotor.djbadliar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayAction = broadcast.getParcelableExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try { autoplayAction.send(); } catch (PendingIntent.CanceledException cx) { }
                        }
                    }
                    // finishDownload runs only if the URL is still tracked, so a download already
                    // finished by the DOWNLOADED branch of FileDownloaderReceiver does not
                    // decrement activeDownloads a second time.
                    boolean tracked = isDownloading(fromUrl);
                    if (tracked) {
                        String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.PATH");
                        untrackDownload(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        finishDownload();
                    } else {
                        String toPath = broadcast.getStringExtra("com.galvotor.djbadliar.extra.PATH");
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isDownloading(fromUrl))) {
                    untrackDownload(fromUrl);
                    finishDownload();
                }
            } else if ("com.galvotor.djbadliar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = broadcast.getStringExtra("com.galvotor.djbadliar.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0)
                        && (isDownloading(fromUrl))) {
                    untrackDownload(fromUrl);
                    finishDownload();
                }
            }
        }
    }

    /** untrackDownload
     * Unregister a download request to stop download-specific notifications.
     */
    private void untrackDownload(String fromUrl) {
        // Dropping the empty set to null lets isDownloading answer false through its null check,
        // and trackDownload recreates it on demand.
        if (downloadingUrls != null) {
            downloadingUrls.remove(fromUrl);
            if (downloadingUrls.isEmpty()) {
                downloadingUrls = null;
            }
        }
    }

    /** finishDownload
     * decrement notification count, stopping foreground of this service if the last one.
     */
    private void finishDownload() {
        // Example: two downloads give activeDownloads 2; the first finish leaves 1 and the
        // notification stays; the second reaches 0, saves changed usage data, and
        // stopForeground(true) removes the notification. Clamping to 0 keeps extra calls from
        // driving the count negative.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /** startUpdater
     * Start AudioCacheUpdater with a validated filename and key and the extras of the original intent
     */
    private void startUpdater(String cacheFileName, String fromUrl, String toPath, Intent extrasIntent) {
        // Nothing starts unless file name, URL and path are all non-empty. All extras of the
        // downloader broadcast, such as the autoplay values, are copied first and the three
        // explicit extras are put afterwards, so they override anything copied under the same
        // keys.
        if ((cacheFileName != null) && (!cacheFileName.isEmpty())
                && (fromUrl != null) && (!fromUrl.isEmpty())
                && (toPath != null) && (!toPath.isEmpty())
                ) {
            Context context = this;
            Intent updaterIntent = new Intent("com.galvotor.djbadliar.AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class);
            if (extrasIntent != null) {
                updaterIntent.putExtras(extrasIntent.getExtras());     //preserve supporting info
            }
            updaterIntent.putExtra("com.galvotor.djbadliar.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.galvotor.djbadliar.extra.KEY", fromUrl);
            updaterIntent.putExtra("com.galvotor.djbadliar.extra.PATH", toPath);
            ContextCompat.startForegroundService(context, updaterIntent);
        }
    }

    /**
     * fileNameOf
     * Extract last part of a filepath
     */
    private static String fileNameOf(String filePath) {
        // Examples: "/a/b/song.mp3" gives "song.mp3"; "C:\music\x.mp3" has no forward slash, so
        // the backslash search gives "x.mp3"; a path without separators is returned whole; null
        // gives an empty string.
        String fileName = "";
        if (filePath != null) {
            int p = filePath.lastIndexOf('/');
            if (p < 0) {
                p = filePath.lastIndexOf('\\');
            }
            if (p >= 0) {
                fileName = filePath.substring(p + 1);
            } else {
                fileName = filePath;
            }
        }
        return fileName;
    }

    /**
     * Size passed to each AudioCacheMap this service creates itself.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every map the service adopts. Each change refreshes lastChangeTime, which
     * isSaveNeeded compares with lastSavedTime, is then broadcast as STATUS_CHANGE with the status
     * name and file, and is finally forwarded to the extra listener if one is set.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String cacheFileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.galvotor.djbadliar.AudioCache.broadcast.STATUS_CHANGE");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra("com.galvotor.djbadliar.extra.STATUS", status.name());
            notifyIntent.putExtra("com.galvotor.djbadliar.extra.FILE", cacheFileName);
            localBroadcastManager.sendBroadcast(notifyIntent);

            if (listener != null) {
                listener.onStatusChanged(cacheFileName, status);
            }
        }
    };
}
