/*
 * Holds only the owner, which run uses both as the dialog host and as the Context for the toast.
 */
package com.galvotor.djbadliar;

import android.widget.Toast;

/**
 * Closes the DIALOG_GETTING_TRACK_INFO dialog and reports the failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1581836241_04efe125a5 owner;

    TrackInfoErrorRunnable(final Audioplayer_1581836241_04efe125a5 audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1581836241_04efe125a5.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
