package com.galvotor.djbadliar;

final class Audioplayer_1586416912_4d5acdd6ab_TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1586416912_4d5acdd6ab player;
    final AudioItem item;

    Audioplayer_1586416912_4d5acdd6ab_TrackInfoCallback(Audioplayer_1586416912_4d5acdd6ab audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and year empty. Title and description always come from
     * the item, and shoutcast is always empty. The fields are filled before updateTrackInfoFields, and
     * the view is refreshed before showDialog(TRACK_INFO_DIALOG_ID).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(Audioplayer_1586416912_4d5acdd6ab.GET_INFO_DIALOG_ID);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.refreshTrackInfoView();
        this.player.showDialog(Audioplayer_1586416912_4d5acdd6ab.TRACK_INFO_DIALOG_ID);
    }
}
