package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

/** J1-J8 on the expandable-playlist player screen (A2), as the app joins it under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586416912_4d5acdd6abTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaHost host;
    private AudioService service;
    private ActivityController<Audioplayer_1586416912_4d5acdd6ab> controller;
    private Audioplayer_1586416912_4d5acdd6ab screen;

    @Before
    public void startDevice() throws Exception {
        host = ScreenHost.startMediaHost(app);
        ScreenHost.registerDevice(app);
        service = ScreenHost.bindAudioService(app);
    }

    @After
    public void stopDevice() {
        close();
        host.close();
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1586416912_4d5acdd6ab.class, intent).setup();
        screen = controller.get();
        runServices();
    }

    /** Stops and ends the screen, so its receivers are gone before the next one opens. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void runServices() throws Exception {
        ScreenHost.runStartedServices(app, service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles; the current track's row (bold) is marked with a star. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            TextView title = row(i).findViewById(R.id.row_title);
                titles.add((title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "") + title.getText());
        }
        return titles;
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextMenu(int position, int title) throws Exception {
        row(position).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    @Test
    public void opensWithTheExpandedPlaylistAndNoTrack() throws Exception {
        open(null);
        assertEquals("Playlist", screen.getSupportActionBar().getTitle());
        assertEquals(asList("Intro", "Opener", "Closer"), rows());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void theAutoPlayTrackOrATappedRowPlaysAndTheControlsFollow() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Closer", text(R.id.track_title));
        assertTrue(service.isPlaying());

        row(0).performClick();
        runServices();
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(1000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(asList("*\u25B6 Intro", "Opener", "Closer"), rows());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void controlsDriveTheServiceOrWithoutItOnlyTheSelection() throws Exception {
        open(null);
        row(1).performClick();
        runServices();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(asList("Intro", "*\u2016 Opener", "Closer"), rows());
        click(R.id.next);
        assertEquals("Closer", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Opener", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, seekBar.getProgress());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Without a bound service the buttons only move the current track of the list.
        close();
        shadowOf(app).declareActionUnbindable("com.galvotor.djbadliar.audio.action.START");
        open(null);
        click(R.id.next);
        click(R.id.next);
        assertEquals(asList("Intro", "*Opener", "Closer"), rows());
        click(R.id.prev);
        assertEquals(asList("*Intro", "Opener", "Closer"), rows());
        assertTrue(service.isStopped());
    }

    private void select(int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
    }

    private boolean checked(int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() throws Exception {
        open(null);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        ImageButton play = screen.findViewById(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        List<String> toasts = new ArrayList<>();
        for (ImageButton indicator : asList(shuffle, shuffle, repeat, repeat, repeat)) {
            indicator.performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Shuffle is on", "Shuffle is off", "Repeating the current track", "Repeating all tracks",
                "Repeat is off"), toasts);

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        close();
        open(null);
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(play.getColorFilter(), ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    private String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theMenuSharesThePlayingTrackAndTheContextMenuAnyTrack() throws Exception {
        open(null);
        row(1).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("I'm listening to Opener " + ScreenHost.OPENER, sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("I'm listening to Intro", sharedText());
    }

    /** Asks for a row's track info; returns the progress dialog shown while it is looked up. */
    private Dialog askTrackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Waits for the lookup; returns the info dialog's texts: title, artist, album, year, description. */
    private List<String> trackInfo() throws Exception {
        screen.currentTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            texts.add(((TextView) info.findViewById(id)).getText().toString());
        }
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledAndARemoteTrackUnlessCancelled() throws Exception {
        open(null);
        askTrackInfo(0);
        // The title is the playlist's, the rest the file's tags.
        assertEquals(asList("Intro", "DJ Bad Liar", "Sets", "2020", "A bundled track"), trackInfo());
        // Robolectric prepares a dialog only when it creates it (a device does so at each
        // showDialog), so the next info dialog is asked for on a new screen.
        close();
        open(null);
        askTrackInfo(2);
        assertEquals(asList("Closer", "DJ Bad Liar", "Sets", "2020", "Mix Playlist"), trackInfo());

        Dialog progress = askTrackInfo(1);
        TrackInfoLoader task = screen.currentTask;
        // The cancel listener runs at once, as the lookup here would end before a posted cancel.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(shadowOf(screen).getDialogById(2).isShowing());
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOnceSettingsAndStorageMayBeWritten() throws Exception {
        // The device's shared storage is mounted; this app may not write its settings yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.galvotor.djbadliar", settings.intent.getDataString());

        // The user allows it in the settings screen, then allows storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();

        Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_ALARM), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(sound.moveToFirst());
        assertTrue(sound.getString(0), sound.getString(0).contains("/Alarms/track3"));
        sound.close();
    }

    /** Starts the screen and records the refresh item's animation, expand and collapse, in animation. */
    private void openRecordingRefresh(List<String> animation) throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1586416912_4d5acdd6ab.class).setup();
        screen = controller.get();
        shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return animation.add("expand");
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return animation.add("collapse");
            }
        });
        runServices();
    }

    @Test
    public void thePlaylistIsExpandedWithTheRefreshAnimationThenSavedAndLoaded() throws Exception {
        String prefix = Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getActionPrefix();
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver manager = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.galvotor.djbadliar.PlaylistManager.extra.STATUS");
                events.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(manager, filter);
        List<String> animation = new ArrayList<>();

        openRecordingRefresh(animation);
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(asList("expand", "collapse"), animation);
        assertEquals(asList("Intro", "Opener", "Closer"), rows());

        events.clear();
        close();
        assertEquals(prefix + "action.SAVE", shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals(asList("PLAYLIST_SAVED"), events);
        assertTrue(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(
                "Audioplayer_1586416912_4d5acdd6ab_playlist.json").toPath()), "UTF-8").contains("Closer"));

        // Reopened within the day: the saved playlist is loaded as it is (and written back).
        events.clear();
        animation.clear();
        openRecordingRefresh(animation);
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(asList(), animation);
        assertEquals(asList("Intro", "Opener", "Closer"), rows());

        events.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("expand", "collapse"), animation);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(manager);
    }
}
