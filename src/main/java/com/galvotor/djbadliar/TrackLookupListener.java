/*
 * Sends a lookup result for its item to owner.showTrackInfo and keeps the HTML from some errors on
 * the owner.
 */
package com.galvotor.djbadliar;

final class TrackLookupListener implements TrackLookup.Listener {
    final Audioplayer_1581836241_04efe125a5 owner;
    final AudioItem item;

    TrackLookupListener(final Audioplayer_1581836241_04efe125a5 audioplayer, final AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final LookupResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, final int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored, and
        // nothing is shown from here.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
