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

/**
 * A service that loads, expands and saves playlists in the background, keeps
 * its status in the shared preferences and broadcasts the results.
 */
public class Audioplayer_1586416912_4d5acdd6ab_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix() hands it
     * out, so changing it renames all of them at once.
     */
    private static final String ACTION_PREFIX = "com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.";

    /**
     * readStatus() opens this same file from outside the service, so the status stays readable
     * while no service instance exists.
     */
    private static final String PREFERENCES_NAME = "com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_STATUS = "com.galvotor.djbadliar.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.galvotor.djbadliar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galvotor.djbadliar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galvotor.djbadliar.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvotor.djbadliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors. The worker thread replaces it after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1586416912_4d5acdd6ab_PlaylistManager() {
        super(Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being written while the status is SAVING is not marked cancelled, so a running
        // save is left to finish; reads and other writes are cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if ((playlistBuilder != null)) {
            if (playlistBuilder.isStarted() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();

            // ===============================================================
            // Load the playlist from the file EXTRA_FILENAME.
            // ===============================================================

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written to the preferences first, so isBusyLoading() reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                // ---------------------------------
                // Get and verify the input filename
                // ---------------------------------
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files up to one day old are accepted. createLoadIntent()
                // sends 0 to accept any age.
                final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // =============================
                // Handle loading of a playlist:
                // =============================

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // -----------------------------------------------------------
                // Let loadPlaylist() determine if the file is recent enough
                // to be loaded
                // -----------------------------------------------------------
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                // ---------------------------------------------------------
                // Broadcast the result, unless cancelled
                // ---------------------------------------------------------
                if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled()))
                        || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                    // Cancellation wins over the result. A playlist loaded before the cancel is
                    // not made current, although loadPlaylist() may already have passed it to
                    // AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (loaded == null) {
                    // Broadcast that no playlist was loaded

                    Intent updates = new Intent();
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the file failed to open without an
                    // exception.
                    updates.setAction(BROADCAST_NOT_LOADED);
                    updates.addCategory(Intent.CATEGORY_DEFAULT);

                    updates.putExtra(EXTRA_STATUS, status.name());
                    updates.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(updates);
                } else {
                    // Broadcast successful loading of a playlist

                    Intent updates = new Intent();
                    updates.setAction(BROADCAST_LOADED);
                    updates.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist becomes current before the broadcast, so receivers calling
                    // getCurrentPlaylist() already see it.
                    currentPlaylist = loaded;

                    updates.putExtra(EXTRA_FILENAME, filename);
                    updates.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                    localBroadcastManager.sendBroadcast(updates);
                }
            } else {
                // ======================================
                // Handle expansion of a loaded playlist:
                // ======================================
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // A local copy, so a concurrent setCurrentPlaylist() cannot swap the playlist
                    // in the middle of the expansion.
                    Playlist current = currentPlaylist;

                    if (current == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);

                        return;
                    }

                    String playlistId = current.id;

                    // All four array IDs are needed; with the default 0, getStringArray() throws
                    // Resources.NotFoundException.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still sets this flag when saving is requested;
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (workIntent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist expanded = null;

                    // =====================================
                    // Try to expand the current playlist.
                    // =====================================

                    // ---------------------------------------------------------
                    // Unless the caller already cancelled
                    // ---------------------------------------------------------

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {

                            // Stored in the field before any work starts, so a CANCEL in
                            // onStartCommand() or onDestroy() can stop it from the main thread.
                            this.playlistBuilder = new Playlist.PlaylistExpander(current.id,
                                    current.title);

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the description, image, category and
                            // options of the current one.
                            playlistBuilder.description = current.description;

                            playlistBuilder.imageUrl = current.imageUrl;

                            playlistBuilder.category = current.category;
                            playlistBuilder.options = current.options;

                            expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // ---------------------------------------------------------
                    // Unless the caller or we cancel while expanding
                    // ---------------------------------------------------------
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        // A build that was cancelled part way is discarded even if build()
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        // ---------------------------------------------------------
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expanded playlist

                        AudioService.playlistExpanded(expanded);

                        // ---------------------------------------------------
                        // Broadcast successful expansion of the playlist.
                        // ---------------------------------------------------
                        Intent updates = new Intent();
                        updates.setAction(BROADCAST_EXPANDED);
                        updates.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one before the broadcast.
                        currentPlaylist = expanded;

                        updates.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        localBroadcastManager.sendBroadcast(updates);

                        // The save runs in the same worker call, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and a SAVED broadcast follows
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // ================================
                    // Handle requests to save the
                    // current playlist
                    // ================================
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);

                        String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                        // Saves whatever playlist is current at this moment; with none,
                        // savePlaylist() reports ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // No statement needed - this was in reply to the start command.
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the playlist from the given file, unless the file is older than
     * the given maximum age.
     *
     * @param fileName      The name of the file to load.
     * @param maxAgeMillis  The maximum accepted age of the file. 0 or less
     *                      accepts a file of any age.
     * @return The loaded playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before opening, so a cancel from the main thread can mark it while
        // it is being read.
        playlistFile = new Playlist.PlaylistFile();

        try {
            // Remember the time before opening the file, to determine its age
            long now = System.currentTimeMillis();
            playlistFile.readHeader(this, fileName);

            // Stop if cancelled or failed
            if (playlistFile.isCancelled() || (playlistFile.hasError())) {
                return null;
            }

            // For example, now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms. With
            // the 24-hour default that is fresh. A timestamp in the future gives a negative age,
            // which also counts as stale when maxAgeMillis > 0.
            long ageMillis = (now - playlistFile.timestamp);
            // The file is too old
            if (((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))) {
                // A stale file is not read, and null is returned.
                setStatus(PlaylistStatus.STALE);
            } else {
                // Load the recent playlist from the file
                playlist = playlistFile.readPlaylist(this);
                // FRESH is set only after readPlaylist() returns without an exception.
                setStatus(PlaylistStatus.FRESH);

                AudioService.playlistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            // This catch comes before the IOException catch because FileNotFoundException is its
            // subclass. That way a missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written for a null playlist or a null or empty filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field, so onDestroy() can see it; onDestroy() leaves it alone while the
        // status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            playlistFile.write(this, filename);

            // SAVED is set only after write() returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            // Inform clients of the saved file:
            broadcastSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current status field.
     *
     * @param newStatus The new status to replace the current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Each change is committed to the preferences, so readStatus() callers see it without a
        // reference to this service.
        status = newStatus;

        putStatusPref(PREF_KEY_STATUS, status);
    }

    /**
     * Stores the status in the shared preferences.
     *
     * @param status_key   The key whose value to set.
     * @param status_value The new status value to set.
     */
    private void putStatusPref(String status_key, PlaylistStatus status_value) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();

            if (editor != null) {
                editor.putString(status_key, status_value.name());
                // Write synchronously
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from persistent storage.
     *
     * @param contextWrapper The service wrapper to use to open the xml preferences file.
     * @return The last status, or UNKNOWN if not set or if the xml preferences file cannot be opened.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when the key was never written. A stored value survives process restarts until
        // the next setStatus().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((playlistManagerPrefs != null) && (playlistManagerPrefs.contains(PREF_KEY_STATUS))) {
            // The enum names are stored, so renaming or removing a PlaylistStatus constant makes
            // valueOf() throw IllegalArgumentException on an older stored value.
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Indicates if the save routine is currently handling a save request.
     *
     * @param contextWrapper The service wrapper to use to open shared preferences.
     * @return True if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as busy here because an expansion can end in a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates if a playlist is currently being expanded.
     *
     * @param contextWrapper The service wrapper to use to open shared preferences.
     * @return True if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the load routine is currently handling a load request.
     *
     * @param contextWrapper The service wrapper to use to open shared preferences.
     * @return True if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts as busy loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates the intent that loads the given file, with a maximum age of 0,
     * so that a file of any age is accepted.
     *
     * @param context  The context for the intent.
     * @param filename The name of the file to load.
     * @return The intent to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The age must be sent as a long (0L). getLongExtra() does not find an int extra and would
        // fall back to the 24-hour default.
        Intent workIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class);

        workIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 accepts a file of any age:
        workIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return workIntent;
    }

    /**
     * Broadcasts the successful saving of a playlist. The intent contains the
     * filename.
     *
     * @param filename The name of the saved file.
     */
    private void broadcastSaved(String filename) {
        Intent updates = new Intent();
        updates.setAction(BROADCAST_SAVED);
        updates.addCategory(Intent.CATEGORY_DEFAULT);

        updates.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(updates);
    }

    /**
     * Broadcasts an error during saving, loading or expanding a playlist,
     * with the current status and, where given, the filename and the
     * playlist ID.
     *
     * @param filename   The filename of the playlist causing the error, or null.
     * @param playlistID The ID of the playlist causing the error, or null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent updates = new Intent();
        updates.setAction(BROADCAST_ERROR);
        updates.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcast the current status
        updates.putExtra(EXTRA_STATUS, status.name());

        // A null filename or ID leaves the extra out; receivers get null from getStringExtra()
        // either way.
        if (filename != null) {
            updates.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            updates.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(updates);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
