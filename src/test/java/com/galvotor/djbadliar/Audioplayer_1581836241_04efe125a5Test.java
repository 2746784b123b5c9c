package com.galvotor.djbadliar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

/** Issue 7, screen A1 (fixed playlist): jobs J1-J7 through the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audioplayer_1581836241_04efe125a5Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MediaHost host;
    private AudioService service;

    @Before
    public void startHost() throws Exception {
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
        ActivityController<Audioplayer_1581836241_04efe125a5> screen = Robolectric.buildActivity(
                Audioplayer_1581836241_04efe125a5.class, intent).setup();
        opened.add(screen);
        run();
        return screen.get();
    }

    /** Runs the started services and what they posted. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ScreenHost.runStartedServices(app, service);
    }

    private static String text(Audioplayer_1581836241_04efe125a5 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows as shown: title (with the play-state mark of the current one) - description. */
    private static List<String> rows(Audioplayer_1581836241_04efe125a5 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private static String controls(Audioplayer_1581836241_04efe125a5 screen) {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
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
        Audioplayer_1581836241_04efe125a5 screen = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Second Set", service.getCurrentItem().title);
        assertEquals("Second Set 0:00/0:01 seek 1000 [pause]", controls(screen));
        assertEquals("\u25B6 Second Set - Another bundled track", rows(screen).get(1));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Warm Up 0:00/0:01 seek 1000 [pause]", controls(screen));
        assertEquals(asList("\u25B6 Warm Up - A bundled track", "Second Set - Another bundled track"),
                rows(screen).subList(0, 2));
    }
}
