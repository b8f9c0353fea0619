/*
 * Runs playlist work on the IntentService worker thread: the action of each start Intent selects
 * loading a playlist file, expanding the current in-memory playlist with tracks from string-array
 * resources, or saving it. Each outcome is reported through local broadcasts that carry a
 * filename, a playlist id or a status name. Progress goes through setStatus, which updates the
 * volatile field and also writes the status name to private SharedPreferences, so the static
 * getStatus, isExpanding and related queries can read it from any context. The loaded or expanded
 * playlist is kept in a static field shared by all instances. A cancel action is caught in
 * onStartCommand on the main thread, which flags the instance and cancels any live loader or
 * expander while onHandleIntent may still be running.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading Playlists in a background thread and broadcasting Intents when they are loaded.
 */
public class Radio113639_PlaylistManager extends IntentService {
    //-----------------------------------------------------
    // Constants
    //-----------------------------------------------------
    private static final String PREFIX = getPrefix();
    // Actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; its status extra says why,
     * such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for both failures and cancellations; the status extra tells them apart, and the
     * filename or playlist id is added only when the caller passes one.
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // Extras
    private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit for a loaded file: createLoadIntent puts 0, meaning no limit, while a load intent
     * without this extra gets one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for the expand action; an empty filename turns saving off, but a missing one still
     * lets savePlaylist run and report ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //-----------------------------------------------------
    // Members
    //-----------------------------------------------------
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate and used by every broadcast method, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel action and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status extras in broadcasts; getStatus reads
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept so that onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expand and not cleared afterwards, so the cancel check after a later load also
     * looks at this builder.
     */
    private volatile Playlist.PlaylistBuilder expander;

    //-----------------------------------------------------
    // Methods
    //-----------------------------------------------------

    /**
     * Creates an {@link IntentService}.
     */
    public Radio113639_PlaylistManager() {
        // The name is given to the worker thread on which onHandleIntent runs.
        super("Radio113639_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a {@link Playlist} in a background thread
     * and broadcasts an Intent when the Playlist is loaded.
     *
     * @param context           A context
     * @param filename          A filename to load a playlist from
     * @return An {@link Intent} that can be used to start the {@link com.GarvaZa.Radio113639_PlaylistManager} service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; starting it queues the load for the worker
        // thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113639_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age limit makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Loads a {@link Playlist} from a file.
     *
     * @param filename          The name of the file to load
     * @param maxAgeMillis      Maximum age in milliseconds - if the age of the file > maxAgeMillis, the file is out of date (maxAgeMillis <= 0 == no expiration date)
     * @return                  Returns a Playlist listing files.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null when the file is stale, when the load is cancelled or aborted, or when an
        // exception is caught.
        Playlist playlist = null;
        long now;
        long age;
        loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Read before load starts; the age below is this time minus the timestamp the
                // loader recorded.
                now = System.currentTimeMillis();
                this.loader.load((ContextWrapper)this, filename);

                // A cancelled or aborted load leaves the status at LOADING and returns null, so
                // onHandleIntent decides what to broadcast.
                if (!this.loader.isCancelled() &&
                        !this.loader.isAborted()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms earlier, the
                    // age exceeds the limit and the result is STALE; a timestamp later than now
                    // gives a negative age and is also STALE unless maxAgeMillis is 0 or less.
                    age = now - this.loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 &&
                             age <= maxAgeMillis)) {
                        playlist = this.loader.createPlaylist((ContextWrapper)this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the new playlist before onHandleIntent makes it
                        // the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex)  {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of playlist management.
     * @return Returns the status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value putStatus stored, so it reflects the last status set by any instance,
        // not a live field.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Retrieve previous status if it exists.
        SharedPreferences prefs = context.getSharedPreferences("com.GarvaZa.Radio113639.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * All status changes in this class go through here, so the field and the stored copy hold the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Gets whether a playlist is expanding.
     * @return Returns true if a playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a prefix applied to all action and broadcast names.
     * @return Returns the prefix.
     */
    public static String getPrefix() {
        // Called while the static fields are being initialised, so it must not read any other
        // static field.
        return "com.GarvaZa.Radio113639.PlaylistManager.";
    }

    /**
     * Gets whether a playlist is loading or expanding.
     * @return Returns true if a playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether a playlist is saving or expanding.
     * @return Returns true if a playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Gets the current playlist.
     * @return Returns the playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Shared by all instances; stays null until a load or expand succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     * @param value The playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Saves a playlist.
     * @param playlist A playlist.
     * @param filename A filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel action reaches this saver too, while
            // onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex)  {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.GarvaZa.Radio113639.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast intent with the saved filename.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast intent with the current status.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Takes the field rather than the stored preference, so it carries the status set just
        // before the call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path dereferences it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel load.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancel expanding.
        if (this.expander != null && (this.expander.isBuilding() || this.expander.isStarted())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            int filesResID;
            int titlesResID;
            int descriptionsResID;
            int trackTypesResID;
            String filename;
            String playlistId;
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                Intent broadcastIntent;
                // Stored before the extras are read, so isLoadingOrExpanding returns true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // One-day default applies only when the extra is absent; createLoadIntent puts 0
                // in it.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Loading or expanding was cancelled.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // Checked before the result, so a cancel is reported even when a playlist
                        // was produced; the expander test covers one left from an earlier expand.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers can fetch it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader aborted.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expand works on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;
                    // With the default of 0, getStringArray below throws
                    // Resources.NotFoundException, because 0 is not a valid resource id.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveExpandedPlaylist = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building begins ends the expand without reading
                    // any resources.
                    if (this.cancelled) {
                        playlistId = existingPlaylistId;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    }
                    else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistId = existingPlaylist.id;
                            // The new builder keeps the old id and title and copies description,
                            // genre, image and url; the four resource arrays are then added as
                            // items.
                            expander = new Playlist.PlaylistBuilder(playlistId, existingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = existingPlaylist.description;
                                expander.genre = existingPlaylist.genre;
                                expander.imageUrl = existingPlaylist.imageUrl;
                                expander.url = existingPlaylist.url;
                                playlist = expander
                                        .addItems(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // As on the load path, a cancellation during the build is checked before the
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        playlistId = existingPlaylistId;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast intent with new Playlist ID.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread right after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        playlistId = existingPlaylistId;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent
                // would see it only after the queued work ends.
                this.cancelled = true;
                // Cancel load.
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                // Cancel expanding.
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass call still queues the cancel intent, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
