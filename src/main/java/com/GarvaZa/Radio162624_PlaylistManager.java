/*
 * Runs playlist requests on an IntentService worker thread: load from a file, expand the current
 * playlist with items from string-array resources, save it to a file, or cancel. Load stores its
 * result in the static currentPlaylist, and both expand and save read that field, so they need an
 * earlier successful load or a setCurrentPlaylist call. Each step's status goes through setStatus
 * into SharedPreferences, which lets the static readStatus helpers answer without binding to the
 * service. Results go out as local broadcasts. A cancel is caught in onStartCommand on the main
 * thread and flags the loader and builder that the worker is using.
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

public class Radio162624_PlaylistManager extends IntentService {

	// Actions - request types submitted to the PlaylistManager service
	// ---------------------------------------------------------------
	public static final String ACTION_LOAD = "com.GarvaZa.Radio162624.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.GarvaZa.Radio162624.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.GarvaZa.Radio162624.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.GarvaZa.Radio162624.PlaylistManager.action.CANCEL";

	// Extras - argument names when starting request intents
	// ----------------------------------------------------------------------------
	public static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	/**
	 * Long milliseconds; zero or negative turns the staleness check off, and when the extra is
	 * absent onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource id of a string array; all four array ids must name real resources, because an
	 * absent extra falls back to 0 with no other handling.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts - notifications sent when the PlaylistManager service fulfills a request
	// ---------------------------------------------------------------------------------------------
	public static final String BROADCAST_ERROR = "com.GarvaZa.Radio162624.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * SharedPreferences file holding the persisted status that the static helpers read.
	 */
	static final String PREFS_FILENAME = "com.GarvaZa.Radio162624.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	// Loader references enabling request cancellation
	// ----------------------------------------------------------------------------------
	private volatile PlaylistLoader storage;
	/**
	 * Like storage, this builder is volatile because onStartCommand and onDestroy cancel it on the
	 * main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Only ever set to true, so for the rest of this service instance any later load or expand
	 * request in the queue ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * In-memory copy of the last status written; its name goes into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance within the process.
	 */
	private static Playlist currentPlaylist;

	public Radio162624_PlaylistManager() {
		// The name is given to IntentService for its worker thread.
		super("Radio162624_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio162624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a saved playlist loads however old its
		// timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast below goes through it, and onCreate runs before any
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		Intent outIntent = null;

		if (intent != null) {
			String filename = null;
			Playlist playlist = null;

			final String action = intent.getAction();

			// LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
			// read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null name is left off the error broadcast, while an empty name is included as
				// "".
				if (filename == null || "".equals(filename)) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(errorStatus);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist leaves the status at STALE, NOT_FOUND, FRESH or ERROR_LOADING, or
				// leaves it at LOADING if the loader stopped without an exception.
				playlist = loadPlaylist(filename, maxAgeInMillisecs);

				// Checked after the blocking load, because a cancel arrives on the main thread
				// while the load runs.
				if (cancelled ||
						(storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					errorStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(errorStatus);
					broadcastError(filename, null);
					return;
				}

				// currentPlaylist is replaced before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				if (playlist != null) {
					if (playlist != null) {
						outIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(outIntent);
					}
				} else {
					// Receivers tell the reason apart, for example STALE or NOT_FOUND, from the
					// status name in the broadcast.
					outIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(outIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever the last load or expand stored.
				playlist = currentPlaylist;
				String originalPlaylistID = null;
				if (playlist == null) {
					errorStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(errorStatus);
					broadcastError(null, null);
					return;
				} else {
					originalPlaylistID = playlist.id;
				}

				int filesIntArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesIntArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsIntArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesIntArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, and !"".equals(null) is true, so with the save
				// flag set the result is savePlaylist(playlist, null), which ends as ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before the build has not touched any builder yet, so only
				// the flag shows it.
				if (cancelled) {
					errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(errorStatus);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new builder keeps the id and title, and the metadata copied below
						// carries over, so the expanded playlist keeps the original's identity.
						expander = new PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesIntArrayId);
							String[] titles = res.getStringArray(titlesIntArrayId);
							String[] descriptions = res.getStringArray(descriptionsIntArrayId);
							String[] trackTypes = res.getStringArray(trackTypesIntArrayId);
							PlaylistBuilder builder = expander;
							builder.description = playlist.description;
							builder.url = playlist.url;
							builder.imageUrl = playlist.imageUrl;
							builder.genre = playlist.genre;
							playlist = builder.addItems(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// The build may have been cut short, so the error uses the id saved before
				// expansion.
				if (expander != null && expander.isCancelled()) {
					errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(errorStatus);
					broadcastError(null, originalPlaylistID);
					return;
				}

				// AudioService gets the expanded playlist directly, before the broadcast goes out.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded result.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						outIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(outIntent);
					}
					// The save runs inside this same call, so its SAVED or error broadcast always
					// comes after EXPANDED.
					if (saveAfterExpanding) {
						// save playlist synchronously
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist itself rejects a null playlist or an empty filename.
				playlist = currentPlaylist;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				// cancel any download
				storage.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				// cancel any expansion
				expander.cancel();
			}
			// The cancel intent is still passed to super and queued, but onHandleIntent does
			// nothing for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so a save in progress is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				storage != null && (storage.isLoading() || storage.isSaving())) {
			// cancel any download
			storage.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isBuilding())) {
			// cancel any expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or aborted, and the
	 * status records which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				long startTime = System.currentTimeMillis();

				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isAborted()) {
					// only if requested to, possibly reject playlists older than
					// a certain number of milliseconds
					long playlistAge = startTime - storage.timestamp;
					// Example: with a one-day maximum of 86,400,000 and a timestamp 90,000,000 ms
					// before startTime, the age exceeds the maximum and the result is STALE. A
					// negative age, meaning a timestamp after startTime, is rejected the same way.
					if (maxAgeInMillisecs > 0 && // only if requested to
							(playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the general one; a missing file maps to NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// storage now points at this saving loader, so onStartCommand's cancel targets it;
		// onDestroy skips it while the status is SAVING.
		storage = new PlaylistLoader(p);
		if (storage != null) {
			try {
				storage.save(this, filename);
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
	 * Both the field and the persisted copy change on every transition, so in-process readers and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent outIntent = new Intent(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always included; the filename and id are added only when they are not
		// null.
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent outIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Matches the start of the action and broadcast names and of PREFS_FILENAME, but not the
	 * extras, which start differently.
	 */
	public static String getPrefix() {
		return "com.GarvaZa.Radio162624.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		// Without a stored key the result stays UNKNOWN; stored strings come only from
		// status.name() in writeStatusPref, so valueOf gets a known constant.
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so any component holding a context can call them
	 * without the service running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio162624_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio162624_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio162624_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the worker thread waits until the status is on
				// disk before it carries on.
				editor.commit();
			}
		}
	}
}
