/*
 * Service with a single MediaPlayer that turns start commands into playlist moves and player
 * calls, and announces each change by local broadcast. onStartCommand dispatches to play, stop or
 * next, which set the playlist's current index and call playCurrent. playCurrent resets the
 * player, broadcasts TRACK_CHANGED and the now-playing text, sets the data source and prepares
 * asynchronously; onPrepared then starts playback. onCompletion advances by the playlist's rules,
 * and onError restarts the current track while autoResume and the retry count allow, else stops.
 * setState keeps the state in the service and copies it into the playlist, and the static instance
 * lets playlist managers hand over a playlist.
 */
package com.galvotor.djbadliar;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled tracks from the assets (under the
 * playlist's folder), remote files and live streams from their URLs. The player screens bind to it
 * (action START) and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT; it reports back through local
 * broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Names are broadcast and parsed with valueOf, so they keep this spelling. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * A command's action is this prefix plus the command word, as the get*Action methods build it.
     */
    static final String ACTION_PREFIX = "com.galvotor.djbadliar.audio.action.";
    static final String EXTRA_TRACK_INDEX = "com.galvotor.djbadliar.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.galvotor.djbadliar.extra.PLAYER_TYPE";
    /**
     * A broadcast's action is this prefix plus the event name, as in
     * com.galvotor.djbadliar.broadcast.STATE_CHANGED.
     */
    static final String BROADCAST_PREFIX = "com.galvotor.djbadliar.broadcast.";

    /** A track that has played is started again this many times after a player error. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' hooks; null when there is none. */
    private static volatile AudioService instance;

    /**
     * Restarts of the current track after a player error. Callers reset it before each command.
     */
    public int retryCount;

    /** Volatile: the playlist managers' hooks set it from their worker thread. */
    private volatile Playlist playlist;
    /**
     * Created in onCreate and released in onDestroy; the one player is reset and reused for every
     * track.
     */
    private MediaPlayer player;
    /**
     * Stopped until the first track prepares; changed only through setState.
     */
    private State state = State.Stopped;
    /**
     * Set once a track has been prepared: a track that breaks off after that is started again
     * (up to MAX_RETRIES). Callers turn it off before naming a track, so a track that cannot be
     * opened is reported at once.
     */
    private boolean autoResume;
    /**
     * Taken from each command's PLAYER_TYPE extra, the last value kept when the extra is absent,
     * and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded this playlist from its file. A running service without a playlist
     * takes it, so the screen that asked for it finds the service on its playlist.
     */
    static void playlistLoaded(Playlist playlist) {
        // Reads the volatile field once, so a service cleared by onDestroy during the call is not
        // dereferenced as null.
        AudioService service = instance;
        // A playlist already set is never replaced here; a second loaded playlist is ignored.
        if (service != null && service.playlist == null) {
            service.playlist = playlist;
        }
    }

    /** A playlist manager expanded this playlist; taken the same way as a loaded one. */
    static void playlistExpanded(Playlist playlist) {
        playlistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set once the player exists; onDestroy clears it before releasing the player, so the
        // playlist hooks stop reaching this service first.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the state broadcasts this command causes already carry the
            // new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (getPlayAction().equals(action)) {
                // A missing index gives -1, which play treats as the first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (getPauseAction().equals(action)) {
                // Pausing works only from Playing; a pause while Preparing or Stopped is ignored.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // A null from previous() leaves playback as it is, whereas a null from next stops
                // the service.
                if (playlist != null && playlist.previous() != null) {
                    playCurrent();
                }
            } else if (getNextAction().equals(action)) {
                next(Playlist.ChangeReason.MANUAL);
            }
        }
        // Not restarted by the system after being killed; playback resumes only on a new command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Keeps the object itself: the screens compare it by identity. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The modes are the playlist's; OFF and SEQUENTIAL without one. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored in the playlist, so later next() calls use it; without a playlist the call
            // does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isPrepared() {
        // Only these two states have a prepared player, which getPosition, getDuration and seekTo
        // need before they touch it.
        return state == State.Playing || state == State.Paused;
    }

    /** True while the current track comes from its URL rather than the assets. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A remote track counts as streaming while preparing or paused too; only Stopped or an
        // asset track does not.
        return state != State.Stopped && item != null && !item.isAsset();
    }

    /** Null without a playlist or a current track. */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast goes out right after the request, not when the seek completes, and
            // carries the requested position.
            player.seekTo(position);
            Intent broadcast = broadcast("POSITION_CHANGED");
            broadcast.putExtra("com.galvotor.djbadliar.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /** The current track's title, else its URI; the no-track text while stopped. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (state == State.Stopped || item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * A paused track at this index resumes; otherwise the track at the index starts. -1 (no track
     * selected yet) starts the list at its first track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only at the same index; PLAY with another index while paused starts that track
        // from the beginning.
        if (state == State.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index == -1 ? 0 : index);
        playCurrent();
    }

    private void next(Playlist.ChangeReason reason) {
        // A null from next, at the end of the list under the repeat mode, stops the service.
        if (playlist != null && playlist.next(reason) != null) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** Prepares the playlist's current track; it starts in onPrepared. */
    private void playCurrent() {
        AudioItem item = getCurrentItem();
        // A playlist without a current item stops instead of preparing.
        if (item == null) {
            stop();
            return;
        }
        // reset returns the player to the Idle state that setDataSource requires, whatever the
        // previous track left behind.
        player.reset();
        setState(State.Preparing);
        // TRACK_CHANGED goes out before the source is opened, so screens update even when opening
        // fails right after.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.galvotor.djbadliar.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one: folder music
                // and uri a.mp3 open music/a.mp3. The descriptor is closed once setDataSource
                // returns, which MediaPlayer allows.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // The player opens the URL itself; network failures arrive later through onError.
                player.setDataSource(item.uri);
            }
            // Asynchronous, so the service's thread is not blocked while a stream buffers;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // Failures while opening the source take the same retry path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        // Resets only when something was loaded; stopSelf runs either way, though a bound service
        // lives on until it is unbound.
        if (state != State.Stopped) {
            player.reset();
            setState(State.Stopped);
        }
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on, errors on this track are retried; a source that never prepared fails at
        // once.
        autoResume = true;
        player.start();
        setState(State.Playing);
    }

    /** The next track by repeat mode, or a stop at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        next(Playlist.ChangeReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // retryCount is never cleared here, so the three restarts are shared by all errors until a
        // caller resets it; the fourth error stops playback and reports.
        if (autoResume && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
            // as well.
            return true;
        }
        // Stops first, so the ERROR broadcast arrives after the STATE_CHANGED for Stopped.
        stop();
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra("com.galvotor.djbadliar.extra.ERROR_MESSAGE", getString(R.string.error_could_not_get_selected_item));
        broadcastManager.sendBroadcast(broadcast);
        return true;
    }

    /** The playlist carries the state too, so the screens' rows show it. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra("com.galvotor.djbadliar.extra.STATE", newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
