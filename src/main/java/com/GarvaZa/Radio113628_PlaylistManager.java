/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports
 * outcomes through local broadcasts. onHandleIntent dispatches by action: LOAD keeps its result in
 * the static loadedPlaylist, EXPAND builds a new playlist from it plus string-array resources, and
 * SAVE or save-after-expand writes it through a PlaylistLoader. Each step goes through setStatus,
 * which keeps the volatile status field and a SharedPreferences copy in step, so static helpers
 * can query progress without a service instance. Cancel intents are handled in onStartCommand on
 * the main thread and reach the worker through volatile fields.
 */
package com.GarvaZa;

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
 * App ------> (LOAD)    -------> PlaylistManager --> Broadcast with playlist
 * App ------> (EXPAND)  -------> PlaylistManager --> Broadcast (if save, SAVE playlist)
 * App ------> (SAVE)    -------> PlaylistManager --> Broadcast
 * App ------> (CANCEL)  -------> PlaylistManager --> interrupt and Cancel intentservice
 */
public class Radio113628_PlaylistManager extends IntentService {

	/**
	 * Static, so the last loaded or expanded playlist outlives a single service instance and
	 * EXPAND and SAVE can use what an earlier LOAD produced; it is replaced before the matching
	 * broadcast is sent.
	 */
	private			    static Playlist			loadedPlaylist		    =	null;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts put its name in STATUS_KEY
	 * and onDestroy reads it from the main thread, hence volatile.
	 */
	private 			volatile PlaylistStatus 		status 				= 	PlaylistStatus.UNKNOWN;
		
	/**
	 * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
	 */
	private	LocalBroadcastManager	broadcaster;
	/**
	 * Set to true only by onStartCommand on the main thread and never cleared, so once a cancel
	 * arrives every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private	volatile 	boolean					cancelled;
	/**
	 * Replaced by each load and save so onStartCommand and onDestroy can mark the loader currently
	 * in use as CANCELLED.
	 */
	private				volatile Playlist.PlaylistLoader		store;

	/**
	 * The builder of the latest EXPAND, kept so a cancel from the main thread can call cancel() on
	 * it while it builds.
	 */
	private				volatile Playlist.PlaylistBuilder		expander;

	/**
	 * Used as the SharedPreferences file name; the status is stored there under STATUS_PREF_KEY as
	 * an enum constant name.
	 */
	private		static	final String			PREF_PREFIX			=	"com.GarvaZa.Radio113628.PlaylistManager";
	private		static	final String			STATUS_PREF_KEY		=	"STATUS";
	/**
	 * Only intents whose action equals one of these four strings are acted on; any other action
	 * falls through onHandleIntent untouched.
	 */
	private		static	final String			ACTION_LOAD				= "com.GarvaZa.Radio113628.PlaylistManager.action.LOAD";
	private		static	final String			ACTION_EXPAND			= "com.GarvaZa.Radio113628.PlaylistManager.action.EXPAND";
	private		static	final String			ACTION_SAVE				= "com.GarvaZa.Radio113628.PlaylistManager.action.SAVE";
	private		static	final String			ACTION_CANCEL			= "com.GarvaZa.Radio113628.PlaylistManager.action.CANCEL";

	// Broadcast
	private		static	final String			EXTRA_PREFIX				=	"com.GarvaZa.PlaylistManager.extra.";
	public		static	final String			BROADCAST_PREFIX		=	"com.GarvaZa.Radio113628.PlaylistManager.broadcast.";
	static	final String			FILENAME_KEY			=	EXTRA_PREFIX + "FILENAME";
	static	final String			FILES_RES_ID_KEY		=	EXTRA_PREFIX + "FILES_RES_ID";
	static	final String			TITLES_RES_ID_KEY		=	EXTRA_PREFIX + "TITLES_RES_ID";
	static	final String			DESCRIPTIONS_RES_ID_KEY =	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static	final String			TRACK_TYPES_RES_ID_KEY	=	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static	final String			PLAYLIST_ID_KEY			=	EXTRA_PREFIX + "PLAYLIST_ID";
  	static	final String			SAVE_AFTER_EXPANDING_KEY=	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  	static	final String			STATUS_KEY				=	EXTRA_PREFIX + "STATUS";
	/**
	 * Action of the broadcast that carries the filename and the playlist id; the playlist itself
	 * is read through getLoadedPlaylist.
	 */
	private		static	final String			PLAYLIST_LOADED_ACTION	=	BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public		static	final String			PLAYLIST_NOT_LOADED_ACTION =	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public		static	final String			PLAYLIST_SAVED_ACTION	=	BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public		static	final String			PLAYLIST_EXPANDED_ACTION=	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public		static	final String			ERROR_ACTION			=	BROADCAST_PREFIX + "ERROR";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	public		static	final String			MAX_AGE_MILLISECS_KEY	=	EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Create intent that loads the given playlist file
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent loadIntent(Context context,				// From
			String filename  	 		// Filename
			) {
		// Explicit intent aimed at this service class, carrying the LOAD action and no data URI.
		Intent startRecordingIntent = new Intent(ACTION_LOAD, null, context, Radio113628_PlaylistManager.class);

		// Filename
		startRecordingIntent.putExtra(FILENAME_KEY, filename);
		
		// Max age of a stored playlist
		long	lMaxAge	 = 0;
		// Passing 0 means a stored playlist is accepted however old it is; the one-day default in
		// onHandleIntent applies only when this extra is missing.
		startRecordingIntent.putExtra(MAX_AGE_MILLISECS_KEY, lMaxAge);
		return startRecordingIntent;
	}


	/**
	 * Load Playlist
	 * 
	 * @param sFilenameOrUrl
	 * @param maxAge
	 * @return
	 */
	private Playlist loadPlaylist(String sFilenameOrUrl, 
			long 	maxAge) {
		Playlist	objPlaylist	=	null;

		// Kept in the field rather than a local so a cancel from onStartCommand or onDestroy can
		// reach this loader while load runs.
		store	=	new Playlist.PlaylistLoader();
		if 	(store == null) {
			return (null);		
		}

		try {
			// Load playlist
			long	tNow 			= 	System.currentTimeMillis();

			// tNow is taken before load, so the time spent loading does not count toward the
			// playlist's age.
			store.load(this, sFilenameOrUrl);
			
			// If playlist has been cancelled or interrupted, then return null
			if (store.isCancelled() || store.isAborted()) {
				// Returns without touching status: a cancelled load is then reported as
				// CANCELLED_LOADING by the caller, while one that is only aborted reaches the
				// PLAYLIST_NOT_LOADED broadcast with status still LOADING.
				return (null);
			}

			// Age of the stored playlist. Example: maxAge is one day, 86,400,000 ms, and the
			// timestamp is two days old, so tFromInternet is 172,800,000, above maxAge, and the
			// result is STALE; a timestamp in the future gives a negative age and is also STALE.
			long	tFromInternet	=	tNow - store.timestamp;
			if (maxAge > 0 && (tFromInternet < 0 || tFromInternet > maxAge)) {		        
				// Stale - we don't have a playlist
				setStatus(PlaylistStatus.STALE);
				return (null);
			}

			objPlaylist = store.createPlaylist(this);
			// FRESH is set and AudioService is told before onHandleIntent sends the
			// PLAYLIST_LOADED broadcast.
			setStatus(PlaylistStatus.FRESH);
			
			// Notify service of loaded playlist
			AudioService.onPlaylistLoaded(objPlaylist);

		}
		catch (FileNotFoundException e) {
			// This catch must stay ahead of the IOException one, since FileNotFoundException is
			// its subclass and Java rejects the reverse order.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}    		

		// Null on every failure path; the status set above tells the caller which failure it was.
		return (objPlaylist);
	}
	
	/**
	 * Returns the preference file name with a trailing dot appended.
	 */
	public static String getPrefix() {
		return (PREF_PREFIX + ".");
	}



	/**
	 * This is a helper method.
	 * Save preference value.
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences 	prefs 	=	this.getSharedPreferences(PREF_PREFIX, 0);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor	=	prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows and static readers see it.
				editor.commit();
			}
		}
	}

	/**
	 * This is a helper method.
	 * Read preference value.
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus		status		=	PlaylistStatus.UNKNOWN;
		SharedPreferences 	prefs 		=	context.getSharedPreferences(PREF_PREFIX, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_KEY))	{
				String	s	=	prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored text to match an enum constant name exactly, which
				// holds for values written by saveStatus through status.name().
				status	=	PlaylistStatus.valueOf(s);
			}
		}
		return (status);
	}

	/**
	 * Save Playlist
	 * 
	 */
	private void savePlaylist(Playlist playlist, 
							  String	filename)
	{
       	// Validate parameters
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set before broadcastError because the error broadcast carries the current
            // status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        	return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader built around the given playlist; stored in the field so onDestroy can see that
        // it is saving.
        store	=	new Playlist.PlaylistLoader(playlist);
        if (store == null) {
        	return;
        }

        try {
        	store.save(this, filename);
        	// SAVED is set before the broadcast so a receiver reading the persisted status sees
        	// it.
        	setStatus(PlaylistStatus.SAVED);
        	broadcastSaved(filename);
        }
        catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
		return;
	}
	
	static Playlist	getLoadedPlaylist() {
		return (loadedPlaylist);
	}
	
	static void	setLoadedPlaylist(Playlist playlist) {
		// Replaces the playlist that the next EXPAND or SAVE will use.
		loadedPlaylist	=	playlist;
	}

	// Status functions
	private void	setStatus(PlaylistStatus status) {
		// Keeps the field and the persisted copy in step; every status change in this class goes
		// through here.
		this.status					=	status;
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so this works from any ContextWrapper without a running
		// service; a status left at LOADING or EXPANDING when the process ended stays so until the
		// next setStatus.
		PlaylistStatus	status	=	readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus	status	=	readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status	=	readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	// Broadcast
	private	void	broadcastSaved(String filename) {
        Intent broadcastIntent 	= new Intent();
    	broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_KEY, filename);
    	broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistid) {
        Intent broadcastIntent 	= new Intent();
    	broadcastIntent.setAction(ERROR_ACTION);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Receivers learn the kind of failure from STATUS_KEY, for example ERROR_SAVING or
    	// CANCELLED_EXPANDING.
    	broadcastIntent.putExtra(STATUS_KEY, status.name());
		// A null filename or id is left out of the extras rather than sent as null.
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_KEY, filename);
		}
        if (playlistid != null) {
        	broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistid);
        }
    	broadcaster.sendBroadcast(broadcastIntent);
	}

	public Radio113628_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio113628_PlaylistManager");
	}

	/**
	 * When the service is created the first time
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster 			=   LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the write can finish; otherwise a
		// loader still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Only a builder that has started or is still building is cancelled.
		if (expander != null && (expander.isStarted() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected	void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, in arrival
		// order.
		if (intent != null) {
			final String		action			=	intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// A stored playlist is only used if it is not older than the max age
				setStatus(PlaylistStatus.LOADING);

				String	filename			=	intent.getStringExtra(FILENAME_KEY);
				long	maxage				=	intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename ends with ERROR_LOADING and an error broadcast
				// without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist	=	loadPlaylist(filename, maxage);
				
				// Checked after loadPlaylist returns because a cancel can land at any point during
				// the load; the expander check also covers a builder left cancelled by an earlier
				// EXPAND.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// Playlist not loaded
			    	Intent playlistNotLoadedIntent 	= new Intent();
					// PLAYLIST_NOT_LOADED carries the status set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(STATUS_KEY, status.name());
					playlistNotLoadedIntent.putExtra(FILENAME_KEY, filename);
			        broadcaster.sendBroadcast(playlistNotLoadedIntent);			    
					return;
				}
			    
				// Broadcast the loaded playlist
				if (playlist != null) {
			        Intent broadcastIntent 	= new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so a receiver calling getLoadedPlaylist gets this
					// playlist.
					loadedPlaylist	=	playlist;
					broadcastIntent.putExtra(FILENAME_KEY, filename);
					broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
			        broadcaster.sendBroadcast(broadcastIntent);			    
				}

				return;
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist as originally loaded
				Playlist objInitialPlaylist	=	loadedPlaylist;
				// EXPAND needs an earlier LOAD, EXPAND or setLoadedPlaylist call to have filled
				// loadedPlaylist.
				if (objInitialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
					return;    		    	
				}

				String  	playlistid					=	objInitialPlaylist.id;
				
		        // Each of the four ids must name a string-array resource, as getStringArray throws
		        // Resources.NotFoundException for an unknown id such as the default 0.
		        int 		filesresId 					= 	intent.getIntExtra(FILES_RES_ID_KEY				, 0);
		        int			titlesresId 				= 	intent.getIntExtra(TITLES_RES_ID_KEY			, 0);
		        int 		descriptionsresId 			= 	intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY		, 0);
		        int 		trackstypesresId 			= 	intent.getIntExtra(TRACK_TYPES_RES_ID_KEY		, 0);
		        String  	filename					=   intent.getStringExtra(FILENAME_KEY				);
		        // An empty filename turns saving off; a null filename leaves it on, and
		        // savePlaylist then rejects it with ERROR_SAVING.
		        boolean		saveafterexpanding			=	!"".equals(filename) && 
		        									intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY , false);

		        Playlist	expandedplaylist			=	null;
		        
		        if (cancelled) {
		        	// Cancelled while receiving intent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, objInitialPlaylist.id);
		            return;
		        }
		        else if (objInitialPlaylist != null) {
					Resources	resources							=	getResources();   		    	
					
					if (resources != null) {
						// The builder starts from the loaded playlist's id and title, and the
						// lines below copy description, image, url and genre so the expanded
						// playlist keeps them.
						expander		= new Playlist.PlaylistBuilder(objInitialPlaylist.id, objInitialPlaylist.title);
						if (expander != null) {
							String[]	files	=	resources.getStringArray(filesresId);
							String[]	titles	=	resources.getStringArray(titlesresId);
							String[]	descriptions	=	resources.getStringArray(descriptionsresId);
							String[]	trackstypes =	resources.getStringArray(trackstypesresId);
							expander.description	=	objInitialPlaylist.description;
							expander.imageUrl	=	objInitialPlaylist.imageUrl;

				        	// Propagate from loaded playlist
							expander.url	=	objInitialPlaylist.url;
							expander.genre	=	objInitialPlaylist.genre;
							
							// Expand playlist
							expandedplaylist	=	expander.addItems(files, titles, descriptions, trackstypes).build();
						}
					}
		        }
		        
		        // If cancelled, notify listeners
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistid);
					return;
				}

				if (expandedplaylist != null) {
					// AudioService is notified, loadedPlaylist is replaced and PLAYLIST_EXPANDED
					// is broadcast before the optional save, so status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify service
					AudioService.onPlaylistExpanded(expandedplaylist);
					
					// Broadcast the expanded playlist
					if (expandedplaylist != null) {
				        Intent broadcastIntent 	= new Intent();
				    	broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist			=	expandedplaylist;
						broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedplaylist.id);
				    	broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Save
					if (saveafterexpanding) {
						savePlaylist(expandedplaylist, filename);
					}
				} 
				else {
					// Also reached when getResources returns null, which leaves expandedplaylist
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistid);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no loaded playlist it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String  	filename		=   intent.getStringExtra(FILENAME_KEY);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String	action			=	intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled	=	true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or builder still
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent takes no further action
		// for it.
		return super.onStartCommand(intent, flags, startId);

	}
}
