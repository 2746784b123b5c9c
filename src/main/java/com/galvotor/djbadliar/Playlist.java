/*
 * Keeps a playlist's tracks and metadata with a current index that the navigation methods keep at
 * -1 or at a valid position. PlaylistExpander builds a Playlist from a screen's resource arrays
 * and fetches M3U entries over HTTP. PlaylistFile writes the playlist as a timestamp header line
 * plus one JSON line and reads it back in two calls, header first, so a caller can judge its age
 * before parsing tracks. Both nested classes expose volatile state, so the main thread can watch
 * or cancel work running on another thread.
 */
package com.galvotor.djbadliar;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, built by {@link PlaylistExpander} and saved
 * and read back by {@link PlaylistFile}.
 */
public class Playlist {

    /** Repeat cycles OFF, ONE_TRACK, ALL_TRACKS. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SHUFFLE means the list was put in random order by {@link #shuffle()}. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** When the playlist's tracks are read again; the players refresh theirs themselves. */
    public enum UpdateMode { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum ChangeReason { MANUAL, COMPLETED }

    /** Fixed per player screen; two copies of the same playlist have the same id. */
    public String id;
    public String title;
    public String description;
    public String category;
    public String imageUrl;
    public String artist;
    public String options;
    /** Asset sub-folder of the bundled tracks; null or empty means the assets root. */
    public String folder;
    /**
     * The repeat mode, shuffle mode and player state are not written by toJson, so a playlist read
     * back from a file always has these defaults.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * When the tracks were read from their sources (ms). The playlist file keeps it, so a file
     * saved again after loading still ages from its expansion.
     */
    long timestamp;

    /**
     * Private: only the nested builder and file reader add tracks, and nothing removes them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** -1 or a valid index. */
    private int currentIndex = -1;

    /**
     * True when any of the track types is a playlist, which only the playlist manager can expand.
     * The files array is not needed for that: the type says it.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            // Any single PLAYLIST entry is enough; the scan stops at the first one.
            if (TrackType.parse(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Same playlist: the same id, whatever its tracks. False for null. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on three tracks sets -1, and so does
        // setCurrentIndex(-7).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // Also true for -1 when there is no current track.
        return index == currentIndex;
    }

    /** Null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item that {@link AudioItem#matches} the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate tracks only the earliest index is found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always yields -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    /** Puts the tracks in a new random order each time; the current track stays current. */
    public void shuffle() {
        // The current item is captured before the shuffle because its index changes. With no
        // current track, indexOf(null) finds nothing and the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = items.indexOf(current);
    }

    /** The same object, or the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared pairwise by position, so the same tracks in a different order give false.
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves back one track. From the first track, ALL_TRACKS goes to the last one; otherwise the
     * first track stays current. Returns the new current item, null when there is none.
     */
    public AudioItem previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
        return getCurrentItem();
    }

    /**
     * Moves on one track. A track that came to its end under ONE_TRACK stays current. After the
     * last track ALL_TRACKS starts over; otherwise there is no next track: null is returned and
     * the current index stays. Returns the new current item.
     */
    public AudioItem next(ChangeReason reason) {
        // Only a COMPLETED change repeats the track; a MANUAL next under ONE_TRACK moves on as
        // usual. The -1 check lets a playlist with no current track start at 0.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == ChangeReason.COMPLETED && currentIndex != -1) {
            return getCurrentItem();
        }
        // From -1 this moves to 0. At index 2 of three tracks with OFF, the test 3 < 3 fails, null
        // is returned and the index stays 2. An empty list always returns null.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return null;
        }
        return getCurrentItem();
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // The type is stored by its constant name, so a renamed TrackType constant can no
            // longer be read back from a saved file.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        // org.json drops a key whose value is null, and fromJson's optString(name, null) turns the
        // missing key back into null, so null fields survive a round trip.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("category", category).put("imageUrl", imageUrl).put("artist", artist)
                .put("options", options).put("folder", folder).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback returns null for a missing key, as toJson leaves it for a
        // null field.
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.artist = json.optString("artist", null);
        playlist.options = json.optString("options", null);
        playlist.folder = json.optString("folder", null);
        // The tracks array is required: a file without it throws JSONException, which readPlaylist
        // turns into an IOException and an ERROR state.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("type")));
            // These three fields are not constructor arguments, so they are set after the item is
            // built.
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * A playlist file in the app's files: one header line, {"timestamp":ms}, then the playlist as
     * one line of JSON. It is read in two steps, so a stale file's tracks are never read:
     * {@link #readHeader} sets {@link #timestamp}, then {@link #readPlaylist} reads the rest.
     */
    public static class PlaylistFile {

        /**
         * DONE follows each completed step. ERROR follows any failure. CANCELLED is set only by
         * the owner.
         */
        public enum FileState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /** Written by the main thread to cancel, read by the worker thread. */
        public volatile FileState state = FileState.IDLE;
        /** The playlist's {@link Playlist#timestamp}, as the header holds it. */
        public long timestamp;

        /**
         * Null for a reader. write() needs a non-null playlist.
         */
        private final Playlist playlist;
        /**
         * Set by readHeader and reused by readPlaylist, so readHeader must come first on the same
         * instance.
         */
        private String filename;

        /** For reading. */
        public PlaylistFile() {
            this(null);
        }

        /** For writing the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            try {
                // For example, the header {"timestamp":12345} sets timestamp to 12345. A header
                // without that key throws JSONException, which becomes an IOException.
                timestamp = new JSONObject(readLine(context, 1)).getLong("timestamp");
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            // This goes through setState, so a cancel that arrived while reading is kept.
            setState(FileState.DONE);
        }

        /** Reads the tracks of the file whose header was read. */
        public Playlist readPlaylist(Context context) throws IOException {
            Playlist result;
            try {
                result = fromJson(new JSONObject(readLine(context, 2)));
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            // The timestamp is copied from the header, so a playlist saved again keeps the age of
            // its original expansion rather than the time of this read.
            result.timestamp = timestamp;
            setState(FileState.DONE);
            return result;
        }

        public void write(Context context, String filename) throws IOException {
            setState(FileState.WRITING);
            // MODE_PRIVATE replaces any earlier file with the same name, and try-with-resources
            // closes the writer even when writing fails.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(new JSONObject().put("timestamp", playlist.timestamp) + "\n" + playlist.toJson() + "\n");
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            setState(FileState.DONE);
        }

        /** Returns line number {@code line} (1 = the header) of the file. */
        private String readLine(Context context, int line) throws IOException {
            setState(FileState.READING);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String text = null;
                for (int i = 0; i < line; i++) {
                    text = reader.readLine();
                }
                if (text == null) {
                    throw new EOFException(filename);
                }
                return text;
            }
        }

        /** Marks the file failed; returns the exception to throw, a JSON error wrapped. */
        private IOException failed(Exception e) {
            // ERROR is assigned directly, not through setState, so it replaces any earlier state.
            state = FileState.ERROR;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /** A cancel from the main thread is never overwritten. */
        private void setState(FileState next) {
            // Every step's state change passes through here, which is what lets a main-thread
            // cancel stand once it is set.
            if (state != FileState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays of a player screen. A playlist entry is fetched as
     * M3U from its URL and replaced by its tracks; every other entry stays as it is. Without a
     * playlist entry, build() does no network work and may run on the UI thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String category;
        public String imageUrl;
        public String artist;
        public String options;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The player screen's class name. */
        public String className;

        /**
         * Empty by default, so build() without addTracks loops zero times and returns only the
         * shell.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /** Set from the main thread by cancel() and onDestroy, read by the building thread. */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        /**
         * Volatile, so cancel() on another thread sees the connection that fetch is currently
         * using.
         */
        private volatile HttpURLConnection connection;

        /** For a screen; the context is not kept, addTracks takes its own. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Takes the tracks from the screen's four resource arrays (files first, types last). */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * The arrays are kept as given and indexed together by track position. The titles,
         * descriptions and types arrays must each be at least as long as files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the playlist, or null when a playlist entry could not be fetched or the build was
         * cancelled. Without tracks it returns the shell: the playlist's id and modes.
         */
        public Playlist build() {
            // Set before any work, so isRunning and isStarted change as soon as build is entered.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.category = category;
                playlist.imageUrl = imageUrl;
                playlist.artist = artist;
                playlist.options = options;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Stamped when the build starts, before any fetch, so the playlist's age includes
                // the time spent fetching.
                playlist.timestamp = System.currentTimeMillis();
                // Cancellation is checked between entries; a fetch already running is stopped by
                // cancel() disconnecting it.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(trackTypes[i]);
                    if (type == TrackType.PLAYLIST) {
                        // A playlist entry's tracks are inserted at its position, and the entry's
                        // own description is not used.
                        playlist.items.addAll(fetch(files[i], titles[i]));
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel at any point discards even a finished list.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                // finished stays true after success, failure or cancel, so isStarted is false from
                // then on.
                finished = true;
            }
        }

        /**
         * Reads the M3U playlist at url: every line that is not blank or a # comment is a track,
         * relative to the playlist's URL; an "#EXTINF:seconds,Title" line titles the next one.
         * The tracks are described by the playlist entry's title.
         */
        private List<AudioItem> fetch(String url, String playlistTitle) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            URL base = new URL(url);
            // Kept in the field so cancel() can disconnect it from another thread.
            connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String trackTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For example, "#EXTINF:123,Artist - Song" gives "Artist - Song". A line
                        // with no comma gives indexOf -1 and substring(0), so the title becomes
                        // the whole "#EXTINF:123" line.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(new AudioItem(new URL(base, line).toString(), trackTitle, playlistTitle, TrackType.REMOTE));
                        // Cleared so that one EXTINF titles only the next track.
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }

        /** May be called from another thread; a fetch in progress is broken off. */
        public void cancel() {
            cancelled = true;
            // Copied to a local first, because the field can change between the null check and the
            // disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while build() runs. */
        public boolean isRunning() {
            return running;
        }

        /** True from creation until build() begins: started, not yet running. */
        public boolean isStarted() {
            // False while build() runs and after it ends, so an expander never counts as started
            // twice.
            return !running && !finished;
        }
    }
}
