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
 * <code>IntentService</code> that manages the <code>Playlist</code> for the audio service.
 */
public class Radio113627_PlaylistManager extends IntentService {

	/**
	 * The current <code>Playlist</code>.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of the playlist loading, saving, or expanding process.
	 */
	volatile private PlaylistStatus status;

	/**
	 * Whether this service is being stopped (cancelled).
	 * @see #onStartCommand(Intent, int, int)
	 */
	volatile private boolean cancelled;

	/**
	 * The broadcast manager (the service is local to the application process).
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The <code>PlaylistLoader</code> instance responsible for loading or saving the
	 * <code>Playlist</code>.  A reference is kept so that, if this service is
	 * stopped, the loader can be told to stop loading the playlist.  Note that
	 * this is only instantiated when a playlist file is being loaded or saved.
	 * @see #onStartCommand(Intent, int, int)
	 */
	volatile private Playlist.PlaylistLoader loader;

	/**
	 * The <code>PlaylistBuilder</code> instance used for expanding the
	 * <code>Playlist</code>.  A reference is kept so that, if this service is
	 * stopped, the builder can be told to stop expanding the playlist.  Note
	 * that this is only instantiated when a playlist is being expanded.
	 * @see #onStartCommand(Intent, int, int)
	 */
	volatile private Playlist.PlaylistBuilder builder;

	/**
	 * Creates a new <code>Radio113627_PlaylistManager</code> instance.
	 */
	public Radio113627_PlaylistManager() {
		// The name given to IntentService labels the worker thread that runs onHandleIntent.
		super("Radio113627_PlaylistManager");
		// This sets only the in-memory field; preferences keep their last stored status until
		// setStatus is called.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that can be used to load a playlist file.
	 * @param activity The activity that will start the service.
	 * @param filename The filename (filename only, no path) of the playlist to load.
	 * @return The intent created.
	 */
	static Intent buildLoadIntent(Context activity, String filename) {
		Intent intent = new Intent(
				"com.GarvaZa.Radio113627.PlaylistManager.action.LOAD",
				null, activity, Radio113627_PlaylistManager.class);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILENAME",
				filename);
		// 0 means no age limit and overrides the 24-hour default that onHandleIntent uses when
		// this extra is absent.
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Loads the <code>Playlist</code> file.
	 * @param filename The already-validated filename of the file.
	 * @param maxAgeMillis The maximum age of the file, or 0 for no limit.
	 * @return The <code>Playlist</code> instance.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long start;
		long age;
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				start = System.currentTimeMillis();
				// throws FileNotFoundException, IOException
				loader.load(this, filename);
				// Returns null without changing the status; the caller checks loader.isCancelled()
				// and reports a cancel.
				if (loader.isCancelled() || loader.isAborted()) {
					return playlist;
				}
				if (maxAgeMillis > 0) {
					// Example: with maxAgeMillis 86400000 (24 h) and a file timestamp 25 h before
					// start, age is 90000000 and the file is STALE. A timestamp later than start
					// gives a negative age, which is also STALE.
					age = start - loader.timestamp;
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sets currentPlaylist and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads and returns the status of the playlist loading, saving or expanding
	 * operation from the application's preferences.
	 * @param context The <code>Context</code> (activity or service) requesting
	 * the status.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.GarvaZa.Radio113627.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// constant, so renaming a PlaylistStatus constant breaks reading a status stored
				// earlier.
				status = PlaylistStatus.valueOf(
						settings.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Saves the specified <code>Playlist</code> to the specified filename.
	 * @param playlist The <code>Playlist</code> to be saved.
	 * @param filename The filename (filename only, no path).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// throws IOException
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the playlist status to the application preferences, so that the applications will
	 * know whether a playlist is currently being loaded or expanded.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is read by broadcastError and onDestroy; the preferences copy is what
		// getStatus reads.
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Sends a "playlist saved" broadcast.
	 * @param filename The filename of the playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the playlist status to the application preferences, so that the
	 * application will know whether a playlist is currently being loaded or expanded.
	 * @param key The preferences key.
	 * @param status The status.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(
				"com.GarvaZa.Radio113627.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before this returns; this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names,
	 * "com.GarvaZa.Radio113627.PlaylistManager.".
	 * @return The prefix.
	 */
	public static String getPreferencesPrefix() {
		return "com.GarvaZa.Radio113627.PlaylistManager.";
	}

	/**
	 * Sends an error broadcast.
	 * @param filename The filename of the playlist (optional).
	 * @param playlistID The ID of the playlist (optional).
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the status field, so callers must call setStatus before calling this method.
		intent.putExtra(
			"com.GarvaZa.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			intent.putExtra(
					"com.GarvaZa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			intent.putExtra(
					"com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the current <code>Playlist</code>.
	 * @param playlist The <code>Playlist</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it is shared by every instance and is kept after the service is
		// destroyed, as long as the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current <code>Playlist</code>.
	 * @return The <code>Playlist</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether a playist expansion is in progress.
	 * @param context The <code>Context</code> (activity or service) requesting
	 * the status.
	 * @return <code>true</code> if the playlist is currently being expanded,
	 * otherwise <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playist load or expansion is in progress.
	 * @param context The <code>Context</code> (activity or service) requesting
	 * the status.
	 * @return <code>true</code> if the playlist is currently being loaded or expanded,
	 * otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playist expansion or saving process is in progress.
	 * @param context The <code>Context</code> (activity or service) requesting
	 * the status.
	 * @return <code>true</code> if the playlist is currently being saved or expanded,
	 * otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isStarted() || builder.isBuilding()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.GarvaZa.Radio113627.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"com.GarvaZa.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 hours; this default applies only when the intent has no max-age
			// extra.
			long maxAge = intent.getLongExtra(
					"com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylistFile(filename, maxAge);
			// Cancellation is checked before the null result, so a cancelled load is reported as
			// CANCELLED_LOADING even though the loader returned null.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent listIntent = new Intent();
				listIntent.setAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				listIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading stopped: STALE, NOT_FOUND or
				// ERROR_LOADING.
				listIntent.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
				listIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(listIntent);
			} else {
				Intent listIntent = new Intent();
				listIntent.setAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_LOADED");
				listIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only when a playlist was loaded.
				currentPlaylist = playlist;
				listIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", filename);
				listIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(listIntent);
			}
		} else if ("com.GarvaZa.Radio113627.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistBasis = currentPlaylist;
			String errorPlaylistID = null;
			Playlist playlist = null;
			if (playlistBasis != null) {
				errorPlaylistID = playlistBasis.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			// The resource IDs default to 0. Resources.getStringArray throws NotFoundException for
			// an ID with no array, so the sender must supply all four.
			int filesResID = intent.getIntExtra(
					"com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra(
					"com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra(
					"com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra(
					"com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"com.GarvaZa.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
			boolean saveAfterLoading = ! "".equals(filename) && intent.getBooleanExtra(
					"com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false);
		    if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, errorPlaylistID);
				return;
			} else if (playlistBasis != null) {
			    Resources res = getResources();
			    if (res != null) {
				    // The builder keeps the basis id and name, so the PLAYLIST_ID sent on success
				    // matches errorPlaylistID.
				    builder = new Playlist.PlaylistBuilder(playlistBasis.id, playlistBasis.title);
				    if (builder != null) {
					    String[] filenames = res.getStringArray(filesResID);
					    String[] trackTitles = res.getStringArray(titlesResID);
					    String[] trackDescriptions = res.getStringArray(descriptionsResID);
					    String[] trackTypes = res.getStringArray(trackTypesResID);
					    builder.description = playlistBasis.description;
					    builder.language = playlistBasis.language;
					    builder.genre = playlistBasis.genre;
					    builder.version = playlistBasis.version;
						playlist = builder.addItems(filenames, trackTitles, trackDescriptions, trackTypes).build();
				    }
			    }
			}
			// A cancelled builder is reported as a cancel even if it returned a playlist.
			if (builder != null && builder.isCancelled()) { // expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, errorPlaylistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent listIntent = new Intent();
					listIntent.setAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					listIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the expanded playlist.
					currentPlaylist = playlist;
					listIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(listIntent);
				}
				if (saveAfterLoading) {
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, errorPlaylistID);
			}
		} else if ("com.GarvaZa.Radio113627.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					"com.GarvaZa.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a missing filename gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.GarvaZa.Radio113627.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while IntentService handles queued intents one at a time
		// on its worker thread. Handling CANCEL here reaches the job that is already running
		// instead of waiting behind it.
		final String action = (intent == null) ? null : intent.getAction();
		if ("com.GarvaZa.Radio113627.PlaylistManager.action.CANCEL".equals(action)) {
			// The volatile flag is read by the worker thread. Nothing in this class resets it to
			// false.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// CANCEL is still queued by super; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
