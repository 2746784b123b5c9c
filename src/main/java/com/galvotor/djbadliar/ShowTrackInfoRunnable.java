/*
 * Runnable bound to one owner and item; run swaps the progress dialog for the track-info dialog.
 */
package com.galvotor.djbadliar;

/**
 * Shows the DIALOG_TRACK_INFO dialog using only the item's title and description, with the other
 * fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1581836241_04efe125a5 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_1581836241_04efe125a5 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1581836241_04efe125a5.DIALOG_GETTING_TRACK_INFO);

        // The view is refreshed right after clearing and before the new fields are set.
        this.owner.clearTrackInfo();
        this.owner.refreshTrackInfoView();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Called only after all six fields are assigned; showingTrackInfo is set after this, just
        // before the dialog opens.
        this.owner.updateTrackInfoFields();

        this.owner.showingTrackInfo = true;

        this.owner.showDialog(Audioplayer_1581836241_04efe125a5.DIALOG_TRACK_INFO);
    }
}
