/*
 * A Runnable that closes the player's get-info dialog and then shows a long toast saying track
 * info could not be fetched.
 */
package com.galvotor.djbadliar;

import android.widget.Toast;

final class Audioplayer_1586416912_4d5acdd6ab_LookupErrorRunnable implements Runnable
{
    final Audioplayer_1586416912_4d5acdd6ab player;

    Audioplayer_1586416912_4d5acdd6ab_LookupErrorRunnable(Audioplayer_1586416912_4d5acdd6ab audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        // The get-info dialog is removed before the toast appears, so the error does not show
        // while that dialog is still open.
        this.player.removeDialog(Audioplayer_1586416912_4d5acdd6ab.GET_INFO_DIALOG_ID);
        // This must run on a thread with a Looper.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
