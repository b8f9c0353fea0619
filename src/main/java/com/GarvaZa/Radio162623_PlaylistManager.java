/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding. The static currentPlaylist carries data between
 * requests: a successful load sets it, an expand reads it as input and replaces it with the
 * expanded result, and a save writes it to a file. Cancel intents are handled in onStartCommand,
 * which runs on the main thread before the intent is queued. That lets a cancel reach the loader
 * or builder held in the fields while the worker is still busy.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio162623_PlaylistManager extends IntentService {

	// action strings
	private static final String ACTION_PREFIX = "com.GarvaZa.Radio162623.PlaylistManager.";
	/**
	 * LOAD, SAVE and EXPAND are queued and dispatched in onHandleIntent; CANCEL is acted on in
	 * onStartCommand, and when it later reaches onHandleIntent it does nothing there.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// intent extras
	private static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, which differs from the action prefix, so senders must use
	 * these constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Read as a long. loadPlaylist treats 0 or less as no age limit, and when the extra is absent
	 * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// broadcast actions
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * All of these go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// one day in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	// shared preferences
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key under which putStatus stores the enum name, in the preferences file named by
	 * ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREF_STATUS = "STATUS";

	// member vars
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences. It is volatile because the worker writes it
	 * while onDestroy and onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * expander and store hold the builder and loader of the operation in progress, so that
	 * onStartCommand and onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Static, so it outlives each service instance and is shared between successive requests.
	 */
	private static Playlist currentPlaylist;
	// Note: v4 support library is used for backwards compatibility
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor. Sets worker thread name.
	 */
	public Radio162623_PlaylistManager() {
		// Name given to the worker thread that runs onHandleIntent.
		super("Radio162623_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist with the
	 * given filename, without a limit on the playlist's age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio162623_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 switches off the age check in loadPlaylist; omitting the extra would apply
		// the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only if the file loads without being cancelled or aborted and passes the
	 * age check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * LOADING left in place when the load was cancelled or aborted.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();

		if (store != null) {

			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isAborted()) {

					// check if playlist is not too old
					long ageOfPlaylistFile = now - store.timestamp;
					// && binds tighter than ||. Example: with the one-day limit, a file stamped 2
					// hours ago has age 7,200,000, which is ≤ 86,400,000, so it is FRESH. A
					// timestamp in the future gives a negative age and counts as STALE unless the
					// limit is 0 or less.
					if (maxAgeMillisecs <= 0L || ageOfPlaylistFile >= 0L && ageOfPlaylistFile <= maxAgeMillisecs) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException f) {
				// This catch sits before the IOException catch because FileNotFoundException is a
				// subclass, so a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when no status has been stored yet; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return Returns the intent action prefix for this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
	 * and an error broadcast. The return after a successful save is what keeps that failure path
	 * from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and the preferences, so code in this instance and callers of
	 * readStatus see the same value.
	 */
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * @return Returns the playlist being, or after being, expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows it.
	 */
	private void putStatus(String status2, PlaylistStatus loading) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(status2, loading.name());
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which kind of failure or cancellation
		// occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
		// methods return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so the broadcast helpers can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load that is still running unless the status is SAVING, so a save in progress is
	 * left to finish. A builder that has started or is building is cancelled as well.
	 */
	@Override
	public void onDestroy() {
		// cancel operations
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
			store.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request briefly shows
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// wins over any playlist it produced.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// notify listeners of success
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the playlist just loaded.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
					// loader was aborted.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlistIn;
				Playlist playlistOut = null;
				String filename;
				boolean save = false;
				// Set first, so isLoading and isSaving both report true for the whole expand.
				setStatus(PlaylistStatus.EXPANDING);
				playlistIn = currentPlaylist;
				if (playlistIn != null) {
					String idStr = playlistIn.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// still passes this test and is then rejected inside savePlaylist.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIn.id);
						return;
					} else if (playlistIn != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a cancel from onStartCommand
							// can reach it in the middle of a build.
							expander = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.title);
							if (expander != null) {
								// filenames
								String[] files = resources.getStringArray(filesResId);

								// titles
								String[] titles = resources.getStringArray(titlesResId);

								// descriptions
								String[] descriptions = resources.getStringArray(descriptionsResId);

								// track types
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the input's title, genre, description and image URL onto
								// the builder, so the expanded playlist keeps them.
								expander.title = playlistIn.title;
								expander.genre = playlistIn.genre;
								expander.description = playlistIn.description;
								expander.imageUrl = playlistIn.imageUrl;
								// The four arrays read from resources become the items, and
								// build() returns the expanded playlist.
								playlistOut = expander.addItems(files, titles, descriptions, trackTypes).build();
							}
						}

					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idStr);
					} else if (playlistOut != null) {
						// EXPANDED is stored before AudioService is notified and before the
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(playlistOut);

						// notify listeners of success
						if (playlistOut != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							playlistIn = playlistOut;
							// currentPlaylist is replaced only after AudioService has received the
							// expanded playlist.
							currentPlaylist = playlistIn;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);

							broadcastManager.sendBroadcast(intent2);
						}
						if (save) {
							// Saves the expanded playlist. savePlaylist sets its own SAVING, SAVED
							// or ERROR_SAVING status and sends its own broadcast.
							savePlaylist(playlistIn, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idStr);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored here and again inside savePlaylist when the inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag the active loader
		// and builder at once. The cancelled flag stays true for the rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancel all operations
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
