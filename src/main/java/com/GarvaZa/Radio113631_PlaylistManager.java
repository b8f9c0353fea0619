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
 * IntentService to manage playlists.
 */
public class Radio113631_PlaylistManager extends IntentService {

    // the active playlist
    private static Playlist currentPlaylist;

    // broadcaster for sending events back to our originators
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; a cancel acts on whichever loader or
     * builder is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // status shows the current "state"
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // set when a cancel request arrives
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it for its worker thread. Intents are
     * handled one at a time on that thread, in arrival order.
     */
    public Radio113631_PlaylistManager() {
        super( "Radio113631_PlaylistManager" );
    }

    // Constants: Actions
    static final String ACTION_PREFIX = "com.GarvaZa.Radio113631.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Constants: Broadcasts
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Constants: Extras
    static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String PREF_PREFIX = "com.GarvaZa.Radio113631.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Builds a request to load the playlist without an age limit.
     *
     * @param packageContext any context, will not be retained
     * @param filename the filename to load, e.g. "playlist.json"
     * @return the load request intent object
     */
    static Intent createLoadIntent( Context packageContext, String filename ) {
        // An explicit max age of 0 means "no age limit" and overrides the 24 hour default that
        // onHandleIntent uses when the extra is absent.
        Intent intent = new Intent( ACTION_LOAD, null, packageContext, Radio113631_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        long maxAgeMilliseconds = 0;
        intent.putExtra( EXTRA_MAX_AGE_MILLISECONDS, maxAgeMilliseconds );
        return intent;
    }

    /**
     * Returns a playlist in the configured files directory. Returns null if IO errors occur,
     * the file is not found or the playlist is too old, and sets this.status accordingly.
     *
     * @param filename the playlist to load (relative path)
     * @param maxAgeMilliseconds fail to load if the playlist is older than this value, 0 => unlimited
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader == null )
            return playlist;

        try {
            // The clock is read before opening, so the age is measured from the start of the
            // request.
            long nowMilliseconds = System.currentTimeMillis();
            loader.load( this, filename );
            // If the load is cancelled or aborted after opening, this returns null without changing
            // the status, which stays as the caller set it.
            if( loader.isCancelled() || loader.isAborted() )
                return playlist;

            // A negative age means the stored timestamp is in the future; it is treated as
            // expired, not fresh. Example: max age 86400000 with a timestamp 25 hours old gives an
            // age of 90000000, so the status is STALE and null is returned.
            long ageMilliseconds = nowMilliseconds - loader.timestamp;
            if ( maxAgeMilliseconds <= 0  // unlimited
                    || !( ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds ) ) { // not expired
                playlist = loader.createPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // The audio service is told about the playlist here, before onHandleIntent
                // broadcasts it or makes it current.
                AudioService.onPlaylistLoaded( playlist );
            }
            else {
                setStatus( PlaylistStatus.STALE );
            }
            return playlist;
        }
        catch( FileNotFoundException e ) {
            // This catch must stay before IOException because FileNotFoundException is a subclass;
            // swapping them would report a missing file as ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    /*
     * Status is saved in a SharedPreferences object so other UI callers can check
     * services status, e.g. that it is busy.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences( PREF_PREFIX, MODE_PRIVATE );
        // valueOf throws if the stored text is not a PlaylistStatus name. Values written by
        // saveStatus use name(), so they round-trip.
        if ( preferences != null && preferences.contains( PREF_STATUS ) )
            status = PlaylistStatus.valueOf( preferences.getString( PREF_STATUS, status.name() ) );
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* Saves the playlist under the given filename */
    private void savePlaylist( Playlist playlist, String filename ) {
        // A null or empty filename is rejected before the loader is replaced, so nothing is
        // written.
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // The loader is replaced by one wrapping the playlist, so a cancel that arrives now is
        // aimed at this save.
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader == null )
            return;

        try {
            loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        }
        catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * The field and the stored preference are updated together. Callers must set the status before
     * broadcastError, because the error broadcast reads it.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus( PREF_STATUS, status );
    }

    // notify the main UI that playlist has been saved
    private void broadcastPlaylistSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast( intent );
    }

    /*
     * Status is saved in a SharedPreferences object so other UI callers can check
     * services status, e.g. that it is busy.
     */
    private void saveStatus( String name, PlaylistStatus status ) {
        SharedPreferences preferences = getSharedPreferences( PREF_PREFIX, MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( name, status.name() );
                // commit writes synchronously, so readStatus from another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /* notify the main UI that operation was not successful and could not be completed */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast( intent );
    }

    /**
     * Returns the current playlist, or null if none is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Whether the stored status reports an expansion in progress */
    static boolean isExpanding( ContextWrapper context ) {
        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus currentStatus = readStatus( context );
        return ( currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus currentStatus = readStatus( context );
        return ( currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // a save in progress is not aborted
        if ( this.status != PlaylistStatus.SAVING && ( loader != null && ( loader.isLoading() || loader.isSaving() ) ) )
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ( expander != null && ( expander.isBuilding() || expander.isStarted() ) )
            expander.cancel();
        super.onDestroy();
    }

    /* Called for each startService(intent) call to this service. */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            String action = intent.getAction();

            // Load:
            if ( ACTION_LOAD.equals( action ) ) {
                // LOADING is set before the filename is validated, so isLoadingOrExpanding is true
                // for the whole request.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // 86400000 ms is 24 hours, used when no max age was supplied.
                long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECONDS,
                        86400000L );

                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

                // report a cancel that happened while loading
                if ( this.cancelled
                        || ( loader != null && loader.isCancelled() )
                        || ( expander != null && expander.isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else
                if ( playlist != null ) {
                    // notify the main UI that playlist has been loaded and is available
                    if ( playlist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast( broadcastIntent );
                    }
                }
                else {
                    // Reached for a missing, stale or unreadable file; EXTRA_STATUS carries which
                    // of these loadPlaylist recorded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast( broadcastIntent );
                }
            }

            // Expand:
            else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion requires a playlist already made current by an earlier load.
                Playlist originalPlaylist = currentPlaylist;
                if ( originalPlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                // A missing resource id defaults to 0, which is not a valid resource id, so
                // getStringArray throws. All four ids must be supplied.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Only an empty filename is excluded here. A null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals( filename )
                        && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                Playlist expandedPlaylist = null;
                if ( this.cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, originalPlaylist.id );
                    return;
                } else {
                    if ( originalPlaylist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistBuilder( originalPlaylist.id, originalPlaylist.title );

                            if ( expander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                // The builder starts from the original playlist's details; the
                                // resource arrays are then passed to addItems.
                                expander.description = originalPlaylist.description;
                                expander.genre = originalPlaylist.genre;
                                expander.language = originalPlaylist.language;
                                expander.version = originalPlaylist.version;
                                expandedPlaylist = expander
                                        .addItems( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                }

                // the expansion may have been cancelled while running
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, originalPlaylistId );
                }
                else
                if ( expandedPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // The audio service receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded( expandedPlaylist );

                    // notify the main UI that playlist has been expanded and is available
                    if ( expandedPlaylist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = expandedPlaylist;
                        // Unlike the loaded broadcast, this one carries the playlist id but no
                        // filename.
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcaster.sendBroadcast( broadcastIntent );
                    }

                    // The save runs only after the expanded broadcast and after currentPlaylist is
                    // replaced, so listeners see EXPANDED before SAVING.
                    if ( saveAfterExpanding )
                        savePlaylist( expandedPlaylist, filename );
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, originalPlaylistId );
                }
            }

            // Save:
            else if ( ACTION_SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if ( ACTION_CANCEL.equals( action ) ) {
                // handled in onStartCommand
            }
        }
    }

    /* Handles cancel requests as soon as they arrive, before they are queued. */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs on the main thread as soon as the intent arrives. The worker thread may still
        // be busy, so the cancel reaches the loader or builder currently in use instead of waiting
        // in the queue.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null )
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if ( expander != null )
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
