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
 * Loads, expands and saves playlists in a background thread.
 */
public class Radio113629_PlaylistManager extends IntentService {
    /** The playlist we are currently managing. */
    private static Playlist currentPlaylist;
    /** This service's copy of the current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Loader used to load or save playlists. */
    private volatile Playlist.PlaylistLoader playlistIo;
    /** Expander used to create expanded playlists. */
    private volatile Playlist.PlaylistBuilder expander;
    /** True to cancel loading or expanding a playlist. */
    private volatile boolean cancelled;
    /** Broadcast manager used to send broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Prefix for all intent actions and broadcasts. */
    public static String getActionPrefix() {
        // Actions and broadcasts use this prefix, but extras use MANAGER_ACTION_PREFIX, so
        // receivers must match each key exactly. Because the action constants below call this
        // method, they get a value even though they are declared after other members.
        return "com.GarvaZa.Radio113629.PlaylistManager.";
    }

    /**
     * Build an intent to load a playlist.
     *
     * @param context Context to use to build the intent.
     * @param filename File name of the playlist to load.
     * @return Intent to use to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113629_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check. The one-day default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load a playlist from a file.
     *
     * @param filename File name of the playlist to load.
     * @param maxAgeMillis No-op if maxAgeMillis is positive and the loaded Playlist is
     *                     more than this many milliseconds old.
     * @return Playlist to use, or null if nothing was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistIo = new Playlist.PlaylistLoader();

        if (this.playlistIo != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                // A stored timestamp later than now gives a negative age, which counts as stale
                // when a max age is set.
                long timestamp = System.currentTimeMillis();
                playlistIo.load(this, filename);

                // A cancelled or failed load returns null and leaves the status as it was,
                // normally LOADING.
                if (!(playlistIo.isCancelled() || playlistIo.isAborted())) {
                    long age = timestamp - playlistIo.timestamp;

                    // Example: with maxAgeMillis 86,400,000 (one day), a file saved two days
                    // earlier has an age of 172,800,000. That is STALE, so null is returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistIo.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Read the last status that was set. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and key must match putStatus. The status is stored as the enum constant's
        // name.
        SharedPreferences prefs = context.getSharedPreferences("com.GarvaZa.Radio113629.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String ordinal = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(ordinal);
            }
        }

        return status;
    }

    /** Get the currently managed playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Set the currently managed playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Figure out whether this is currently expanding. */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the last persisted status, not whether the service is running right now.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Figure out whether this is currently loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentState = readStatus(context);
        return currentState == PlaylistStatus.LOADING || currentState == PlaylistStatus.EXPANDING;
    }

    /** Figure out whether this is currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentState = readStatus(context);
        return currentState == PlaylistStatus.SAVING || currentState == PlaylistStatus.EXPANDING;
    }

    /** Cancel loading or expanding a playlist. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** Start loading a playlist asynchronously. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Start expanding a partial playlist asynchronously. */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Start saving a playlist asynchronously. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Prefix for extras. */
    private static final String MANAGER_ACTION_PREFIX = "com.GarvaZa.PlaylistManager.";
    /** Called after a playlist is successfully loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Called after a playlist is successfully saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Called after a playlist is not loaded for any of several reasons. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Called after a playlist is successfully expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Called after an error occurs. */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Maximum age before a Playlist is considered stale (1 day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    /** Extra containing the file name of the playlist. */
    private static final String EXTRA_FILENAME = MANAGER_ACTION_PREFIX + "extra.FILENAME";
    /** Extra containing the resource ID for an array of file names for expanding a playlist. */
    private static final String EXTRA_FILES_RES_ID = MANAGER_ACTION_PREFIX + "extra.FILES_RES_ID";
    /** Extra containing the resource ID for an array of titles for expanding a playlist. */
    private static final String EXTRA_TITLES_RES_ID = MANAGER_ACTION_PREFIX + "extra.TITLES_RES_ID";
    /** Extra containing the resource ID for an array of descriptions for expanding a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = MANAGER_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Extra containing the resource ID for an array of track types for expanding a playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = MANAGER_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** Indicates whether to save the expanded playlist. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = MANAGER_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /** Maximum age before the playlist is considered too old. Default is one day. */
    private static final String EXTRA_MAX_AGE_MILLISECS = MANAGER_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Extra containing the Playlist's ID. */
    private static final String EXTRA_PLAYLIST_ID = MANAGER_ACTION_PREFIX + "extra.PLAYLIST_ID";
    /** Extra containing a string value representation of the current PlaylistStatus. */
    private static final String EXTRA_STATUS = MANAGER_ACTION_PREFIX + "extra.STATUS";
    /** Preference name */
    private static final String PREF_STATUS = "STATUS";

    /** Creates the service. */
    public Radio113629_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Radio113629_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this manager reach only receivers inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An ongoing save is not cancelled on destroy, so a file write is not cut off. Loads are
        // cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isLoading() || playlistIo.isSaving()) {
                playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isBuilding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Once set, this flag is not cleared for the rest of this service instance.
                cancelled = true;
    
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, CANCEL included; CANCEL matches
        // no branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name is reported as ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and overrides any loaded
                    // playlist.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist != null) {
                        // Tell the world that the playlist is ready
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static and shared. It is set before the broadcast
                            // so receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion works on the playlist already loaded, not on anything carried in the
                // intent. A load must come first.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four resource ids are required; the 0 default is not a valid resource
                    // id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.genre = playlist.genre;
                                this.expander.language = playlist.language;
                                // The four arrays are passed together as parallel per-track
                                // inputs.
                                expanded = this.expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation by the builder takes precedence over any result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // Tell the world that the expanded playlist is ready
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current playlist before
                            // receivers hear of it.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is currently shared. A null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /** Save the given Playlist in the specified file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // Success returns early. Every other path, whether a bad argument or an IOException, falls
        // through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);

            if (playlistIo == null) {
                return;
            }

            try {
                // Save the file
                playlistIo.save(this, filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /** Store the playlist status. */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the persisted copy serves the static status
        // checks from other components.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /** Send a success broadcast after saving a Playlist to the specified file name. */
    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Store a playlist status in the preferences under the given key. */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.GarvaZa.Radio113629.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field as it is at call time, so setStatus must be called
     * first.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
