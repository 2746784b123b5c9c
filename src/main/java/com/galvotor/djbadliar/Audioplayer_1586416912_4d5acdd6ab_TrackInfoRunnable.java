/*
 * A Runnable that closes the player's get-info dialog and clears its track info. It fills title
 * and description from the captured item, leaving artist, album, year and shoutcast empty, then
 * marks track info as showing and opens the track-info dialog.
 */
package com.galvotor.djbadliar;

final class Audioplayer_1586416912_4d5acdd6ab_TrackInfoRunnable implements Runnable
{
    final Audioplayer_1586416912_4d5acdd6ab player;
    final AudioItem item;

    Audioplayer_1586416912_4d5acdd6ab_TrackInfoRunnable(Audioplayer_1586416912_4d5acdd6ab audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1586416912_4d5acdd6ab.GET_INFO_DIALOG_ID);
        this.player.clearTrackInfo();
        // The view is refreshed right after clearTrackInfo and before any of the new field values
        // are assigned.
        this.player.refreshTrackInfoView();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // Called after all six fields are set, so it sees the item's title and description with
        // the blank values.
        this.player.updateTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1586416912_4d5acdd6ab.TRACK_INFO_DIALOG_ID);
    }
}
