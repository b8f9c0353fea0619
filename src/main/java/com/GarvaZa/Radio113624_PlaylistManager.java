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
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Each step's status is written to shared preferences so other components can read it through the
 * static helpers, and results go out as local broadcasts.
 */
public class Radio113624_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * setStatus keeps the preferences copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The current playlist that has been or is being loaded. */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The PlaylistLoader that is currently loading the currentPlaylist,
	 * or the one that most recently loaded the currentPlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * The PlaylistBuilder that is currently built the currentPlaylist.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Set on the main thread in onStartCommand so the worker sees it mid-task. Nothing resets it,
	 * so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Actions
	private static final String ACTION_LOAD    = "com.GarvaZa.Radio113624.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND  = "com.GarvaZa.Radio113624.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE    = "com.GarvaZa.Radio113624.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL  = "com.GarvaZa.Radio113624.PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	/**
	 * 0 or less turns off the age check. If the extra is absent, onHandleIntent uses one day (24 *
	 * 60 * 60 * 1000 = 86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS   = "com.GarvaZa.PlaylistManager.extra.STATUS";
	
	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED  = "com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED  = "com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED   = "com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR   = "com.GarvaZa.Radio113624.PlaylistManager.broadcast.ERROR";

	// Preferences
	static final String PLAYLIST_PREFS_NAME = "com.GarvaZa.Radio113624.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    public Radio113624_PlaylistManager() {
        super("Radio113624_PlaylistManager");
    }
    
	/**
	 * Creates an intent that makes this service load the playlist with the given filename,
	 * regardless of the age of the file.
	 *
	 * @param context Context to start the PlaylistManager from.
	 * @param filename The filename of the playlist to load.
	 * @return The load intent.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio113624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 overrides the one-day default so any saved file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads a playlist from the given filename.
	 *
	 * @param filename The filename to load.
	 * @param maxAgeInMilliSeconds If this is greater than 0, the playlist will only be loaded if the file is younger than this number of milliseconds.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the load began.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null and leaves the status as the caller's
				// LOADING.
				if (!loader.isCancelled() && !loader.isAborted()) {
					// File found, check age if requested
					long age = (currentTime - (loader.timestamp));
					// With a max age of 86400000, a file modified 90000000 ms ago is STALE and
					// gives null. A negative age, meaning a modification time later than now, also
					// counts as stale.
					if (maxAgeInMilliSeconds > 0 && (age < 0 || age > maxAgeInMilliSeconds)) {
						// Cache file too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Cache file exists and is still fresh
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Nothing saved for 'filename' yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Could not be loaded
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the current PlaylistStatus from the shared preferences.
	 *
	 * @param context The context to get the preferences from.
	 * @return The current PlaylistStatus that was most previously written to the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// The stored string must name a PlaylistStatus constant, because valueOf throws for
			// any other name.
			return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Gets the prefix of the actions and broadcasts of this service.
	 * @return The prefix.
	 */
	public static String getPrefix() {
		// The action and broadcast strings above begin with this text.
		return PLAYLIST_PREFS_NAME + ".";
	}
	
	/**
	 * Sets the current playlist.
	 *
	 * @param playlist The playlist to set as being the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the given playlist to the file with the given name.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below, which runs only for invalid input or
				// an IOException.
				return;
			} catch (IOException e) {
				// Could not be written
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status and writes it to the shared preferences.
	 *
	 * @param status The new status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status can be read from preferences as soon as this
		// returns.
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * Sends a message to local interested broadcast receivers that indicates that the playlist has been saved
	 * to the filename.
	 *
	 * @param filename THe filename that the playlist has been saved to.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the name of the given status to the shared preferences using the given key.
	 *
	 * @param key The key to write to (any existing value will be overwritten).
	 * @param value The status to write.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error message to local interested receivers that indicates that an error occurred while
	 * performing an action on a playlist.
	 *
	 * @param filename The filename that is related to the error (null means "not specified").
	 * @param playlistId The playlist id that is related to the error (null means there is no playlist).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the error, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets the playlist that is currently being loading or was most recently loaded.
	 *
	 * @return The Playlist that is being loading or has most recently been loading.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets whether the PlaylistManager is currently expanding a playlist as determined by reading the status
	 * from the shared preferences.
	 *
	 * @param context The context to get the preferences from.
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets whether the PlaylistManager is currently loading or expanding a playlist as determined by reading the status
	 * from the shared preferences.
	 *
	 * @param context The context to get the preferences from.
	 * @return True if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets whether the PlaylistManager is currently saving or expanding a playlist as determined by reading the status
	 * from the shared preferences.
	 *
	 * @param context The context to get the preferences from.
	 * @return True if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not marked cancelled on
		// destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted first, then overwritten by the outcome below.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                	// No filename to load specified
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
             
                // Checked after loading because a cancel can arrive from onStartCommand meanwhile.
                // Any cancel flag reports CANCELLED_LOADING even when a playlist was read.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if (playlist != null) {
                	if (playlist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(ACTION_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Static, so the loaded playlist outlives this service instance and is
                		// returned by getCurrentPlaylist.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                	return;
                }
                
				// Playlist could not be loaded
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
				// open was cancelled or failed.
				broadcast.putExtra(EXTRA_STATUS, status.name());
	            broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
            }
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion builds on the current playlist. Without one, ERROR_EXPANDING is sent
        		// with no id.
        		Playlist oldPlaylist = currentPlaylist;
        		Playlist playlist = null;
				String playlistId = null;
        		if (oldPlaylist != null) {
        			playlistId = oldPlaylist.id;
            		
                    // Absent resource ids default to 0, so callers must supply all four for
                    // getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the extra is true and the filename is not empty. A null
                    // filename passes here and is rejected by savePlaylist.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            		if (cancelled) {
            			// Cancelled before expanding
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylist.id);
            			return;
            		}
            		else {
            			final Resources resources = getResources();
            			if (oldPlaylist != null && resources != null) {
            				expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
            				if (expander != null) {
                    			final String[] files = resources.getStringArray(filesResId);
                    			final String[] titles = resources.getStringArray(titlesResId);
                    			final String[] descriptions = resources.getStringArray(descriptionsResId);
                    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
                				
                				// Copies the old playlist's settings so the expanded playlist
                				// keeps them.
                				expander.description = oldPlaylist.description;
                				expander.genre = oldPlaylist.genre;
                				expander.language = oldPlaylist.language;
                				expander.version = oldPlaylist.version;
                	    		playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}

            		if (expander != null && expander.isCancelled()) {
            			// Cancelled
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
            			return;
            		}
            		else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// Receives the expanded playlist, before currentPlaylist is replaced below.
            			AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = playlist;
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(broadcast);
                    	}
                		if (saveAfter) {
                			// Save immediately after expansion
                			savePlaylist(playlist, filename);
                			return;
                		}
            		}
            		else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
        		}
            	else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again when its inputs are valid.
        		setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            	return;
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand
        	}
        }
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches running
		// work at once instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Explicit request for cancellation
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Cancel intents are still queued and do nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
