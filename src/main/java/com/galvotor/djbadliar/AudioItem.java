/*
 * Parcelable value for one playlist track, passed between the screens and the service. Two items
 * count as the same track when both uri and title agree, which matches and isSame decide; a null
 * uri never matches. writeToParcel and CREATOR must keep the same field order, and type travels as
 * its enum name.
 */
package com.galvotor.djbadliar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Any text field may be null or empty.
 */
public class AudioItem implements Parcelable {
    /**
     * Its null uri makes matches return false for every argument.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** File name under the playlist's asset folder, or the track's URL. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * Must be set before writeToParcel, which calls type.name().
     */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" sentinel; it matches no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track fetched from a server: a remote file, a live stream or a playlist. */
    public boolean isRemote() {
        // Every type other than ASSET counts, so a new TrackType is remote unless it is ASSET.
        return type != TrackType.ASSET;
    }

    /** True when the URI is a web address that means something to the one it is shared with. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same URI and title. */
    public boolean matches(AudioItem other) {
        // A null uri never matches, not even another null uri; a null title matches only a null
        // title.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** Null-safe {@link #matches}: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls, and one object passed twice, before matches is asked.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by name and read back with valueOf; this order and the order CREATOR reads in
        // must agree.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order written: uri, title, description, then album, artist, year and
            // type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that is not a TrackType constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
