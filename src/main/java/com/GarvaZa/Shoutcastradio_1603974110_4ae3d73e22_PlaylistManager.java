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
 * <p/>
 * Service class for managing Playlist(s).
 * </p>
 * <p/>
 * Loads, expands and saves Playlists off the UI thread. Progress is kept as a
 * status in the shared preferences and results are sent as local broadcasts.
 * </p>
 */
public class Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager extends IntentService {


    /**
     * A Status value (@see PlaylistStatus).
     */
    private volatile PlaylistStatus status;


    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, so cancellation there reaches the loader in use.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Same as playlistStore: the worker thread creates the builder, and the main thread may cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL start command. Nothing here clears it, so it stays set for every later
     * intent this service instance handles.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of this service in the process. A later EXPAND or
     * SAVE works on whatever the last LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager";

    private static final String ACTION_LOAD_PREFIX = ACTION_PREFIX + "action.";

    protected static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";

    protected static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";

    protected static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";

    protected static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL";


    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    protected static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    protected static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    protected static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";


    /**
     * Extras use their own prefix, not ACTION_PREFIX, so senders must use these constants rather
     * than building keys from getActionPrefix().
     */
    protected static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.extra.";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    /**
     * Key in the PREFERENCES_NAME file. Its value is a PlaylistStatus name, which readStatus turns
     * back into the enum.
     */
    protected static final String STATUS_KEY = "STATUS";

    public Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager() {
        super(Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.class.getSimpleName());
        // Stays UNKNOWN, and nothing is written to preferences, until the first intent is handled.
        this.status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Creates a new Intent to invoke the Loading of a Playlist file.
     * The file name is put as an extra, with the key EXTRA_FILENAME.
     * The max age is put as 0, so the file is used however old it is.
     *
     * @param context  Context.
     * @param filename Name of the file to load the Playlist from.
     * @return Intent to load the Playlist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 switches the age check off. Without this extra, onHandleIntent falls back to
        // 86,400,000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a Playlist from a file.
     *
     * @param filename        The full path of the Playlist file in the file system.
     * @param maxAgeMillisecs The maximum age of the file; 0 or less means any age.
     * @return Playlist loaded from file storage as a single object, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null here without changing status, which
                // stays LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isAborted()) {
                    long age = now - playlistStore.timestamp;
                    // Worked example: maxAge 86,400,000 and an age of 88,000,000 gives STALE. A
                    // timestamp later than now gives a negative age and also counts as STALE.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistStore.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts
                    // ACTION_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Gives UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }



    /**
     * Accessor for the Action prefix to this Service.
     *
     * @return the Action String prefix to this Service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Stores a Playlist to the file system.
     *
     * @param playlist the Playlist to store to a file.
     * @param filename the name of the file to store this Playlist
     *                 in the file system.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean bSaved = false;


        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
        // an error broadcast.
        if ((playlist != null) && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            /*
             * Wrap the given Playlist and write it out.
             */
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }

            try {
                // SAVED and the saved broadcast happen only if save returns without throwing.
                this.playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                bSaved = true;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Also reached when save threw, so every failed save broadcasts ACTION_ERROR with status
        // ERROR_SAVING.
        if (!bSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the Status of the Playlist associated with this PlaylistManager.
     *
     * @param status - indicates the current Status of the Playlist
     *               associated with this PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before broadcasts are sent, because broadcastError reads status from
        // it.
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. This blocks the worker thread, but readStatus
                // callers see the new value as soon as it returns.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries whatever status the caller set just before, so callers must call setStatus
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * Return the current Playlist in use.
     *
     * @return the current Playlist in use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Return true if a Playlist associated with this PlaylistManager is
     * (still) expanding.
     *
     * @param contextWrapper - allows access to the Context's application environment.
     * @return true if a Playlist associated with this PlaylistManager is
     * (still) expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Return true if a Playlist associated with this PlaylistManager is
     * (still) loading or expanding.
     *
     * @param contextWrapper - allows access to the Context's application environment.
     * @return true if a Playlist associated with this PlaylistManager is
     * (still) loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Return true if a Playlist associated with this PlaylistManager is
     * (still) saving or expanding.
     *
     * @param contextWrapper - allows access to the Context's application environment.
     * @return true if a Playlist associated with this PlaylistManager is
     * (still) saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this. onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled. Loads and expansions still running are
        // cancelled before the worker stops.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null &&
                (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isBuilding())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true while the extras are
                // checked and the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than 86,400,000 ms (24 h) count as STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source wins, even when a playlist was loaded. In that case
                    // the playlist is neither announced nor stored.
                    if (this.cancelled ||
                            (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Announce the loaded playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds STALE, NOT_FOUND or ERROR_LOADING. It holds LOADING when the
                        // loader itself reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist originalPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or setCurrentPlaylist last stored. With none, the result
                // is ERROR_EXPANDING and an error without an id.
                originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist playlist = null;

                    // All four array ids are required. A missing extra gives 0, which is not a
                    // valid resource id, and getStringArray then throws.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test. If saving is also requested, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterExpandFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =  resources.getStringArray(trackTypesResId);

                                    // Carries the original's metadata over, so the expanded
                                    // playlist differs only in its tracks.
                                    this.expander.title = originalPlaylist.title;
                                    this.expander.description = originalPlaylist.description;
                                    this.expander.genre = originalPlaylist.genre;
                                    this.expander.imageUrl = originalPlaylist.imageUrl;

                                    playlist = this.expander.
                                            addItems(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during build wins over any playlist it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, not the original one.
                            AudioService.onPlaylistExpanded(playlist);
                            // Announce the expanded playlist.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist, so later SAVE and EXPAND intents
                                // work on the expanded version.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the expanded broadcast. Status then moves from EXPANDED
                            // to SAVING and on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAfterExpandFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist then rejects the arguments and switches to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent may still be working on the worker
                // thread. The volatile fields make these flags visible there.
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // onDestroy then runs and cancels the loader and builder again if they are still
                // active.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
