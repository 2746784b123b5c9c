package com.galvotor.djbadliar;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1581836241_04efe125a5 owner;

    TrackInfoErrorRunnable(final Audioplayer_1581836241_04efe125a5 audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
