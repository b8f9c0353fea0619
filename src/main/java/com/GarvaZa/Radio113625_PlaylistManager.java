/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the intent
 * action, calls loadPlaylist, a Playlist.PlaylistBuilder or savePlaylist, and then sends a
 * matching broadcast. Every status change goes through setStatus, which also persists it to
 * SharedPreferences, so the static readStatus helpers can check progress from any context. A
 * successful load or expand stores its result in the static currentPlaylist, which later EXPAND
 * and SAVE requests read. A CANCEL intent is caught in onStartCommand on the main thread, which
 * sets volatile flags that the running worker checks.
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

public class Radio113625_PlaylistManager extends IntentService {

    /**
     * Preferences file for the persisted status. putStatus writes it and readStatus reads it, both
     * under the plain key EXTRA_STATUS.
     */
    private static final String PREFS_NAME = "com.GarvaZa.Radio113625.PlaylistManager";

    private static final String BROADCAST_PATH = "broadcast";
    private static final String ACTION_PATH = "action";
    /**
     * Namespace for intent extra keys. It is separate from getActionPrefix, so each key has the
     * form EXTRA_PATH + "." + name, for example EXTRA_PATH + ".FILENAME".
     */
    private static final String EXTRA_PATH = "com.GarvaZa.PlaylistManager.extra";

    private static final String BROADCAST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ERROR";

    /**
     * Broadcast actions have the form prefix + "broadcast." + name, e.g.
     * "com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_LOADED".
     * getActionPrefix is static, so it can be called during class initialisation.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + BROADCAST_PATH + "." + BROADCAST_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + BROADCAST_PATH + "." + BROADCAST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + BROADCAST_PATH + "." + BROADCAST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + BROADCAST_PATH + "." + BROADCAST_SAVED;
    private static final String BROADCAST_ERROR_MESSAGE =
            getActionPrefix() + BROADCAST_PATH + "." + BROADCAST_ERROR;

    /**
     * Short action names. Each full action below adds the prefix and "action." in front, so
     * ACTION_LOAD is getActionPrefix() + "action.LOAD".
     */
    private static final String ACTION_LOAD_PLAYLIST = "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "SAVE";
    private static final String ACTION_CANCEL_EXPANSION = "CANCEL";
    private static final String ACTION_LOAD =
            getActionPrefix() + ACTION_PATH + "." + ACTION_LOAD_PLAYLIST;
    private static final String ACTION_EXPAND =
            getActionPrefix() + ACTION_PATH + "." + ACTION_EXPAND_PLAYLIST;
    private static final String ACTION_SAVE =
            getActionPrefix() + ACTION_PATH + "." + ACTION_SAVE_PLAYLIST;
    private static final String ACTION_CANCEL =
            getActionPrefix() + ACTION_PATH + "." + ACTION_CANCEL_EXPANSION;

    /**
     * Bare extra names. EXTRA_STATUS on its own is also the SharedPreferences key, while intents
     * use the prefixed *_EXTRA forms below.
     */
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME_EXTRA = EXTRA_PATH + "." + EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID_EXTRA = EXTRA_PATH + "." + EXTRA_PLAYLIST_ID;
    private static final String EXTRA_STATUS_EXTRA = EXTRA_PATH + "." + EXTRA_STATUS;
    private static final String EXTRA_MAX_AGE_MILLISECS_EXTRA = EXTRA_PATH + "." +
            EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID_EXTRA = EXTRA_PATH + "." + EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID_EXTRA = EXTRA_PATH + "." + EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PATH + "." +
            EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID_EXTRA = EXTRA_PATH + "." +
            EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PATH + "." +
            EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * Static, so the playlist outlives each service instance. The loaded and expanded broadcasts
     * set it, getCurrentPlaylist exposes it, and the EXPAND and SAVE branches read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is active, including the one savePlaylist creates for saving, so
     * cancellation can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set when a CANCEL intent arrives and never reset in this instance. Every later load or
     * expand request this instance handles is therefore treated as cancelled, while saves do not
     * check it.
     */
    private volatile boolean cancelled;

    public Radio113625_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio113625_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would use a default of one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio113625_PlaylistManager.class);
        i.putExtra(Radio113625_PlaylistManager.EXTRA_FILENAME_EXTRA, filename);
        i.putExtra(Radio113625_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename. Otherwise status becomes
     * ERROR_SAVING and the error broadcast carries the filename, which may be null. The saver is
     * also stored in loader, so onStartCommand can cancel it; onDestroy leaves it alone while
     * status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        Playlist.PlaylistLoader saver = null;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            saver = loader;
        }

        if (saver != null) {
            try {
                saver.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancel or abort and is young enough;
     * that playlist is also passed to AudioService. In every other case it returns null, with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING after a cancel or
     * abort.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The clock is read before load, so age is measured from the start of the request.
                // Example: with max age 86400000, a timestamp two hours old gives age 7200000, so
                // FRESH; one two days old gives 172800000, so STALE and null. A negative age, from
                // a timestamp later than now, is rejected unless max age is zero or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isAborted()) {
                    long ageMillisecs = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0L ||
                        (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets its own status
                // and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates the in-memory status that the broadcast methods send, and commits it to preferences,
     * so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(EXTRA_STATUS, newStatus);
    }

    /**
     * Carries the current status name so receivers can tell which step failed. Filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_ERROR_MESSAGE);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS_EXTRA, this.status.name());
        if (filename != null) {
            loadedIntent.putExtra(EXTRA_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_STATUS_EXTRA, this.status.name());
        loadedIntent.putExtra(EXTRA_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * currentPlaylist is set before sending, so receivers of this broadcast already get the new
     * playlist from getCurrentPlaylist. A null playlist sends nothing and leaves currentPlaylist
     * unchanged. This broadcast carries no status extra.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME_EXTRA, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, loadedPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Same pattern as the loaded broadcast, but it carries only the playlist id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            newIntent.putExtra(EXTRA_PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Shared prefix of every action and broadcast string; senders and receivers must use these
     * exact strings.
     */
    public static String getActionPrefix() {
        return "com.GarvaZa.Radio113625.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus. Returns UNKNOWN when the preferences hold no status
     * yet, as before any request has run.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(EXTRA_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(
                        EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * commit writes synchronously on the calling thread, which is the worker thread for every call
     * made from onHandleIntent.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both helpers read only the persisted status, so they work from any ContextWrapper without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left running: the loader is marked CANCELLED only when status is
        // not SAVING and it is still loading or saving.
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Stops an expansion whose builder is still building or started.
        if (builder != null) {
            if (builder.isBuilding() || builder.isStarted()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set to LOADING before the filename is checked, so readStatus reports
                // LOADING even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
                // Without the extra, the max age defaults to 86400000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel that arrives during the load wins over the result. The playlist is
                    // discarded and CANCELLED_LOADING is broadcast as an error, even though
                    // AudioService already received the playlist inside loadPlaylist.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // A null result, from a stale, missing, unreadable or aborted load,
                            // sends NOT_LOADED, and its status extra explains why.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = getCurrentPlaylist();
                String playlistId = null;
                Playlist newPlaylist = null;
                if (p != null) {
                    playlistId = p.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_EXTRA, false);
                    // Checks the cancel flag before the build starts, so a CANCEL received earlier
                    // by this instance skips all resource reading.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (builder != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's details before the
                                // resource arrays are passed to addItems.
                                builder.description = p.description;
                                builder.genre = p.genre;
                                builder.language = p.language;
                                builder.version = p.version;
                                newPlaylist = builder.addItems(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Status becomes EXPANDED and AudioService is told, then the broadcast
                        // makes the playlist current. The optional save runs last and moves status
                        // on to SAVING and then SAVED or ERROR_SAVING, so in that case EXPANDED is
                        // not the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has set currentPlaylist, so the error broadcast has no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist returns. savePlaylist sets SAVING again and
                // treats a null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME_EXTRA);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a CANCEL takes effect while the worker is still inside a
        // long load or build, instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                // Sets the loader state directly. Unlike onDestroy, this also marks a running save
                // as cancelled.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The CANCEL intent is still passed to super below, so it is queued and later reaches
            // the empty branch in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
