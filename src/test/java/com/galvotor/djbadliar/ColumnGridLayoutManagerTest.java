/*
 * Checks how ColumnGridLayoutManager picks its span count. Each test sets a screen through
 * Robolectric qualifiers, then lays out a RecyclerView of fixed width in a fresh activity. It
 * reads the span count once the main looper has run the layout.
 */
package com.galvotor.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView of the given width and returns the span count it ends with. */
    private static int spanCountForWidth(int width) {
        // A new activity per call, so each width is measured from a clean layout with the
        // constructor's requested count of 3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 400));
        // Runs the pending layout pass; without it the span count read below would not reflect the
        // given width.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    // Screen width 360dp at xxhdpi is 1080 px: a 1600 px list with 3 wanted columns gets 4.
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void portraitPicksTheCountClosestToTheScreenColumnWidth() {
        // Pins the screen width the expectation depends on, so a qualifier change fails here
        // rather than as a puzzling span count.
        assertEquals(1080, DisplayUtils.getScreenWidth(RuntimeEnvironment.getApplication()));
        assertEquals(4, spanCountForWidth(1600));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void landscapeKeepsTheRequestedCount() {
        // The same 1600 px list as the portrait case, so the requested 3 staying shows the width
        // alone does not change the count here.
        assertEquals(3, spanCountForWidth(1600));
    }
}
