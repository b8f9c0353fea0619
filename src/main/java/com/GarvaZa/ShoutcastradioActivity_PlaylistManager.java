package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: load, expand and save intents run one at a time on a single worker thread, while
 * cancel is acted on in onStartCommand() on the main thread. The status is mirrored to shared
 * preferences so that other components can read it without binding.
 */
public class ShoutcastradioActivity_PlaylistManager extends IntentService {
	
	/**
	 * The name of the shared preferences holding the status; also the base of the action names.
	 */
	private static final String TAG =
			"com.GarvaZa.Shoutcastradio_1603974048_e990474a85.PlaylistManager";
	
	/**
	 * A broadcast intent when new playlist is loaded.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast intent when a playlist could not be loaded.
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast intent when an expanded playlist is ready.
	 */
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A broadcast intent when a new playlist is saved.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * A broadcast intent when an error occurs.
	 */
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	
	/**
	 * The intent action to just "load" a playlist.
	 */
	private static final String LOAD_PLAYLIST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "action.LOAD";
	
	/**
	 * The intent action to "expand" a playlist from resource arrays.
	 */
	private static final String EXPAND_PLAYLIST_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "action.EXPAND";
		
	/**
	 * The intent action that cancels the running operation and stops this intent service.
	 */
	private static final String CANCEL_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "action.CANCEL";
		
	/**
	 * The intent action to save a playlist.
	 */
	private static final String SAVE_ACTION = 
			ShoutcastradioActivity_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	
	/**
	 * Keys of the intent extras.
	 */
	private static final String FILENAME_EXTRA = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. A missing extra gives the one-day default, and 0 or a negative value turns
	 * the age check in loadPlaylist() off.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.GarvaZa.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Maximum playlist age used when the load intent carries none: one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The "tag" for saving the status of the last playlist operation; see PlaylistStatus.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";
	
	
	
	
	/**
	 * The status of the last playlist operation; also saved in the shared preferences so that
	 * other components can read it.
	 */ 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sends the local broadcasts of this service.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Builds expanded playlists from resource arrays.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set when a cancel intent arrives.
	 */
	private volatile boolean cancelled;
	
	
	
	
	
	/**
	 * Constructor. 
	 */
	public ShoutcastradioActivity_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent().
		super("Shoutcastradio_1603974048_e990474a85_PlaylistManager");
	}
	
	
	
	
	
	
	
	
	/** 
	 * Reads the status of the last playlist operation from the shared preferences.
	 * 
	 * @param aContextWrapper the context wrapper used for the getSharedPreferences() call.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
		
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = aContextWrapper.getSharedPreferences(
                TAG,
                Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			
			// The stored string must be a PlaylistStatus name, as saveStatus() writes it; valueOf
			// throws IllegalArgumentException on any other string.
			ret = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));		
		}

		return ret;
	} // end fn: getStatus()
	
	
	
	
	
	
	
	
	/**
	 * Creates the 'load' intent used to communicate with this intent service. See the override of
	 * onHandleIntent().
	 * 
	 * @param aCaller the context used in the Intent constructor.
	 * @param filename the relative or absolute filepath of the playlist to load.
	 * @return the load intent for the given 'filename' param, with a maximum age of zero.
	 */
	static Intent createLoadIntent(Context aCaller, String filename) {
		
		Intent intent = null;
		
		intent = new Intent(
				LOAD_PLAYLIST_ACTION,
				null,
				aCaller,
				ShoutcastradioActivity_PlaylistManager.class);
		
		intent.putExtra(FILENAME_EXTRA, filename);
		// Zero turns the age check off, so the file is accepted however old it is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	} // end fn: createLoadIntent(Context, String)
	
	
	
	
	
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing or unreadable, when the
	 * load is cancelled, or when the loader reports an error. On cancel or loader error the status
	 * stays as the caller set it. The loader is kept in the field so that a cancel or onDestroy()
	 * can reach it.
	 */
	private Playlist loadPlaylist(
			String aPlaylistFilepath,
			long aMaxAgeMillisecs) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		
		if (loader != null) {
		
			try {
			
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long expiration_date = System.currentTimeMillis();
				
				// load the playlist file:
				
				loader.load(this, aPlaylistFilepath);
		
				boolean canceled_or_unknown_error = loader.isCancelled() || loader.isAborted();
				
				if (!canceled_or_unknown_error) {
				
					// Example: with a max age of 86400000 and a file modified 90000000 ms ago,
					// diff is 90000000, which exceeds the max, so the status is STALE. A negative
					// diff, meaning a modification time in the future, also counts as stale.
					long diff = expiration_date - loader.timestamp;
					boolean too_old = aMaxAgeMillisecs > 0
							&& (diff < 0 || diff > aMaxAgeMillisecs);
					
					if (too_old) {
						
						this.setStatus(PlaylistStatus.STALE);
					}
					
					else {
						
						ret = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				} // end if (!canceled_or_unknown_error)
			} // end try
			
			catch (FileNotFoundException e) {
				
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass. A missing file is reported as NOT_FOUND, not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} // end catch 
			
			catch (IOException e) {
				
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} // end catch
		} // end if (loader != null)
		
		return ret;
	} // end fn: loadPlaylist(String, long)
	
	
	
	
	
	// see above for Javadoc
	private void setStatus(PlaylistStatus status) {
		
		// The field supplies the STATUS extra of later broadcasts; the saved copy is what
		// getStatus() reads.
		this.status = status;
		this.saveStatus(PLAYLIST_STATUS, status);
	}
	
	
	
	/**
	 * Sends a broadcast intent signaling that playlist has been saved.
	 * 
	 * @param aFilenameOfNewPlaylist the filename of the saved playlist; this will be passed along
	 * as extra data.
	 */
	private void broadcastPlaylistSaved(String aFilenameOfNewPlaylist) {
				
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
	  	
    	i.putExtra(
    			FILENAME_EXTRA,
    			aFilenameOfNewPlaylist);
        
    	this.broadcastManager.sendBroadcast(i);
	} // end fn: broadcastPlaylistSaved(String)
	
	
	
	
	
	
	/**
	 * Saves the name of the given status under the given key in the shared preferences.
	 * 
	 * @param aTag the key.
	 * @param aStatus the status.
	 */
	private void saveStatus(String aTag, PlaylistStatus aStatus) {
	      
	    SharedPreferences prefs = 
	    		this.getSharedPreferences(
	    				TAG,
	    				Context.MODE_PRIVATE);
	    
	    if (prefs != null) {
	
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        if (editor != null) {
	        	
	        	editor.putString(aTag, aStatus.name());
	            // commit() blocks until the value is written, which is acceptable on the worker
	            // thread and means the status is stored before the next step runs.
	            editor.commit();
	        }
	    }
	} // end fn: saveStatus(String, PlaylistStatus)


	
	
	
	/**
	 * Writes the playlist and then broadcasts SAVED, or broadcasts an error instead. A null
	 * playlist or a null or empty filename is treated as an error and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // end if 
		
		else {		
			
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets this save. onDestroy() leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {
					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				
				catch (IOException e) {
					
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} // end if 
		}  // end else
	} // end fn: savePlaylist(Playlist, String)
	
	
	
	
	
	
	/**
	 * Broadcasts that an error has occurred.
	 * 
	 * Precondition: setStatus(..) has already been called to include the exact error type.
	 * 
	 * @param aFilename The file of the playlist resulting in an error occurring, or null if not
	 * applicable.
	 * @param aPlaylistId The id of the playlist we were operating on when the error occurred, or
	 * null if not applicable.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
	  	
    	i.putExtra(STATUS_EXTRA, status.name());
    	
    	if (aFilename != null) {
    	
    		i.putExtra(FILENAME_EXTRA, aFilename);
    	}
    	
    	if (aPlaylistId != null) {
    		
    		i.putExtra(PLAYLIST_ID_EXTRA, aPlaylistId);
    	}
        
    	this.broadcastManager.sendBroadcast(i);
	} // end fn: broadcastError(String, String)
	
	
	
	
	
	/**
	 * Sends a broadcast intent signaling that a playlist has been loaded, and makes it the
	 * current playlist.
	 */
	private void signalLoaded(String aFilename, Playlist aPlaylist) {
		
		Intent i = new Intent();
		i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist() see the new playlist.
		// aPlaylist must not be null, because its id is read.
		currentPlaylist = aPlaylist;
		i.putExtra(FILENAME_EXTRA, aFilename);
		i.putExtra(PLAYLIST_ID_EXTRA, aPlaylist.id);
		this.broadcastManager.sendBroadcast(i);
	} // end fn: signalLoaded(String, Playlist)
	
	
	
	
	
	/**
	 * Sends a broadcast intent signaling that no playlist has been loaded.
	 */
	private void signalNotLoaded(String aFilename) {
		
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as set during
		// the load.
		i.putExtra(STATUS_EXTRA, status.name());
		i.putExtra(FILENAME_EXTRA, aFilename);
		this.broadcastManager.sendBroadcast(i);
	} // end fn: signalNotLoaded(String)
	
	
	
	
	
	/**
	 * Sends a broadcast intent signaling that a playlist has been expanded, and makes it the
	 * current playlist.
	 */
	private void signalExpanded(Playlist aPlaylist) {
		
		Intent i = new Intent();
		i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist() get the expanded
		// playlist.
		currentPlaylist = aPlaylist;
		i.putExtra(PLAYLIST_ID_EXTRA, aPlaylist.id);
		this.broadcastManager.sendBroadcast(i);
	} // end fn: signalExpanded(Playlist)
	
	
	
	
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		
		currentPlaylist = aPlaylist;
	}
	
	
	
	
	/**
	 * Returns the prefix of the actions of this service.
	 */
	public static String getActionPrefix() {
		
		// TAG is a compile-time constant, so this works even while the static action names above
		// are being initialised. Example: the prefix plus "action.LOAD" gives the load action.
		return TAG + ".";
	} // end fn: getActionPrefix()
	
	
	
	
	/**
	 * Getter for the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	} // end fn: getCurrentPlaylist()
	
	
	
	
	
	
	/**
	 * Reads the stored status, so the answer reflects the last recorded operation and works from
	 * any component.
	 */
	static boolean isExpanding(ContextWrapper aContextWrapper) {
		
		PlaylistStatus status = ShoutcastradioActivity_PlaylistManager.getStatus(aContextWrapper);
		
		boolean ret = (status == PlaylistStatus.EXPANDING);
		
		return ret;
	} // end fn: isExpanding()
	
	
	
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		
		PlaylistStatus status = ShoutcastradioActivity_PlaylistManager.getStatus(aContextWrapper);
		
		boolean ret = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		
		return ret;
	} // end fn: isLoadingOrExpanding()
	
	
	
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		
		PlaylistStatus status = ShoutcastradioActivity_PlaylistManager.getStatus(aContextWrapper);
		
		boolean ret = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		
		return ret;
	} // end fn: isSavingOrExpanding()
	
	
	
	
	
	
	
	
	@Override
    public void onCreate() {
    	
    	super.onCreate();
    	// Must be set before any intent is handled, because every broadcast goes through it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end fn: onCreate()
	
	
	
	
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			// if the loader is still busy, stop it:
			
			if (loader != null
					&& (loader.isLoading() || loader.isSaving())) {
				
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			} // end if 
		}
		
		// if the builder is still busy, stop it:
		
		if (builder != null
				&& (builder.isStarted() || builder.isBuilding())) {
			
			builder.cancel();
		} // end if 
		
		super.onDestroy();
	} // end fn: onDestroy()

	
	
	
	
	
	/**
	 * Loads, expands or saves a playlist, as the given intent's action specifies.
	 */
	@Override
	protected void onHandleIntent(Intent aIntent) {
		
		// A null intent carries no action, so it is ignored.
		if (aIntent != null) {
			
			String action = aIntent.getAction();
			
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				
				// LOADING is stored first so that isLoadingOrExpanding() is true while the file is
				// read.
				this.setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = aIntent.getStringExtra(FILENAME_EXTRA);
				// The default is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				long max_age_millisecs = 
						aIntent.getLongExtra(
								MAX_AGE_MILLISECS_EXTRA, 
								DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename is reported as ERROR_LOADING without trying to load.
				if (filename == null || "".equals(filename)) {
					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // end if 
										
				else {	
				
					playlist = this.loadPlaylist(filename, max_age_millisecs);
					
					// Cancellation takes precedence: even a playlist that did load is discarded
					// and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} // end if 
					
					else {
					
						if (playlist != null) {							
							signalLoaded(filename, playlist);							
						}
							
						else {								
							signalNotLoaded(filename);								
						}
					} // end else
				} // end else
			} // end if
			
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded_playlist = null;
				// Expands the playlist that is current when the intent is handled, not when it was
				// sent.
				Playlist playlist_to_expand = currentPlaylist;
				
				boolean playlist_is_good = playlist_to_expand != null;

				if (!playlist_is_good) {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if 
				
				else {								
					
					String playlist_id = playlist_to_expand.id;
					// Each res-id extra must name a string array. The default 0 is not a valid
					// resource id, and getStringArray() throws Resources.NotFoundException for it.
					int files_res_id = aIntent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titles_res_id = aIntent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					
					int descriptions_res_id = aIntent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA,
							0);
					
					int track_types_res_id = aIntent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA,
							0);
					
					String filename = aIntent.getStringExtra(FILENAME_EXTRA);
					String none = "";
					
					// Only an empty filename turns saving off. A null filename does not, and
					// savePlaylist() then reports ERROR_SAVING.
					boolean save = none.equals(filename)
							? false 
							: aIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
						
					if (cancelled) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_to_expand.id);
						return;
					} // end if 
					
					else {
					
						if (playlist_to_expand != null) {
									
							Resources res = getResources();
							
							if (res != null) {
								
								builder = new Playlist.PlaylistBuilder(
										playlist_to_expand.id,
										playlist_to_expand.title);
								
								if (builder != null) {
									
									String[] ret = res.getStringArray(files_res_id);
									
									String[] titles_array = res.getStringArray(titles_res_id);

									String[] descriptions_array = res.getStringArray(descriptions_res_id);
									
									String[] track_types_array = res.getStringArray(track_types_res_id);

									// Copies the shuffle and repeat modes, so the expanded
									// playlist keeps the playback modes of the one it replaces.
									builder.shuffleMode = playlist_to_expand.shuffleMode;
									builder.repeatMode = playlist_to_expand.repeatMode;
									
									expanded_playlist = builder
											.addItems(ret, titles_array, descriptions_array, track_types_array)
											.build();
								} // end if 
							} // end if
						} // end if
					} // end else
					
					// this check catches a cancellation during the build
					
					if (builder != null && builder.isCancelled()) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} // end if 
					
					else {
					
						if (expanded_playlist == null) {
							
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						} // end if 
						
						// otherwise everything went fine, so announce the new playlist and then
						// save it if asked to
						
						else {
							
							this.setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expanded_playlist);
							
							// The broadcast is sent before saving, so listeners get the expanded
							// playlist without waiting for the write; signalExpanded() also makes
							// it current.
							signalExpanded(expanded_playlist);
							
							if (save) {			
								
								this.savePlaylist(expanded_playlist, filename);
							} // end if 
						} // end else
					} // end else
				} // end else
			} // end if action = "expand"
			
			else if (SAVE_ACTION.equals(action)) {
				
				// savePlaylist() sets SAVING again, or replaces it with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = aIntent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is current, which may be null; savePlaylist() turns a
				// null playlist into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} // end if 
			
			// note: cancellation is handled in onStartCommand()
			
		} // end if (aIntent != null)
	} // end fn: onHandleIntent(Intent)
	
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			// Cancel is handled here on the main thread because the worker handles intents one at
			// a time, and a cancel queued behind a running load would arrive only after that load
			// finished.
			if (CANCEL_ACTION.equals(action)) {
				
				this.cancelled = true;
				
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				} // end if 
				
				if (builder != null) {
					
					builder.cancel();
				} // end if 
				
				// stopSelf() leads to onDestroy(), which also cancels a builder that is still
				// pending or running.
				this.stopSelf();
			} // end if 
		} // end if (intent != null)
				
		// The cancel intent is still queued by super; onHandleIntent() matches no branch for it
		// and drops it.
		return super.onStartCommand(intent, flags, startId);
	}  // end fn: onStartCommand(Intent, int, int)
} // end class 'ShoutcastradioActivity_PlaylistManager'
