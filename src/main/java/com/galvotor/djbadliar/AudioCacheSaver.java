/*
 * Foreground worker that writes one registered map to its file. onCreate enters the foreground
 * with the shared saving notification before any intent is handled. onHandleIntent then looks the
 * map up by name, writes it through save under the map's lock, and broadcasts the outcome with the
 * file name. A missing registration and an I/O failure both end as ERROR.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under FILENAME to that cache
 * file, then broadcasts SAVED or ERROR. The map stays registered: the service switches back to
 * registered maps without loading them.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.galvotor.djbadliar.extra.FILENAME");
        // Starts as ERROR, so only a completed save changes it.
        String outcome = "ERROR";
        // Null when no map is registered under the name; nothing is written then.
        AudioCacheMap map = AudioCacheService.getMap(cacheFileName);
        if (map != null) {
            try {
                map.save(this, cacheFileName);
                outcome = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.galvotor.djbadliar.AudioCacheSaver.broadcast." + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galvotor.djbadliar.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the saver and the updater, on the channel AudioCacheService
     * creates.
     */
    static Notification savingNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates, since on API 26 and
        // later a notification on a channel that does not exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
