/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks a branch from the intent
 * action. LOAD reads a saved playlist through a PlaylistLoader and rejects it when it is older
 * than a maximum age. EXPAND builds a larger playlist from the static current playlist plus
 * string-array resources named in the intent, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so
 * the static getStatus helpers can check progress from any ContextWrapper. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag the running loader or builder while
 * onHandleIntent is busy, and successful loads and expansions replace the static current playlist
 * and notify AudioService.
 */
package com.GarvaZa;

import static com.GarvaZa.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.GarvaZa.Playlist.PlaylistBuilder;
import com.GarvaZa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113643_PlaylistManager extends IntentService
    {
    /**
     * Action names for startService; LOAD, EXPAND and SAVE queue work, while CANCEL takes effect
     * in onStartCommand and does nothing once it reaches onHandleIntent.
     */
    private static final String LOAD =
            "com.GarvaZa.Radio113643.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.GarvaZa.Radio113643.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.GarvaZa.Radio113643.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.GarvaZa.Radio113643.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; every one carries the DEFAULT category.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.GarvaZa.Radio113643.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys: STATUS holds a PlaylistStatus name, MAX_AGE_MILLISECS a long, the four RES_ID
     * keys int string-array resource IDs, and SAVE_AFTER_EXPANDING a boolean.
     */
    private static final String FILENAME =
            "com.GarvaZa.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS =
            "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS =
            "com.GarvaZa.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
            "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID =
            "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file holding the last status under STATUS_KEY; saveStatus writes it and the
     * static getStatus reads it, so readers need no service instance.
     */
    private static final String PREFS_FILE =
            "com.GarvaZa.Radio113643.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 ms; the maximum age LOAD uses when the intent has no MAX_AGE_MILLISECS
     * extra.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Common start of the action and broadcast names above, though not of the extra keys, which
     * begin with a different prefix.
     */
    public static String getActionPrefix()
        {
        return "com.GarvaZa.Radio113643.PlaylistManager." ;
        } //getActionPrefix

    public Radio113643_PlaylistManager()
        {
        // IntentService uses this name for its worker thread.
        super( "Radio113643_PlaylistManager" );
        } //Radio113643_PlaylistManager

    /**
     * Written on the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced by each load and each save, so CANCEL and onDestroy act on whichever loader was
     * created last.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never reset, so any LOAD or EXPAND this instance handles afterwards ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a service instance; the loaded and expanded broadcast helpers set it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist( final Playlist playlist )
        {
        currentPlaylist = playlist;
        } //setCurrentPlaylist

    static Playlist getCurrentPlaylist()
        {
        return currentPlaylist;
        } //getCurrentPlaylist


    @Override
    public void onCreate()
        {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must exist before the first job
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        }

    @Override
    public int onStartCommand( final Intent intent,
                               final int flags,
                               final int startId )
        {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
        // builder while onHandleIntent is still busy with an earlier job.
        if ( intent != null )
            {
            final String action = intent.getAction();
            if ( CANCEL.equals( action ) )
                {
                // The flag covers jobs whose loader or builder does not exist yet; the state
                // change and cancel() stop the ones already running.
                cancelled = true;
                if ( playlistLoader != null )
                    playlistLoader.state =
                            PlaylistLoader.State.CANCELLED;
                if ( playlistExpander != null )
                    playlistExpander.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
                }
            }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
        }

    @Override
    public void onDestroy()
        {
        /*
	 * Cancel any loading or expanding still in progress when the service
	 * is destroyed other than via a call to startService with an intent
	 * of CANCEL.
	 */
        if ( status != SAVING )
            if ( playlistLoader != null )
                if ( playlistLoader.isLoading() || playlistLoader.isSaving() )
                    playlistLoader.state =
                            PlaylistLoader.State.CANCELLED;
        // The loader above is spared while status is SAVING so an unfinished save can complete,
        // but the builder is cancelled whenever it is started or building.
        if ( playlistExpander != null )
            if ( playlistExpander.isBuilding()
                 || playlistExpander.isStarted() )
                playlistExpander.cancel();
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent( final Intent intent )
        {
        Playlist playlist = null;
        Intent broadcastIntent;
        if ( intent != null )
            {
            final String action = intent.getAction();
            if ( LOAD.equals( action ) )
                {
                // Persisted at once, so isLoadingOrExpanding reports true from here until the load
                // sets another status.
                setStatus( LOADING );
                final String fileName = intent.getStringExtra( FILENAME );
                // createLoadIntent sends 0 here, which turns off the age check in loadPlaylist.
                final long maxAge =
                        intent.getLongExtra( MAX_AGE_MILLISECS, ONE_DAY );
                // A null or empty name fails fast with ERROR_LOADING; for null the error broadcast
                // carries no FILENAME extra.
                if ( fileName == null || "".equals( fileName ) )
                    {
                    setStatus( ERROR_LOADING );
                    broadcastError( fileName, null );
                    return;
                    }
                // Returns null on cancel, abort, stale, missing or unreadable file; for the last
                // three the reason is left in status.
                playlist = loadPlaylist( fileName, maxAge );
                // Checked after the load, so a CANCEL arriving mid-load becomes CANCELLED_LOADING
                // instead of a loaded or not-loaded broadcast; a builder left cancelled by an
                // earlier EXPAND also counts.
                if ( cancelled( playlistLoader )
                     || ( playlistExpander != null
                          && playlistExpander.isCancelled() ) )
                    {
                    setStatus( CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                    }
                if ( playlist != null )
                    {
                    // Also makes the playlist current, before the broadcast is sent.
                    broadcastIntent =
                            broadcastPlaylistLoaded( playlist, fileName );
                    if ( broadcastIntent != null )
                        localBroadcastManager.sendBroadcast( broadcastIntent );
                    }
                else
                    {
                    //Playlist is null, but loading finished. Therefore,
                    //the playlist is stale, missing or could not be read.
                    broadcastIntent = new Intent();
                    // The STATUS extra holds the last status set, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( STATUS, status.name() );
                    broadcastIntent.putExtra( FILENAME, fileName );
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
            else if ( EXPAND.equals( action ) )
                {
                setStatus( EXPANDING );
                // Expansion works from whichever playlist the last load or expansion made current.
                playlist = currentPlaylist;
                if ( playlist == null )
                    {
                    setStatus( ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                    }
                final String playlistID = playlist.id;
                // Missing resource extras default to 0; the four arrays are later passed to
                // addItems together.
                final int filesResID = intent.getIntExtra( FILES_RES_ID, 0 );
                final int titlesResID = intent.getIntExtra( TITLES_RES_ID, 0 );
                final int helpsResID =
                        intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
                final int typesResID =
                        intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );
                final String fileName = intent.getStringExtra( FILENAME );
                // Saving needs both a non-empty name and the flag; a null name passes the first
                // test, but savePlaylist then reports ERROR_SAVING.
                final boolean save =
                        !"".equals( fileName )
                        && intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false );
                Playlist expandedPlaylist = null;
                // A CANCEL that came before this job started stops it before any resources are
                // read.
                if ( cancelled )
                    {
                    setStatus( CANCELLED_EXPANDING );
                    broadcastError( null, playlist.id );
                    return;
                    }
                else if ( playlist != null )
                    {
                    final Resources res = getResources();
                    if ( res != null )
                        {
                        // Kept in a field so onStartCommand and onDestroy can cancel the build
                        // from the main thread.
                        playlistExpander =
                                new PlaylistBuilder( playlist.id,
                                                      playlist.title );
                        if ( playlistExpander != null )
                            {
                            final String[] files =
                                    res.getStringArray( filesResID );
                            final String[] titles =
                                    res.getStringArray( titlesResID );
                            final String[] helps =
                                    res.getStringArray( helpsResID );
                            final String[] types =
                                    res.getStringArray( typesResID );
                            // Copies the source playlist's metadata, since the constructor
                            // receives only the id and title.
                            playlistExpander.title = playlist.title;
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.description = playlist.description;
                            playlistExpander.type = playlist.type;
                            // addItems returns the builder, so build() runs on the same object; a
                            // null result is reported below as ERROR_EXPANDING.
                            expandedPlaylist =
                                    playlistExpander
                                            .addItems( files, titles, helps, types )
                                            .build();
                            }
                        }
                    }
                // Checked after the build, so a cancel during it ends as CANCELLED_EXPANDING even
                // if a playlist came back.
                if ( playlistExpander != null && playlistExpander.isCancelled() )
                    {
                    setStatus( CANCELLED_EXPANDING );
                    broadcastError( null, playlistID );
                    }
                else
                    {
                    if ( playlist != null && expandedPlaylist != null )
                        {
                        setStatus( EXPANDED );
                        // AudioService gets the expanded playlist; the broadcast below makes it
                        // current.
                        AudioService.onPlaylistExpanded( expandedPlaylist );
                        // Makes the expanded playlist current, so a later SAVE or EXPAND uses it.
                        broadcastIntent =
                                broadcastPlaylistExpanded( expandedPlaylist );
                        if ( broadcastIntent != null )
                            localBroadcastManager
                                    .sendBroadcast( broadcastIntent );
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or an error.
                        if ( save )
                            savePlaylist( expandedPlaylist, fileName );
                        }
                    else
                        {
                        setStatus( ERROR_EXPANDING );
                        broadcastError( null, playlistID );
                        }
                    }
                }
            else if ( SAVE.equals( action ) )
                {
                // Setting SAVING before savePlaylist also keeps onDestroy from cancelling the
                // loader the save creates.
                setStatus( SAVING );
                // Saves the static current playlist; a null playlist or name ends as ERROR_SAVING.
                savePlaylist( currentPlaylist,
                              intent.getStringExtra( FILENAME ) );
                }
            else if ( CANCEL.equals( action ) )
                {
                //Cancelling is handled in onStartCommand.
                }
            }
        return;
        } //onHandleIntent

    /**
     * The parameter shadows the field; with no loader only the service flag counts, and otherwise
     * either flag means cancelled.
     */
    private boolean cancelled( final PlaylistLoader playlistLoader )
        {
        return playlistLoader == null ? cancelled : cancelled
                                                    || playlistLoader
                                                            .isCancelled();
        } //cancelled

    private Playlist loadPlaylist( final String fileName, final long maxAge )
        {
        Playlist playlist = null;
        // Stored in the shared field before loading starts, so a CANCEL during the load can reach
        // it.
        playlistLoader = new PlaylistLoader();
        if ( playlistLoader == null )
            return playlist;
        long t, age;
        try
            {
            // Taken before loading, so the age is measured from the start of the request.
            t = System.currentTimeMillis();
            playlistLoader.load( this, fileName );
            // A cancelled or aborted load returns null and leaves status as LOADING.
            if ( playlistLoader.isCancelled() || playlistLoader.isAborted() )
                return playlist;
            // Example: maxAge 86400000 and a timestamp 30 hours before t give age 108000000, so
            // STALE; a timestamp after t gives a negative age, which is also STALE.
            age = t - playlistLoader.timestamp;
            // A maxAge of 0 or less skips this check, so a file of any age is accepted.
            if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
                {
                setStatus( STALE );
                return playlist; //playlist too old
                }
            // Only a file that passed the age check gets here; AudioService is told after status
            // becomes FRESH.
            playlist = playlistLoader.createPlaylist( this );
            setStatus( FRESH );
            AudioService.onPlaylistLoaded( playlist );
            }
        catch ( final FileNotFoundException e )
            {
            // FileNotFoundException must be caught before its superclass IOException, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus( NOT_FOUND );
            }
        catch ( final IOException e )
            {
            e.printStackTrace();
            // Any other read failure.
            setStatus( ERROR_LOADING );
            }
        return playlist;
        } //loadPlaylist

    private Intent broadcastPlaylistLoaded( final Playlist playlist,
                                            final String fileName )
        {
        Intent intent = null;
        if ( playlist != null )
            {
            intent = new Intent();
            intent.setAction( ACTION_PLAYLIST_LOADED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // Sets the current playlist while building the intent, so it changes even though the
            // caller sends the broadcast afterwards.
            setCurrentPlaylist( playlist );
            intent.putExtra( FILENAME, fileName );
            intent.putExtra( PLAYLIST_ID, playlist.id );
            }
        return intent;
        } //broadcastPlaylistLoaded

    private Intent broadcastPlaylistExpanded( final Playlist playlist )
        {
        Intent intent = null;
        if ( playlist != null )
            {
            intent = new Intent();
            intent.setAction( ACTION_PLAYLIST_EXPANDED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            setCurrentPlaylist( playlist );
            intent.putExtra( PLAYLIST_ID, playlist.id );
            }
        return intent;
        } //broadcastPlaylistExpanded

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID only when non-null.
     */
    private void broadcastError( final String fileName, final String playlistID )
        {
        final Intent intent = new Intent();
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( STATUS, status.name() );
        if ( fileName != null )
            intent.putExtra( FILENAME, fileName );
        if ( playlistID != null )
            intent.putExtra( PLAYLIST_ID, playlistID );
        localBroadcastManager.sendBroadcast( intent );
        } //broadcastError

    private void savePlaylist( final Playlist playlist, final String fileName )
        {
        if ( ( playlist == null ) || ( fileName == null )
             || ( "".equals( fileName ) ) )
            {
            setStatus( ERROR_SAVING );
            broadcastError( fileName, null );
            return;
            }
        try
            {
            setStatus( SAVING );
            // Replaces the shared loader field with one wrapping the playlist, so a CANCEL during
            // the save targets this loader.
            playlistLoader = new PlaylistLoader( playlist );
            if ( playlistLoader == null )
                return;
            playlistLoader.save( this, fileName );
            // SAVED and its broadcast follow only a save that returned without an IOException.
            setStatus( SAVED );
            broadcastPlaylistSaved( fileName );
            }
        catch ( final IOException e )
            {
            e.printStackTrace();
            setStatus( ERROR_SAVING );
            broadcastError( fileName, null );
            }
        } //savePlaylist

    private void broadcastPlaylistSaved( final String fileName )
        {
        final Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FILENAME, fileName );
        localBroadcastManager.sendBroadcast( intent );
        } //broadcastPlaylistSaved

    private void setStatus( final PlaylistStatus status )
        {
        // Sets the field for readers in this process, then persists it for the static getStatus.
        this.status = status;
        saveStatus( STATUS_KEY, status );
        } //setStatus

    static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status last committed by saveStatus; UNKNOWN is returned when nothing has been
        // stored yet.
        final SharedPreferences settings =
                contextWrapper.getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        if ( ( settings != null ) && ( settings.contains( STATUS_KEY ) ) )
            status =
                    PlaylistStatus.valueOf( settings
                            .getString( STATUS_KEY, status.name() ) );
        return status;
        } //getStatus

    static boolean isExpanding( final ContextWrapper contextWrapper )
        {
        return getStatus( contextWrapper ) == EXPANDING;
        } //isExpanding

    /**
     * True when the last stored status is LOADING or EXPANDING, even if the service is no longer
     * running.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
        {
        final PlaylistStatus status = getStatus( contextWrapper );
        return ( status == LOADING || status == EXPANDING );
        } //isLoadingOrExpanding

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
        {
        final PlaylistStatus status = getStatus( contextWrapper );
        return ( status == SAVING || status == EXPANDING );
        } //isSavingOrExpanding

    private void saveStatus( final String key, final PlaylistStatus value )
        {
        final SharedPreferences settings =
                getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
        if ( settings != null )
            {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
                {
                editor.putString( key, value.name() );
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // it returns sees the new value.
                editor.commit();
                }
            }
        } //saveStatus

    /**
     * Builds a LOAD intent for startService; MAX_AGE_MILLISECS 0 makes loadPlaylist accept a saved
     * file of any age.
     */
    static Intent createLoadIntent( final Context context,
                                    final String filename )
        {
        final Intent intent =
                new Intent( LOAD, null, context,
                            Radio113643_PlaylistManager.class );
        intent.putExtra( FILENAME, filename );
        intent.putExtra( MAX_AGE_MILLISECS, 0L );
        return intent;
        } //createLoadIntent
    }
