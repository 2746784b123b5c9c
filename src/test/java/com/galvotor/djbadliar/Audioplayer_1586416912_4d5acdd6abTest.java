/*
 * Exercises the Audioplayer_1586416912_4d5acdd6ab screen, one screen at a time. open() builds and
 * sets up the activity, hooks a listener onto the refresh menu item, then runs the services the
 * screen started and idles the main looper. Tests tap rows, buttons, menus and context menus, and
 * check the views, the bound AudioService, the dialogs, and any files or settings written. A
 * screen must be closed before another opens, and @After closes it once more before the media
 * host. Audioplayer_1586416912_4d5acdd6ab_PlaylistManager saves and loads the playlist, and the
 * refresh listener records its status.
 */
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

/** The player screen with the expandable playlist, the activity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586416912_4d5acdd6abTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaHost host;
    private AudioService service;
    /**
     * Refers to the open screen only; close sets it to null, and open replaces it together with
     * screen.
     */
    private ActivityController<Audioplayer_1586416912_4d5acdd6ab> controller;
    private Audioplayer_1586416912_4d5acdd6ab screen;
    /** The refresh item's animation as it runs: "expand" with the manager's status then, "collapse". */
    private final List<String> animation = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        // The host is started, the device registered and the service bound before any screen
        // opens.
        host = ScreenHost.startMediaHost(app);
        ScreenHost.registerDevice(app);
        service = ScreenHost.bindAudioService(app);
    }

    @After
    public void stopDevice() {
        close();
        host.close();
    }

    /** Opens the screen and runs what it starts (the playlist manager, the audio service). */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1586416912_4d5acdd6ab.class, intent).setup();
        screen = controller.get();
        // The listener is attached after setup(), so only later expansions are recorded, such as
        // those during runServices. The status is read at the moment of expanding; with no saved
        // playlist it gives "expand NOT_FOUND". Both callbacks return the result of add, which is
        // always true for a list, so the item is allowed to expand and collapse.
        menuItem(R.id.refresh).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return animation.add("expand " + Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.readStatus(app));
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return animation.add("collapse");
            }
        });
        runServices();
    }

    /** Stops and ends the screen, so its receivers are gone before the next one opens. */
    private void close() {
        // The null check makes a second call harmless, as when a test closes its screen and @After
        // closes again.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void runServices() throws Exception {
        // Services run first and the looper is idled after, so what they post to the main thread
        // is handled before the test checks.
        ScreenHost.runStartedServices(app, service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private MenuItem menuItem(int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    /** Which of play and pause are shown. */
    private String shownButtons() {
        // isShown requires the button and all its ancestors to be visible; with both shown this
        // would read "playpause".
        return (screen.findViewById(R.id.play).isShown() ? "play" : "") + (screen.findViewById(R.id.pause).isShown() ? "pause" : "");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Looks the row up by adapter position, not child index; the row must be laid out, or the
        // view holder is null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles; the current track's (bold) starts with a star. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            TextView title = row(i).findViewById(R.id.row_title);
            // Bold is tested on the typeface's style, so any bold typeface counts, not only one
            // particular instance.
            titles.add((title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "") + title.getText());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void contextMenu(int position, int title) {
        // A long press shows the context menu as an alert dialog whose adapter holds MenuItems.
        // Every item whose title equals the string resource is clicked.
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
        // AutoPlayTrack 2 starts the third track as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Closer", text(R.id.track_title));

        row(0).performClick();
        runServices();
        // The 1000 ms track totals 0:01, and the seek bar is enabled with a max of 1000, one step
        // per millisecond.
        assertEquals("Intro 0:00 0:01", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(1000, seekBar.getMax());
        assertEquals("pause", shownButtons());
        assertEquals(asList("*\u25B6 Intro", "Opener", "Closer"), rows());
    }

    @Test
    public void controlsDriveTheServiceOrWithoutItOnlyTheSelection() throws Exception {
        open(null);
        row(1).performClick();
        runServices();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("play", shownButtons());
        assertEquals(asList("Intro", "*\u2016 Opener", "Closer"), rows());
        click(R.id.next);
        assertEquals("Closer", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Opener", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Only the looper is idled after this call, yet the service position and the seek bar both
        // end at 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, seekBar.getProgress());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        // After stop the title is empty, hence the leading space before 0:00.
        assertEquals(" 0:00", text(R.id.track_title) + " " + text(R.id.time_current));
        assertEquals("play", shownButtons());

        // With no service bound, the buttons only move the list's current track.
        close();
        // The old screen is closed first so its receivers are gone. The START action is then
        // unbindable, so the new screen gets no service: next twice from no track reaches Opener,
        // prev returns to Intro, and the service stays stopped.
        shadowOf(app).declareActionUnbindable("com.galvotor.djbadliar.audio.action.START");
        open(null);
        click(R.id.next);
        click(R.id.next);
        assertEquals(asList("Intro", "*Opener", "Closer"), rows());
        click(R.id.prev);
        assertEquals(asList("*Intro", "Opener", "Closer"), rows());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreShownAndKept() throws Exception {
        open(null);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // An indicator whose mode is off has a different colour filter from the play button; once
        // on, it has the same one, which is how the checks after the menu choices tell.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        List<String> toasts = new ArrayList<>();
        // Shuffle toggles on and off, and repeat cycles through current track, all tracks and off;
        // each click's toast is collected.
        for (ImageView indicator : asList(shuffle, shuffle, repeat, repeat, repeat)) {
            indicator.performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Shuffle is on", "Shuffle is off", "Repeating the current track", "Repeating all tracks",
                "Repeat is off"), toasts);

        screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        close();
        // The reopened screen reads the modes back: its menu items are checked, its shuffle
        // indicator is coloured, and the service reports SHUFFLE.
        open(null);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    private String sharedText() {
        // The send intent is the next activity started from the application; the helper fails
        // unless its action is ACTION_SEND.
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
        // Sharing the playing track appends ScreenHost.OPENER to the title; the context share of
        // the first row gives the title alone.
        assertEquals("I'm listening to Opener " + ScreenHost.OPENER, sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("I'm listening to Intro", sharedText());
    }

    /** Asks for a row's track info: the progress dialog shows while it is looked up. */
    private Dialog askTrackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // Id 3 is the progress dialog, shown while the lookup runs.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Waits for the lookup; returns the info dialog's title, artist, album, year and description. */
    private List<String> trackInfo() throws Exception {
        // Waits up to 10 s for currentTask, then idles so its result reaches the main thread. The
        // progress dialog is then gone, and the info dialog (id 2) shows with the stream status
        // view hidden.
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
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        // The third row's track carries the same tags, but its description is "Mix Playlist".
        assertEquals(asList("Closer", "DJ Bad Liar", "Sets", "2020", "Mix Playlist"), trackInfo());

        Dialog progress = askTrackInfo(1);
        TrackInfoLoader task = screen.currentTask;
        // The cancel listener runs at once, as the lookup here would end before a posted cancel.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        shadowOf(Looper.getMainLooper()).idle();
        // The task is cancelled, the progress dialog is removed, and the info dialog stays
        // unshown.
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(shadowOf(screen).getDialogById(2).isShowing());
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOnceSettingsAndStorageMayBeWritten() throws Exception {
        // The device's storage is mounted; the app may not write the settings yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED makes the screen ask for the settings permission before anything else.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The dialog asking for the settings permission: OK opens the settings screen.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.galvotor.djbadliar", settings.intent.getDataString());

        // The user allows it on the settings screen, then allows storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode is set to allowed before the result arrives. The screen then requests storage,
        // the only permission in that request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Running the services sets the alarm sound; its default URI is then queried for the DATA
        // column.
        runServices();

        Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_ALARM), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(sound.moveToFirst());
        // The path doubles as the failure message; it must name an Alarms folder and track3, the
        // file of the first row.
        assertTrue(sound.getString(0), sound.getString(0).contains("/Alarms/track3"));
        sound.close();
    }

    @Test
    public void thePlaylistIsExpandedWithTheRefreshAnimationSavedAndLoaded() throws Exception {
        // No saved playlist yet: it is expanded, then the animation stops.
        open(null);
        // With no saved playlist, the status read at expand is NOT_FOUND, and the item collapses
        // once loading ends.
        assertEquals(asList("expand NOT_FOUND", "collapse"), animation);
        close();
        // Closing the screen starts the manager's SAVE action, named by its action prefix plus
        // "action.SAVE". peek leaves it queued, so runServices writes the JSON file.
        assertEquals(Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getActionPrefix() + "action.SAVE",
                shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertTrue(app.getFileStreamPath("Audioplayer_1586416912_4d5acdd6ab_playlist.json").exists());

        // Reopened within the day: the saved playlist is loaded, not expanded.
        animation.clear();
        // The reopened screen loads the saved file without expanding the refresh item and shows
        // the same three rows.
        open(null);
        assertEquals(asList(), animation);
        assertEquals(asList("Intro", "Opener", "Closer"), rows());

        // The refresh item stays expanded until the manager's services run, then collapses; the
        // status read on expanding is SAVED.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(asList("expand SAVED", "collapse"), animation);
    }
}
