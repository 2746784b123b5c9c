/*
 * An IntentService that loads, expands and saves a playlist held in a static "current playlist"
 * slot, doing the work on its worker thread. Each outcome is reported as a local broadcast, and
 * each step's status is written to SharedPreferences so other components can poll it through
 * readStatus and the isXxx helpers. LOAD reads a file header, rejects files that are too old,
 * reads the playlist and makes it current. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, makes it current and can save it. SAVE writes
 * the current playlist. CANCEL is acted on in onStartCommand on the main thread, reaching running
 * work through the volatile storage, expander and cancelled fields.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581836995_7049597271_PlaylistManager extends IntentService {

    /**
     * Together with CLASS_NAME this also names the SharedPreferences file used by persistStatus
     * and readStatus, so changing it makes previously persisted status unreadable.
     */
    private static final String PACKAGE_NAME = "com.galvotor.djbadliar.Audioplayer_1581836995_7049597271";
    private static final String CLASS_NAME = "PlaylistManager";
    /**
     * Actions and broadcasts look like PACKAGE_NAME + ".PlaylistManager.action.LOAD", while extras
     * look like "com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", so senders and receivers
     * must pair each key with the matching prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + CLASS_NAME + ".";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.galvotor.djbadliar." + CLASS_NAME + ".";
    /**
     * Static, so it outlives the service instance between intents; EXPAND and SAVE read it, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These are volatile because handleCancel and onDestroy run on the main thread while
     * onHandleIntent uses the same objects on the worker thread.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * broadcastError copies this into the STATUS extra, so setStatus must be called before any
     * error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581836995_7049597271_PlaylistManager() {
        super("Audioplayer_1581836995_7049597271_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write started while status is SAVING is left to finish; other reads or writes still in
        // progress are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isReading() || storage.isWriting())) {
                storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would only see CANCEL after the running job
            // finishes; stopSelf then ends the service once the queue drains.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                handleCancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Persisted before any I/O so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    // we have received no filename, so cannot go on with loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send broadcast: playlist could not be loaded
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any of three sources wins over a loaded playlist, so a
                    // playlist read just before CANCEL is discarded and not made current.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send broadcast: caller has cancelled
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // send broadcast: successfully loaded playlist
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist; status is already FRESH from
                        // loadPlaylist.
                        setCurrentPlaylist(playlist);
                        intentBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        intentBroadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    } else {
                        // send broadcast: playlist could not be loaded
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the read failed without throwing.
                        intentBroadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        intentBroadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistUnexpanded = getCurrentPlaylist();
                Playlist playlistExpanded = null;
                String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                // Every final local is still assigned so the compiler accepts it; the error
                // broadcast then carries neither filename nor playlist id.
                if (playlistUnexpanded == null) {
                    playlistId = null;
                    filesResId = 0;
                    titlesResId = 0;
                    descriptionsResId = 0;
                    trackTypesResId = 0;
                    filename = null;
                    saveAfterExpanding = false;
                    // no playlist given to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send error broadcast: expanding playlist
                    broadcastError(filename, playlistId);
                } else {
                    playlistId = playlistUnexpanded.id;
                    // All four resource ids default to 0 and are passed straight to
                    // getStringArray, so callers must supply valid array ids.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename))
                                         && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // caller has cancelled expanding playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send error broadcast: expanding playlist
                        broadcastError(null, playlistUnexpanded.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read and tracks added, so
                            // handleCancel or onDestroy can cancel the build while it runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlistUnexpanded.id,
                                    playlistUnexpanded.title
                            );
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Id and title go in through the constructor; the remaining metadata
                            // is copied here so the expanded playlist keeps it.
                            expander.description = playlistUnexpanded.description;
                            expander.imageUrl = playlistUnexpanded.imageUrl;
                            expander.artist = playlistUnexpanded.artist;
                            expander.category = playlistUnexpanded.category;
                            playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Returns early so a cancelled build sends only the CANCELLED_EXPANDING
                    // broadcast, with no success or ERROR_EXPANDING broadcast after it.
                    if ((expander != null) && expander.isCancelled()) {
                        // caller has cancelled expanding playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send error broadcast: expanding playlist
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlistExpanded != null) {
                        // AudioService is told about the expansion before the playlist becomes
                        // current and the broadcast is sent. An optional save afterwards moves
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlistExpanded);
                        // send broadcast: successfully expanded playlist
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlistExpanded);
                        intentBroadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistExpanded.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send error broadcast: expanding playlist
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and the file is fresh enough. A cancelled
     * read, or one that fails without throwing, leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in the field so handleCancel can mark this read cancelled while it runs.
        storage = new Playlist.PlaylistFile();
        try {
            // Taken before the header is read, so the time spent reading does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            storage.readHeader(this, filename);
            if ((storage.isCancelled()) || (storage.hasError())) {
                // loading the playlist file was cancelled or has failed
            } else {
                // Example: with the one-day default of 86400000 ms, a file stamped two days ago is
                // STALE. A timestamp in the future gives a negative age and is also STALE. A
                // maxAge of 0 or less loads any age.
                final long ageMillisecs = now - storage.timestamp;
                if (maxAgeMillisecs > 0L
                    && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
                {
                    // file exists, but is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set and AudioService is notified after readPlaylist returns,
                    // whatever result it gives.
                    result = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(result);
                }
            }
        } catch (FileNotFoundException ignore) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage lets onDestroy see the write in progress; it leaves that write
            // alone because status is SAVING.
            storage = new Playlist.PlaylistFile(playlist);
            try {
                storage.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                // send broadcast: playlist saved
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and for a write that threw IOException.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // send error broadcast: saving playlist
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the persisted copy are updated together, so in-process readers and readStatus
     * callers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String tag, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(tag, newStatus.name());
                // commit writes synchronously, so a readStatus call right after setStatus returns
                // the new value.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was persisted. valueOf throws IllegalArgumentException if the
     * stored name is not a current enum constant, so renaming a constant breaks reading older
     * stored values.
     */
    static PlaylistStatus readStatus(ContextWrapper base) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = base.getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the two helpers below, this reads only the persisted status, so it reflects the last
     * setStatus call even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper base) {
        return (readStatus(base) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = readStatus(base);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called from onStartCommand on the main thread. The flag is checked after a load and before
     * an expansion; the storage and expander calls stop work already in progress.
     */
    private void handleCancel() {
        cancelled = true;
        if (storage != null) {
            storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
    }

    /**
     * Sets max age to 0, so the load never rejects a file as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_PREFIX + "action.LOAD",
            null, context, Audioplayer_1581836995_7049597271_PlaylistManager.class
        );
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            0L
        );
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * STATUS is always included; filename and playlist id are added only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}
