/*
 * Runs a queued background service that loads, expands and saves playlists one job at a time,
 * reporting each outcome through in-process broadcasts. Intents built by createLoadIntent, or
 * carrying action strings under getActionPrefix, reach onHandleIntent, which dispatches LOAD,
 * EXPAND and SAVE. A CANCEL seen in onStartCommand on the main thread sets volatile flags and
 * marks the loader and builder that the worker later checks. Every status change goes through
 * setStatus, which mirrors it into shared preferences so the static read helpers can query
 * progress from any context. The last loaded or expanded playlist lives in a static field shared
 * with callers.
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

public class Radio113642_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so they work only after the service has
     * been created.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Holds the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = 
        PlaylistStatus.UNKNOWN;

    /**
     * Builder of the running EXPAND, kept in a field so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so it outlives each service instance; successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    private volatile boolean cancelled;
    
    /**
     * Loader of the current load or save, replaced on each; the main thread marks its state
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio113642_PlaylistManager() {
        super("Radio113642_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service with max age 0, which turns off the staleness check in
     * loadPlaylist, unlike the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent lintent = new Intent(
            "com.GarvaZa.Radio113642.PlaylistManager.action.LOAD",
            null, context, Radio113642_PlaylistManager.class);

        lintent.putExtra(
            "com.GarvaZa.PlaylistManager.extra.FILENAME",
            filename);

        lintent.putExtra(
            "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long) 0);

        return lintent;
    }
    
    /**
     * Returns a playlist only when the load finished neither cancelled nor aborted and not too
     * old; otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND,
     * ERROR_LOADING), or leaves status unchanged after a cancel or abort.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null) {
        
            try {
                
                // Captured before load runs, so the time spent reading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                  
                loader.load(this, filename);
                
                if( !loader.isCancelled() && !loader.isAborted() ) {
                
                    final long ageMilliseconds = now - loader.timestamp;
                    
                    // A max age of 0 or less skips the check; otherwise a future timestamp
                    // (negative age) or one older than the limit is stale. Example: limit 86400000
                    // and a timestamp 90000000 ms before now gives age 90000000 > 86400000, so
                    // STALE and a null result.
                    if(maxAgeMilliseconds > 0 && 
                        (ageMilliseconds < 0 ||
                        ageMilliseconds > maxAgeMilliseconds)) {
                   
                        setStatus(PlaylistStatus.STALE);  
                    }
                    else {
                        
                        playlist = loader.createPlaylist(this);
                               
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
     
                // Caught ahead of its superclass IOException so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);   
            }
        }
        
        return playlist;
    }
    
    /**
     * Writes the playlist under the given name; success sets SAVED and broadcasts PLAYLIST_SAVED,
     * while a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING with an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if(playlist == null || 
            filename == null || 
            "".equals(filename)) {
        
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            
            setStatus(PlaylistStatus.SAVING);
                
            // A loader wrapping the playlist replaces the field, so a CANCEL during the save marks
            // this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
                
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
    
        Intent intent = new Intent();
        
        intent.setAction(
            "com.GarvaZa.Radio113642.PlaylistManager." +
            "broadcast.PLAYLIST_SAVED");
        
        // Because the intent carries this category, a receiver's filter must list it too, or the
        // broadcast will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
   
        intent.putExtra(
            "com.GarvaZa.PlaylistManager.extra.FILENAME",
            filename);

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends the generic failure broadcast; the current status name tells receivers which step
     * failed, and the filename or playlist ID is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    
        Intent intent = new Intent();
        
        intent.setAction(
            "com.GarvaZa.Radio113642.PlaylistManager." +
            "broadcast.ERROR");
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reads the field, so callers must call setStatus first for the broadcast to name the
        // right failure.
        intent.putExtra(
            "com.GarvaZa.PlaylistManager.extra.STATUS",
            status.name());
        
        if(filename != null)    
            intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                filename);
        
        if(playlistId != null)
            intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The single place status changes: updates the in-memory field and persists the same name
     * under STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        
        putStatus("STATUS", newStatus);
    }

    /**
     * Reads the status persisted by putStatus, falling back to UNKNOWN when there are no
     * preferences or no STATUS entry; works from any context, not just this service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.GarvaZa.Radio113642.PlaylistManager",
            Context.MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains("STATUS")) {

                String statusString = prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());

                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Reflects the last persisted status, so it stays true if the service stops without writing a
     * later one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as busy because an expansion can end in an automatic save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    private void putStatus(String key, PlaylistStatus newStatus) {

        SharedPreferences prefs = getSharedPreferences(
            "com.GarvaZa.Radio113642.PlaylistManager",
            Context.MODE_PRIVATE);

        if(prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if(editor == null)
            return;

        editor.putString(key, newStatus.name());

        // commit writes before returning, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();   
    }
    
    public static String getActionPrefix() {
        return "com.GarvaZa.Radio113642.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at once
     * instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        if(intent != null) {
        
            String action = intent.getAction();
        
            if((getActionPrefix() + "action.CANCEL").equals(action)) {
            
                cancelled = true;
            
                // Mark a running load or save as cancelled
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                
                if(expander != null)
                    expander.cancel();
                
                // Stopping triggers onDestroy, which also cancels any loader or builder still
                // working.
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still queued for onHandleIntent, whose CANCEL branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    
        // On destroy a running load is marked cancelled, but not while status is SAVING, so the
        // loader of a save is left unmarked.
        if(status != PlaylistStatus.SAVING && 
            loader != null &&
            (loader.isLoading() || loader.isSaving())) {
        
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if(expander != null &&
            (expander.isBuilding() || expander.isStarted())) {
            
            expander.cancel();
        }

        super.onDestroy();
    }

     
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; the action
     * string selects LOAD, EXPAND or SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null)
            return;
        
        String action = intent.getAction();

        if((getActionPrefix() + "action.LOAD").equals(action)) {
   
            setStatus(PlaylistStatus.LOADING); 
            
            String filename = intent.getStringExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME");
                
            // Without this extra the age limit defaults to 86400000 ms, one day.
            long maxAgeMilliseconds = intent.getLongExtra(
                "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

            if(filename == null || "".equals(filename)) {
                
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            
            // Checked after the load returns, since a CANCEL arriving mid-load only sets flags;
            // any cancel gives CANCELLED_LOADING and an ERROR broadcast, even if a playlist was
            // read.
            if(cancelled || 
                (loader != null && loader.isCancelled()) || 
                (expander != null && expander.isCancelled())) {
            
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null); 
                return;
            }
            
            if(playlist != null) {
 
                if(playlist != null) {
            
                    Intent intent2 = new Intent();
                    
                    intent2.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_LOADED");

                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = playlist;

                    intent2.putExtra(
                        "com.GarvaZa.PlaylistManager.extra.FILENAME",
                        filename);

                    intent2.putExtra(
                        "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                    broadcastManager.sendBroadcast(intent2);
                }
            }
            else {
                
                // A null result without a cancel sends PLAYLIST_NOT_LOADED with the status
                // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after an
                // abort.
                Intent intent2 = new Intent();
                
                intent2.setAction(
                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                
                intent2.putExtra(
                    "com.GarvaZa.PlaylistManager.extra.STATUS",
                    status.name());
                
                intent2.putExtra(
                    "com.GarvaZa.PlaylistManager.extra.FILENAME",
                    filename);
                
                broadcastManager.sendBroadcast(intent2);
            }
        }
        else if((getActionPrefix() + "action.EXPAND").equals(action)) {
    
            // Rebuilds currentPlaylist with items from four string-array resources named by
            // extras, then optionally saves the result.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist pl = currentPlaylist;

            if(pl == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            
            // Kept for the error broadcasts sent after building.
            String playlistId = pl.id;
             
            // Each ID must name a string-array resource; the default 0 names none, and
            // getStringArray throws Resources.NotFoundException for it.
            int tempFilesResId = intent.getIntExtra(
                "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                0);
            
            int tempTitlesResId = intent.getIntExtra(
                "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                0);
                
            int tempDescriptionsResId = intent.getIntExtra(
                "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0);
            
            int tempTrackTypesResId = intent.getIntExtra(
                "com.GarvaZa.PlaylistManager.extra." +
                "TRACK_TYPES_RES_ID", 0);
            
            String filename = intent.getStringExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME");

            final int filesResId = tempFilesResId;
            final int titlesResId = tempTitlesResId;
            final int descriptionsResId = tempDescriptionsResId;
            final int trackTypesResId = tempTrackTypesResId;
            final String autoSavePlaylistFilename = filename;
            // Auto-save needs the SAVE_AFTER_EXPANDING flag and a non-empty name; a missing name
            // passes this test and then ends in ERROR_SAVING inside savePlaylist.
            final boolean autoSavePlaylist = !"".equals(filename) && 
                intent.getBooleanExtra( 
                    "com.GarvaZa.PlaylistManager." +
                    "extra.SAVE_AFTER_EXPANDING",
                    false);

            // A CANCEL already seen stops here, before any resources are read.
            if(cancelled) {
                
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            }
            else {
            
            if(pl != null) {
                
                final Resources resources = getResources();
                
                if(resources != null) {
                        
                // The new builder keeps the source playlist's ID and title, and is stored in the
                // field before building so a CANCEL can reach it mid-build.
                expander = 
                    new Playlist.PlaylistBuilder(pl.id, pl.title);
                
                if(expander != null) {
                    
                    final String [] files = 
                        resources.getStringArray(filesResId);
            
                    final String [] titles =
                        resources.getStringArray(titlesResId);

                    final String [] descriptions =
                        resources.getStringArray(descriptionsResId);

                    final String [] trackTypes =
                        resources.getStringArray(trackTypesResId);
                
                    // Carries the source playlist's folder, URLs and description over to the
                    // rebuilt one.
                    expander.folder = pl.folder;
                    expander.url = pl.url;
                    expander.imageUrl = pl.imageUrl;
                    expander.description = pl.description;

                    playlist = expander
                        .addItems(
                            files, titles, descriptions, trackTypes)
                        .build();
                }
                }
            }
            }

            // A builder cancelled during the build gives CANCELLED_EXPANDING regardless of what
            // build returned.
            if(expander != null && expander.isCancelled()) {
                
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before currentPlaylist is replaced and the EXPANDED
                // broadcast is sent.
                AudioService.onPlaylistExpanded(playlist);
    
                if(playlist != null) {
                    
                    Intent intent2 = new Intent();
                    
                    intent2.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = playlist;

                    intent2.putExtra(
                        "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                    broadcastManager.sendBroadcast(intent2);
                }
                
                // The save runs on the same worker thread, so the next queued intent waits; its
                // SAVED or ERROR_SAVING status replaces EXPANDED.
                if(autoSavePlaylist) {
                    savePlaylist(playlist, autoSavePlaylistFilename);
                }
            }
            else {
                
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if((getActionPrefix() + "action.SAVE").equals(action)) {
      
            // Status becomes SAVING before savePlaylist checks its input, so a missing playlist or
            // name moves it straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

        
            // Saves whatever currentPlaylist holds now: the result of the latest successful LOAD
            // or EXPAND, or a value set through setCurrentPlaylist.
            savePlaylist(currentPlaylist,
                intent.getStringExtra(
                    "com.GarvaZa.PlaylistManager.extra.FILENAME")); 
        }
        else if((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }
}
