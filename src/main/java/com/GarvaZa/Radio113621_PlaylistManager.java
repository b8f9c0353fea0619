/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request takes effect at once in onStartCommand. Each step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so the static query helpers
 * can report progress without a reference to the service. Results go out as local broadcasts whose
 * actions all start with getActionPrefix(). The last loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND builds on and SAVE writes out.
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

public class Radio113621_PlaylistManager extends IntentService {
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it keeps the most recent loader even after
     * that job has ended.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Builder for the running or last EXPAND request; it is cancelled from the main thread by
     * CANCEL or by onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.GarvaZa.Radio113621.PlaylistManager";
    private static final String ACTION_PREFIX = "com.GarvaZa.Radio113621.PlaylistManager.";

    /**
     * Shared by every service instance and by callers of the static accessors; it changes only
     * after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio113621_PlaylistManager() {
        super("Radio113621_PlaylistManager");
    }


    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, c, Radio113621_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load was cancelled, aborted, stale or failed;
     * stale and failed loads set their own status, while a cancelled or aborted load leaves the
     * status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus = null;
            try {
                // The clock is read before load, so the file timestamp is compared with the time
                // the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE with no playlist; a
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the new playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // A missing file becomes NOT_FOUND and other I/O failures become ERROR_LOADING;
                // this catch must come first because FileNotFoundException is an IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name; with no STATUS key the result stays UNKNOWN.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes p to filename through a loader that wraps it; a null playlist, a null or empty
     * filename or an IOException each end in ERROR_SAVING and an error broadcast carrying the
     * filename, while success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean success = false;
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is also written to preferences, so the static queries follow the worker's
     * progress from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is already current when the
                // following broadcast goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loading or saving loader is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * within this service; CANCEL intents also arrive here but have already been handled in
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit defaults to 86,400,000 ms, one day;
                // createLoadIntent always supplies 0.
                long maxAgeMs = intent.getLongExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMs);
                    // Cancellation takes precedence over the load result: any of the three flags
                    // turns even a loaded playlist into CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                loadedIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why no playlist came back; an aborted loader
                            // leaves LOADING here.
                            notLoadedIntent.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever currentPlaylist holds; without one the request ends in
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist oldPlaylist = currentPlaylist;
                final String oldPlaylistId = (oldPlaylist != null) ? oldPlaylist.id : null;
                if (oldPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    Playlist result = null;
                    // The four extras name string-array resources that are passed to addItems in
                    // this order.
                    int filesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the old id, title, description, genre,
                            // language and version, while its items come only from the four
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlistExpander.language = oldPlaylist.language;
                                playlistExpander.version = oldPlaylist.version;
                                result = playlistExpander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during build takes precedence over any result it
                    // returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. currentPlaylist switches to the result
                        // only below.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after currentPlaylist and the broadcast are updated, and its
                        // status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and it writes whatever
                // currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL
                // reaches a job already running on the worker thread instead of waiting behind it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf lets the service stop, which runs the checks in onDestroy.
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, and onHandleIntent then
        // passes CANCEL over.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers must set the status first, because the STATUS extra is read from the status field;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String fromPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
        }
        if (fromPlaylistId != null) {
            intent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", fromPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, so they report the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
}
