/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, through the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE branches of onHandleIntent.
 * ACTION_CANCEL is acted on earlier, in onStartCommand on the main thread. Every status change is
 * kept both in a field and in private shared preferences, so the static getStatus, isLoading,
 * isSaving and isExpanding helpers can read it from other components. Outcomes are sent as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist holds
 * the last loaded or expanded playlist, and expansion and saving both start from it.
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

public  class  Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager extends IntentService {
    /**
     * Latest status set by setStatus; the error and not-loaded broadcasts send its name. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile  PlaylistStatus status;

    /**
     * Set by an ACTION_CANCEL in onStartCommand and never cleared on this instance. Any load or
     * expand this instance handles afterwards therefore reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the most recent load or save. onStartCommand and onDestroy may flag it CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder of the most recent expansion. It is not cleared afterwards, so later load checks
     * still see it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist;

    public  Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager() {
        // The class's simple name becomes the name of the IntentService worker thread.
        super( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.class.getSimpleName());

        status =  PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 makes loadPlaylist
     * accept the file whatever its timestamp, whereas onHandleIntent defaults to one day (86400000
     * ms) when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_LOAD, null,
                context,  Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.class);

        intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the status that saveStatus persisted, so any component with a Context can query it. It
     * returns UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
         PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != sharedPreferences) {
            if (sharedPreferences.contains( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.PLAYLIST_STATUS)) {
                String text = sharedPreferences.getString(
                        Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(text);
            }
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
         PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return ( PlaylistStatus.LOADING == status)
                || ( PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
         PlaylistStatus status = getStatus(context);

        return ( PlaylistStatus.SAVING == status)
                || ( PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers install the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
     * without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the persisted copy in step; after construction, every status change in
     * this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    /**
     * Exposes ACTION_PREFIX so outside code can build or match this service's action and broadcast
     * names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * commit blocks the worker thread until the write completes. The new status is therefore
     * readable through getStatus before the broadcast that follows is sent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (null != editor) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast. Only success returns early, after SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus( PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus( PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return; // success
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the loaded playlist only when it is fresh enough. Otherwise it returns null, with
     * the status explaining why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING left unchanged.
     */
    private Playlist loadPlaylist(String filename, long refreshAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long loadTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or aborted load sets no status here, so status stays LOADING.
                // onHandleIntent then checks loader.isCancelled to tell the two apart.
                if (loader.isCancelled() || loader.isAborted()) {
                    // cancelled or failed
                } else {
                    long age = loadTime - loader.timestamp;

                    // Age is the load start time minus the file's timestamp. Example: with
                    // refreshAge 86400000 and a file stamped two hours earlier, age is 7200000,
                    // which is in range, so the playlist is built, status goes FRESH and
                    // AudioService is told. A file two days old goes STALE. A refreshAge of 0 or
                    // less accepts any age; otherwise a negative age, from a timestamp in the
                    // future, counts as stale.
                    if ((0 >= refreshAge) || ((0 <= age) && (age <= refreshAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus( PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus( PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the current status name so receivers can tell which step failed. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String name) {
        Intent intent = new Intent();

        intent.setAction( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (null != name) {
            intent.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_PLAYLIST_ID, name);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so the broadcast helpers can
        // rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish. Otherwise a loader still loading or
        // saving is flagged CANCELLED, and a started or building expander is cancelled.
        if ( PlaylistStatus.SAVING != status) {
            if (null != loader) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (null != expander) {
            if (expander.isStarted() || expander.isBuilding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time, so its loads, expansions and
     * saves never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            if ( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING);

                String filename = intent.getStringExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, a file older than one day (86400000 ms) is treated as stale.
                long maxAgeInMillis = intent.getLongExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation outranks the result: even a loaded playlist is discarded as
                    // CANCELLED_LOADING if a cancel arrived. The expander may still hold a builder
                    // from an earlier expansion in this instance.
                    if (cancelled
                            || ((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent broadcast = new Intent();

                        broadcast.setAction( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (null != playlist) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Rebuilds currentPlaylist from four string-array resources whose ids come from
                // the intent extras. Resources.getStringArray throws NotFoundException for an id
                // that names no array, and nothing here catches it.
                setStatus( PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (null != playlist) {
                    String plistID = playlist.id;

                    Resources resources;

                    int filesId =
                            intent.getIntExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                            intent.getIntExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionId =
                            intent.getIntExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                            intent.getIntExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME);

                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then rejects it as
                    // ERROR_SAVING.
                    boolean saveExpanded = (!"".equals(filename))
                            && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;

                    // A cancel that arrived earlier stops the expansion before anything is built,
                    // reporting CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        result = null;
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if ((null != playlist)
                                && (null != (resources = getResources()))) {
                            // The new builder receives the current playlist's id and title, then
                            // the metadata copied below, and its items from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (null != expander) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionId);
                                trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.language = playlist.language;
                                expander.version = playlist.version;

                                result = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build outranks a built result.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plistID);
                    } else if (null != result) {
                        setStatus( PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist switches to
                        // result just below.
                        AudioService.onPlaylistExpanded(result);

                        if (null != result) {
                            Intent broadcast = new Intent();

                            broadcast.setAction( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            broadcast.putExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plistID);
                    }
                } else {
                    // error - unable to get current playlist

                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_SAVE.equals(action)) {
                String filename = intent.getStringExtra( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.EXTRA_FILENAME);

                // Status becomes SAVING even when savePlaylist then rejects a null playlist or an
                // empty filename and switches it to ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if ( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing here - cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy with an earlier intent. The cancel intent is still
     * handed to super and queued, and it reaches the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            if ( Shoutcastradio_1603973546_6f2e3ac630_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // stop everything
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // stopSelf without a start id stops the service even if intents are still queued.
                // onDestroy then repeats the cancellation of the loader and the expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_PREFIX =
            "com.GarvaZa.Shoutcastradio_1603973546_6f2e3ac630.PlaylistManager.";

    /**
     * Extra keys use this shorter prefix, not ACTION_PREFIX, so senders must use the EXTRA_
     * constants to match what this service reads.
     */
    private static final String EXTRA_PREFIX =
            "com.GarvaZa.PlaylistManager.extra.";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* preferences keys */
    private static final String PREFERENCES_NAME =
            "com.GarvaZa.Shoutcastradio_1603973546_6f2e3ac630.PlaylistManager";

    /**
     * The single key under which saveStatus stores the status name; getStatus reads the same key
     * from the same preferences file.
     */
    private static final String PLAYLIST_STATUS =
            "STATUS";
}
