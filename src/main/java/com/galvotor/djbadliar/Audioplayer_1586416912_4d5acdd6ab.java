/*
 * Shows an audio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * offers per-track actions such as sharing, track info, downloads and setting ringtones. In
 * onCreate the playlist comes from one of three paths. It may be built at once from resource
 * arrays, loaded from a saved JSON file by the playlist manager service, or awaited from a manager
 * that is already busy. Manager results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds the service and registers three local receivers, and onStop undoes all of it, so
 * service broadcasts reach the screen only while it is started. The playlist, audioService and
 * track-info fields are shared by the click, menu, dialog and receiver code, and
 * isPlayingCurrentPlaylist gates most playback UI updates so that broadcasts about another
 * playlist are ignored.
 */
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
 * Implements the adapter's track click and context callbacks and the button click listener, so the
 * list rows and the control bar both call back into this one instance and work on the same fields.
 */
public class Audioplayer_1586416912_4d5acdd6ab extends AndromoActivity implements 
TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener, View.OnClickListener {
    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586416912_4d5acdd6ab_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receivers are registered through this in-process manager in onStart and removed in onStop,
     * so service and playlist manager broadcasts are only seen while the activity is started.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and set to null in onStop; a running pass checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    int shareSourceId = -1;

    /**
     * Builds the UI and restores what onSaveInstanceState wrote. It then takes one of three
     * playlist paths: wait for a manager that is already busy, ask the manager to load a saved
     * expandable playlist, or build a fixed playlist here from resource arrays. No playback starts
     * here; autoPlayTrack waits until both a playlist and a bound service exist.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1586416912_4d5acdd6ab_activity_title);
        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is null once it has been replaced, so inflation happens at most once per view
        // hierarchy; if inflate returns null, the stub slot is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // View bindings
        if (playButton == null) {
            // Play and pause are cached in fields, and updatePlayPauseButtons repeats the same
            // lazy lookup, so either place may fill them first. The other controls only get this
            // activity as click listener, and onClick tells them apart by view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // R.id.recycler is used without a null check here, in playTrack, in onClick and in the
        // receivers, so the layout must provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        /* use a linear layout manager */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the share source id as not read yet.
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getShareSourceId(this);
        }
        // True when the restored state shows the track info dialog or holds an unfinished lookup;
        // it selects a zero age limit for the playlist load below instead of one day.
        boolean trackInfoPending;
        // Retrieve information if restoring previous task
        if (savedInstanceState != null) {
            // Each value is read back with the key onSaveInstanceState used for it, so the two
            // methods must be changed together.
            trackInfoPending = savedInstanceState.getBoolean(kShowingTrackInfoKey);
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(kLastBad7HtmlKey);
            // A non-null item means a lookup was still running when the activity was torn down, so
            // onPrepareDialog can start it again when the restored progress dialog is prepared.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(kGettingTrackInfoKey);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(kTrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(kTrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(kTrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(kTrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(kStatusTextKey);
            // Only a saved title is written back; without one the title view keeps its layout text
            // until refreshPlaybackUi or a broadcast sets it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(kStartProgressWhenReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(kNeedRefreshActionKey);
            this.playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandableKey);
        } else {
            trackInfoPending = false;
        }
        // let user change volume with hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested. refreshPlaylistView or onServiceConnected consumes
            // the value and resets it to -1, whichever first sees both a playlist and a bound
            // service.
            autoPlayTrack = intent.getIntExtra(kAutoPlayTrackKey, -1);
        }
        resumePending = false;
        // A manager that is still loading or expanding will broadcast its result to
        // PlaylistManagerReceiver, so no new request is sent. On a fresh start the expandable flag
        // is computed here; after recreation it came from the bundle.
        if (Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.isBusyLoading(this)) {
            // Loading or expanding in the background
            if (savedInstanceState == null) {
                // isExpandable reads the track types and track files arrays; needRefreshAction
                // follows it, so the menu gets a refresh item only for expandable lists.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586416912_4d5acdd6ab_track_types, R.array.Audioplayer_1586416912_4d5acdd6ab_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.isExpanding(this)) {
                // The refresh item may not exist yet; startRefreshAnimation then sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the animation once the
                // item exists.
                startRefreshAnimation();
            }
        } else {
            // Get file names and URIs from the string array
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586416912_4d5acdd6ab_track_types, R.array.Audioplayer_1586416912_4d5acdd6ab_track_files);
            if (this.playlistExpandable) {
                // load the saved playlist; the receiver expands it if loading fails
                needRefreshAction = true;
                // Worked numbers: 24 * 60 * 60 * 1000L is 86,400,000 ms, one day. That limit is
                // passed when no track info dialog is showing or pending; otherwise 0L is passed.
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylistState(!this.showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four track arrays and shown at
                // once, with no manager service or broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander the same id.
                expander.id = "Audioplayer_1586416912_4d5acdd6ab/playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audioplayer_1586416912_4d5acdd6ab_track_files, R.array.Audioplayer_1586416912_4d5acdd6ab_track_titles, R.array.Audioplayer_1586416912_4d5acdd6ab_track_descriptions, R.array.Audioplayer_1586416912_4d5acdd6ab_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The modes come from getShuffleMode and getRepeatMode, so the user's stored
                // preferences set them before any playlist exists.
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        // onDelayedAdLoad repeats this call, and onRestart refreshes the ad for expandable
        // playlists.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Remember the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation keeps its initial -1 when no default display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme for the toolbar theme's foreground color; onToolbarSwatchReady
        // calls it again later with the swatch's text color.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the playback controls. activeColor goes to play, pause, previous, next and the three
     * text views; inactiveColor goes to the shuffle and repeat indicators until their update
     * methods tint them again. An argument of -1 means: use the foreground color of the toolbar
     * theme. -1 is also the int value of opaque white, 0xFFFFFFFF, so that color is handled as "no
     * color". When neither source applies, activeColor keeps its previous value, which starts as
     * 0xDFFFFFFF.
     */
    private void applyToolbarTheme(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ScreenUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ScreenUtils.getForegroundColor(ScreenUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }
        // The indicators start with the same color as the buttons. They get the toolbar theme's accent
        // color only when a toolbar theme exists.
        inactiveColor = activeColor;
        int baseThemeResId = ScreenUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (baseThemeResId != 0) {
            inactiveColor = ScreenUtils.getAccentColor(ScreenUtils.getThemedContext(this, baseThemeResId), activeColor);
        }
        // Views are looked up fresh here instead of using the cached fields, so this works whether
        // or not those fields are filled yet.
        ImageButton playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageButton pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Both start as white with alpha 0xDF (223 of 255) and are replaced by applyToolbarTheme;
     * updateShuffleIndicator and updateRepeatIndicator use them to show a mode as on or off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Called with -1 when there is no swatch color. Then only the text color is applied and the
     * control bar background stays unchanged.
     */
    @Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            // The cast requires the inflated control bar root to be a LinearLayout carrying this
            // id.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private int swatchColor;

    // Service binding
    private boolean serviceBound = false;
    /**
     * serviceBinding is true from bindService until the connection arrives, and serviceBound is
     * true while connected. onStart binds only when both are false; onStop unbinds when either is
     * true and then clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Binds the audio service and registers the three local receivers, each step guarded so a
     * repeated onStart does not bind or register twice. refreshPlaybackUi runs before the
     * connection arrives. On first start audioService is null and the controls show the no-track
     * state; after a restart the reference from the earlier binding is still set, because only
     * onDestroy clears it.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galvotor.djbadliar.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE is sent as 0, the same value the play button and the download-and-play
            // action send.
            intent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter must list every action AudioServiceReceiver tests; an action left out
            // here never reaches it.
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.broadcast.STATE_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.POSITION_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.TRACK_CHANGED");
            filter.addAction("com.galvotor.djbadliar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galvotor.djbadliar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are revisited. Status EXPANDED asks for a fresh expansion, SAVED
     * reloads the saved file with the one-day age limit, and any other status leaves the current
     * list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistState(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition can return to it after
     * the list is rebuilt or the activity is recreated.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart acquired. The expandable list is saved first unless the manager is
     * already saving it. Then the cache task is cancelled, the service unbound and the receivers
     * removed. Clearing titleView and seekBar makes the next refresh look those views up again.
     */
    @Override public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.isBusySaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called while only binding, since bindService has already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The flag startProgressWhenReady is cleared even without a refresh item, so a menu
        // created later does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a track info lookup still in progress and drops the pending item. It also drops the
     * service reference, which is the one reference kept across onStop.
     */
    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back. pendingItem is written only while a lookup is
     * in progress, so a missing key reads as null on restore. The dialog's scroll offset is saved
     * only while the track info dialog is showing; otherwise the key is absent and onCreate reads
     * 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(kGettingTrackInfoKey, pendingItem);
		}
        savedInstanceState.putString(kLastBad7HtmlKey, lastBadHtml);
        savedInstanceState.putBoolean(kShowingTrackInfoKey, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(kTrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(kTrackInfoTitleKey, trackInfoTitle);
        savedInstanceState.putString(kTrackInfoAlbumKey, trackInfoAlbum);
        savedInstanceState.putString(kTrackInfoArtistKey, trackInfoArtist);
        savedInstanceState.putString(kTrackInfoYearKey, trackInfoYear);
        savedInstanceState.putString(kTrackInfoShoutcastKey, trackInfoShoutcast);
        savedInstanceState.putString(kTrackInfoDescriptionKey, trackInfoDescription);
        savedInstanceState.putBoolean(kStartProgressWhenReadyKey, startProgressWhenReady);
        savedInstanceState.putBoolean(kNeedRefreshActionKey, needRefreshAction);
        savedInstanceState.putBoolean(kPlaylistIsExpandableKey, this.playlistExpandable);
        savedInstanceState.putString(kStatusTextKey, statusText);
    }

    /**
     * Nothing more is restored here; onCreate has already read the bundle before the views were
     * wired.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // Playlist
    private Playlist playlist;
    /**
     * True when the track arrays allow expansion. Such playlists are loaded, saved and expanded
     * through the playlist manager service, while other playlists are built once in onCreate. The
     * field playlist above is the activity's copy; onServiceConnected swaps in the service's
     * object when the two match.
     */
    private boolean playlistExpandable;
    private boolean resumePending;

    /* package */ final static String kLastBad7HtmlKey = 
        "LastBad7Html";
    /**
     * Keys for the instance-state bundle and the launch intent. kLastBad7HtmlKey is
     * package-visible; the others are private to this class.
     */
    private final static String kAutoPlayTrackKey = 
        "AutoPlayTrack";
    private final static String kFromNotificationKey = 
        "fromNotification";
    private final static String kShowingTrackInfoKey = 
        "ShowingTrackInfo";
    private final static String kGettingTrackInfoKey = 
        "GettingTrackInfo";
    private final static String kTrackInfoTitleKey = 
        "TrackInfoTitle";
    private final static String kTrackInfoAlbumKey = 
        "TrackInfoAlbum";
    private final static String kTrackInfoArtistKey = 
        "TrackInfoArtist";
    private final static String kTrackInfoYearKey = 
        "TrackInfoYear";
    private final static String kTrackInfoShoutcastKey = 
        "TrackInfoShoutcast";
    private final static String kTrackInfoDescriptionKey = 
        "TrackInfoDescription";
    private final static String kTrackInfoScrollYKey = 
        "TrackInfoScrollY";
    private final static String kStatusTextKey = 
        "StatusText";
    private final static String kStartProgressWhenReadyKey = 
        "StartProgressWhenActionReady";
    private final static String kNeedRefreshActionKey = 
        "NeedRefreshAction";
    private final static String kPlaylistIsExpandableKey = 
        "PlaylistIsExpandable";

    /**
     * Starts a background expansion. An expander with the id, modes and class name but no tracks
     * is built and handed to the manager through setCurrentPlaylist before the service starts. The
     * intent then passes the resource ids of the four track arrays and the JSON file name. With
     * SAVE_AFTER_EXPANDING the manager also saves the result. Completion arrives as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1586416912_4d5acdd6ab/playlist_2";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586416912_4d5acdd6ab_track_files);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586416912_4d5acdd6ab_track_titles);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586416912_4d5acdd6ab_track_descriptions);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586416912_4d5acdd6ab_track_types);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", "Audioplayer_1586416912_4d5acdd6ab_playlist.json");
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list: the adapter is created on first use, and later only its
     * playlist is swapped. When a service is bound, a requested autoplay is handled here as well.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1586416912_4d5acdd6ab));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs on every refresh, so a reload or expansion also returns the list to the row saved
        // by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Operator precedence makes this read "stopped, or paused on a different
                // playlist". Example: the service is paused on this same playlist, so nothing
                // plays and the paused track stays paused. autoPlayTrack is reset either way, so a
                // launch request fires at most once.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumePending = false;
            } else {
                if (!resumePending) return;
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /* package */ int pendingType = -1;
    /* package */ int pendingTrackIndex = -1;

    private int autoPlayTrack = -1;
    // List states
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dispatches control bar clicks by view id. Play first hands the activity's playlist to the
     * service, so the service plays this list even if it held another, starting at the playlist's
     * current index or at 0 without a playlist. Previous and next go to the service only when it
     * is already on this playlist. Otherwise only the local cursor moves and the list is redrawn,
     * so the highlighted row changes without playback.
     */
    @Override public void onClick(View viewClicked) {
        if (viewClicked != null) {
            int viewId = viewClicked.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // retryCount is reset before each play the user starts, here and in the other
                    // play paths.
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", 
                        "Play", "Audioplayer_1586416912_4d5acdd6ab");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. Each step shows a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes are kept in this named preferences file; the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.galvotor.djbadliar.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then to the activity's playlist, then to the indicator. It
     * then stores the mode name with a synchronous commit, so getRepeatMode reads it back at once.
     * Menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The local playlist declared below shadows the field, so this.playlist is the activity's list
     * and playlist is the service's. Switching to SHUFFLE reshuffles the activity's list. The
     * service's list is reshuffled only when there is no activity list or when hasSameOrder
     * reports a different order from the list just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists = this.playlist == null ||
                    ! playlist.hasSameOrder(this.playlist);
                if (differentPlaylists) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when no preferences object is
     * available, because its read defaults to OFF. So on a fresh install the result is OFF, and
     * the playlist or service value is used only in that null case. Example: after the user picks
     * ONE_TRACK, the name "ONE_TRACK" is stored and returned here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant, so
     * renaming a constant breaks reading names stored earlier.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode res = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            res = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return res;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode res = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            res = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return res;
    }

    /**
     * Reads the row saved by saveListPosition, or 0 when none was saved, and scrolls there;
     * refreshPlaylistView calls this right after setting the adapter.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example with an empty list. That case is stored as 0 so
            // restoreListPosition always gets a row it can scroll to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // We need an Editor object to make preference changes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state name and its current index are stored in the
                    // same file as the scroll row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit our edits
                    editor.commit();
                }
            }
        }
    }
    // Refresh progress
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it. The flag is also saved across recreation. refreshMenuItem, set only when the
     * refresh item is kept, is what the start and stop methods expand or collapse.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    // Track info task
    /* package */ boolean showingTrackInfo;
    /**
     * The dialog's view, kept for refreshTrackInfoView and for reading the scroll offset. The
     * track info fields below are written by the lookup callbacks, shown by refreshTrackInfoView
     * and saved across recreation. pendingItem is the item being looked up, currentTask the
     * running lookup, and lastBadHtml the uri of the last stream whose lookup gave no data.
     */
    private View trackInfoView;
    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingItem;
    /* package */ TrackInfoLoader currentTask;
    /* package */ volatile String lastBadHtml;

    /**
     * Shows the share item as an always-visible action, or removes it. The refresh item is kept
     * only when needRefreshAction is set; if an expansion began before the menu existed, its
     * animation starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The submenu checkmarks are set from the current modes every time the menu opens, so changes
     * made with the control bar show up here.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleModeValue = getShuffleMode();
                MenuItem shuffleModeItem = null;
                if (shuffleModeValue == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatModeValue = getRepeatMode();
                int repeatModeItemID = R.id.repeat_mode_off;
                switch(repeatModeValue) {
                    case OFF:
                        repeatModeItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The two shuffle items change the mode and still fall through to
     * the superclass; a repeat item chosen without a playlist does nothing here and also goes to
     * the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so the rebuilt list returns to the
            // same row when refreshPlaylistView restores it.
            saveListPosition();
            expandPlaylist();
            handled = true;
            Analytics.trackEvent("Audio", 
                "Refresh", "Audioplayer_1586416912_4d5acdd6ab");
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // Message sources in order: the service's now-playing text when the service is
            // prepared, followed by the current item's shareable uri; then the text for the
            // playlist's current item; then the listening-to text with the app's share source
            // name. The no-track placeholder is never shared as a title.
            String msg = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, 
                    audioService.getClass()));
            }
            handled = true;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel listener stops the lookup and
     * removes the dialog, so the next showDialog creates it fresh. The info dialog's view is kept
     * in trackInfoView so refreshTrackInfoView and onSaveInstanceState can reach it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case GET_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // removeDialog runs only while a lookup is still set; once the task has
                        // finished, the result callbacks remove the dialog instead.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GET_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG_ID:
                // Inflated without a parent; a new view replaces it each time the dialog is
                // created again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Copies the track info fields into the track info dialog's view while it is showing.
     */
    void refreshTrackInfoView() {
        // Each optional section below hides its heading, divider line and text together when the
        // field is null or empty, so an empty string hides a section just as null does.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout. trackInfoScrollY then brings
					// back the earlier offset; it holds the restored value, or 0 for a new result.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() { 
							@Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } 
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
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
     * Preparing GET_INFO_DIALOG_ID starts the lookup for pendingItem, so pendingItem must be set
     * before showDialog is called with that id, as the context menu does. Results come back
     * through handler and replace the progress dialog with the info dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            refreshTrackInfoView();
        } else if (id == GET_INFO_DIALOG_ID) {
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				// Live streams query stream metadata and other items read file tags. A stream URI
				// equal to lastBadHtml is not looked up again; its dialog opens at once with
				// LookupResult.empty().
				if (infoItem.type.isLiveStream()) {
					// stream track info
					if (isNewHtml(infoItem.uri)) {
						// Called when the metadata task finishes; showTrackInfo posts its UI work
						// to handler, so it can be called from a worker thread.
						TrackInfoLoadHandler resultHandler = new TrackInfoLoadHandler() {
							@Override public final void onResult(LookupResult info) {
								showTrackInfo(infoItem, info);
							}
						};
						MetadataLoadTask metadataTask = new MetadataLoadTask(resultHandler);
						currentTask = metadataTask;
						metadataTask.execute(infoItem.uri);
					} else {
						showTrackInfo(infoItem, LookupResult.empty());
					}
				} else {
					// Get file info
					final StreamLoadHandler fileHandler = new StreamLoadHandler() {
						// Shared by the asset and remote loaders. It clears the task state at once
						// and posts the dialog change to handler, which was created with the
						// activity on the main thread.
						@Override public final void onStreamLoaded(final AudioMetaData metaData) {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public final void run() {
										removeDialog(GET_INFO_DIALOG_ID);
										// A null AudioMetaData closes the progress dialog and shows
										// nothing else.
										if (metaData != null) {
											// Fields are copied only for a non-null result. The
											// shoutcast field is cleared, so file tags never show
											// that section.
											trackInfoTitle = infoItem.title;
											trackInfoArtist = metaData.artist;
											trackInfoAlbum = metaData.album;
											trackInfoYear = metaData.year;
											trackInfoShoutcast = null;
											trackInfoDescription = infoItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									}
								});
							}
						}
					};
					// Assets are opened with AssetManager.openFd, and the playlist folder is
					// prefixed when it is set. Example: folder "audio" and uri "intro.mp3" open
					// "audio/intro.mp3". openFd throws IOException when the asset cannot be
					// opened, and that path shows the info dialog with a null result.
					if (infoItem.isAsset()) {
						// local track info
						AssetLoadTask assetTask = new AssetLoadTask(fileHandler);
						currentTask = assetTask;
						try {
							String filename = infoItem.uri;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetTask.execute(getAssets().openFd(filename));
						} catch (IOException ex) {
							ex.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public final void run() {
										// A null result takes the no-data branch of showTrackInfo,
										// which also records this asset's uri in lastBadHtml; that
										// value is only consulted for live streams.
										showTrackInfo(infoItem, null);
									}
								});
							}
						}
					} else {
						// remote track info
						StreamLoadTask streamTask = new StreamLoadTask(fileHandler);
						currentTask = streamTask;
						streamTask.execute(infoItem.uri);
					}
				}
			} else if (handler != null) {
				// No pending item, for example a restored progress dialog whose lookup was not
				// saved: the dialog is removed on a later pass of the message loop instead of
				// during its own preparation.
				handler.post(new Runnable() {
					@Override public final void run() {
						removeDialog(GET_INFO_DIALOG_ID);
					}
				});
			}
        }
    }

    /**
     * Ends a stream lookup. Task state is cleared at once, and the dialog switch is posted to
     * handler. Any result other than null or the shared empty instance fills the title and the
     * status block; a failed result records the uri in lastBadHtml. Artist, album and year are set
     * to empty strings, which refreshTrackInfoView hides.
     */
    void showTrackInfo(final AudioItem infoItem, final LookupResult info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() { 
				@Override public final void run() {
					removeDialog(GET_INFO_DIALOG_ID);
					// LookupResult.empty() is compared by identity, so only that shared instance
					// counts as no data.
					if (info != null && info != LookupResult.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title "Radio A" and song title "Live set" give "Radio A",
						// two line separators, then "Live set", so the song appears two lines
						// below the station name.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = infoItem.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = infoItem.title;
						}
						// A status of 0 reads as offline and any other value as online. The
						// listener counts and bitrate then follow, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? 
							R.string.metadata_status_online : R.string.metadata_status_offline) + 
							newline + 
							getString(R.string.metadata_current_listeners, 
							info.currentListeners, info.uniqueListeners) + 
							newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + 
							newline + getString(R.string.metadata_max_listeners, info.maxListeners) + 
							newline + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = infoItem.title;
						trackInfoShoutcast = "";
						lastBadHtml = infoItem.uri;          //not looked up again
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = infoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
			    }
			});
		}
    }

    /**
     * A null uri counts as already failed, so a live stream without a uri goes straight to the
     * empty result.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /* package */ final static int GET_INFO_DIALOG_ID = 3;
    /* package */ final static int TRACK_INFO_DIALOG_ID = 2;

    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // The group id selects the action, and the item id is the track position from
        // addContextMenuItems. An item id of -1 is left to the superclass.
        if (itemID != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 3 need WRITE_SETTINGS on API 23 and later, before the storage
            // permission. When it is missing it is requested first, and onActivityResult continues
            // with the storage request. Every group handled here returns true, even when its
            // enabled flag is off and nothing happens.
            switch(groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemID);
                        } else {
                            requestWriteSettingsPermission(1, itemID);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemID);
                        } else {
                            requestWriteSettingsPermission(2, itemID);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemID);
                        } else {
                            requestWriteSettingsPermission(3, itemID);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
						if (playlist != null) {
							// getItem can return null for a stale position; the user then sees a
							// toast instead of a share sheet.
							AudioItem selectedItem = playlist.getItem(itemID);
							if (selectedItem != null) {
								String msg = buildNowPlayingText(selectedItem);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppInfo.getShareSourceName(this, shareSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemID);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(GET_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Download, then play; only remote tracks that are not live streams qualify. The
                // play intent is wrapped in a PendingIntent with its own request code from
                // UniqueIdGenerator, because PendingIntents that differ only in their extras are
                // otherwise treated as the same one. The playlist load intent is wrapped the same
                // way and sent along as an extra.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemID);
                        if (selectedItem != null && selectedItem.isRemote() && 
                            ! selectedItem.type.isLiveStream()) {
                            int uniqueId = UniqueIdGenerator.next();
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.galvotor.djbadliar.audio.action.PLAY", null, 
                                this, AudioService.class);
                            intent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", itemID);
                            intent.putExtra("com.galvotor.djbadliar.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.galvotor.djbadliar.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.createLoadIntent(this, 
                                "Audioplayer_1586416912_4d5acdd6ab_playlist.json");
                            intent.putExtra("com.galvotor.djbadliar.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, UniqueIdGenerator.next(), 
                                loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, 
                                uniqueId, intent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise AudioCacheService is started with the download action
                                // and autoplay set, and it receives the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, 
                                        false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.trackEvent("Audio", 
                                    "Play", "Audioplayer_1586416912_4d5acdd6ab");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only: the same rule of remote and not a live stream, with autoplay
                    // false and no play intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemID);
                        if (selectedItem != null && selectedItem.isRemote() && 
                            ! selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.galvotor.djbadliar.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemID);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both play groups start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(itemID);
                    Analytics.trackEvent("Audio", 
                        "Play", "Audioplayer_1586416912_4d5acdd6ab");
                    break;
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing; autoresume is switched off before the action is
                // sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemID)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, 
                                audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemID)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, 
                                audioService.getClass()));
                        }
                    }
                    break;
                // Restart from the beginning. For the track now playing, the service seeks to 0
                // and the cached progress is reset. For any other row only the cache entry's
                // progress is reset, which needs the cache service. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemID)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            progressReset = true;
                            if (audioCacheService != null) {
                                audioCacheService.setEntryProgress(playlist.getUri(itemID), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setEntryProgress(playlist.getUri(itemID), 0);
                                progressReset = true;
                            }
                        }
                        
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly through the bound cache service or by
                // starting it with the delete action.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemID);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galvotor.djbadliar.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galvotor.djbadliar.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Row taps arrive here; negative positions, such as -1, are ignored.
     */
    @Override 
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Audio", 
            "Play", "Audioplayer_1586416912_4d5acdd6ab");
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, so the adapter must be
     * attached. Without a bound service only the cursor moves. Otherwise the service gets this
     * playlist and a play intent for the index. titleView is cleared so refreshPlaybackUi sets the
     * title again, and when no connection exists yet the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
                    audioService.getClass());
                playIntent.putExtra("com.galvotor.djbadliar.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                titleView = null;
                // But do not try to bind if already got a valid connection
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and the item id carries the
     * row position back. A position the playlist does not accept gets no entries. Track info is
     * offered only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override 
    public final void addContextMenuItems(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request code is ringtone group 1, 2 or 3, because requestStoragePermission passes the
     * ringtone type as the code. A grant sends the pending track; a denial or an empty result
     * array does nothing. The pending pair is cleared afterwards for every code, including codes
     * passed on to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], 
    int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager is taken as a device with telephony; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != 
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks before opening the system write-settings screen for
     * this package. The result returns to onActivityResult with request code 50. The negative
     * button, any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantIntent.setData(Uri.parse("package:com.galvotor.djbadliar"));
                        Audioplayer_1586416912_4d5acdd6ab.this.startActivityForResult(grantIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, 
            new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * pendingType and pendingTrackIndex hold the request across the dialogs and are -1 when
     * nothing is pending. There are three paths. With the storage permission already granted, the
     * ringtone is sent now. When Android advises a rationale, the user sees a dialog before the
     * request. Otherwise the request is made directly. The request code is the ringtone type,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1586416912_4d5acdd6ab.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, 
                    new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch(ringtoneType) {
                // Group numbers map to RingtoneManager types: 1 is ringtone, 2 notification, 3
                // alarm; any other value sends nothing.
                case 1:
                    sendRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on the button constant it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, 
    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
            setMessage(message). 
            setPositiveButton(android.R.string.ok, listener). 
            setNegativeButton(android.R.string.cancel, listener). 
            setOnCancelListener(cancelListener). 
            create(). 
            show();
    }

    /**
     * Request code 50 comes back from the write-settings screen. Instead of the result code, the
     * permission is checked again; only then does the storage step continue with the stored
     * pending pair.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, 
    Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone. Example: on a device with PHONE_TYPE_NONE a
     * notification or alarm sound is still sent, while a ringtone shows the no-telephony toast.
     * The item, the playlist folder and the type go to SetRingtoneService.
     */
    private void sendRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                            getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || 
                        type != RingtoneManager.TYPE_RINGTONE) {
                        Intent sendIntent = new Intent(this, 
                            SetRingtoneService.class);
                        sendIntent.putExtra("com.galvotor.djbadliar.SetRingtoneService.AUDIO_ITEM", 
                            item);
                        sendIntent.putExtra("com.galvotor.djbadliar.SetRingtoneService.AUDIO_FOLDER", 
                            playlist.folder);
                        sendIntent.putExtra("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_TYPE", 
                            type);
                        startService(sendIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; sendRingtone passes only these three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only media report a different state and fail this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Adds optional details in parentheses after the title: album first, then artist, then year,
     * comma-separated, and appends a shareable uri. Example: title "Intro" with artist "Band" and
     * no album or year gives "Intro (Band)". Without a title the uri alone is used. The result is
     * always wrapped in the listening_to string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String now = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                now = track;
            } else if (item.uri != null && item.uri.length() > 0) {
                now = item.uri;
            }
        }
        return getString(R.string.listening_to, now);
    }
    // Service instances
    private AudioService audioService;
    /**
     * The service reference itself is kept across onStop and cleared only in onDestroy; this
     * receiver is created in onStart and dropped in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /* package */ AudioCacheService audioCacheService;
    /* package */ boolean cacheBound;
    private CacheManager cacheManager;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() { 
        // Selects the shared audio_cache.dat and then loads this activity's own cache file if none
        // is loaded. audioCacheService, once set, is called directly by the menu actions, which
        // otherwise start AudioCacheService with an intent.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audioplayer_1586416912_4d5acdd6ab_cache.dat");
        }
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    // Audio connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Refreshes the UI, starts the time blink when the service is already paused on this
        // playlist, and reconciles playlists. When the service holds a non-empty matching list,
        // the activity adopts that object so both share one cursor. With no list or an empty one,
        // the service gets the activity's list; a list that does not match is left alone. A
        // pending autoplay then starts.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        // Manually set state to paused, 
                        // since state change already happened
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // refresh with the definitive copy of the playlist,
                    // if it has one
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        if (playlist.matches(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until a new connection or
        // onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless the service is on the playlist shown here.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond if the broadcast applies to the 
            // playlist that is currently displayed
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra must name an AudioService.State constant; valueOf throws for null or
            // unknown names. Playing and Preparing show the pause button. Paused blinks the time.
            // Stopped resets the seek bar and time and blanks a real title, leaving the no-track
            // text as it is.
            if ("com.galvotor.djbadliar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galvotor.djbadliar.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(kTimeZero);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(kTimeZero);
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galvotor.djbadliar.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.galvotor.djbadliar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.galvotor.djbadliar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("com.galvotor.djbadliar.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, an incoming
                // title is blanked when a real title is on screen.
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == 
                    AudioService.State.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                }
                setTrackTitle(titleString);
            } else if ("com.galvotor.djbadliar.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galvotor.djbadliar.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galvotor.djbadliar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galvotor.djbadliar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                
            if ("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the old list. It is true when
                // the service has no playlist or its playlist matches the one shown until now.
                boolean wasPlayingList = 
                    (audioService != null && (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().matches(playlist)));
                // Modes come from preferences and overwrite those in the loaded file, so the
                // user's current choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedList = Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away. The expanded branch below does
                    // not do this, since the expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    // Setting the playlist again keeps the service on the new object when it was
                    // playing the old list or had none.
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // After the swap, a paused service is shown again by the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == 
                            AudioService.State.Paused) {
                            // Manually set state to paused, 
                            // since state change already happened
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion, which saves its own result.
                expandPlaylist();
            } else if ("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingList = 
                    (audioService != null && (audioService.getPlaylist() == null || 
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager had no list, so the animation stops after every
                // PLAYLIST_EXPANDED broadcast.
                stopRefreshAnimation();
            } else if ("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galvotor.djbadliar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the animation; load and save errors leave the
                    // screen unchanged.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track position over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the field playlist has already been set to newPlaylist, so the
        // isEqualTo test below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Nothing needs carrying over when the service already holds this playlist object.
                // Otherwise the playlists must match by matches. If they do not, the method
                // returns and the service is not given the new list at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is kept if it still points at the item the service is
                    // playing. Otherwise the new list is searched for that item, first with
                    // indexOf and then by uri. Example: the service plays item X at index 3 and
                    // the new list holds X at index 5, so the new cursor becomes 5. Without a
                    // current item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not accept, such as -1, leaves its cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds an equal list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Gate for most playback UI work: true only with a bound service and a playlist that matches
     * the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && 
            playlist != null && 
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text on screen instead of
     * queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With no refresh item yet, the request is kept in startProgressWhenReady until
     * onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service; without a seek bar in the
     * layout nothing happens. When the service is not on this playlist, every control resets to
     * zero and the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title comes from the service only when titleView was cleared, no title
                    // is set, or the no-track text is showing; a title set by a broadcast stays.
                    if (titleView == null || statusText == null || 
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(kTimeZero);
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime(kTimeZero);
                    }
					// Starts the progress chain; each run of progressUpdater posts the next one
					// while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
                } else {
					seekBar.setProgress(0);
                }
                // scrub control
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, 
                    boolean fromUser) {
                        // Only user drags seek. setProgress calls from this class also reach this
                        // listener, with fromUser false, and are ignored, so updates do not loop
                        // back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime(kTimeZero);
                setTotalTime(kTimeZero);
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds as the age
     * limit; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistState(long maxAge) {
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.action.LOAD", null, 
            this, Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", 
            "Audioplayer_1586416912_4d5acdd6ab_playlist.json");
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list itself is handed over through setCurrentPlaylist before the SAVE intent is sent,
     * the same handoff expandPlaylist uses; the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.galvotor.djbadliar.Audioplayer_1586416912_4d5acdd6ab.PlaylistManager.action.SAVE", null, 
            this, Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.class);
        intent.putExtra("com.galvotor.djbadliar.PlaylistManager.extra.FILENAME", 
            "Audioplayer_1586416912_4d5acdd6ab_playlist.json");
        Audioplayer_1586416912_4d5acdd6ab_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Playback UI
    private ImageButton playButton;
    /**
     * Cached views: a null field means "look it up again on next use", which onStop forces for
     * titleView and seekBar.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * The last text given to the title, kept even when the view is missing and saved across
     * recreation.
     */
    private String statusText;
    private TextView titleView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Feature switches for the track context menu. All are true here, and each is checked both
     * when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Stops the blink and forces the time to be visible, so it is not left hidden by the last
     * blink step. Nothing happens until the time view has been looked up once.
     */
    private void resetBlink() {
        if (blinkHelper != null) {
            if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each run flips the time view's visibility. blinkVisible starts false, so the first run hides
     * the time and the next run shows it.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() { 
        @Override public final void run() {
            if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * The playing flag counts only when this activity's playlist is the service's. Then pause
     * shows and play hides; otherwise it is the reverse. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown for zero and for any unknown position or duration.
     */
    private final static String kTimeZero = "0:00";

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the drawable. SEQUENTIAL and any
     * other value reset the shuffle icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own repeat-one icon. ALL_TRACKS ends with the plain repeat icon in
     * activeColor, and OFF uses that icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ScreenUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private int lastRotation = -1;
    // Progress updater
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once, then posts itself again after 1000 ms while the service
     * is playing. The chain ends when playback stops or when the service or seek bar is null. A -1
     * position is passed as is, and SeekBar clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime(kTimeZero);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
                }
            }
        }
    };

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles the cache service's entries with files on disk and with live
     * playback state. It returns whether any entry changed, so onPostExecute knows whether to
     * redraw the list. It reads the activity's fields from the worker thread, and the loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1586416912_4d5acdd6ab activity;

        @Override protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean updateViews = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // allowCaching feeds every file check below. When it is false no file counts as
                // present, so every cached flag is cleared and DOWNLOADED entries fall back to
                // NONE.
                boolean allowCaching = NetworkState.isCachingAllowed();
                boolean downloadIfUncached = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem selectedItem = samePlaylist ? 
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.matches(selectedItem);
                            // Sync downloaded flag
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);
                                if (ci.isCached) {
                                    // A downloaded entry keeps its flag only while caching is
                                    // allowed, the entry has a file name and that file exists.
                                    // Otherwise the flag is cleared.
                                    boolean cachedFilePresent = (allowCaching && this.activity.audioCacheService != null && 
                                        (ci.fileName != null) && ci.fileName.length() > 0 && 
                                        new File(this.activity.audioCacheService.getFilePath(ci.fileName)).exists());
                                    if (! cachedFilePresent) {
                                        this.activity.audioCacheService.setEntryFlag(uri, false);
                                        updateViews = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedFilePresent = (allowCaching && this.activity.audioCacheService != null && 
                                        (ci.fileName != null) && ci.fileName.length() > 0 && 
                                        new File(this.activity.audioCacheService.getFilePath(ci.fileName)).exists());
                                    if (cachedFilePresent) {
                                        // Exists
                                        this.activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Missing
                                        this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                    updateViews = true;
                                }
                                // Resolve states
                                CacheItem.Status state = ci.status;
                                // Queued entries are requested again only while downloads are allowed, and
                                // never for live streams.
                                if (downloadIfUncached && state == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the track the service is on for this playlist.
                                    if (! samePlaylist || ! sameTrack) {
                                        this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.STOPPED);
                                        updateViews = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service's real state. When
                            // the service is neither playing nor paused, continue skips the change
                            // flag for this track.
                            if (samePlaylist) {
                                if (sameTrack) {
                                    // sync playing or paused 
                                    // with real state
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.STREAMING);
                                        } else {
                                            this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.PLAYING);
                                        }
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    updateViews = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service
                    int trackCount = this.activity.playlist.size();
                    // Without an audio service only the downloaded flags are reconciled; playback
                    // states are left as they are.
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Sync downloaded flag
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);
                                if (ci.isCached) {
                                    boolean cachedFilePresent = (allowCaching && this.activity.audioCacheService != null && 
                                        (ci.fileName != null) && ci.fileName.length() > 0 && 
                                        new File(this.activity.audioCacheService.getFilePath(ci.fileName)).exists());
                                    if (! cachedFilePresent) {
                                        this.activity.audioCacheService.setEntryFlag(uri, false);
                                        updateViews = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedFilePresent = (allowCaching && this.activity.audioCacheService != null && 
                                        (ci.fileName != null) && ci.fileName.length() > 0 && 
                                        new File(this.activity.audioCacheService.getFilePath(ci.fileName)).exists());
                                    if (cachedFilePresent) {
                                        // Exists
                                        this.activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Missing
                                        this.activity.audioCacheService.setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                    updateViews = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateViews;
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override protected final void onPostExecute(Boolean updateViews) {
            if (! isCancelled() && updateViews && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }
}
