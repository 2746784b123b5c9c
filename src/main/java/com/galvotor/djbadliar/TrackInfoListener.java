package com.galvotor.djbadliar;

/**
 * Receives the tags of a track. Only the small helper classes TrackInfoShowListener and
 * Audioplayer_1586416912_4d5acdd6ab_TrackInfoCallback implement it; nothing creates those.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags, or null when there are none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
