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
 * Service used for loading, expanding and saving playlists.
 */
public class Radio113620_PlaylistManager extends IntentService {

    /**
     * Constant for loading a playlist.
     */
    private static final String ACTION_LOAD = "com.GarvaZa.Radio113620.PlaylistManager.action.LOAD";

    /**
     * Constant for expanding a playlist.
     */
    private static final String ACTION_EXPAND = "com.GarvaZa.Radio113620.PlaylistManager.action.EXPAND";

    /**
     * Constant for saving a playlist.
     */
    private static final String ACTION_SAVE = "com.GarvaZa.Radio113620.PlaylistManager.action.SAVE";

    /**
     * Constant for cancelling an action.
     */
    private static final String ACTION_CANCEL = "com.GarvaZa.Radio113620.PlaylistManager.action.CANCEL";

    /**
     * Constant for a PLAYLIST_LOADED broadcast.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Constant for a PLAYLIST_NOT_LOADED broadcast.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Constant for a PLAYLIST_EXPANDED broadcast.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Constant for a PLAYLIST_SAVED broadcast.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Constant for an ERROR broadcast.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.GarvaZa.Radio113620.PlaylistManager.broadcast.ERROR";

    /**
     * Extra storing a maximum age in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Default value of {@code EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // One day

    /**
     * Extra storing a file name.
     */
    public static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";

    /**
     * Extra storing a playlist identifer.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra storing a resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra storing a resource ID.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra storing a resource ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra storing a resource ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra storing the status of the playlist being loaded, expanded or saved.
     */
    private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";

    /**
     * Extra boolean indicating that save is required immediately after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANSION = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences name.
     */
    private static final String PREFS_NAME = "com.GarvaZa.Radio113620.PlaylistManager";

    /**
     * Preferences entry for status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Application-scoped cache of the most recently loaded playlist or the playlist that results from the most recently expanded playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set from onStartCommand on the main thread and read by the worker thread, so it is volatile;
     * once set, later loads and expands on this instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save. onStartCommand and onDestroy reach in from the main thread
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Status of the current operation.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

    /**
     * Only the expand step sets this. Load also checks it, so a builder cancelled earlier still
     * makes a later load report as cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;

    // Sends the result broadcasts within the app
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Default constructor that passes the name of the worker thread to the super constructor.
     */
    public Radio113620_PlaylistManager() {
        super("Radio113620_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist without an age limit.
     *
     * @param context  Context used to create the intent.
     * @param filename Name of the saved playlist to load.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        // No maximum age is set, so a load from this intent never reports STALE. Without the
        // extra, the load would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio113620_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Helper method that loads the playlist in the background. This is called by {@code onHandleIntent}.
     *
     * @param filename        Name of the saved playlist to load.
     * @param maxAgeMillisecs Only load playlist if it's not older than this value.
     * @return The playlist loaded from the specified file if it is not too old, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Assume failed in case it throws an exception
        Playlist result = null;
        // The field is assigned, not a local, so a cancel from the main thread reaches this load
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading the file, so the time spent reading is not
                // counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only use the result if the load was neither cancelled nor aborted
                if (!loader.isCancelled() && !loader.isAborted()) {
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // earlier has an age of 90,000,000 ms and is STALE. An age of 0 or less for
                    // the limit turns the check off. A negative age means the timestamp is later
                    // than now, and that is also treated as STALE.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // An aborted or cancelled load skips this block and returns null with the
                        // status still LOADING.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) { // NOSONAR
                // A missing file is expected
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace(); // NOSONAR Not critical enough to show to user
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Might be null
        return result;
    }

    /**
     * Returns the last saved task status.
     *
     * @param context This must not be null.
     * @return If the preferences don't exist yet or no status has been saved, returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            // valueOf throws for any stored name that is not a constant of PlaylistStatus.
            // Renaming a constant makes the values saved under the old name unreadable.
            result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast string of this service starts with this prefix. The extras use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.GarvaZa.Radio113620.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Helper method that saves the playlist in the background. This is called by {@code onHandleIntent}.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a missing playlist fails at once. A save is never attempted
        // in that case.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace(); // NOSONAR Not critical enough to show to user
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * currentStatus must be set before any broadcastError or NOT_LOADED broadcast, because those
     * read it for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        currentStatus = status;
        // The status is persisted so that it can be read back if the app is terminated and resumed during an operation
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts that the playlist was saved to the specified file.
     *
     * @param filename   Name of file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        // Receiver is in the same app
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The stored value stays until the next call. If the process ends mid-operation, readStatus
     * keeps returning LOADING, EXPANDING or SAVING.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                // commit() writes synchronously so the stored status is up to date
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an error for the specified file name or playlist ID.
     *
     * @param filename   Name of file.
     * @param playlistId playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        // Receiver is in the same app
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which operation failed and how, so setStatus must run first.
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These read the persisted status, not currentStatus, so they work from any component without
     * a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // It may have finished, which shouldn't be cancelled
        if ((currentStatus != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((builder != null) && (builder.isStarted() || builder.isBuilding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel operations on a worker thread.
     *
     * @param intent Intent describing the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the load uses the one-day default.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If it wasn't cancelled
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            // Receiver is in the same app
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast, so receivers that call
                            // getLastPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            // Receiver is in the same app
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            resultIntent.putExtra(EXTRA_STATUS, currentStatus.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // The load operation was cancelled after it had started its work in the background but before it had finished
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a change during expansion does not affect this
                // run.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // All four extras must name string-array resources. A missing one reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save after expansion even when the flag is
                    // true.
                    final boolean saveAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = currentPlaylist.description;
                                builder.genre = currentPlaylist.genre;
                                builder.language = currentPlaylist.language;
                                builder.version = currentPlaylist.version;
                                // ...then build the playlist with the additional AudioItem objects
                                newPlaylist = builder.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If it was cancelled while the playlist was being expanded in the background
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the new, expanded playlist, and runs before
                            // lastPlaylist is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            // Receiver is in the same app
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the one that a later ACTION_SAVE
                            // writes.
                            lastPlaylist = newPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);

                            // The EXPANDED broadcast goes out before the save, which then sends
                            // its own SAVED or error broadcast and leaves the status at SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpansion) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When lastPlaylist is null, savePlaylist moves the status from SAVING straight to
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs intents one at a time on its worker thread. A cancel handled in
        // onHandleIntent would only run after the current operation had finished, so it is handled
        // here on the main thread instead.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
