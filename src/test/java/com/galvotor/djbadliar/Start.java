/*
 * Starts the media host, registers the device and binds the audio service once, then handles every
 * activity the package manager resolves for a main launcher intent of this package. For each
 * activity it builds the screen, runs the started services against that audio service, drains the
 * main looper and passes the screen to show, which prints the rows and writes a picture. The
 * try-with-resources closes the host after the last screen, even when one of them throws.
 */
package com.galvotor.djbadliar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import mediahost.MediaHost;

/**
 * The start example: opens each launcher screen of the manifest under Robolectric, the Android
 * host, with the media host serving the remote tracks, prints what the screen shows and saves a
 * picture of it as target/SCREEN.png. Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (MediaHost host = ScreenHost.startMediaHost(app)) {
            ScreenHost.registerDevice(app);
            AudioService audioService = ScreenHost.bindAudioService(app);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = info.activityInfo.name;
                // setup() takes the activity through create, start, postCreate, resume and
                // visible, so its views are attached and laid out before show measures the decor
                // view.
                AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                        Class.forName(name).asSubclass(Activity.class),
                        new Intent(launcher).setClassName(app, name)).setup().get();
                ScreenHost.runStartedServices(app, audioService);
                // Idling after the services have run lets anything they left on the main looper be
                // processed before show reads the views.
                shadowOf(Looper.getMainLooper()).idle();
                show(screen);
            }
        }
    }

    private static void show(AppCompatActivity screen) throws Exception {
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        RecyclerView tracks = screen.findViewById(R.id.recycler);
        // A RecyclerView's children are only the rows currently laid out, not every adapter item,
        // so a long list prints just the rows that fit.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View row = tracks.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("  [" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "] "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText());
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Under the class's NATIVE graphics mode,
        // draw renders real pixels into it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory and is named after the activity class, so
        // each run overwrites the previous picture of that screen.
        String file = "target/" + screen.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100 for this format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }
}
