/*
 * A plain mutable holder for three tag strings, with no behaviour of its own.
 */
package com.galvotor.djbadliar;

/**
 * Tags of a track as the {@link TrackInfoListener} helpers read them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
