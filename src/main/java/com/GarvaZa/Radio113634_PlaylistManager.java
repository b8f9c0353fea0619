/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * saved playlist through Playlist.PlaylistLoader and keeps it only if it is recent enough. An
 * expand rebuilds the shared loaded playlist with items from string-array resources through
 * Playlist.PlaylistBuilder, and can save it afterwards; a save writes the shared playlist to a
 * file. The static loadedPlaylist carries a playlist from a load to later expand or save requests,
 * and each status change is also persisted to SharedPreferences so other components can poll it
 * through the static getStatus helpers. A CANCEL intent is acted on in onStartCommand, on the
 * calling thread, so it can reach work already running on the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio113634_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to super names the worker thread that IntentService creates.
	 */
	public Radio113634_PlaylistManager() {
		super("Radio113634_PlaylistManager");
	}

	/**
	 * The status is stored as the enum name string under PREF_KEY_MANAGER_STATUS in this private
	 * preferences file and read back by getStatus.
	 */
	private static final String PREFS_NAME = "com.GarvaZa.Radio113634.PlaylistManager";
	private static final String PREF_KEY_MANAGER_STATUS = "STATUS";
	/**
	 * The action.* strings are requests handled in onHandleIntent; the broadcast.* strings below
	 * are the replies sent to local receivers.
	 */
	private static final String ACTION_CANCEL = "com.GarvaZa.Radio113634.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.GarvaZa.Radio113634.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.GarvaZa.Radio113634.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.GarvaZa.Radio113634.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.GarvaZa.Radio113634.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of string arrays; the expand branch reads them with a default of 0 and passes
	 * them straight to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum accepted age of a saved playlist; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
	 * volatile lets a cancel see the current loader and builder.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
	 * the error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later loads and expands handled by
	 * the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; set after a successful load or expand, and
	 * read by expand and save requests and by getLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate; every broadcast below depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Builds an explicit LOAD request for this service; the caller still has to start it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Radio113634_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, filename);
		 //Passing 0 for MAX_AGE effectively forces a load, no matter how recent the saved copy
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		 return intent;
	}
	
   // First attempt to re-load a saved playlist
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// Returns null unless the file loads without being cancelled or aborted and passes the age
    	// check. On a cancel or abort the status stays LOADING. On success the playlist is also
    	// handed to AudioService.
    	Playlist result = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	
    	if (playlistStore != null) {
    		try {
    			// start is taken before load, so the age is measured against the moment loading
    			// began.
    			long start = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			
    			if (!playlistStore.isCancelled() && !playlistStore.isAborted()) {
	    			// Example: maxAge 86400000 and a playlist saved 90000000 ms before start gives
	    			// an age above maxAge, so the status is STALE and the result is null. A
	    			// negative age, where the saved timestamp is later than start, also counts as
	    			// stale.
	    			long playlistAgeMillis = start - playlistStore.timestamp;

	    			if ((maxAgeMilliSecs > 0)
	    				&& ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMilliSecs))) {
	    				// Saved playlist is too old
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else {
	    				result = playlistStore.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(result);
	    			}
    			}
    			
    		} catch (FileNotFoundException ex) {
    			// A missing file is reported to receivers as NOT_FOUND in the status extra of the
    			// NOT_LOADED broadcast.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
		return result;
    }
    
	/**
	 * Returns the prefix that PREFS_NAME and the action strings begin with.
	 */
	public static String getPrefix() {return "com.GarvaZa.Radio113634.PlaylistManager.";}
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast, the same path that an IOException takes.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the success path from reaching the error status below.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Each change is written with a synchronous commit, so a getStatus call from another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status_) {
    	this.status = status_;
    	putStatus(PREF_KEY_MANAGER_STATUS, status_);
    }

    /**
     * Reads the persisted value rather than the field, so callers need only a context and no
     * service instance; with no stored value it returns UNKNOWN. valueOf throws if the stored
     * string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_MANAGER_STATUS)) {
			String sstatus = prefs.getString(PREF_KEY_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(sstatus);
		}
			
		return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These busy checks reflect the last persisted status, not whether the worker thread is
     * actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }
    
     static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	//Save to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
    }
    
	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent(ACTION_PLAYLIST_SAVED);
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
    }
   
    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the error status first; the
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent(ACTION_ERROR);
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
    }
    
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}
	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(Playlist value) {loadedPlaylist = value;}
//##### IntentService method overrides ####################################################
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is loading or saving is cancelled unless the status is SAVING, so a save in
	 * progress is left to finish. A builder that is started or building is cancelled as well.
	 */
	@Override
	public void onDestroy() {
		//Attempt to halt loading of the playlist and any expansion in progress
		if ((status != PlaylistStatus.SAVING)
			&& (playlistStore != null)
			&& (playlistStore.isLoading()
				|| playlistStore.isSaving())) {
			// The loader is cancelled by setting its state directly; onHandleIntent later checks
			// isCancelled to report CANCELLED_LOADING.
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (playlistExpander != null
			&& (playlistExpander.isStarted()
			|| playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent in turn; the action picks the load, expand
	 * or save branch, and each branch ends by broadcasting its outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			 Playlist result;
			 final String action = intent.getAction();
			 if (ACTION_LOAD.equals(action)) {
				 // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
				 // true for the whole branch.
				 setStatus(PlaylistStatus.LOADING);
				 final String filename = intent.getStringExtra(EXTRA_FILENAME);
				 // Defaults to one day
				 final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	
				 // A null or empty filename goes straight to ERROR_LOADING.
				 if ((filename != null) && !"".equals(filename)) {
	                 // First attempt to re-load a saved playlist
	                 result = loadPlaylist(filename, maxAgeMilliSecs);
	                 // Cancellation is checked after load returns, through the flag or the
	                 // loader's or builder's state. It takes precedence: any result is dropped and
	                 // CANCELLED_LOADING is reported instead.
	                 if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled())
	                		 		&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
	                	 if (result != null) {
	                		 if (result != null) {
	                			 Intent localIntent = new Intent(ACTION_PLAYLIST_LOADED);
	                			 localIntent.setAction(ACTION_PLAYLIST_LOADED);
	                			 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			 // The result becomes the static shared playlist, which later
	                			 // EXPAND and SAVE requests operate on.
	                			 this.loadedPlaylist = result;
		                		 localIntent.putExtra(EXTRA_FILENAME, filename);
		                		 localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		                		 broadcaster.sendBroadcast(localIntent);
	                		 }
	                	 }
	                	 else {
	             			 // A null result covers STALE, NOT_FOUND, ERROR_LOADING and an aborted
	             			 // load, which leaves the status at LOADING; the status extra tells
	             			 // receivers which case occurred.
	             			 Intent localIntent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
	             			 localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	             			 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	             			 localIntent.putExtra(EXTRA_STATUS, status.name());
	             			 localIntent.putExtra(EXTRA_FILENAME, filename);
	                		 broadcaster.sendBroadcast(localIntent);
	                	 }
	                 }
	                 else {
	                	 setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	 broadcastError(filename, null);
	                 }
    			 }
				 else {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
				 }
			 }
			 else if (ACTION_EXPAND.equals(action)) {
				 // Expanding needs a playlist that is already loaded; without one the request
				 // fails with ERROR_EXPANDING and carries no playlist id.
				 setStatus(PlaylistStatus.EXPANDING);
				 String playlistId = null;
				 Playlist playlist1 = getLoadedPlaylist();
				 if (playlist1 != null) {
					 playlistId = playlist1.id;
					 // Missing resource ids default to 0, and getStringArray throws
					 // Resources.NotFoundException for that id.
					 int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					 int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					 int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 String filename = intent.getStringExtra(EXTRA_FILENAME);
					 // A save follows only when the flag is set and the filename is not empty. A
					 // null filename still passes this test, and savePlaylist then reports
					 // ERROR_SAVING.
					 boolean saveAfterExpanding = !"".equals(filename)
							 						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					 
					 Playlist playlist = null;
					 // A cancel that arrives before building starts ends the request here, before
					 // any builder is created.
					 if (cancelled) {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlist1.id);
						 playlist = null;
						 return;
					 }
					 else if (playlist1 != null) {
						 String[] files;
						 String[] titles;
						 String[] descriptions;
						 String[] tracktypes;
						 Resources resources = getResources();
						 if (resources != null) {
							 // The builder starts from the loaded playlist's id and title, and the
							 // metadata is copied across below, so the expanded playlist keeps
							 // these values while its items come from the four resource arrays.
							 this.playlistExpander = new Playlist.PlaylistBuilder(playlist1.id,
									 								 playlist1.title);
							 if (this.playlistExpander != null) {
								 files = resources.getStringArray(filesResId);
								 titles = resources.getStringArray(titlesResId);
								 descriptions = resources.getStringArray(descriptionsResId);
								 tracktypes = resources.getStringArray(trackTypeResId);

	    						this.playlistExpander.description = playlist1.description;
	    						this.playlistExpander.genre = playlist1.genre;
	    						this.playlistExpander.imageUrl = playlist1.imageUrl;
	    						this.playlistExpander.url = playlist1.url;
								
	    						playlist = this.playlistExpander.addItems(files, titles, descriptions, tracktypes).build();
	    					}
						 }
	    			 }
	    			 
	    			 // A builder cancelled from onStartCommand or onDestroy during build overrides
	    			 // any result it produced.
	    			 if ((this.playlistExpander != null)
	    		   		&& this.playlistExpander.isCancelled()) {
	    				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				 broadcastError(null, playlistId);
	    			 }
	    			 else if (playlist != null) {
		        		 setStatus(PlaylistStatus.EXPANDED);
		        		 // AudioService gets the expanded playlist; loadedPlaylist is replaced
		        		 // only below.
		        		 AudioService.onPlaylistExpanded(playlist);
		        		 
		        		 if (playlist != null) {
		        			 Intent localIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
		        			 localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        			 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			 // The shared playlist switches to the expanded one only here, and the
		        			 // broadcast carries its id.
		        			 this.loadedPlaylist = playlist;
		        			 localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			 broadcaster.sendBroadcast(localIntent);
		        		 }
	        		 
		        		 // The save runs after the EXPANDED broadcast, so receivers get that first
		        		 // and then a SAVED or ERROR broadcast.
		        		 if (saveAfterExpanding) {
		        			 savePlaylist(playlist, filename);
		    				}
	        		 }
	        		 else {
	        			 // Reached when resources were null or build returned null.
	        			 setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			 broadcastError(null, playlistId);
	        		 }
				 	}
	    			 else {
	    				 setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				 broadcastError(null, null);
	    			 }
			 	 }
			 else if (ACTION_SAVE.equals(action)) {
				 // Saves whatever playlist is currently shared; when none is loaded, savePlaylist
				 // reports ERROR_SAVING.
				 setStatus(PlaylistStatus.SAVING);
				 String filename = intent.getStringExtra(EXTRA_FILENAME);
				 result = getLoadedPlaylist();
			     savePlaylist(result, filename);
			 }
			 else if (ACTION_CANCEL.equals(action)) {
				 // Cancelling is handled in onStartCommand
			 }
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * load, build or save in progress. It then calls stopSelf, and the intent is still handed to
	 * the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			//Attempt to halt load/save/expand of playlist
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
