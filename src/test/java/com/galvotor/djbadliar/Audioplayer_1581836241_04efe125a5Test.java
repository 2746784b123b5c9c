/*
 * Exercises the player screen Audioplayer_1581836241_04efe125a5 end to end. Each test opens it
 * through an ActivityController, touches its views, menus and dialogs, then checks both what the
 * screen shows and what the bound AudioService reports. Before each test ScreenHost starts the
 * media host, registers the device and binds the service. Afterwards every opened screen is ended
 * before the host is closed. After a click, run() must be called before the screen or the service
 * reflects the command; rows() and controls() flatten the list and the control bar into strings
 * for the assertions.
 */
package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The player screen with the fixed playlist, through the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audioplayer_1581836241_04efe125a5Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened, in order, so closeScreens can end each one even when a test opens
     * several.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MediaHost host;
    private AudioService service;

    @Before
    public void startHost() throws Exception {
        // The host is started first and the service bound last, so any screen opened in a test
        // finds both in place.
        host = ScreenHost.startMediaHost(app);
        ScreenHost.registerDevice(app);
        service = ScreenHost.bindAudioService(app);
    }

    /** Stops the screens, so their local receivers do not outlive the test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        host.close();
    }

    private Audioplayer_1581836241_04efe125a5 open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; run() then lets
        // whatever it started, such as an AutoPlayTrack playback, go through before the screen is
        // returned.
        ActivityController<Audioplayer_1581836241_04efe125a5> screen = Robolectric.buildActivity(
                Audioplayer_1581836241_04efe125a5.class, intent).setup();
        opened.add(screen);
        run();
        return screen.get();
    }

    /** Runs the started services and what they posted. */
    private void run() throws Exception {
        // Work posted to the main looper runs first; ScreenHost then runs the service starts
        // collected so far against the bound service.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenHost.runStartedServices(app, service);
    }

    private static View row(Audioplayer_1581836241_04efe125a5 screen, int position) {
        // getChildAt indexes laid-out children, so the position equals the adapter position only
        // while no row is scrolled off; the tests rely on all four rows being laid out at the
        // configured h640dp height.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(Audioplayer_1581836241_04efe125a5 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows as shown: title - description; the current row is bold (*) with the play state. */
    private static List<String> rows(Audioplayer_1581836241_04efe125a5 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.row_title);
            rows.add((title.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "") + title.getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private static String controls(Audioplayer_1581836241_04efe125a5 screen) {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // For example, "No track selected 0:00/0:00 seek 100 off [play]" when idle. Once a 1000 ms
        // track is loaded, the total shows 0:01 and the seek bar's max becomes 1000, so progress
        // counts milliseconds.
        return text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + "/"
                + text(screen, R.id.time_total) + " seek " + seekBar.getMax()
                + (seekBar.isEnabled() ? "" : " off")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]");
    }

    @Test
    public void opensWithTheTrackListAndIdleControls() throws Exception {
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        assertEquals("Mixes", screen.getSupportActionBar().getTitle());
        assertEquals(asList("Warm Up - A bundled track", "Second Set - Another bundled track",
                "Remote Mix - A track on the media host", "Live Radio - The live stream"), rows(screen));
        assertEquals("No track selected 0:00/0:00 seek 100 off [play]", controls(screen));
    }

    @Test
    public void aTappedRowOrTheAutoPlayTrackPlaysAndTheScreenFollows() throws Exception {
        // AutoPlayTrack 1 starts the second track as the screen opens; open has already run the
        // service, so it is playing.
        Audioplayer_1581836241_04efe125a5 screen = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Second Set", service.getCurrentItem().title);
        assertEquals("Second Set 0:00/0:01 seek 1000 [pause]", controls(screen));
        assertEquals("*\u25B6 Second Set - Another bundled track", rows(screen).get(1));

        // The first row becomes current: it gains the star and play mark, and the second row loses
        // both.
        row(screen, 0).performClick();
        run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Warm Up 0:00/0:01 seek 1000 [pause]", controls(screen));
        assertEquals(asList("*\u25B6 Warm Up - A bundled track", "Second Set - Another bundled track"),
                rows(screen).subList(0, 2));
    }

    @Test
    public void controlsDriveTheServiceOrOnlyTheSelectionWithoutOne() throws Exception {
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        row(screen, 0).performClick();
        run();
        screen.findViewById(R.id.pause).performClick();
        run();
        assertEquals("Warm Up 0:00/0:01 seek 1000 [play]", controls(screen));
        assertEquals("*\u2016 Warm Up - A bundled track", rows(screen).get(0));
        // Play and next are clicked before a single run(), so both commands are delivered in
        // order, and only the final state is checked.
        screen.findViewById(R.id.play).performClick();
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Second Set 0:00/0:01 seek 1000 [pause]", controls(screen));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Warm Up", text(screen, R.id.track_title));

        // A drag seeks the service, whose position broadcast moves the seek bar.
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag by the user would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        run();
        assertEquals(500, service.getPosition());
        assertEquals(500, seekBar.getProgress());

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop the title is empty, hence the leading space, while the total from the last
        // track stays at 0:01.
        assertEquals(" 0:00/0:01 seek 1000 [play]", controls(screen));

        // A screen without the service only moves its own selection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        screen = open(null);
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        run();
        // Two nexts and a prev leave the first row current but without a play mark, since nothing
        // plays, and no start intent for the service is left.
        assertEquals("*Warm Up - A bundled track", rows(screen).get(0));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shuffleAndRepeatToastAndTheNextScreenReadsThem() throws Exception {
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        List<String> toasts = new ArrayList<>();
        // Repeat cycles through current track, all tracks and off, then back to current track,
        // while shuffle toggles. The sequence ends on repeat-current, hence the repeat-one
        // drawable.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat,
                R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            screen.findViewById(id).performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Shuffle is on", "Repeating the current track", "Repeating all tracks",
                "Repeat is off", "Shuffle is off", "Repeating the current track"), toasts);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The submenus set the modes without a toast.
        int shown = ShadowToast.shownToastCount();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(shown, ShadowToast.shownToastCount());
        // The modes are read from the service and its playlist, where the next screen finds them.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Audioplayer_1581836241_04efe125a5 next = open(null);
        // The menu is filled by onCreateOptionsMenu and then onPrepareOptionsMenu, the framework's
        // order, so the checked states set while preparing are visible.
        MenuBuilder menu = new MenuBuilder(next);
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Builds a row's context menu as a long press does and picks the item of the group. */
    private static MenuItem contextItem(Audioplayer_1581836241_04efe125a5 screen, int row, int group) {
        // createContextMenu on the row view has the row and its registered listener fill the menu,
        // as a long press does. The tests use group 3 for the alarm sound, 4 for sharing and 6 for
        // track info. The first item in the group is returned, and a missing group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        row(screen, 2).performClick();
        run();
        // Sharing from the menu names the playing remote track and adds its address; the context
        // item on the bundled first row gives only the title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I'm listening to Remote Mix http://media.example.com/music/remote.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(contextItem(screen, 0, 4));
        assertEquals("I'm listening to Warm Up",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Waits for the running lookup; returns the info dialog's shown texts, one a line. The host
     * differs from a device in two ways: removeDialog forgets a dialog without dismissing it, and
     * showDialog prepares only a newly created dialog; so dialogs are looked up by id here, and
     * the info dialog is dropped before each lookup.
     */
    private static String lookUp(Audioplayer_1581836241_04efe125a5 screen, int row) throws Exception {
        // Id 2 is the info dialog and id 3 the progress dialog.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(screen, row, 6));
        assertEquals("Getting track info\u2026", shadowOf((ProgressDialog) shadowOf(screen).getDialogById(3)).getMessage());
        // get waits up to 10 s for the background lookup; idling then delivers its result on the
        // main thread, which removes the progress dialog and shows the info dialog.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = info.findViewById(id);
            // Only visible views are kept, so hidden fields are left out, while a visible empty
            // one still adds an empty line.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndCanBeCancelled() throws Exception {
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        // The bundled first row gives its tags. The live stream adds the status lines of the
        // shoutcast view, and its empty artist shows as an empty line.
        assertEquals("Bundled 1\nDJ Bad Liar\nSets\n2020\nA bundled track\n", lookUp(screen, 0));
        assertEquals("Live Radio\n\nNight Drive\nStream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps\nThe live stream\n", lookUp(screen, 3));

        // Cancelling the progress dialog cancels the lookup (held till then), which shows nothing.
        List<Runnable> held = new ArrayList<>();
        // The executor now holds the background job instead of running it, so the lookup is still
        // pending when its progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        TrackInfoLoader<?, ?> task = screen.trackInfoTask;
        shadowOf(screen).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // The held job runs only after cancellation; a cancelled AsyncTask's result is not
        // delivered, so neither dialog exists afterwards.
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /** What the system settings screen records. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, the mode that the
        // write-settings check reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsTheAlarmSoundOnceBothPermissionsAreGrantedButNotALiveStream() throws Exception {
        // MODE_ERRORED makes the screen ask for the settings permission first; mounted storage
        // lets the later storage check pass.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1581836241_04efe125a5 screen = open(null);
        screen.onContextItemSelected(contextItem(screen, 0, 3));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow this app to modify system settings to set the sound",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.galvotor.djbadliar", settings.intent.getDataString());
        // The mode is switched before the result is delivered, so the screen finds the permission
        // granted and goes on to request storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // peek leaves the SetRingtoneService intent queued, so run() still starts it. The default
        // alarm is null before that run and set only after it.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals("track1.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // The live stream row is refused with a toast. With storage removed, the second row is
        // refused too, and no service is started for either.
        screen.onContextItemSelected(contextItem(screen, 3, 3));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(contextItem(screen, 1, 3));
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
