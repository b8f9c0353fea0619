/*
 * Runs playlist requests on the IntentService worker thread, choosing LOAD, EXPAND or SAVE by the
 * intent action under getActionPrefix(). Each request records its progress through setStatus,
 * which updates both the volatile status field and the shared preference, and ends with a local
 * broadcast whose STATUS extra is read from that field. The loaded or expanded Playlist lives in
 * the static loadedPlaylist, so EXPAND and SAVE only have something to work on after a successful
 * LOAD or a call to setLoadedPlaylist. CANCEL is caught in onStartCommand, which flags the loader
 * and expander that the worker is using at that moment.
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

/** Serves as the 'manager' for playlists:
 * it loads them, expands them in the background,
 * and saves them.
 *
 * This is an IntentService
 * so it processes requests one at a time in its own background thread
 * and then stops itself.
 *
 * It records its progress under "STATUS" in its shared preferences
 * and broadcasts the outcome of each request.
 */
public class Radio128580_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared by the static accessors, the
     * worker thread and later requests; LOAD and EXPAND replace it, and SAVE writes whatever it
     * holds.
     */
    private static Playlist loadedPlaylist;

	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast put
	 * its name in the STATUS extra, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Delivers results only inside this app's process; it is set in onCreate, before any intent
     * reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Whichever loader ran last, for loading or for saving; it is kept in a field so
	 * onStartCommand and onDestroy, on the main thread, can flag it as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the current EXPAND request, kept where the main thread can reach it to call
	 * cancel().
	 */
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * this same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Radio128580_PlaylistManager() {
        super("Radio128580_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.GarvaZa.Radio128580.PlaylistManager.";
    }

    /**
     * Builds a LOAD request for the given file; a max age of 0 turns off the staleness check in
     * loadPlaylist, so any saved playlist that loads is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio128580_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can ask without a
     * reference to the service; the three checks differ only in which states count as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                    context.getSharedPreferences(
                            "com.GarvaZa.Radio128580.PlaylistManager",
                            MODE_PRIVATE);
            if (settings != null) {
                if (settings.contains("STATUS")) {
                    String name = settings.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name());
                    status = PlaylistStatus.valueOf(name);
                }
            }


        return status;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags unfinished work as cancelled before the service goes away. The loader is left alone
     * while the status is SAVING, so a write in progress is not marked cancelled; the expander is
     * cancelled whenever it has started or is building.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isBuilding() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (((getActionPrefix() + "action.LOAD").equals(action))) {

                // The status goes to LOADING before the filename check, so readers see the request
                // as busy from its start.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                // A missing extra falls back to 86400000 ms, which is one day; createLoadIntent
                // always passes 0 instead, which disables the age check.
                final long maxAgeInMillis = intent.getLongExtra(
                        "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                // An empty name is treated like a missing one; broadcastError leaves out the
                // FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    // no file
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after loading, so a CANCEL arriving while load()
                    // runs discards even a playlist that loaded; the expander test also catches a
                    // cancel left over from an earlier EXPAND on this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers of PLAYLIST_LOADED can
                            // fetch it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.GarvaZa.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            broadcastIntent.putExtra(
                                    "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returns null without a cancel; the STATUS
                        // extra carries what it set, such as STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING if the loader aborted.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(
                                "com.GarvaZa.PlaylistManager.extra.STATUS",
                                status.name()
                        );
                        broadcastIntent.putExtra(
                                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                                filename
                        );

                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                }

            } else if (((getActionPrefix() + "action.EXPAND").equals(action))) {
                // Expands the playlist currently held in loadedPlaylist, not one named by the
                // intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    // no playlist loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // All four string-array resource ids must be supplied, since the default 0
                    // names no resource and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    final String filename =
                            intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL received before expansion starts ends the request here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before addItems runs, so a CANCEL
                            // handled on the main thread can call cancel() on it mid-expansion.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.title
                            );
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);

                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Copies the playlist's remaining metadata; id and title already
                                // went through the constructor.
                                expander.genre = playlist.genre;
                                expander.url = playlist.url;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander
                                        .addItems(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }

                    }
                    // Checked after addItems() returns, so a cancel arriving mid-expansion wins over
                    // a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService learns of the expanded playlist before the broadcast
                            // goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
                                );
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded form.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id
                                );
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs in this same worker call after the EXPANDED broadcast,
                            // moving the status on to SAVING and then to SAVED or ERROR_SAVING,
                            // with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (((getActionPrefix() + "action.SAVE").equals(action))) {
                // Writes loadedPlaylist to the given file; savePlaylist reports ERROR_SAVING if
                // nothing is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;

                final String filename =
                        intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if (((getActionPrefix() + "action.CANCEL").equals(action))) {
                // cancelling is handled in onStartCommand;
                // by the time the intent gets here there is nothing left to cancel
            }
         }
    }

    // Allows for this service's CANCEL command to be invoked even
    // if the onHandleIntent method is not called!
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService queues intents and handles them one at a time, so a CANCEL passed on
            // to onHandleIntent would only run after the current request; acting here, on the main
            // thread, flags the running loader and expander at once.
            if (((getActionPrefix() + "action.CANCEL").equals(action))){
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, which leads to onDestroy; the
                // CANCEL intent is still passed to super below and queued, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader finished without cancel or abort and the saved copy
     * is young enough; every other outcome returns null, with the reason left in status, or status
     * still LOADING after an abort.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	            // The time is taken before load(), so the age is measured from when the request
	            // started.
	            final long currentTime = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled()) {
	                if (!loader.isAborted()) {
		                // Example: a max age of 86400000 and a timestamp 10 hours old give
		                // 36000000, within the limit, so FRESH; 30 hours old gives 108000000, so
		                // STALE. A timestamp in the future gives a negative age, which is also
		                // STALE.
		                final long ageInMillis = (currentTime-loader.timestamp);
		                if (maxAgeInMillis > 0
                                && (ageInMillis< 0 || ageInMillis>maxAgeInMillis)) {
		                	setStatus(PlaylistStatus.STALE);

		                } else {
		                    playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
		                    AudioService.onPlaylistLoaded(playlist);
		                }
	                }
                }
	        } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);

	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}

        return playlist;
    }

    /**
     * Used by both SAVE and EXPAND; a null playlist, or a null or empty filename, fails before any
     * loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null || "".equals(filename)) {
            // nothing to save, or no file name
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so the cancel paths can reach it, though onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus data) {
        SharedPreferences storage =
                    getSharedPreferences(
                        "com.GarvaZa.Radio128580.PlaylistManager",
                        MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    editor.putString(key, data.name());
                    // commit() writes synchronously, so the new status is stored before the worker
                    // moves on and readStatus sees it at once.
                    editor.commit();
                }
            }
     }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() + "broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic ERROR broadcast; STATUS comes from the current field, so callers set the
     * failure status first, and a null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() + "broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.STATUS",
                status.name()
        );
        if (filename != null) {
            intent.putExtra(
                    "com.GarvaZa.PlaylistManager.extra.FILENAME",
                    filename
            );
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(intent);
    }

}
