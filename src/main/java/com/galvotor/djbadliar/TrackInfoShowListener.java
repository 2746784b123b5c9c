/*
 * Lookup callback that fills the owner's track-info fields from a TrackInfo and then shows the
 * dialog.
 */
package com.galvotor.djbadliar;

/**
 * Replaces the DIALOG_GETTING_TRACK_INFO dialog with DIALOG_TRACK_INFO, filling the track-info
 * fields from the lookup result.
 */
final class TrackInfoShowListener implements TrackInfoListener {
    final Audioplayer_1581836241_04efe125a5 owner;
    final AudioItem item;

    TrackInfoShowListener(final Audioplayer_1581836241_04efe125a5 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audioplayer_1581836241_04efe125a5.DIALOG_GETTING_TRACK_INFO);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Shoutcast is always blank here, and title and description always come from the item, not
        // from the lookup.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoFields();

        // Set before the refresh and before DIALOG_TRACK_INFO is shown.
        this.owner.showingTrackInfo = true;

        // Unlike ShowTrackInfoRunnable, this refresh runs after the fields are filled.
        this.owner.refreshTrackInfoView();

        this.owner.showDialog(Audioplayer_1581836241_04efe125a5.DIALOG_TRACK_INFO);
    }
}
