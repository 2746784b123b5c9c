/*
 * Foreground worker that marks one URL as downloaded in a cache file the service is not currently
 * using. For that file it takes the registered map, else the file's saved map, else a new map of
 * the default size. It then sets the file name, the cached flag and the DOWNLOADED status, and
 * saves the map. The result broadcast carries every extra of the request, so the receiver gets the
 * key, the path and any other request data back.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that is not the service's
 * current one (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = URL, PATH = file). It updates the map
 * registered under that name if there is one, since the service switches back to it without
 * reading the file; otherwise the file's own map. Then it broadcasts SAVED or ERROR with all
 * extras of the request, the autoplay request among them.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Only intents with this action are handled; any other is dropped without a broadcast.
     */
    static final String SET_DOWNLOADED_ACTION = "com.galvotor.djbadliar.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !SET_DOWNLOADED_ACTION.equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.galvotor.djbadliar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galvotor.djbadliar.extra.KEY");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(cacheFileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; a new map has no listeners, so the
                    // setStatus below tells no one.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Setting the name first creates the entry, so the file name is already in place when
            // the status change is announced to any listener.
            map.setFilePath(key, intent.getStringExtra("com.galvotor.djbadliar.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saves a registered map too, so the file agrees with the copy the service will switch
            // back to.
            map.save(this, cacheFileName);
            outcome = "SAVED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent("com.galvotor.djbadliar.AudioCacheUpdater.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, KEY, PATH and AUDIO_CACHE_FILENAME among them, but not
        // its action.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
