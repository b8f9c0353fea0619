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
 * <A>IntentService</A> that loads a Playlist from storage or asynchronously expands the current Playlist, optionally saving it. 
 */
public class Radio113619_PlaylistManager extends IntentService {

	/** Broadcast intent action indicating the requested playlist has been successfully loaded. */
	public static final String ACTION_PLAYLIST_LOADED = Radio113619_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast intent action indicating the requested playlist could not be loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = Radio113619_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast intent action indicating the requested playlist has been successfully expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = Radio113619_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast intent action indicating the requested playlist has been successfully saved. */
	public static final String ACTION_PLAYLIST_SAVED = Radio113619_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast intent action indicating an error occurred during an intent action. */
	public static final String ACTION_ERROR = Radio113619_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/** Intent action to load a Playlist asynchronously. */
	private static final String ACTION_LOAD = Radio113619_PlaylistManager.getActionPrefix() + "action.LOAD";
	
	/** Intent action to expand the current Playlist asynchronously. */
	private static final String ACTION_EXPAND = Radio113619_PlaylistManager.getActionPrefix() + "action.EXPAND";
	
	/** Intent action to save the current playlist asynchronously. */
	private static final String ACTION_SAVE = Radio113619_PlaylistManager.getActionPrefix() + "action.SAVE";
	
	/** Intent action to cancel playlist loading or expanding. */
	private static final String ACTION_CANCEL = Radio113619_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	/** Extra providing the filename of the Playlist to load, or of the file to save the current Playlist as asynchronously. */
	private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	
	/** Extra providing the maximum allowable age of a loaded Playlist. */ 
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra providing the streaming audio files resource ID. */
	private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra providing the streaming audio titles resource ID. */
	private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra providing the streaming audio descriptions resource ID. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra providing the streaming audio track types resource ID. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra providing the ID of the playlist that was loaded, expanded, or saved. */
	private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra providing whether the playlist should be saved after it has expanded. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra providing the playlist processing status. */
	private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
	
	/** Default maximum age of a loaded Playlist (in milliseconds). */
	static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;
	
	/** Filename for preferences that need to be persisted on the device. */
	private static final String PERSISTED_PREFS_FILENAME = "com.GarvaZa.Radio113619.PlaylistManager";

	/** Default preference name for a string containing the Playlist's processing status. */
	static final String STATUS = "STATUS";
	
	/** In-memory cache of the currently loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;
	
	/** <A>PlaylistLoader</A> loading or saving the current <A>Playlist</A> asynchronously. */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/** <A>PlaylistBuilder</A> incrementally expanding the current <A>Playlist</A> asynchronously. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/** Status of playlist loading or building. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The <A>LocalBroadcastManager</A> service. */
	private LocalBroadcastManager localBroadcastManager;
	
	/** Flag set when the user has requested to cancel loading or expanding. */
	private volatile boolean cancelRequested;
	
	/**
	 * Constructor used when invoked by the Android framework.
	 */
	public Radio113619_PlaylistManager() {
		super("Radio113619_PlaylistManager");
	}
	
	/**
	 * Creates an <A>Intent</A> that loads the playlist with the specified name, regardless of its age.
	 *  
	 * @param appContext the context the service is started from.
	 * @param playlistFilename the name of the playlist file to be loaded.
	 * @return the load <A>Intent</A>.
	 */
	static Intent newLoadIntent(Context appContext, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio113619_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);	
		// Zero disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Loads the playlist with the specified name and updates the processing status.
	 *  
	 * @param playlistFileName the name of the playlist file to be loaded from internal storage.
	 * @param maxAge the maximum allowable age of the playlist file, or 0 for any age.
	 * @return a <A>Playlist</A>, or <CODE>null</CODE> if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
	    Playlist playlist = null;
        
		if (playlistStore != null) {
			PlaylistStatus failureStatus;
			
			try {
				// The time is taken before opening the file, so time spent in open() does not add
				// to the measured age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, playlistFileName);

				// A cancelled or empty store returns null without calling setStatus, so the status
				// stays as the caller left it.
				if (! playlistStore.isCancelled() && ! playlistStore.isAborted()) {
					long age = now - playlistStore.timestamp;
					
					// A zero maxAge skips this check, so any age is accepted. A negative age means
					// the file's timestamp is ahead of the clock, and it also counts as stale.
					// Example: with DEFAULT_MAX_AGE (86,400,000 ms), a file stamped 25 hours ago
					// has an age of 90,000,000 ms and is STALE.
					if ( (maxAge > 0) && (age < 0 || age > maxAge) ) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				e1.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only through one of the catches. Both failures return a null playlist.
			setStatus(failureStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the playlist processing status from the preferences file.
	 * 
	 * @param context provides access to files and databases
	 * @return a <A>PlaylistStatus</A>.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned until some status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences retentionPrefs = context.getSharedPreferences(PERSISTED_PREFS_FILENAME, Context.MODE_PRIVATE);
			
		// A stored name that is not a PlaylistStatus constant makes valueOf throw.
		if (retentionPrefs != null && retentionPrefs.contains(STATUS)) 
			status = PlaylistStatus.valueOf(retentionPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the prefix of this service's intent actions.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		// Every action string above starts with this prefix, so changing it changes all request
		// and broadcast actions.
		return "com.GarvaZa.Radio113619.PlaylistManager.";
	}
	
	/**
	 * Sets the currently loaded or expanded <A>Playlist</A>.
	 *
	 * @param thePlaylist a <A>Playlist</A>.
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Returns the currently loaded or expanded <A>Playlist</A>.
	 * 
	 * @return a <A>Playlist</A>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the <A>Playlist</A> is being expanded.
	 * 
	 * @param context provides access to files and databases.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works without a service
		// instance and after the service stops.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the <A>Playlist</A> is being loaded or expanded.
	 * 
	 * @param context provides access to files and databases.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the <A>Playlist</A> is being saved or expanded.
	 * 
	 * @param context provides access to files and databases.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Used to send local broadcasts about playlist processing results or errors
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels playlist loading or expanding if still running.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while a save is in progress, so the save can finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()) ) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
				
		if (playlistExpander != null && (playlistExpander.isBuilding() || playlistExpander.isStarted()) ) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);	
				// DEFAULT_MAX_AGE applies only when the extra is absent. Intents from
				// newLoadIntent always carry 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAge);
						
					// Cancellation is checked after loadPlaylist returns, and it wins even over a
					// successful load.
					if (cancelRequested || 
							((playlistStore != null) && playlistStore.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (loadedPlaylist == null) {
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						sendBroadcast(ACTION_PLAYLIST_NOT_LOADED, playlistFileName, status, null);
					} else if (loadedPlaylist != null) {
						sendBroadcast(ACTION_PLAYLIST_LOADED, playlistFileName, PlaylistStatus.FRESH, loadedPlaylist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the in-memory playlist. If nothing is loaded, the result is
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				
				if (playlist == null) {	  // Not loaded?
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				} else {
					String playlistId = playlist.id;
					// Missing resource ID extras default to 0 and are passed to getStringArray as
					// they are.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterBuilding = false;
						
					// A null filename passes this check. If saving is then requested, savePlaylist
					// reports ERROR_SAVING.
					if (! "".equals(playlistFileName)) {
						saveAfterBuilding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
			
					Playlist fullPlaylist = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);	
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
				
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								
							if (playlistExpander != null) {
								String[] langFiles = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = playlist.description;
								builder.genre = playlist.genre;
								builder.language = playlist.language;
								builder.version = playlist.version;
								fullPlaylist = builder.addItems(langFiles, titles, descriptions, trackTypes).build();
							}
						}
					}				
					
					// Cancellation during building wins over any result, and it returns before
					// saving.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
						return;
					}
								
					if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as does the broadcast
						// below.
						AudioService.onPlaylistExpanded(fullPlaylist);
	
						if (fullPlaylist != null) 
							sendBroadcast(ACTION_PLAYLIST_EXPANDED, null, PlaylistStatus.EXPANDED, fullPlaylist);
						
						// sendBroadcast has already made fullPlaylist the current playlist by this
						// point. The save runs on the same worker thread.
						if (saveAfterBuilding) 
							savePlaylist(fullPlaylist, playlistFileName);	
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);	
				// Saves whatever is cached. If nothing is cached, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it can set the cancel flags while
				// onHandleIntent is busy on the worker thread. The flags are volatile so the
				// worker sees them.
				cancelRequested = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
					
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the specified playlist file and broadcasts an intent.
	 * 
	 * @param playlist the current complete playlist.
	 * @param playlistFileName the name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		// The error broadcast carries the filename, which may be null.
		if ( (playlist == null) || (playlistFileName == null) || "".equals(playlistFileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load. onDestroy does not cancel it while the
			// status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null)
				return;
			
			try {
				playlistStore.save(this, playlistFileName);	
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}	
				
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Sets the playlist processing status.
	 * 
	 * @param status a <A>PlaylistStatus</A>
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted so that the static readers such as readStatus see it.
		storeStatus(STATUS, status);
	}
	
	/**
	 * Stores the playlist processing status string in the preferences file.
	 * 
	 * @param preferenceName the preference name
	 * @param status a <A>PlaylistStatus</A>
	 */
	private void storeStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences retentionPrefs = this.getSharedPreferences(PERSISTED_PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (retentionPrefs != null) {
			SharedPreferences.Editor ed = retentionPrefs.edit();
				
			if (ed != null) {
				ed.putString(preferenceName, status.name());
				// commit writes synchronously, so the new status is readable as soon as this
				// returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an intent for the app itself which resulted from an error condition.
	 *
	 * @param playlistFileName the name of the file containing the playlist.
	 * @param playlistId the identifier of the playlist generating the error.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field at the time of the call, so callers set the status before
		// broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistFileName != null)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
	
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Local broadcasts reach only receivers inside this app.
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the playlist has been saved.
	 *
	 * @param playlistFileName the name of the file containing the playlist.
	 */
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an <A>Intent</A>.
	 *
	 * @param action the broadcast action.
	 * @param playlistFileName the name of the file containing the playlist.
	 * @param status the playlist's processing status, sent when there is no playlist.
	 * @param playlist an object representing the playlist.
	 */
	private void sendBroadcast(String action, String playlistFileName, PlaylistStatus status, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (playlist != null) {
			// Side effect: every loaded or expanded playlist that is broadcast replaces the cached
			// current playlist.
			currentPlaylist = playlist;	// Store for local service access

			// Expanded broadcasts never carry a filename.
			if (! ACTION_PLAYLIST_EXPANDED.equals(action))
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		} else {
			// The status is sent only when there is no playlist.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
}
