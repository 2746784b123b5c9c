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
     * the view is refreshed before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1586416912_4d5acdd6ab audioplayer = this.player;
        audioplayer.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        String str = "";
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = str;
            this.player.trackInfoAlbum = str;
            this.player.trackInfoYear = str;
        }
        this.player.trackInfoShoutcast = str;
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.refreshTrackInfoView();
        this.player.showDialog(2);
    }
}
