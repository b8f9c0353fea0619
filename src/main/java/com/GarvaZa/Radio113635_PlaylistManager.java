/*
 * Runs playlist jobs from intents on a background worker: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes it to a file.
 * setStatus keeps each job's progress both in a field and in shared preferences, so the static
 * helpers can check it from any component. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the loader and builder while a job is running.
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
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113635_PlaylistManager extends IntentService {
    /**
     * The loader and builder are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * This field is static and so is shared by every instance and caller. It is replaced after a
     * successful load or expand, and SAVE and EXPAND read it.
     */
    static private Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status set, in memory; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND jobs between their steps.
     */
    private volatile boolean cancelled;

    public Radio113635_PlaylistManager() {
        super("Radio113635_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String name) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio113635_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load the playlist from a file on disk.
     * Return the playlist object. If the file load fails, return null.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // began.
                final long actualLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or aborted load returns null and leaves the status as the caller set
                // it.
                if (!loader.isCancelled() && !loader.isAborted()) {
                    final long playlistAge = actualLoadTime - loader.timestamp;
                    // Example: with a max age of one day (86,400,000 ms), a load time of
                    // 100,000,000 and a file timestamp of 90,000,000 give an age of 10,000,000, so
                    // the playlist is FRESH. A timestamp later than the load time gives a negative
                    // age, which is STALE unless the max is 0 or less.
                    if (maxPlaylistAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxPlaylistAgeMillisecs) {
                        playlist = loader.createPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist here, before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or a failed write all end at the error path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the ERROR_SAVING status and the error broadcast.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field feeds the broadcast extras; readStatus reads the stored copy from other
        // components.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i;
        i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.GarvaZa.Radio113635.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Each extra is left out when it is null, so receivers must treat the filename and playlist id
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static public String getActionPrefix() {
        return "com.GarvaZa.Radio113635.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio113635_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy; SAVING counts only as busy.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.GarvaZa.Radio113635.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; otherwise a loader
        // that is loading or saving is marked cancelled.
        if (status != SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isStarted() || builder.isBuilding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than not-loaded.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist set: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING after an aborted load.
                        i.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId;
                String filename = "";
                boolean savePlaylistAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Any resource id missing from the intent defaults to 0.
                    final int fileNamesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this check, so SAVE_AFTER_EXPANDING without a
                    // filename leads savePlaylist to report ERROR_SAVING.
                    savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the current id, title, description,
                                // image, genre and version; only its items come from the four
                                // arrays.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    String[] fileNames = res.getStringArray(fileNamesResId);
                                    String[] trackTitles = res.getStringArray(trackTitlesResId);
                                    String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    builder.description = playlist.description;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.genre = playlist.genre;
                                    builder.version = playlist.version;
                                    newPlaylist = builder.addItems(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled mid-build takes precedence over any playlist it
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told first, then the static playlist is swapped and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast and sets its own SAVED or
                        // ERROR_SAVING status.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(SAVING);
                // SAVE writes the static current playlist, whichever job produced it.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService calls onStartCommand on the main thread as each intent arrives, so a
            // CANCEL is seen here even while onHandleIntent is busy with a job.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it gets queued and reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
