/*
 * Loads, expands and saves one playlist per queued request on the IntentService worker thread. The
 * active playlist is kept in a static field that the rest of the package can read. Each step sets
 * a status that is held in memory and also committed to private SharedPreferences, where
 * readStatus and the is-helpers read it back from any ContextWrapper. Results go out as local
 * broadcasts (loaded, not-loaded, expanded, saved or error), and error broadcasts carry the status
 * name. Cancel intents are acted on in onStartCommand on the main thread, which marks the file or
 * expander in use as cancelled; onHandleIntent checks those marks after each long step.
 */
package com.galvotor.djbadliar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581836241_04efe125a5_PlaylistManager extends IntentService {
	
    /**
     * These fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent assigns them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reader or writer for the current load or save; a new one replaces it on every load and save,
	 * and onDestroy and the cancel path read it from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Created only by the expand action and never set back to null, so the load path's cancel
	 * check can also see the state of an expander left over from an earlier expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never cleared within this instance; onStartCommand calls stopSelf right after setting it.
	 */
	private volatile boolean cancelled;

	/**
	 * All broadcasts go through this manager, so they are delivered only inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	//////////////////////////////////////////////////////////////
	public Audioplayer_1581836241_04efe125a5_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super( "Audioplayer_1581836241_04efe125a5_PlaylistManager" );
	}

    //////////////////////////////////////////////////////////////
	private static Playlist currentPlaylist; 
	
	/**
	 * Static, so the playlist outlives this service instance; onHandleIntent replaces it after a
	 * successful load or expand, and SAVE writes whatever it holds at that moment.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	//////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, since every broadcast path dereferences it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // The playlist file is only marked cancelled when status is not SAVING, so a write in
        // progress is left to finish.
        if( status != PlaylistStatus.SAVING
            && playlistFile != null
            && ( playlistFile.isReading() || playlistFile.isWriting() ) )
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
        // The expander is cancelled only while started or running; a finished one is left alone.
        if( expander != null
            && ( expander.isStarted() || expander.isRunning() ) )
			expander.cancel();
		
		super.onDestroy();
	}

	// Cancel requests are handled here, on the main thread, instead of being queued for onHandleIntent
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Any other action falls through to super, which queues the intent for onHandleIntent on
		// the worker thread.
		if( intent != null ) {
			final String action = intent.getAction();
	
			if (Audioplayer_1581836241_04efe125a5_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// The worker reads these marks after loadPlaylist or the expander build, so work
				// already in progress ends with a cancelled status.
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	
				if (expander != null)
					expander.cancel();
	
				// stopSelf without a start id stops the service even while intents are still
				// queued.
				stopSelf();
			}
		}
		
		// The cancel intent is passed on as well and reaches onHandleIntent, where none of the
		// action branches match it.
		return super.onStartCommand( intent, flags, startId );
	}
	
    //////////////////////////////////////////////////////////////
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent == null )
			return;
		
		final String action = intent.getAction();
		
		if( Audioplayer_1581836241_04efe125a5_PlaylistManager.LOAD_ACTION.equals( action ) ) {
            setStatus( PlaylistStatus.LOADING );
			
			final String filename = intent.getStringExtra( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXTRA_FILENAME );
			// Default is one day; createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS );
			
			// A null or empty filename ends the load with ERROR_LOADING before any file is opened.
			if( filename == null
                || "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			// On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
			// if the header read stopped without throwing.
			final Playlist thisPlaylist = loadPlaylist( filename, maxAge );
            // Checked after the read because a cancel can arrive on the main thread while
            // loadPlaylist runs; a cancelled load goes out as an error broadcast, not as
            // not-loaded.
            if( cancelled
                || ( playlistFile != null && playlistFile.isCancelled() )
                || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }

            if( thisPlaylist != null ) {
				final Intent broadcast = new Intent();
				broadcast.setAction( Audioplayer_1581836241_04efe125a5_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				
				// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
				// see the new playlist.
				currentPlaylist = thisPlaylist;
				
				broadcast.putExtra( EXTRA_FILENAME, filename );
				broadcast.putExtra( EXTRA_ID, thisPlaylist.id );
				
				broadcastManager.sendBroadcast( broadcast );
			}
			else {
			    // The status extra carries the reason, such as STALE or NOT_FOUND. If the header
			    // read failed without an exception, the status is still LOADING.
			    final Intent broadcast = new Intent();
                broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                broadcast.putExtra( EXTRA_STATUS, this.status.name() );
                broadcast.putExtra( EXTRA_FILENAME, filename );
                
                broadcastManager.sendBroadcast( broadcast );
			}
		}
		else
			if( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXPAND_ACTION.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
				
				final Playlist playlist = currentPlaylist;
				// Expanding needs an already loaded playlist.
				if( playlist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
				}
				final String id = playlist.id;
				
				final int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

				final String filename = intent.getStringExtra( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXTRA_FILENAME );
				// Only an empty filename turns saving off here. A null filename with the flag set
				// still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
				
				Playlist expanded = null; 
				if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
				}
				else {
				    final Resources res = getResources();
				    if( res != null ) {
                        // A new expander replaces the field before the arrays are read, so a
                        // cancel from the main thread reaches this expansion.
                        this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                        final String[] files = res.getStringArray( filesId );
                        final String[] titles = res.getStringArray( titlesId );
                        final String[] descriptions = res.getStringArray( descriptionsId );
                        final String[] trackTypes = res.getStringArray( trackTypesId );

                        // The header fields are copied from the loaded playlist onto the expander,
                        // in addition to the id and title given to its constructor.
                        this.expander.title = playlist.title;
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.imageUrl = playlist.imageUrl;
                        
						// build is called on what addTracks returns, and a null result is reported
						// below as ERROR_EXPANDING.
						expanded = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
				    }
				}

				// A cancel during build is reported as cancelled, using the id read before
				// expansion.
				if( this.expander != null && this.expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, id );
                    return;
                }
                
                if( expanded != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    
                    // AudioService is told before the broadcast is sent and before currentPlaylist
                    // is replaced.
                    AudioService.playlistExpanded( expanded );

                    final Intent broadcast = new Intent();
	                broadcast.setAction( Audioplayer_1581836241_04efe125a5_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
	                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	                
	                currentPlaylist = expanded;
	                
	                broadcast.putExtra( EXTRA_ID, expanded.id );
	                broadcastManager.sendBroadcast( broadcast );
	                 
					// Runs on the same worker thread after the expanded broadcast, so a saved or
					// error broadcast follows it.
					if( saveAfterExpanding )
						savePlaylist( expanded, filename );
								
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, id );
	            }
	        }
			else 
				if( Audioplayer_1581836241_04efe125a5_PlaylistManager.SAVE_ACTION.equals( action ) ) {
                    setStatus( PlaylistStatus.SAVING );

		            savePlaylist( currentPlaylist, intent.getStringExtra( Audioplayer_1581836241_04efe125a5_PlaylistManager.EXTRA_FILENAME ) );
				}
	}

	/**
	 * Returns the playlist only when the header reads cleanly and is fresh enough. Every other
	 * outcome returns null with the status set, except a header read that stops on cancel or error
	 * without throwing, which leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist thisPlaylist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		try {
			// Taken before the header read, so the time spent reading is not added to the age.
			long now = System.currentTimeMillis();
			
			playlistFile.readHeader( this, filename );
			
			if( playlistFile.isCancelled()
				|| playlistFile.hasError() ) {
				// Stopped or error
			}
			else {
				// A timestamp in the future gives a negative age and counts as stale. With the
				// default maxAge of 86,400,000 ms, a file written 25 hours ago (age 90,000,000 ms)
				// is STALE; with maxAge 0 the check is skipped and a file of any age loads.
				final long age = now - playlistFile.timestamp;
				if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                    setStatus( PlaylistStatus.STALE );
                }
				else {
					thisPlaylist = playlistFile.readPlaylist( this );

                    setStatus( PlaylistStatus.FRESH );
					
					AudioService.playlistLoaded( thisPlaylist );
				}
			}
		}
		catch( FileNotFoundException e ) {
            // Caught before IOException because it is a subclass of it.
            setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch( IOException e ) {
			e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
		}
		
		return thisPlaylist;
	}

	/**
	 * Writes the playlist to the named file. It ends with SAVED and a saved broadcast, or with
	 * ERROR_SAVING and an error broadcast when the input is bad or an IOException is thrown.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist == null
            || filename == null
			|| "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		
            setStatus( PlaylistStatus.SAVING );
            
            // Replaces the playlistFile field; onDestroy skips cancelling it while status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile( playlist );
			
			try {
				playlistFile.write( this, filename );
                setStatus( PlaylistStatus.SAVED );

                broadcastSaved( filename );
				
				// Returns early so the error tail below runs only after a failed write.
				return;
			}
			catch( IOException e ) {
                e.printStackTrace();
			}

        setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Every status change goes through here, so the field and the stored copy match.
	 */
	private void setStatus( PlaylistStatus status ) {
	    this.status = status;
	    
	    saveStatus( "STATUS", status );
	}
	
	private void saveStatus( String varName, PlaylistStatus status ) {
		// Same preferences file and key that readStatus reads.
		final SharedPreferences prefs = getSharedPreferences( "com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager", MODE_PRIVATE );
		if( prefs != null ) {
			final SharedPreferences.Editor edit = prefs.edit();
			if( edit != null ) {
				edit.putString( varName, status.name() );
				// commit writes synchronously before it returns, so a readStatus call right after
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager", MODE_PRIVATE );
		if( prefs != null ) {
			if( prefs.contains( "STATUS" ) )
				result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return result;
	}
	
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status once, so both comparisons see the same value.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//////////////////////////////////////////////////////////////
	public static String getActionPrefix() { return "com.galvotor.djbadliar.Audioplayer_1581836241_04efe125a5.PlaylistManager."; }

	/**
	 * LOAD, SAVE and EXPAND are matched in onHandleIntent and CANCEL in onStartCommand;
	 * createLoadIntent builds only the LOAD intent.
	 */
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Carries the playlist id on loaded and expanded broadcasts, and on error broadcasts when an
	 * id is known.
	 */
	public static final String EXTRA_ID = "com.galvotor.djbadliar.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.galvotor.djbadliar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.galvotor.djbadliar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvotor.djbadliar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvotor.djbadliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.galvotor.djbadliar.PlaylistManager.extra.STATUS"; 

	/**
	 * Addressed to this class by component, so the service is reached without any intent filter.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		final Intent result = new Intent( LOAD_ACTION, null, context, Audioplayer_1581836241_04efe125a5_PlaylistManager.class );
		
		result.putExtra( EXTRA_FILENAME, filename );
		result.putExtra( EXTRA_MAX_AGE, 0L );

		return result;
	}
	
	private void broadcastSaved( String filename ) {
		final Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		
		broadcast.putExtra( EXTRA_FILENAME, filename );
		
		broadcastManager.sendBroadcast( broadcast );
	}
	
	/**
	 * Status is always included, read from the field at send time, so callers set the status
	 * first; filename and id are added only when they are not null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		final Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );

		broadcast.putExtra( EXTRA_STATUS, this.status.name() );
		
		if( filename != null )
			broadcast.putExtra( EXTRA_FILENAME, filename );

		if( playlistId != null )
			broadcast.putExtra( EXTRA_ID, playlistId );
		
		broadcastManager.sendBroadcast( broadcast );
	}
	
}
