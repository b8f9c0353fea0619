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

/** Loads, saves and expands playlists on a worker thread.
 */
public class Radio113626_PlaylistManager extends IntentService
{    
    // -----------------------------
    // KEYS
    // -----------------------------
    
    /* Preferences key */
    private final static String PREFERENCES_KEY = "com.GarvaZa.Radio113626.PlaylistManager";
    
    /* Status key */
    private final static String STATUS_KEY = "STATUS";
    
    /* Action and Intent keys */
    private static final String ACTION_BROADCAST = 
    		"com.GarvaZa.Radio113626.PlaylistManager.broadcast";
    
    /** Action request to load a playlist */
    public static final String ACTION_LOAD = "com.GarvaZa.Radio113626.PlaylistManager.action.LOAD";
    
    /** Action request to save a playlist */
    private static final String ACTION_SAVE = "com.GarvaZa.Radio113626.PlaylistManager.action.SAVE";
    	
    /** Action request to cancel the current operation */
    public static final String ACTION_CANCEL = "com.GarvaZa.Radio113626.PlaylistManager.action.CANCEL";
    
    /** Action request to expand a playlist from string array resources
     * of files, titles, descriptions and track types. */
    public static final String ACTION_EXPAND = "com.GarvaZa.Radio113626.PlaylistManager.action.EXPAND";
    
    // Extra keys
    private static final String EXTRA_PREFIX = 
    		"com.GarvaZa.PlaylistManager.extra.";
    
    /** Extra key for passing in the intended playlist name */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /** Extra key for a resource id of a string array of files */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    /** Extra key for a resource id of a string array of titles */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    /** Extra key for a resource id of a string array of descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /** Extra key for a resource id of a string array of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /** Extra key for passing the maximum age of a playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /** Extra key for passing the playlist id */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /** Extra key for the status being broadcast */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /** Intent action for broadcasting that playlist was loaded */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    
    /** Intent action for broadcasting that playlist was not loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    
    /** Intent action for broadcasting that playlist was saved */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    
    /** Intent action for broadcasting that playlist was expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    
    /** Intent action for broadcasting error */
    public static final String BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";
    
    /** There is no maximum age for stale playlists */
    private static final long NO_MAX_AGE = 0;
    
    // -----------------------------
    // VARIABLES
    // -----------------------------
    
    /** The playlist being loaded, saved or expanded */
    private static Playlist loadedPlaylist;
    
    /** The current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag that the current activity has been cancelled */ 
    private volatile boolean cancelled;

    /** The playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist builder */
    private volatile Playlist.PlaylistBuilder expander;
    
    /** The local broadcast manager */
    private LocalBroadcastManager broadcaster;
    
    public Radio113626_PlaylistManager()
    {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time, off the main thread.
        super("Radio113626_PlaylistManager");
    }

    /** Creates an intent for loading a playlist.
     * 
     * @param context		the content context
     * @param filename	the filename
     * @return				the Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	// Create intent to load
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113626_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // Note that if maxAgeInMillisecs == 0 (NO_MAX_AGE), stale playlists are loaded.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);

		return intent;
    }
    
    /** Loads a playlist.
     * 
     * If maxAgeInMillisecs is zero, the playlist will be loaded
     * even if it is stale. Otherwise, it will be loaded only if its age
     * is between zero and maxAgeInMillisecs; otherwise, null is returned. 
     * Also the status will be set to STALE, so the client can decide whether to
     * re-download, reload, etc.
     * 
     * @param filename					the filename
     * @param maxAgeInMillisecs			the maximum age allowed for cached playlists
     * @return							the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
    	// Note that if maxAgeInMillisecs == 0 (NO_MAX_AGE), stale playlists are loaded.
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
    		try 
    		{
    			// The time is taken before reading, so the read's own duration is not counted in
    			// the playlist's age.
    			long now = System.currentTimeMillis();
        		loader.load(this, filename);
            	// If the loader is cancelled or has an error, no status is set here and null is
            	// returned; the caller's LOADING status stands.
            	if (!loader.isCancelled() && !loader.isAborted())
            	{
            		long age = now - loader.timestamp;
            		
            		// The age is only checked when a limit is given. A timestamp in the future
            		// (negative age) is stale too. Example: a limit of 86,400,000 and an age of
            		// 90,000,000 give STALE and a null playlist.
            		if (0 < maxAgeInMillisecs && (0 > age || age > maxAgeInMillisecs))
            		{
            			// Can't be loaded! 
            			setStatus(PlaylistStatus.STALE);
            		}
            		else
            		{
            			playlist = loader.createPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
                		// AudioService is told here, before the caller's cancel check and
                		// broadcast.
                		AudioService.onPlaylistLoaded(playlist);
            		}
            	}
    		}
    		catch (FileNotFoundException e) 
    		{
    			// The file was not found
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) 
    		{
    			// The file was found but there was an I/O error
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
        
    	return playlist;
    }

	/** Get the status of playlist loading, saving, etc
	 * 
	 * @param contextWrapper		a context wrapper
	 * @return				the status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		// The status lives in private shared preferences so other components can read it without
		// the service instance. It is UNKNOWN when nothing was stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
    			contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains(STATUS_KEY))
    	{
    		// valueOf throws IllegalArgumentException if the stored name is not an enum constant.
    		// Renaming a PlaylistStatus constant therefore breaks reading values stored earlier.
    		status = PlaylistStatus.valueOf(
    			sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
	}
	
	/** Get the action prefix
	 * 
	 */
	public static String getActionPrefix()
	{
		// This is the shared start of every action and broadcast name above. Extras use
		// EXTRA_PREFIX, which lacks the Radio113626 segment and does not start with this.
		return "com.GarvaZa.Radio113626.PlaylistManager.";
	}

	/** Set the loaded playlist
	 * 
	 * @param playlist		the playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		// The field is static, so the playlist outlives the service instance and is visible to any
		// code in the process.
		Radio113626_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/** Save a playlist to file
     * 
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		    // This replaces the loader field. onDestroy leaves the loader alone while status is
		    // SAVING, so a save in progress is not marked cancelled.
		    loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader)
			{
				try 
	    		{
			    	loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	broadcastSaved(filename);
			    	// Returning here leaves the failure path below only for bad input or an
			    	// IOException.
			    	return;
	    		}
	    		catch (IOException e) 
	    		{
	       			e.printStackTrace();
	    		}	
			}
		}
		
		// We get here if we could not save the playlist
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/** Set the status of loading, saving, etc
	 * 
	 * This will also update the status in shared 
	 * preferences. 
	 * 
	 * @param status	the status
	 */
	private void setStatus(PlaylistStatus status) 
	{
		// The field feeds this instance's broadcasts; the preference copy feeds readStatus.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	// Broadcasters
	private void broadcastSaved(String filename)
    {
	    Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
    }
    
    /** Put the status of loading, saving, etc
     * 
     * @param key			the key
     * @param status		the status
     */
    private void putStatus(String key, PlaylistStatus status) 
	{
    	SharedPreferences sp = 
    			getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (sp != null)
    	{
    		SharedPreferences.Editor e = sp.edit();
    		if (null != e)
    		{
    			e.putString(key, status.name());
            	// commit() writes synchronously, so readStatus called after setStatus returns sees
            	// the new value.
            	e.commit();
    		}
    	}
    	
	}
    
	private void broadcastError(String filename, String playlistId)
    {
	    Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers tell failures apart by this status. Filename and playlist id are added only
	    // when non-null.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (null != filename)
	    {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (null != playlistId)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
    }

	/** Get the current playlist 
	 * 
	 * @return		the current playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Perform initializations
     * 
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // This is set before any intent is handled; every broadcast helper uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /** Perform clean up
     * 
     */
	@Override
	public void onDestroy()
	{
		// A running save is never cancelled here; a pending or running load or expansion is.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != loader)
			{
				if (loader.isLoading() || loader.isSaving()) 
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		if (null != expander)
		{
			if (expander.isStarted() || expander.isBuilding())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
    /**
     * This method is invoked for all intents received.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            // Load a local playlist
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is stored before the filename check, so a missing filename still moves
            	// the status on to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always sets NO_MAX_AGE.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            	
                // Load the playlist as long as we have a filename
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) 
                {
                	playlist = loadPlaylist(filename, maxAgeInMillisecs);
				}
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Cancel?
                if (cancelled || (loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled())) 
                {
                	// A cancel from the flag, the loader or the expander wins even if a playlist
                	// was read, and loadedPlaylist is then left unchanged.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
				}
                else
                {
                    // Broadcast playlist status
                	if (playlist != null)
                	{
               			if (playlist != null)
               			{
               			    intent = new Intent();
               				intent.setAction(BROADCAST_PLAYLIST_LOADED);
               				intent.addCategory(Intent.CATEGORY_DEFAULT);
               				// The playlist is stored before the broadcast so receivers calling
               				// getLoadedPlaylist get this playlist.
               				setLoadedPlaylist(playlist);
               			    intent.putExtra(EXTRA_FILENAME, filename);
               			    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               			    broadcaster.sendBroadcast(intent);
               			}
            		}
            		else
            		{
					    intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
					    // This carries the status left by loadPlaylist, such as STALE or
					    // NOT_FOUND, so receivers can decide whether to re-download.
					    intent.putExtra(EXTRA_STATUS, status.name());
					    intent.putExtra(EXTRA_FILENAME, filename);
					    broadcaster.sendBroadcast(intent);
            		}
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Reading the static field once keeps this pass on one playlist even if
            	// setLoadedPlaylist runs meanwhile.
            	Playlist original = loadedPlaylist; // make a local copy 
            	if (original != null)
            	{
            		// Expand
                    final String playlistId = original.id;
                	
	            	// All four ids are required. The default 0 is never a valid resource, so
	            	// getStringArray would throw Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                
                	Playlist playlist = null;
                	
                	// A null filename passes this test, and savePlaylist then rejects it with
                	// ERROR_SAVING. The save key has no constant, and EXTRA_PREFIX is private, so
                	// senders must spell out the full name.
                	final boolean doSave = 
                			(!"".equals(filename)) &&
                			intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // Cancel?
                	if (cancelled) 
                	{
                			// The flag is checked before building; the expander's own cancel state
                			// is checked after.
                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                			broadcastError(null, original.id);
                			return;
                	}
                	else if (original != null) 
                	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	            			// The expander is kept in the field so onStartCommand and onDestroy
	            			// can cancel it mid-build.
	            			expander = new Playlist.PlaylistBuilder(original.id, original.title);
	            			if (expander != null)
	            			{
	            				String [] files = resources.getStringArray(filesResId);
	            				String [] titles = resources.getStringArray(titlesResId);
	            				String [] descriptions = resources.getStringArray(descriptionsResId);
	            				String [] trackTypes = resources.getStringArray(trackTypesResId);
	            				Playlist.PlaylistBuilder builder = expander;
	            				// Id and name go in through the constructor; the remaining
	            				// metadata is copied from the original.
	            				builder.folder = original.folder;
	                    		builder.version = original.version;
	                    		builder.description = original.description;
	                    		builder.genre = original.genre;
	            				playlist = builder
		            					.addItems(files, titles, descriptions, trackTypes)
		            					.build();
	            			}
	            		}
                	}
                	
                    // Cancel?
                	if (expander != null && expander.isCancelled()) 
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
    				}
                    else 
                    {
	                    if (playlist != null)
	                    {
	                    	setStatus(PlaylistStatus.EXPANDED);
                    		// AudioService is passed the expanded playlist, not the original one.
                    		AudioService.onPlaylistExpanded(playlist);
	                    	
               				if (playlist != null)
               				{
               				    intent = new Intent();
               					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               					intent.addCategory(Intent.CATEGORY_DEFAULT);
               					// The expanded playlist replaces the original before the
               					// broadcast, and it is the one saved below.
               					setLoadedPlaylist(playlist);
               				    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               				    broadcaster.sendBroadcast(intent);
               				}
                    		
	    					if (doSave)
	                    	{
	                    		// Saving follows the broadcast, so the status moves from EXPANDED
	                    		// to SAVING, then to SAVED or ERROR_SAVING.
	                    		savePlaylist(playlist, filename);
	    					}
	                    }
	                    else
	                    {
	                    	// We get here if we could not expand the playlist
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
	                    }
                    }
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Without a loaded playlist, the error carries neither a filename nor an id.
                	broadcastError(null, null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever loadedPlaylist holds when the intent is reached in the
                // queue; a null playlist gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            { 
            	// IGNORED--PROCESSED IN onStartCommand
            }
        }
    }

	/** Handles instructions */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
               	// onStartCommand runs on the main thread before the intent is queued, so a cancel
               	// reaches a request already running on the worker. The flag is never cleared in
               	// this instance.
               	cancelled = true;
            	
               	// Stop loading
            	if (loader != null)
            	{
	            	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	
            	// Stop expanding
            	if (expander != null)
            	{
	            	expander.cancel();
            	}
                // When the service stops, onDestroy cancels the loader and expander again.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued; onHandleIntent ignores the cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
