/*
 * Checks under Robolectric that SetRingtoneService copies an asset track into the media store as
 * the default sound of a chosen type, and reports the outcome by local broadcast. The helper setAs
 * registers a receiver for the service's success and error actions. It then drives the service on
 * the test thread and drains the main looper, so queued broadcasts reach the receiver before the
 * collected actions are returned. The success test follows the default alarm URI back to its media
 * store row and compares the file at that path with the asset, byte for byte. The failure test
 * uses an asset name it expects to be unreadable.
 */
package com.galvotor.djbadliar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service for the asset as the given sound type; returns the broadcast actions. */
    private List<String> setAs(String asset, int type) {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An IntentFilter matches an intent only if the filter holds every category the intent
        // carries, so this keeps the filter matching broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Warm Up", null, TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the service's work on the test thread, so it has
        // finished before the looper is drained.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // this idle the list would still be empty on return.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        List<String> actions = setAs("track1.wav", RingtoneManager.TYPE_ALARM);
        // Exactly one broadcast, the success action, must arrive, with no error alongside it.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), actions);

        // The default alarm sound is the media store's record of a copy in the Alarms directory.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Cursor record = app.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(record.moveToFirst());
        String path = record.getString(0);
        assertTrue(path, path.contains("/Alarms/track1"));
        // Column 1 is IS_ALARM in the projection, so the stored record must be flagged as an
        // alarm.
        assertEquals(1, record.getInt(1));
        record.close();

        InputStream asset = app.getAssets().open("track1.wav");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The loop reads one byte at a time until read returns -1 at the end of the asset.
        for (int b; (b = asset.read()) != -1; ) {
            bytes.write(b);
        }
        assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void aTrackThatCannotBeReadReportsAnError() {
        List<String> actions = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), actions);
    }
}
