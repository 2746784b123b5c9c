/*
 * Handles one request at a time on the IntentService worker thread. The handler maps the requested
 * sound kind to a shared directory and a MediaStore flag column, then opens the track through
 * open(). Depending on the API level, it either inserts a MediaStore row and writes through it, or
 * writes the file itself and then records its path. Only a non-null record uri makes the copy the
 * default sound and turns the broadcast into success. Every outcome, including a failure, ends in
 * exactly one broadcast.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that sets a track as the ringtone, notification sound or alarm sound. It copies
 * the track (a bundled asset under the playlist folder, or a file on a server) into the shared
 * Ringtones, Notifications or Alarms directory, records the copy in the MediaStore as a sound of
 * that kind and makes it the default sound. The outcome is broadcast locally as RINGTONE_SET or
 * ERROR, without extras. The caller has already checked the storage, the item and the permissions.
 */
public class SetRingtoneService extends IntentService {
    /** The AudioItem to set. */
    public static final String EXTRA_AUDIO_ITEM = "com.galvotor.djbadliar.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; null or empty when the assets are at the top. */
    public static final String EXTRA_AUDIO_FOLDER = "com.galvotor.djbadliar.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.galvotor.djbadliar.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts carry CATEGORY_DEFAULT, so a receiver's IntentFilter must include that
     * category to match them.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.galvotor.djbadliar.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.galvotor.djbadliar.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without the extra is treated as a ringtone request, and the switch below also
        // files any value other than 2 or 4 under Ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String kindColumn;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // The result starts as failure and changes only after a record uri exists, so an exception
        // or a refused insert reports ERROR.
        String result = BROADCAST_ERROR;
        try {
            // The stream is opened before the inner try, so the finally closes only a stream that
            // was actually opened.
            InputStream in = open(item, folder);
            try {
                ContentResolver resolver = getContentResolver();
                // The copy keeps the track's file name, e.g. "a.mp3" for "music/a.mp3" or for
                // "http://host/music/a.mp3". The media store takes its type from that name.
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(kindColumn, true);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store places the file in the shared directory
                    // (renamed if the name is taken) and the app writes it through the store.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // The insert returns the new row's uri, or null when the store refuses the
                    // row; in that case nothing is written and ERROR is sent.
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // copy closes this output stream itself, which completes the write into
                        // the store's file.
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    // Before, the app writes the file itself and records its path, once: setting
                    // the same track again replaces its earlier record.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The return value of mkdirs is not checked; it is false when the directory
                    // already exists, and that case is fine here.
                    dir.mkdirs();
                    String path = new File(dir, name).getAbsolutePath();
                    // A file with the same name in that directory is overwritten by the new copy.
                    copy(in, new FileOutputStream(path));
                    // The old row for the same path is deleted before the insert, so one path
                    // never has two records.
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (uri != null) {
                    // The type is passed through unchanged, so it selects which default, ringtone,
                    // notification or alarm, now points at the record.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = BROADCAST_RINGTONE_SET;
                }
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            // The track could not be read or written, or storage or settings access was taken away.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        // This category is what lets receivers filtering on CATEGORY_DEFAULT match the action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the track: an asset under the folder when one is set (folder "music" and uri "a.mp3"
     * open "music/a.mp3"), anything else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset items are opened from the APK; the folder is prepended only when it is non-empty.
        if (item.isAsset()) {
            String filename = item.uri;
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            return getAssets().open(filename);
        }
        // Any non-asset item is opened as a URL. A malformed URI throws MalformedURLException,
        // which is an IOException, so the request ends as ERROR.
        return new URL(item.uri).openStream();
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The track is read in 8192-byte chunks, and read returns -1 at the end. For example,
            // a 40000-byte track takes four full reads, then one of 7232 bytes, then the -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed here; the caller stays responsible for closing in.
            out.close();
        }
    }
}
