/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Loading goes through loadPlaylist and a PlaylistLoader. Expanding builds a new playlist from
 * four resource string arrays with a PlaylistBuilder seeded from the static current playlist.
 * Saving writes a playlist through a PlaylistLoader that wraps it. Status changes go through
 * setStatus, which keeps them in a volatile field and in shared preferences so the static
 * readStatus helpers can query progress from any context, and cancel requests arrive through
 * onStartCommand, which flags the loader and builder the worker may be using.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.GarvaZa.Playlist.PlaylistBuilder;
import com.GarvaZa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio113637_PlaylistManager extends IntentService {
	
	
	/**
	 * Builds an explicit ACTION_LOAD intent for this service. The max age of 0 makes loadPlaylist
	 * skip the staleness check, so the file is accepted however old its saved timestamp is.
	 */
	static Intent createLoadIntent(Context context, String aFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio113637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, aFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String PREFIX = "com.GarvaZa.Radio113637.PlaylistManager";

	public static String getPrefix() {
		return PREFIX + ".";
	}

	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so every later load or expand handled by the same service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, so it refers to whichever of those ran
	 * last; onDestroy and onStartCommand use it to flag cancellation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	/**
	 * Static, so it is shared by all instances and threads. It is replaced when a load or expand
	 * succeeds (inside the broadcast helpers) and is the input for expand and plain save requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.extra";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";

	/**
	 * Last status set on this instance; it is copied into error and not-loaded broadcasts as
	 * EXTRA_STATUS, while readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio113637_PlaylistManager() {
		super("Radio113637_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// Cached once here because every broadcast helper sends through it; these broadcasts stay
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the recorded status is SAVING, a loader that is still loading or saving has its
		// state set to CANCELLED so it can stop early.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// Abort loading if possible.
					loader.state = PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// The builder is cancelled whenever it has started or is building, whatever the status.
		if (expander != null) {
			if (expander.isStarted() || expander.isBuilding()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// 0 means always load.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING. Otherwise
				// loadPlaylist applies the max age, which is 1000*60*60*24 = 86,400,000 ms, one
				// day, when the extra is missing.
				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked only after loading finishes. The service flag, a
				// cancelled loader, or a builder left cancelled by an earlier expand each turn the
				// result into CANCELLED_LOADING and an error broadcast, even if a playlist was
				// read.
				if (!cancelled
						&& !(loader != null && loader.isCancelled())) {
					if (!(expander != null && (expander.isCancelled()))) {
						if (playlist != null) {
							broadcastPlaylistLoadedIfSuccessful(filename,
									playlist);
						} else {
							// A null playlist with no cancellation carries the reason left by
							// loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if
							// the loader aborted.
							Intent bcast = new Intent();
							bcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast
									.addCategory(Intent.CATEGORY_DEFAULT);

							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expansion needs a base playlist from an earlier successful load or expand;
				// without one the request fails immediately with no playlist id.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = currentPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the extra set savePlaylist
				// still runs and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else {

					Resources resources = this.getResources();
					if (resources != null) {
						// The builder takes the base playlist's id and title, and the four arrays
						// go to addItems in the order files, titles, descriptions, track types.
						expander = new PlaylistBuilder(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Carry the base playlist's properties over to the expanded one.
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.language = currentPlaylist.language;
							expander.genre = currentPlaylist.genre;
							expandedPlaylist = expander
									.addItems(files, titles, descriptions, trackTypes)
									.build();
						}
					}

				}

				// A cancel that reached the builder while it was building takes precedence over
				// any playlist it produced.
				if (expander != null && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, which the broadcast below also makes the
					// current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// The broadcast also replaces the static current playlist, so later expand or
					// save requests start from the expanded version.
					broadcastPlaylistExpandedIfSuccessful(basePlaylistId,
							expandedPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when the request is handled, not when it was
				// sent; a null playlist or filename ends in ERROR_SAVING.
				Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because queued intents reach onHandleIntent
		// one after another, and a cancel queued behind a running load would arrive too late;
		// stopSelf then leads to onDestroy, which cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor aborted, and is fresh
	 * enough. Every other outcome returns null, and most of them record the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {

			boolean fileNotFound = false;
			boolean ioException = false;

			boolean loaded = false;

			try {
				// The time is taken before load, so the age is measured from when this request
				// started reading.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isAborted()) {

					long timeSinceLastSave = now - loader.timestamp;

					// Example: with the one-day default, a file saved 90,000,000 ms ago exceeds
					// 86,400,000 and is STALE; a negative age, from a timestamp in the future, is
					// also STALE; a max age of 0 skips both tests.
					if ((maxAgeMillisecs > 0)
							&& ((timeSinceLastSave < 0) || (timeSinceLastSave > maxAgeMillisecs))) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						loaded = true;

					}
				}
			} catch (FileNotFoundException fnfe) {
				fileNotFound = true;
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				ioException = true;
			}

			if (loaded) {
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the loaded broadcast goes out and before the static
				// current playlist is replaced.
				AudioService.onPlaylistLoaded(playlist);
			} else if (fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} else if (ioException) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private static final String MANAGER_PREFS_NAME = "com.GarvaZa.Radio113637.PlaylistManager";

	/**
	 * Reads the status persisted by setStatus, so it reflects the last step of any instance even
	 * after the service has stopped; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				MANAGER_PREFS_NAME, 0);

		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Each change is committed synchronously to preferences on the calling thread, so readStatus
	 * callers see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(MANAGER_PREFS_NAME, 0);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Sends BROADCAST_ERROR with the current status name and adds the filename and playlist id
	 * only when they are given; receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		

		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistLoadedIfSuccessful(String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);

			

			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(bcast);
		}
	}

	private void broadcastPlaylistExpandedIfSuccessful(String playlistId,
			Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);

			

			// Like the loaded case, the current playlist is swapped before receivers are notified.
			setCurrentPlaylist(expandedPlaylist);
			bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			broadcastManager.sendBroadcast(bcast);
		}
	}

	/**
	 * Replaces the loader field with one that wraps this playlist, so onDestroy and cancel
	 * requests now act on this save. A failed precondition or an IOException ends in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		bcast.putExtra(EXTRA_FILENAME, filename);

		
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not an instance field, so they work from any
	 * context without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}
