package com.galvotor.djbadliar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing audio.
 */

public class Audioplayer_1581836241_04efe125a5
    extends AndromoActivity
    implements View.OnClickListener,
    TrackListAdapter.OnTrackClickListener,
    TrackListAdapter.OnTrackContextListener {
    private static boolean restoreEnabled = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * passes it the current activity together with the "material" key.
     */
    private static final AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, so the list can change without
        // changing this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581836241_04efe125a5_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body that does not call the superclass, so any behaviour the
     * superclass attaches to this hook is skipped for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last toolbar swatch color received; it is only assigned when onToolbarSwatchReady gets a
     * value other than -1.
     */
    private int toolbarSwatch;

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        // A swatch of -1 means none was found: the controls keep their layout background and only
        // the foreground tint below is applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        // Runs for every swatch, including -1, so icon tints always follow the toolbar; when
        // foregroundColor is itself -1, applyToolbarColors reads the tint from the toolbar theme
        // instead.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Views
    private TextView trackTitleView;
    /**
     * The time views are looked up lazily by setCurrentTime and setTotalTime and cached here;
     * trackTitleView and seekBar are also cached but are cleared in onStop and looked up again on
     * the next update.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Options menu items
    private MenuItem refreshMenuItem;
    
    // File the playlist is saved to and loaded from
    private static final String PLAYLIST_FILENAME = "Audioplayer_1581836241_04efe125a5_playlist.json";
    
    // Services connected to the player
    private AudioService audioService;
    /**
     * Only assigned by cacheConnection.onServiceConnected; while it is null the cache actions of
     * the context menu fall back to starting AudioCacheService with intents instead of direct
     * calls.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null and onStop unregisters and nulls it, so no receiver is
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Task used to sync cache with playlist
    private CacheSyncTask cacheSyncTask;

    // The audio player's currently active playlist
    private Playlist playlist;
    /**
     * True when the track arrays call for expansion through the playlist manager; the playlist
     * then arrives through PlaylistManagerReceiver, is saved in onStop and may be reloaded in
     * onRestart. The value is kept across recreation in the instance state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it has found the item.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item; without it the item is removed,
     * refreshMenuItem stays null and no animation can be shown.
     */
    private boolean needRefresh;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager cacheManager;

    // Recycler view

    protected RecyclerView playlistView;
    /**
     * Used by saveListPosition and restoreListPosition to persist and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Player type read from the preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Theme
    private int normalTint = 0xDFFFFFFF;
    /**
     * Both tints are recomputed by applyToolbarColors; normalTint colors the main buttons, labels
     * and the shuffle and repeat indicators while those modes are on, accentTint colors the
     * indicators while the modes are off.
     */
    private int accentTint = 0xDFFFFFFF;

    // Has the service been bound to the player?
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and only cleared in onStop; serviceBound is
     * set once the connection arrives and cleared on disconnect. onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    
    // Has the cache service been bound?
    private boolean cacheServiceBound;

    // Options for playing audio
    private boolean ringtoneEnabled = true;
    /**
     * Each flag decides both whether its entry is added to a track's context menu and whether
     * selecting that entry is acted upon.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog; refreshTrackInfoView fills the fields inside it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog text; it is saved in onSaveInstanceState and reapplied
     * when the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the dialog displays; all of them go into and come back from
     * the instance state, so the dialog can be refilled after recreation, and a null or empty
     * string hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Music controls layout
    private String statusText;
    /**
     * -1 until onCreate reads it from AppInfo; it names the source in the fallback share text.
     */
    int shareSourceId = -1;

    // Blinks the current time while playback is paused
    private boolean blinkOn = false;
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs by the
     * Blinker make the paused time blink; resetBlink stops it and leaves the view visible.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
        }
    });
    
    // Handler used to post work to the UI thread
    private final Handler handler = new Handler();

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself one second later only while the service reports playing, so the loop
            // ends on its own after a pause or stop; updatePlayerUi starts it again when needed.
            if (audioService != null) {
                SeekBar seekBar = Audioplayer_1581836241_04efe125a5.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as none: the bar gets -1, which SeekBar clamps
                    // to its minimum of zero, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Checked after the update, so the last position before a pause is still drawn
                    // once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Override onCreate to create the activity
     *
     * @param savedInstanceState The instanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call superclass
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize Toolbar title
        setToolbarTitle(R.string.Audioplayer_1581836241_04efe125a5_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a stub, and the stub is hidden if inflation gives nothing.
        // With View.NO_ID as the inflated id, the inflated view keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Initialize player controls
        if (playButton == null) {
            // The play and pause buttons are kept in fields shared with setPlayPauseVisible, which
            // looks them up the same lazy way, so they are fetched only while still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept in fields; they only need this activity
        // as click listener, and onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only the adapter's
        // contents change.
        playlistView.setHasFixedSize(true);

        // Create a layout manager and set the list's layout to the manager, so we can
        // scroll if necessary.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getShareSourceId(this);
        }

        // True when the track info dialog was showing or a lookup was running at save time; it
        // chooses the cache age passed to loadPlaylistFromFile below.
        boolean restoredTrackInfoLoading = false;
        if (savedInstanceState != null) {
            // A saved trackInfoItem means a lookup was running when the state was saved; the item
            // is kept so that the next showing of the progress dialog, which runs onPrepareDialog,
            // can look it up again.
            boolean shouldLoadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldLoadTrackInfo;
            // The URI whose live-stream lookup found nothing is restored, so isNewHtml keeps
            // rejecting it after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                shouldLoadTrackInfo = true;
            }
            restoredTrackInfoLoading = shouldLoadTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is shown in the title view at once, before the service connects
            // and updatePlayerUi or a broadcast may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh animation state
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is the expanded playlist to be saved?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra; refreshPlaylistView or
            // onServiceConnected plays that index once both a playlist and a service exist, then
            // resets it to -1 so it fires at most once.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playOnConnect = false;

        // When the playlist manager is already loading or expanding, no new request is sent here;
        // the running operation's result reaches the receiver registered in onStart.
        if (!Audioplayer_1581836241_04efe125a5_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1581836241_04efe125a5_track_types,
                    R.array.Audioplayer_1581836241_04efe125a5_track_files);

            // An expandable playlist is not built here; needRefresh keeps the refresh menu item so
            // the user can ask for a new expansion.
            if (playlistExpandable) {
                needRefresh = true;
                // The file may be a day old. When the track info dialog was showing or loading, 0 is
                // passed instead. The loaded playlist arrives later through PlaylistManagerReceiver.
                loadPlaylistFromFile((showingTrackInfo || restoredTrackInfoLoading) ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id string that expandPlaylist gives its playlists.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1581836241_04efe125a5/playlist_0";
                playlistExpander.addTracks(this,
                        R.array.Audioplayer_1581836241_04efe125a5_track_files,
                        R.array.Audioplayer_1581836241_04efe125a5_track_titles,
                        R.array.Audioplayer_1581836241_04efe125a5_track_descriptions,
                        R.array.Audioplayer_1581836241_04efe125a5_track_types);
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The stored modes are applied so the new playlist starts with the shuffle and
                // repeat settings chosen last.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();

                // No service is bound yet in onCreate, so refreshPlaylistView only sets the
                // adapter and scroll position and returns before any auto play; onServiceConnected
                // handles that later.
                refreshPlaylistView();
            }
        } else {
            // A load or expand operation is already in progress; start
            // refresh animation if expand operation is in progress
            if (savedInstanceState == null) {
                // On a fresh start with an operation already running, the expandable flag is
                // computed here; after recreation it was restored from the bundle instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1581836241_04efe125a5_track_types,
                        R.array.Audioplayer_1581836241_04efe125a5_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load from file does not.
            if (Audioplayer_1581836241_04efe125a5_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make this activity control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize last screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Computes normalTint and accentTint and applies them to the control icons and time labels. A
     * foregroundColor of -1 means none was given, so the toolbar theme's foreground is used; if
     * the theme attribute resolves to 0 the previous normalTint stays.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            // Use the theme's foreground color for icons.
            int themeResId = ScreenUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalTint = ScreenUtils.getForegroundColor(ScreenUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalTint = foregroundColor;
        }
        // accentTint starts equal to normalTint and is replaced by the theme's accent color, with
        // normalTint passed as its fallback, only when a toolbar theme exists.
        accentTint = normalTint;
        int themeResId = ScreenUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ScreenUtils.getAccentColor(ScreenUtils.getThemedContext(this, themeResId), normalTint);
        }
        // Set control icon colors to match toolbar foreground color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalTint);
        }
    }

    // TRACK INFO

    AudioItem trackInfoItem;
    /**
     * The running lookup; it is set just before execute and cleared by the lookup's callback or by
     * cancelling the progress dialog, so at most one lookup is tracked at a time.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Holds the URI of a live stream whose lookup returned nothing, which isNewHtml compares
     * against to avoid querying it again; volatile, so every thread reads the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Fills in the track info fields from a lookup result and shows the track info dialog.
     * @param item   the track the info was looked up for
     * @param info   the lookup result, or null if nothing was found
     */
    void showTrackInfo(final AudioItem item, final LookupResult info) {

        // Set task to null now that the task callback has been called
        trackInfoTask = null;
        // Clearing the item means onSaveInstanceState stops storing it, so a recreated activity
        // does not restart a lookup that has already finished.
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        // All dialog and view work is posted to the handler's thread, the main thread, whichever
        // thread the lookup callback runs on.
        Runnable callback = new Runnable() {
            @Override
            public void run() {

                // Remove progress dialog, if any
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // A null result, or one that is the very instance returned by
                // LookupResult.empty(), is treated as nothing found.
                if (info != null && info != LookupResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // When the stream reports a current song it goes under the station title after
                    // a blank line; a title "Station" and song "Tune" give "Station", two line
                    // separators, then "Tune".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title +
                                newLine + newLine +
                                info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 selects the offline string and any other value the online one;
                    // the following lines fill format strings with the listener counts and the
                    // bitrate, one per line.
                    trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    // Nothing found: the dialog shows only the track title and description, and
                    // the shoutcast row is hidden by its empty text.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    lastBadHtml = item.uri;                 //not looked up again
                }
                // Live streams never supply artist, album or year; empty strings hide those rows
                // in refreshTrackInfoView.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // Show dialog
                showDialog(DIALOG_TRACK_INFO);
            }
        };
        handler.post(callback);
    }

    /**
     * A null value never counts as new; any other value that differs from lastBadHtml does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates a dialog, when one is displayed for the first time.
     * @param id the dialog id
     * @return the dialog in question
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Create the appropriate dialog
        Dialog dialog;
        // These are managed dialogs: the Activity calls onCreateDialog once per id and reuses the
        // result until removeDialog, while onPrepareDialog runs before every showing.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Use builder to create a simple alert dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so refreshTrackInfoView can fill it
                // again on each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // later onSaveInstanceState does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Create a progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets its item;
                // removeDialog then discards this instance, so the next showing builds a fresh
                // dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Other dialogs are created using super method
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog view already exists, so its fields are refilled from the current
            // trackInfo strings each time it is shown.
            refreshTrackInfoView();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each showing of the progress dialog starts a new lookup for trackInfoItem. A live
            // stream is queried for stream metadata only when isNewHtml reports its URI as new;
            // otherwise the empty result is shown at once.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // The listener only forwards the result; showTrackInfo takes care of
                        // clearing the task and posting to the UI thread.
                        TrackInfoLoadHandler listener = new TrackInfoLoadHandler() {
                            @Override
                            public void onResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    // Files and on-demand streams are read for embedded tags (title, album,
                    // artist, year) instead of stream metadata.
                    StreamLoadHandler listener = new StreamLoadHandler() {
                        @Override
                        public void onStreamLoaded(AudioMetaData metaData) {
                            // Cleared before posting, as in showTrackInfo, so the finished lookup
                            // is neither saved nor cancelled later.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Remove progress dialog, if any
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // A null result only removes the progress dialog; no info
                                    // dialog appears.
                                    if (metaData == null) {
                                        return;
                                    }
                                    // Unlike the live-stream path, the title comes from the tags
                                    // rather than item.title, so a file without a title tag shows
                                    // the no-title string in the dialog.
                                    trackInfoTitle = metaData.title;
                                    trackInfoAlbum = metaData.album;
                                    trackInfoArtist = metaData.artist;
                                    trackInfoYear = metaData.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    // Show dialog
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    // Asset tracks are opened from the app's assets; the path is the playlist
                    // folder, when non-empty, joined to the item URI, so folder "music" and URI
                    // "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, for example when it is missing or stored
                            // compressed, which lands in the catch below.
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // On failure the task is dropped before it ever ran and the progress
                            // dialog is removed, so the screen is not left on the spinner.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Remove progress dialog, if any
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item, remote or local, is read by its URI in a background
                        // task.
                        StreamLoadTask streamTask = new StreamLoadTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // No item is pending, so there is nothing to look up and the progress dialog is
                // dismissed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove progress dialog, if any
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the track info fields into the track info dialog's view while it is showing.
     */
    void refreshTrackInfoView() {
        TextView textView;
        ScrollView scrollView;
        View heading;
        View line;
        // Does nothing until the dialog has been created and marked showing. Each section after
        // the title follows one rule: a null or empty string hides its heading, divider line and
        // text, otherwise all three become visible and the text is set.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // The title row is never hidden; a null or empty title shows the no-title string
                // instead.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Year, like artist and album, is only filled from file tags; the live-stream path
            // sets it to an empty string, so the row is hidden there.
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Only the live-stream path in showTrackInfo fills the shoutcast text; file lookups
            // set it empty, so this section is hidden for them.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable so it runs after the
                    // pending layout, once the text has a measured height to scroll through.
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Blanks the track info fields before a new result fills them.
     */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Runs once the track info fields are filled: a new result always starts at the top of the
     * dialog.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read player preference first
        playerType = PodcastPreferences.getPlayerType(this);

        // Start service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.galvotor.djbadliar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service receiver
        if (audioServiceReceiver == null) {
            // All three receivers are registered with the LocalBroadcastManager, so only
            // broadcasts sent through it within this app reach them.
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.broadcast.STATE_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.POSITION_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.TRACK_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galvotor.djbadliar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service is known; on a first start audioService is
        // still null, so the controls show the idle, no-track state.
        updatePlayerUi();
    }

    /**
     * When the activity restarts, reload or expand an expandable playlist depending on its status.
     */
    @Override
    protected void onRestart() {
        // Call super method
        super.onRestart();

        // Only expandable playlists are refreshed here; the status left by the playlist manager
        // selects a fresh expansion for EXPANDED or a reload from file for SAVED, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1581836241_04efe125a5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onResume() {
        // Call super method
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Call superclass method.
        super.onBackPressed();
    }

    /**
     * Saves the list position and current track when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause; refreshPlaylistView restores the row whenever the adapter is set
        // or updated.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Call super method
        super.onDelayedAdLoad();

        // Load ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {

        // Call superclass method
        super.onStop();

        // If playlist is expandable and operation is not in progress, save playlist to file
        if (playlistExpandable && !Audioplayer_1581836241_04efe125a5_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding; an expansion started by
            // expandPlaylist is already asked to save when it finishes.
            savePlaylist();
        }

        // Cancel cache sync task, if any
        if (cacheSyncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list redraw
            // follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress; both flags are reset so the next
            // onStart binds again, while audioService itself keeps its reference until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped so the next updatePlayerUi and setTrackTitle look them up
        // again; the two time views stay cached.
        trackTitleView = null; seekBar = null;

        // Stops the animation and clears refreshPending; with the playlist receiver gone a later
        // PLAYLIST_EXPANDED broadcast is missed, and onRestart reads the manager's status instead.
        stopRefreshAnimation();
    }

    /**
     * If this activity is being completely removed, cancel the track info task (if any). Then call
     * super method.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // audioService is only cleared here, so between onStop and onDestroy it may still refer to
        // the unbound service.
        audioService = null;

        // Finally, call superclass method
        super.onDestroy();
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // True from here until the next onPause.
        retainingInstance = true;

        // Return value from superclass
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     *
     * @param savedInstanceState Bundle to save the state to.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Call superclass first
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being loaded
        if (trackInfoItem != null) {
            // Stored only while a lookup is running; onCreate treats its presence as a sign that
            // track info was loading.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // Indicate whether track info is being shown
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog and overwrites trackInfoScrollY;
                // when the dialog is not showing no offset is stored and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh animation state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        // Save whether the playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All saved state is read back in onCreate; this override only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call superclass first
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to build the playlist from the four track arrays and save
     * it to PLAYLIST_FILENAME afterwards. The base playlist (id, modes, class name, no tracks)
     * goes through the manager's static current playlist, and the arrays go as resource ids in
     * extras; the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1581836241_04efe125a5_PlaylistManager.class);
        // Pass common playlist data
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1581836241_04efe125a5/playlist_0";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // Set before startService, because the intent carries only resource ids and flags while
        // the rest of the playlist travels through this static field.
        Audioplayer_1581836241_04efe125a5_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Pass extras to use when creating playlist
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581836241_04efe125a5_track_files);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581836241_04efe125a5_track_titles);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581836241_04efe125a5_track_descriptions);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581836241_04efe125a5_track_types);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter for the current playlist, scrolls back to the saved row and
     * then, when both a playlist and a service exist, starts any pending auto play.
     */
    private void refreshPlaylistView() {

        if (playlistView == null) {
            return;
        }

        // Set or update the Recycler view adapter
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1581836241_04efe125a5));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after every adapter change, so a reloaded or expanded playlist opens at the
        // last saved row.
        restoreListPosition();

        // If an auto play index has been set, make sure the service isn't playing the same
        // playlist already (so that we don't restart service and interrupt playback)
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // With autoPlayIndex 3, a stopped service, or a paused one holding another playlist,
        // starts track 3; a playing service, or one paused on this same playlist, is left alone.
        // The index is cleared either way.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (playOnConnect) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after the auto play or play-on-connect branch; the final else returns early
        // and leaves playOnConnect unchanged.
        playOnConnect = false;
    }

    private int autoPlayIndex = -1;
    private boolean playOnConnect;

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Track analytics event
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1581836241_04efe125a5");
    }

    /**
     * Method to play a track in a list.
     *
     * @param position The position in the list of the track.
     */
    private void playTrack(int position) {
        // The playlist's current index moves even when no service is bound or the adapter has no
        // item there.
        if (playlist != null) {
                playlist.setCurrentIndex(position);
        }
        
        // The item comes from the adapter rather than the playlist; playback only starts when the
        // adapter has an item at that position and the service is bound.
        TrackListAdapter adapter = (TrackListAdapter)this.playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The playlist is handed over before the play intent, so the TRACK_INDEX extra refers
            // to this list's order.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Start service with an intent that specifies the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // If service isn't yet bound, bind to it now
            if (!serviceBound) {
                // audioService is non-null here, so this branch only binds again when serviceBound
                // was cleared, as onServiceDisconnected and onStop do.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file shared by all instances; the
     * list position uses getPreferences, which is private to this activity class.
     */
    private static final String PLAYER_PREFERENCES = "com.galvotor.djbadliar.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sets the service's and the playlist's new repeat mode and saves it to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getSavedRepeatMode turns it back into a
                // constant with valueOf.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously and returns whether the write succeeded, unlike
                // apply.
                editor.commit();
            }
        }
        
        // Menu selections pass null, so only the repeat control button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Sets the service's and the playlist's new shuffle mode and saves it to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist is reshuffled on every switch to SHUFFLE, even if it is already
        // shuffled; switching to SEQUENTIAL only sets the mode field here.
        if (this.playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Get the service's own copy of the playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only shuffle the service's copy if it is not in the same order as the local playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Gets the latest repeat mode for the playlist. Priority is: (1) saved preferences,
     * (2) local copy of the playlist, (3) service, or (4) off.
     *
     * @return The latest repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try to read from saved preferences first
        Playlist.RepeatMode mode = getSavedRepeatMode();
        
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * Gets the latest shuffle mode for the playlist. Priority is: (1) saved preferences, (2)
     * local copy of the playlist, (3) service, or (4) sequential.
     *
     * @return The latest shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try to read from saved preferences first
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } 
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // With nothing stored the OFF name is the default, so the result is non-null whenever
            // prefs is; Enum.valueOf throws IllegalArgumentException for a stored name that
            // matches no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Same scheme as the repeat mode, with SEQUENTIAL as the default name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Restores the list scroll position to the one that was in effect when the activity was
     * last paused.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0, the top of the list, when nothing has been saved yet.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Persists the current scroll position and track.
     */
    private void saveListPosition() {
        int index = 0;

        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible NO_POSITION
            // becomes 0, so the list reopens at the top.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are written alongside the row, but only when
                    // a playlist exists; restoreListPosition reads back only listIndex.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu Activity's options menu.
     * @return Returns true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the audio options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuVisible decides whether share appears as an always-shown toolbar icon or is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and refreshMenuItem nulled, so the start
        // and stop animation methods only toggle refreshPending.
        if (needRefresh) {
            // Reset the refresh menu state
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is started now that the item is known.
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Call through to superclass and return its value
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menuItems = menuItem.getSubMenu();
            if (menuItems != null) {
                // Runs before each display of the menu, so the checked radio items follow the
                // current modes: SEQUENTIAL checks off, any other shuffle mode checks on.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = menuItems.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuItems = menuItem.getSubMenu();
            if (menuItems != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted value both check the off item.
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = menuItems.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selected items from the options menu.
     *
     * @param item Item selected from options menu.
     * @return True if the item was handled here, otherwise the value returned by the super method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false consume also passes the item to the superclass; the shuffle items do that even
        // after changing the mode, and the repeat items do it when there is no playlist.
        boolean consume = true;
        switch (item.getItemId()) {
        case R.id.share:
            // Get text for currently playing song
            String text = "";
            // With the service prepared and now-playing text "Tune", the share text is the
            // listening_to string filled with "Tune", then a space and the item's URI if it is
            // shareable; the no_track placeholder never counts as a song.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the local playlist's current item supplies title,
                // tags and URI through buildListeningText.
                AudioItem currentItem = playlist.getCurrentItem();
                text = buildListeningText(currentItem);
            }
            // An empty text falls back to the listening_to string filled with the name AppInfo
            // gives for shareSourceId.
            if (text.length() == 0) {
                // Show basic listen text
                text = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        case R.id.refresh:
            // The scroll position is saved first because the expanded playlist reaches
            // refreshPlaylistView, which restores that saved row.
            saveListPosition();
            expandPlaylist();

            // Track analytics event
            Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1581836241_04efe125a5");

            break;
        case R.id.goto_current_track:
            // This item only shows a toast saying there is no current track; it never scrolls the
            // list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consume = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consume = false;
            break;
        case R.id.repeat_mode_all:
            // The repeat items act only while a playlist exists; otherwise they fall through to
            // the superclass.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                consume = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                consume = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                consume = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                // Stop goes to the service as a start intent with its stop action, the same way
                // the controls send it.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        default:
            consume = false;
            break;
        }

        // If consume flag is set, then menu item was handled, otherwise pass
        // to superclass.
        return consume || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is known and its playlist matches the local one; the controls use
     * it to choose between driving the service and changing only the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && playlist != null &&
                playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Adds the items of the context menu for a track.
     *
     * @param menu The context menu to create.
     * @param position The position in the list that has been clicked and held.
     */
    @Override
    public final void addContextMenuItems(ContextMenu menu, int position) {
        // Return if playlist is not set
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Invalid positions add nothing, not even a header.
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id selects the action in onContextItemSelected and the item id carries the
            // list position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
            // share.
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            // An index that is valid but holds no item gets a generic header and no track info
            // entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when hasPhoneService is true, which it also is when no
        // TelephonyManager is available.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle context menu selection.
     *
     * @param menuItem The item selected from the context menu.
     * @return Boolean indicating whether the menu selection was processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the list position, so -1 marks an item not built by addContextMenuItems
        // and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:

                // Set the ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound needs two grants, write-settings first and storage
                    // second; with write-settings already allowed the storage step runs at once,
                    // otherwise the settings screen comes first and onActivityResult continues
                    // with storage.
                    if (canWriteSettings()) {
                        requestStoragePermission(PER_REQ_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PER_REQ_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:

                // Set the notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PER_REQ_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PER_REQ_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:

                // Set the alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PER_REQ_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PER_REQ_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:

                // Share
                if (shareEnabled) {
                    // Shares the long-pressed item rather than the playing one; buildListeningText
                    // gives its title, tags and shareable URI.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                // Show basic listen text
                                text = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:

                // Show track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // trackInfoItem must be set before showDialog: onPrepareDialog reads it to
                        // start the lookup, and a null item just dismisses the progress dialog.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                   }
                }
                break;
            case 11:

                // Play track via cache service
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only remote, non-live items can be cached; live streams and local items are
                    // ignored.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Two PendingIntents are built: one reloads the playlist file through the
                        // playlist manager and rides inside the play intent, the other starts
                        // AudioService playing this index and is handed to the cache service with
                        // the download.
                        int uniqueId = UniqueIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent serviceIntent = new Intent("com.galvotor.djbadliar.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1581836241_04efe125a5_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.galvotor.djbadliar.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audioplayer_1581836241_04efe125a5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from UniqueIdGenerator,
                        // because PendingIntent equality ignores extras; without distinct codes,
                        // intents for different tracks would reuse one PendingIntent.
                        PendingIntent servicePendingIntent = PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_LOAD_INTENT", servicePendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // Request cache service to download the track and start playing it
                            if (audioCacheService != null) {
                                // With a bound cache service the download is a direct call;
                                // otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the URI, the autoplay flag and the play intent.
                                audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }

                            // Track analytics event
                            Analytics.trackEvent("Audio", "Play", "Audioplayer_1581836241_04efe125a5");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:

                // Cache a track
                if (playlist != null) {
                    // Same filter as the play-via-cache action, but this only downloads, with
                    // autoplay off.
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 13:

                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track the same way a tap on the row does.
            case 14:
            case 15:

                // Play track
                playTrack(position);

                // Track analytics event
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1581836241_04efe125a5");

                break;
            case 16:

                // Pause and stop (groups 16 and 17) act only when the service plays this playlist
                // and this row is its current track.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:

                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:

                // Restarts a track from its beginning: the playing track seeks to 0, and the cache
                // service's saved progress for the row's URI is reset; the list is redrawn when
                // either happened.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                    boolean updateList = false;
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntryProgress(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryProgress(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:

                // Delete from cache
                if (playlist != null) {
                    // With a bound cache service the file is deleted by a direct call; otherwise a
                    // DELETE intent carrying the URI is sent.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", item.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Codes 1 to 3 name the sound type for runtime permission requests; PER_REQ_WRITE_SETTINGS
     * only identifies the settings screen's result in onActivityResult.
     */
    private static final int PER_REQ_SET_RINGTONE = 1;
    private static final int PER_REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int PER_REQ_SET_ALARM_SOUND = 3;
    private static final int PER_REQ_WRITE_SETTINGS = 50;

    // These fields keep track of the pending permission request and the list position it is for
    private int permissionRequestCode = -1;
    /**
     * The second field holds the list position of the chosen track. Both are -1
     * when no request is pending.
     */
    private int permissionPosition = -1;

    /**
     * Records the pending action, then either performs it at once when storage writing is granted
     * or asks for the permission; onRequestPermissionsResult picks the action up from the request
     * code and permissionPosition.
     */
    private void requestStoragePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says an explanation should be shown, a dialog appears first;
                // only its OK button requests the permission, while Cancel or dismissing clears
                // the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1581836241_04efe125a5.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionPosition = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission already held: the request code picks the sound type, an unknown code
                // does nothing, and the pending state is cleared either way.
                case PER_REQ_SET_RINGTONE: {
                    saveAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PER_REQ_SET_NOTIFICATION_SOUND: {
                    saveAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PER_REQ_SET_ALARM_SOUND: {
                    saveAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back press
     * or touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Use builder to create a simple alert dialog.
        AlertDialog alertDlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PER_REQ_SET_RINGTONE: {
                // An empty grantResults array, as returned when the request is interrupted, counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PER_REQ_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PER_REQ_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones handed to the superclass.
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * Write-settings is not granted through the runtime permission dialog: the user toggles it on
     * a system screen opened for this package, and the outcome comes back in onActivityResult
     * under PER_REQ_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.galvotor.djbadliar"));
                                startActivityForResult(intent, PER_REQ_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean permission = true;

        // Settings.System.canWrite exists only from API 23 (M); earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }

        return permission;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not used; the grant is read again with canWriteSettings, and when it is
        // held and an action is still pending the storage step follows, otherwise the pending
        // action is dropped.
        if (requestCode == PER_REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    requestStoragePermission(permissionRequestCode, permissionPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Whether phone service is available.
     *
     * @return True if there is phone service and false if otherwise.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone service, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the service that sets a track as ringtone, notification sound or alarm.
     *
     * @param position The position of the item in the list.
     * @param type The type of sound to set. 1 is ringtone, 2 is notification and 4 is alarm.
     */
    private void saveAudioAs(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and a phone for ringtones. Each failure shows a long toast and
        // stops; success starts SetRingtoneService with the item, folder and type.
        String message;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeName throws IllegalArgumentException for any type other than the
                        // three RingtoneManager types, so every caller passes one of those.
                        message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galvotor.djbadliar.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galvotor.djbadliar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the sound type as a string, which is used when displaying a message to the user.
     *
     * @param type The type of sound being set.
     * @return String indicating the type of sound being set.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Build text that is shared with others if the user chooses to share a song.
     *
     * @param item The audio item or null if none.
     * @return The string to use for sharing.
     */
    private String buildListeningText(AudioItem item) {
        // Title "Song" with album "A" and artist "B" gives "Song (A, B)", and a shareable URI is
        // appended after a space; missing parts drop out with their comma, and with no tags the
        // parentheses go too. The text always passes through the listening_to format, even when
        // empty.
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String metaAlbum = item.album;
                String metaArtist = item.artist;
                String metaYear = item.year;
                boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
                boolean hasYear = metaYear != null && metaYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = itemTitle + " (";
                    if (hasAlbum) {
                        text += metaAlbum;
                        if (hasArtist) {
                            text += ", " + metaArtist;
                        }
                        if (hasYear) {
                            text += ", " + metaYear;
                        }
                    } else if (hasArtist) {
                        text += metaArtist;
                        if (hasYear) {
                            text += ", " + metaYear;
                        }
                    } else if (hasYear) {
                        text += metaYear;
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the URI alone is used, whether or not it is shareable.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the player control buttons. */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the local playlist to the service and plays its current index, or index 0
        // without a playlist, even when the service was playing some other playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.retryCount = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Track analytics event
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1581836241_04efe125a5");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to it as service actions;
            // otherwise only the local current index moves and the list redraws, without starting
            // playback.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            
            if (playingThisPlaylist) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null ) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            
            if (playingThisPlaylist) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    this.playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) { 

            // Toggle shuffle mode and show the appropriate status toast
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Anything other than SEQUENTIAL counts as on, so the toggle turns it to
                // SEQUENTIAL.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) { 

            // Cycle repeat mode and show the appropriate status toast
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Method to start the refresh animation.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the animation; with no item yet the
        // request is remembered in refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Method to stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Updates the music controls from the audio service state.
     */
    private void updatePlayerUi() {
        // Initialize seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is updated when the layout has no seek bar.
        if (seekBar != null) {
            // Two states: either the service plays this playlist and the bar, times, title and
            // play/pause buttons follow it, or it does not and the controls return to an idle,
            // no-track look while the list redraws.
            boolean playingThisPlaylist = this.audioService != null && isPlayingThisPlaylist();

            if (playingThisPlaylist) {
                seekBar.setEnabled(true);

                // Duration and position are read only once the service is prepared; before that
                // the bar stays at 0 while the listener and buttons are still set up.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was not cached, no status
                    // text is known, or the no-track placeholder is shown; otherwise text set by
                    // broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater only while playing; the bar's
                    // maximum is the raw duration, so progress and position share units.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist plays; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audioplayer_1581836241_04efe125a5.this.audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                Audioplayer_1581836241_04efe125a5.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The adapter is told its data changed so every row is bound again.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver starts
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long dataCacheMilliSecs) {
        // Load the playlist from file if it is not older than the given age
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1581836241_04efe125a5_PlaylistManager.class);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.MAX_AGE_MILLISECS", dataCacheMilliSecs);
        startService(intent);
    }

    /**
     * The playlist to save travels through the manager's static current playlist, set just before
     * startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist to file
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1581836241_04efe125a5_PlaylistManager.class);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1581836241_04efe125a5_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Player control views
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     *
     * @param playing If true, the player is playing.
     */
    private void setPlayPauseVisible(boolean playing) { 
        // The pause button shows only while playing and while the service holds this playlist; a
        // service playing another playlist still leaves the play button visible here.
        boolean pause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with normalTint; SEQUENTIAL or any other
     * mode resets the shuffle drawable and tints it with accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Set the appropriate shuffle mode icon
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and end
     * up differing by tint, normalTint while repeating and accentTint when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Set the appropriate repeat mode icon
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the text of a toast already on screen instead
     * of queuing another.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String label) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(label);
        }
    }

    private void setCurrentTime(String label) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(label);
        }
    }

    /**
     * statusText is updated even when no view is found, because updatePlayerUi and the receivers
     * compare against it and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String label) {
        statusText = label;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(label);
        }
    }

    /**
     * Stops blinking and forces the label visible, since the blinker may have stopped while the
     * label was hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the cached file with the given name exists on storage.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Resolves the cache file name to a path through the bound cache service and checks it on
        // disk; false without a service or with a null or empty name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * if the service plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs when a loaded or expanded playlist arrives; callers set this.playlist to
        // newPlaylist first, so the isEqualTo check compares the service's list with the new one.
        // A service holding an unmatched playlist is left untouched, and a null service playlist
        // is simply replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing; otherwise that item is searched for in the new list, first as an
                    // item and then by URI, so an item found at index 2 makes index 2 current.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.isSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder and its reference dereferenced; if that yields
            // null, audioService stays null and the later null checks skip the service work.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            
            // Blink the current time if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty copy of this playlist (same id), that copy
            // replaces the local one, so its current index and state survive. An empty service is
            // given the local playlist. A service with some other non-empty playlist keeps it, and
            // the local list stays as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Replace local playlist with service's playlist if it is the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist or empty playlist, so use local playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Auto play is handled here too, because refreshPlaylistView may have run before
                // the service connected and returned without playing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On every connection the shared cache named audio_cache.dat is selected, then
            // loadIfNotFound is called with this player's own cache file name.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1581836241_04efe125a5_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheManager = null;
        }
    };

    // Broadcast receivers

    /**
     * AudioServiceReceiver class provides logic to react to AudioService broadcasts while the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Processes incoming broadcasts.
         * @param context The current application context
         * @param intent The intent that is broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playerActive = isPlayingThisPlaylist();
            
            // Broadcasts are ignored while the service plays another playlist, so these controls
            // only ever show this playlist's playback.
            if (!playerActive) {
                return;
            }
            
            if ("com.galvotor.djbadliar.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galvotor.djbadliar.extra.STATE");

                // valueOf throws for a missing or unknown state name, so every STATE_CHANGED
                // broadcast must carry a valid State name.
                AudioService.State state = 
                        AudioService.State.valueOf(stateName);
                switch (state) {
                case Preparing:
                    // Preparing already shows the pause button and resets the bar and time before
                    // Playing arrives.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayPauseVisible(false);
                    resetBlink();
                    // A real title is blanked on stop, while the no-track placeholder is left in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing:
                    // Playing reruns updatePlayerUi, which reads the duration and restarts the
                    // progress updater.
                    updatePlayerUi();
                    setPlayPauseVisible(true);
                    resetBlink();
                    break;
                case Paused:
                    // Paused shows the play button and starts the time blinking; a later Playing,
                    // Preparing or Stopped calls resetBlink.
                    setPlayPauseVisible(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // The list is rebound after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.galvotor.djbadliar.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seekBar = Audioplayer_1581836241_04efe125a5.this.seekBar;
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.galvotor.djbadliar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } 
            else if ("com.galvotor.djbadliar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galvotor.djbadliar.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; non-empty text arriving while the
                // service is stopped blanks the title instead, unless the placeholder is showing,
                // in which case the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==  AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } 
            else if ("com.galvotor.djbadliar.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galvotor.djbadliar.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.galvotor.djbadliar.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            } 
        }
    }

    /**
     * PlaylistManagerReceiver class provides logic to react to PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the local one but keeps the current shuffle and repeat
            // modes, then is synced to the service, shown, saved straight back to the file and
            // reflected in the controls.
            if ("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it plays no playlist or this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read before playlist is reassigned, since getRepeatMode and getShuffleMode can
                // fall back to this.playlist; updateService above likewise compares with the old
                // local playlist.
                Playlist.RepeatMode repeatMode = Audioplayer_1581836241_04efe125a5.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1581836241_04efe125a5.this.getShuffleMode();
                Playlist newPlaylist =
                        Audioplayer_1581836241_04efe125a5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    // After syncServicePlaylist, the service is given the list again when it held
                    // no playlist or the old local one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    // If the service is paused on this playlist, blinking starts, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If playlist couldn't be loaded, expand it
                expandPlaylist();
            } else if ("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED except that nothing
                // is saved here and the refresh animation stops even when no playlist came back.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1581836241_04efe125a5.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1581836241_04efe125a5.this.getShuffleMode();
                Playlist newPlaylist =
                        Audioplayer_1581836241_04efe125a5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error is acted on, by stopping the animation; load and save
                // errors change nothing, and valueOf throws for an unknown status name.
                String statusName = intent.getStringExtra("com.galvotor.djbadliar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver class receives SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galvotor.djbadliar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist, the network
     * rules and the files on disk, returning whether any entry changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be non-null before execute; every step reads the playlist and services through it.
         */
        Audioplayer_1581836241_04efe125a5 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateViews = false;
            // Without a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network rules are read once per pass: allowCaching decides whether cached
                // files still count, downloadIfUncached whether queued items are requested.
                boolean allowCaching = NetworkState.isCachingAllowed();
                boolean downloadIfUncached = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with an empty item
                    // instead of the playing one.
                    AudioItem selectedItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked for every row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSelectedItem = item.matches(selectedItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its flag when caching is not allowed or its
                                // file is gone; a DOWNLOADED entry without the flag gains it when
                                // caching is allowed and the file exists, and otherwise goes back
                                // to NONE.
                                if (cacheItem.isCached) {
                                    if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                    updateViews = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued remote, non-live items are requested when downloads are
                                // allowed; a PLAYING or STREAMING mark on a row that is not the
                                // service's current item becomes STOPPED.
                                if (downloadIfUncached && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isPlayingThisList || !isSelectedItem)) {
                                    activity.audioCacheService.setEntryState(uri, CacheItem.Status.STOPPED);
                                    updateViews = true;
                                }
                            }
                            // The selected row gets STREAMING or PLAYING from the live service
                            // state, PAUSED when paused, and in any other state the continue
                            // leaves it untouched.
                            if (isPlayingThisList && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryState(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryState(uri, CacheItem.Status.PAUSED);
                                }
                                updateViews = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED status are
                    // reconciled, by the same rules as above; play states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isCached) {
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updateViews = true;
                            }
                        }
                    }
                }
            }
            return updateViews;
        }

        @Override
        protected final void onPostExecute(Boolean updateViews) {
            // A cancelled task never redraws, and nothing is redrawn when no entry changed.
            if (!this.isCancelled() && updateViews && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }


    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog; every other id
     * goes to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
