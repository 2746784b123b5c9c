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
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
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
        // A frame passes, so the list lays out its changed rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        shadowOf(Looper.getMainLooper()).idle();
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
}
