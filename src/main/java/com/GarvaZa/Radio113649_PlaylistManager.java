/*
 * Runs as an IntentService that loads a playlist from a file, adds resource-array items to the
 * last playlist, and saves it, handling one request at a time on a worker thread. Each step
 * records a PlaylistStatus through setStatus, which also writes it to private shared preferences
 * so the static getStatus helpers can read it from any context. Results go out as local
 * broadcasts. The static lastPlaylist carries a playlist from a load to later expand and save
 * requests. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or builder instead of waiting in the queue.
 */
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
 * Radio113649_PlaylistManager
 * ----------------
 * 
 * About:
 * ------
 * 
 * Handles requests to load, expand and save playlists.
 */
public class Radio113649_PlaylistManager extends IntentService {

	/**
	 * Shared across requests and service instances: set after a successful load or expand, read by
	 * expand and save, and null until one of them succeeds.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Loader for the current load or save, replaced at the start of each; volatile because
	 * onStartCommand and onDestroy change its state from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Builder for the current expand; kept after the request ends, so the post-load cancel check
	 * can still see an earlier expand's cancelled builder.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set. broadcastError and the not-loaded broadcast read it, so it must be set
	 * before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so any load or expand this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate. Every broadcast goes through it, so results stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/* Actions */
	private static final String ACTION_LOAD = "com.GarvaZa.Radio113649.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.GarvaZa.Radio113649.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.GarvaZa.Radio113649.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.GarvaZa.Radio113649.PlaylistManager.action.CANCEL";
	
	
	/* Broadcast Intents */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.GarvaZa.Radio113649.PlaylistManager.broadcast.ERROR";
	
	
	/*
	 * Argument keys for ACTION_LOAD. filename is the only required key.
	 * If max age is not included, a default of one day applies; if it
	 * is <= 0, the age of the stored playlist is not checked.
	 */
	private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries status.name() in error and not-loaded broadcasts; receivers can turn it back into a
	 * status with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
	
	/* Extra keys for ACTION_EXPAND and the broadcasts */
	private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean flag; the save also needs the filename extra, which savePlaylist rejects when it is
	 * null or empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/* Default maximum age of loaded data. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;
	
	

	/**
	 * Builds an explicit load request for startService. The max age of 0 turns the age check off,
	 * so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio113649_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Radio113649_PlaylistManager() {
		super("Radio113649_PlaylistManager");
	}

	
	/**
	 * Returns the stored playlist only if the loader finishes without being cancelled or aborted
	 * and, when maxAgeMillis > 0, the data is not dated in the future and not older than the
	 * limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * status unchanged after a cancel or abort.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist retVal = null;
		
		/*
		 * Always start with a fresh storage instance.
		 */
		storage = new Playlist.PlaylistLoader();
		if((null != storage)) {
			
			try {
				
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				
				if(!(storage.isCancelled()||storage.isAborted())) {

					// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
					// give an age of 90,000,000, which is over the limit, so the status becomes
					// STALE and null is returned. A timestamp ahead of the clock gives a negative
					// age and is also STALE.
					long age = now - storage.timestamp;
					
					if(maxAgeMillis > 0L) {
						
						if(age < 0L || age > maxAgeMillis) {
		
							/*
							 * Data is too old.
							 */
							setStatus(PlaylistStatus.STALE);
							
							return retVal;
						}
					}
					
					
						retVal = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores lastPlaylist and sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(retVal);
				}
			}
			catch(FileNotFoundException fnfe) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Writes both the field and the preference, because getStatus reads only preferences. commit
	 * blocks until the write completes, so each status change costs a disk write on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
	
	
	/**
	 * On success it sets SAVED, broadcasts and returns early. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if((pl != null)&&(filename != null)&&(!"".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(pl);
			if(null != storage) {
						
				try {
					
					storage.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	
	/**
	 * Always includes the current status name, so callers set the failure status first; the
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	
	/*
	 * Preferences names and keys.
	 */

	private static final String PREFS_NAME = "com.GarvaZa.Radio113649.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	
	
	
	private void saveStatusToPrefs(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(null != prefs) {
		
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {	
				
				editor.putString(key, value.name());
				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Because preferences persist, a value written
	 * by an earlier run is returned until it is overwritten.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(null != prefs) {
		
			if(prefs.contains(PREF_STATUS)) {
				
				retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Like isExpanding and isSavingOrExpanding, reads the stored status rather than the field, so
	 * any component can call it without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING)||(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus currentStatus = getStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING)||(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	
	static void setLastPlaylist(Playlist pl) {
		
		lastPlaylist = pl;
	}
	
	
	static Playlist getLastPlaylist() {
		
		return lastPlaylist;
	}

	
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the extra keys, which use
	 * a different prefix.
	 */
	public static String getActionPrefix() {
		
		return "com.GarvaZa.Radio113649.PlaylistManager.";
	}
	
	
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// IntentService calls onCreate before any onHandleIntent, so the manager is ready for
		// every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// On teardown a running load is flagged cancelled unless the status is SAVING, which lets
		// a save in progress continue; an expander that is building or started is cancelled in any
		// case.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isLoading()||storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isBuilding()||expander.isStarted())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService. For example, when this service is loading a
	 * playlist from file, it won't be able to expand a playlist while the
	 * load is in progress.
	 * <p>
	 * When all requests have been handled, the IntentService stops itself, so
	 * you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *               {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(null != intent) {
			
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra falls back to one day, 86,400,000 ms. createLoadIntent always
				// sends 0, which skips the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				
				if((null != filename)&&(!"".equals(filename))) {
				
					loadedPlaylist = loadPlaylist(filename, maxAge);
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				// Checked after the load, so a cancel that arrived during it overrides any result.
				// The expander test can also match a cancelled builder left from an earlier
				// expand.
				if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				else if(null != loadedPlaylist) {
					
					if(null != loadedPlaylist) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers can fetch the playlist with
						// getLastPlaylist.
						setLastPlaylist(loadedPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Reached when loadPlaylist returned null without a cancel. The status extra
					// tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after an abort.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
			}
			else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist last = getLastPlaylist();
				Playlist expandedPlaylist = null;
				String lastPlaylistId = null;
				
				if(null != last) {
					
					lastPlaylistId = last.id;
					
					// All four array IDs are needed. A missing extra reads as 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so when the flag is true the save still
					// runs and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read, so a cancel that came during an
					// earlier request stops this one without building.
					if(cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, last.id);
						
						return;
					}
					else if(null != last) {
						
						Resources resources = getResources();
						if(null != resources) {
							
							expander = new Playlist.PlaylistBuilder(last.id, last.title);
							if(null != expander) {
							
								final String[] newFiles = resources.getStringArray(filesResId);
								final String[] newTitles = resources.getStringArray(titlesResId);
								final String[] newDescriptions = resources.getStringArray(descriptionsResId);
								final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
								
								// The builder starts from the current playlist's details, and the
								// resource arrays are passed on top of them.
								expander.description = last.description;
								expander.genre = last.genre;
								expander.language = last.language;
								expander.version = last.version;
								expandedPlaylist = expander
									.addItems(newFiles, newTitles, newDescriptions, newTrackTypes)
									.build();
							}
						}
					}
					
					// A cancel from onStartCommand or onDestroy during the build overrides any
					// built result.
					if(expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, lastPlaylistId);
						
						return;
					}
					else if(null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(null != expandedPlaylist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces lastPlaylist, so a later save or expand works on the
							// expanded version.
							setLastPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Runs after the expanded broadcast, so the status moves on from EXPANDED
						// to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, lastPlaylistId);
					}
				}
				else {
					// Nothing has been loaded or expanded yet, so there is nothing to expand and
					// no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			}
			else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
			
				final Playlist pl = getLastPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever lastPlaylist holds; if nothing is there, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				
				/* Cancellation is handled in onStartCommand. */
			}
		}
	}

	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(null != intent) {
			
			String action = intent.getAction();
			
			// Handled here on the main thread, because onHandleIntent would reach this request
			// only after the current one finished. The flags are set before stopSelf, and the
			// intent is still passed on to super below.
			if(ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if(null != storage) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
