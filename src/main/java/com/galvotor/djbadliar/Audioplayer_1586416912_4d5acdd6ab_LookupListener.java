/*
 * A TrackLookup.Listener that passes a successful result, with the item captured at construction,
 * to player.showTrackInfo, and on certain error codes stores the raw response in
 * player.lastBadHtml.
 */
package com.galvotor.djbadliar;

final class Audioplayer_1586416912_4d5acdd6ab_LookupListener implements TrackLookup.Listener
{
    final Audioplayer_1586416912_4d5acdd6ab player;
    final AudioItem item;

    Audioplayer_1586416912_4d5acdd6ab_LookupListener(Audioplayer_1586416912_4d5acdd6ab audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        this.player.showTrackInfo(this.item, lookupResult);
    }

    @Override
    public final void onError(String html, int code) {
        // keep the response of failed lookups
        if (code == -3 || code == -1) {
            this.player.lastBadHtml = html;
        }
    }
}
