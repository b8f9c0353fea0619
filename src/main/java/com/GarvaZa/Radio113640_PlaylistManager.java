/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also saves a PlaylistStatus in private
 * shared preferences, so other components can poll it through readStatus and the is... helpers. A
 * load reads a file through a PlaylistLoader, may reject it as stale, keeps the result in the
 * static currentPlaylist and notifies AudioService. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can chain a save, while a save writes
 * currentPlaylist to a file. Cancel requests skip the queue in onStartCommand and flag the service
 * and the active loader or builder, which the worker checks at fixed points.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113640_PlaylistManager extends IntentService {
  /**
   * Static so it outlives each service instance, since an IntentService stops once its queue is
   * empty; load and expand replace it, and expand and save read it.
   */
  static private Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile com.GarvaZa.Playlist.PlaylistLoader playlistLoader;
  private volatile com.GarvaZa.Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by a cancel request on the main thread; the worker reads it after a load and before an
   * expand.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value last written to preferences by setStatus; broadcastError and the NOT_LOADED
   * broadcast report it.
   */
  private volatile PlaylistStatus status = UNKNOWN;

  public Radio113640_PlaylistManager() {
    super("Radio113640_PlaylistManager");
  } // method Radio113640_PlaylistManager
  /**
   * Prefix shared by every action and broadcast name; getActionPrefix exposes it so receivers can
   * match these names.
   */
  private static final String ACTIONS_LOC = "com.GarvaZa.Radio113640.PlaylistManager.";
  private static final String ACTION_LOAD = ACTIONS_LOC + "action.LOAD";
  private static final String ACTION_EXPAND = ACTIONS_LOC + "action.EXPAND";
  private static final String ACTION_SAVE = ACTIONS_LOC + "action.SAVE";
  private static final String ACTION_CANCEL = ACTIONS_LOC + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_LOC + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_LOC + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_LOC + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_LOC + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTIONS_LOC + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String KEY_STATUS = "STATUS";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms; it applies only when a load intent has no EXTRA_MAX_AGE
   * extra.
   */
  private static final long DEFAULT_MAX_AGE = 86400000L; // one day
  /**
   * Max age 0 turns off the staleness check, because loadPlaylist tests maxAge > 0, so loads
   * started through this helper accept a playlist of any age.
   */
  static Intent createLoadIntent(final Context context, final String playlistPath) {
    Intent i = new Intent(ACTION_LOAD, null, context, Radio113640_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, playlistPath);
    i.putExtra(EXTRA_MAX_AGE, (long)0);
    return i;
  } // method createLoadIntent

  /**
   * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
   * cancelled or aborted; only a fresh playlist gets FRESH and is passed to AudioService.
   */
  private Playlist loadPlaylist(final String playlistPath, final long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading. Example: timestamp 1,000 and now 90,000,000 give an
        // age of 89,999,000, which exceeds a maxAge of 86,400,000, so the playlist is STALE.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, playlistPath);
        // A cancelled or aborted load sets no status and no playlist here, so onHandleIntent
        // decides the outcome.
        if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {
          final long age = now - playlistLoader.timestamp;
          // a positive maxAge rejects playlists older than maxAge milliseconds
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(STALE);
          } else {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return playlist;
  } // end loadPlaylist

  /**
   * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
   * text is not a constant name, which saveStatus avoids by storing name().
   */
  static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
    PlaylistStatus status = UNKNOWN;
    final SharedPreferences preferences = ctxWrapper.getSharedPreferences("com.GarvaZa.Radio113640.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(KEY_STATUS)) {
      final String sStatus = preferences.getString(KEY_STATUS, UNKNOWN.name());
      status = PlaylistStatus.valueOf(sStatus);
    } // end if preferences open
    return status;
  } // method readStatus

  public static String getActionPrefix() {
    return ACTIONS_LOC;
  }
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
   * error broadcast; success gives SAVED followed by a saved broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean fail = true;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;
      try {
        playlistLoader.save(this, filename);
        setStatus(SAVED);
        broadcastPlaylistSaved(filename);
        fail = false;
      } catch (IOException e) {
        fail = true;
        e.printStackTrace();
      }
    }
    if (fail) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  } // end savePlaylist

  /**
   * Writes both the field and preferences, so the static status queries see the change without a
   * service instance.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS, status);
  } 

  private void broadcastPlaylistSaved(final String playlistPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistPath);
    broadcaster.sendBroadcast(intent);
  } // end broadcastPlaylistSaved

  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences("com.GarvaZa.Radio113640.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously before returning, so a readStatus call right after sees the
        // new value.
        editor.commit();
      }
    }
  } // end saveStatus

  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current status field, so each caller sets the failure status before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  } // method broadcastError

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status rather than the field, so they work from any context without a
   * running service.
   */
  static boolean isExpanding(final ContextWrapper ctxWrapper) {
    return readStatus(ctxWrapper) == EXPANDING;
  }
  static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
    final PlaylistStatus status = readStatus(ctxWrapper);
    return status == LOADING || status == EXPANDING;
  }
  static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
    final PlaylistStatus status = readStatus(ctxWrapper);
    return status == SAVING || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here, before any intent is handled, because every broadcast method relies on it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Leaves the loader's state untouched while the status is SAVING; otherwise a loader that is
    // still loading or saving is marked CANCELLED.
    if (this.status != SAVING) {
      if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isBuilding())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // The service can be handed a null intent, for example when the system restarts it.
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(LOADING);
      final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
      Playlist playlist = null;
      // A null or empty path gives ERROR_LOADING and an error broadcast without trying to load.
      if (playlistPath != null && !"".equals(playlistPath)) {
        playlist = loadPlaylist(playlistPath, maxAge);
      } else {
        setStatus(ERROR_LOADING);
        broadcastError(playlistPath, null);
        return;
      }
      // Checked after the load, so cancellation wins even when a playlist was read; that playlist
      // is then dropped and currentPlaylist keeps its old value.
      if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(CANCELLED_LOADING);
        broadcastError(playlistPath, null);
      } else if (playlist != null) {
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before broadcasting so that receivers calling getCurrentPlaylist already get
          // the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else {
        // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
        // loader aborted.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
        broadcaster.sendBroadcast(broadcastIntent);
      } // end if playlist is not null
      return;
    } // end loading playlist

    if (ACTION_EXPAND.equals(action)) {
      setStatus(EXPANDING);
      // Read once, so the whole expand works on one source even if currentPlaylist changes
      // meanwhile.
      final Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist playlist = sourcePlaylist;
      final String playlistId = playlist.id;
      // A missing resource extra gives 0, which is not a valid resource id, so getStringArray
      // would throw Resources.NotFoundException.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty check, so with the flag set savePlaylist still runs and
      // ends in ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        playlist = null;
        return;
      } else if (playlist != null) {
        final Resources res = this.getResources();
        if (res != null) {
          playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
          if (playlistExpander != null) {
            final String[] fileList = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // Copies the metadata the builder constructor does not take, so the expanded playlist
            // keeps it.
            playlistExpander.description = playlist.description;
            playlistExpander.imageUrl = playlist.imageUrl;
            playlistExpander.url = playlist.url;
            playlistExpander.genre = playlist.genre;
            // The four arrays are passed to addItems by position, and build produces the playlist
            // that replaces the source.
            playlist = playlistExpander.addItems(fileList, titles, descriptions, trackTypes).build();
          } else {
            playlist = null;
          }
        } else {
          playlist = null;
        } // end if res is not null
      }
      // Builder cancellation is checked after build, so a cancelled build is reported even if it
      // returned a playlist.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (playlist != null) {
        setStatus(EXPANDED);
        // AudioService hears about the expanded playlist before currentPlaylist is replaced and
        // before the broadcast goes out.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        // Saves the expanded playlist, so the status moves from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } // end if playlist is not null
      return;
    } // end expanding playlist

    if (ACTION_SAVE.equals(action)) {
      setStatus(SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no current playlist this ends in ERROR_SAVING and an error broadcast.
      savePlaylist(currentPlaylist, filename);
    }
    if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  } // end onHandleIntent

  /**
   * Runs on the main thread for every start, before the intent is queued, so a cancel reaches a
   * request that is already running. stopSelf then leads to onDestroy, which cancels the loader
   * and builder again, and the cancel intent still goes to super.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
