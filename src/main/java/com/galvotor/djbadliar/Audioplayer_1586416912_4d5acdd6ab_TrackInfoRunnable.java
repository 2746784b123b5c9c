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
        Audioplayer_1586416912_4d5acdd6ab audioplayer = this.player;
        audioplayer.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.refreshTrackInfoView();
        this.player.trackInfoTitle = this.item.title;
        String str = "";
        this.player.trackInfoArtist = str;
        this.player.trackInfoAlbum = str;
        this.player.trackInfoYear = str;
        this.player.trackInfoShoutcast = str;
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
