/*
 * Loads one saved cache map and announces the result by local broadcast. IntentService hands the
 * requests to one worker thread in turn, so two loads never run at once. The map is registered
 * before the broadcast is sent, so a receiver that looks it up by name on arrival finds it. The
 * FILENAME extra is echoed so the receiver knows which file the result concerns.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME and registers its map with AudioCacheService
 * under that name, replacing any placeholder, before it broadcasts LOADED: the service looks the
 * map up by name when the broadcast arrives. A missing file is FILE_NOT_FOUND, an unreadable one
 * ERROR. MERGE_AND_DELETE is only passed back; the service merges and deletes.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent names no file, so nothing is loaded and no broadcast is sent.
        if (intent == null) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
        String outcome;
        try {
            // If load throws, registerMap is never reached and whatever was registered under the
            // name stays.
            AudioCacheService.registerMap(cacheFileName, AudioCacheMap.load(this, cacheFileName));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            outcome = "ERROR";
        }
        // The action ends in the outcome word, as in
        // com.galvotor.djbadliar.AudioCacheLoader.broadcast.LOADED, so a receiver can filter each
        // outcome on its own.
        Intent broadcast = new Intent("com.galvotor.djbadliar.AudioCacheLoader.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
        // False when the request did not carry the flag.
        broadcast.putExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galvotor.djbadliar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
