package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves the current playlist on a background
 * thread. Results are reported with local broadcasts, and the current status
 * is also kept in a preference file so that it can be read with
 * {@link #getStatus(ContextWrapper)}.
 */
public class Radio128583_PlaylistManager extends IntentService {
	
	/**
	 * Utility method to create an intent to start the loader to load the
	 * playlist stored in the given file.
	 * @param fileName the fully qualified file name to load
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The same action string is matched in onHandleIntent; a change in either place stops the
		// intent from being handled.
		Intent intent = new Intent("com.GarvaZa.Radio128583.PlaylistManager.action.LOAD", null, context,
				Radio128583_PlaylistManager.class);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is reused
		// however old it is. If this extra were left out, onHandleIntent would fall back to 24
		// hours.
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// The current status is also saved to a preference file so that
	// other components can read it with getStatus().
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; a cancel request cancels whichever loader is current at
	 * that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

	public Radio128583_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent; intents are handled one at a time in
        // arrival order.
        super("Radio128583_PlaylistManager");
	}

	private Playlist loadPlaylist(String fileName, long maxStaleAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		Playlist playlist = null;
		try {
			// The time is taken before the read, so the playlist's age is measured from when
			// loading started.
			long now = System.currentTimeMillis();
			loader.load(Radio128583_PlaylistManager.this, fileName);
			// On cancel or failure the status is left as LOADING. The caller then reports either
			// CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
			if (loader.isCancelled() || loader.isAborted()) return null;
			// If this playlist is too old, don't re-use it.
			if ((maxStaleAgeMilliseconds > 0)
					&& ((((now - loader.timestamp) < 0))
							|| ((now - loader.timestamp) > maxStaleAgeMilliseconds))) {
				// A timestamp later than now also counts as stale. With a max age of 86400000 (24
				// h), a playlist 90000000 ms old is STALE and one 1000 ms old is reused.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(Radio128583_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told about the playlist before currentPlaylist is set and
			// before PLAYLIST_LOADED is broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gets the current playlist manager status.
	 * @param context a context wrapper, not necessarily a PlaylistManager itself
	 * @return the status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatusToPrefs. If no status was ever written,
		// the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.GarvaZa.Radio128583.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.GarvaZa.Radio128583.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name or a null playlist fails at once with ERROR_SAVING. If the
		// name is null, the error broadcast has no FILENAME extra.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(Radio128583_PlaylistManager.this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status and saves the new status to a preference file.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first because broadcastError reads it to fill the STATUS extra.
		saveStatusToPrefs("STATUS", status);
	}

	/**
	 * Send a local broadcast that notifies the clients that the
	 * given playlist has been saved.
	 * @param fileName the file in which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a status value to the shared preference file.
	 * @param key the name of the preference, e.g., "STATUS"
	 * @param status the status to store
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.GarvaZa.Radio128583.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called from other components sees the
				// new status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast.
	 * @param fileName the name of the file that was being loaded or saved
	 * @param playlistID the playlist ID of the playlist that was being expanded
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status before calling this, so the extra carries the reason for
		// the error.
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			intent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the preference containing the playlist status
	 * and return true if the status is LOADING or EXPANDING.
	 * @return true if the status is LOADING or EXPANDING, or false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	// Operation
	// ---------

	@Override
	public void onCreate() {
		super.onCreate();
    	// Must be set before any intent is handled, because every broadcast in this class goes
    	// through it.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a busy loader unless a playlist is being saved,
		// and cancel a busy expander.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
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
			String action = intent.getAction();
			if ("com.GarvaZa.Radio128583.PlaylistManager.action.LOAD".equals(action)) {
				// Written before the read starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
				Playlist downloadedPlaylist = null;
				// When the extra is missing the default is 24 * 60 * 60 * 1000 = 86400000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(24 * 60 * 60 * 1000));
				if ((fileName != null) && !"".equals(fileName)) {
					downloadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A CANCEL handled by onStartCommand on the main thread may arrive during the
					// read, so cancellation is checked again after loading.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (downloadedPlaylist != null) {
							if (downloadedPlaylist != null) {
								// notify that the playlist was loaded
								Intent newIntent = new Intent();
								newIntent.setAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_LOADED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Radio128583_PlaylistManager.currentPlaylist = downloadedPlaylist;
								newIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", fileName);
								newIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
										downloadedPlaylist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						} else {
							// notify that the playlist was not loaded
							Intent newIntent = new Intent();
							newIntent.setAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
							// ERROR_LOADING, or still LOADING.
							newIntent.putExtra("com.GarvaZa.PlaylistManager.extra.STATUS",
									status.name());
							newIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// no file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.GarvaZa.Radio128583.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, because setCurrentPlaylist can replace it
				// from another thread.
				Playlist original = currentPlaylist;
				if (original != null) {
					String id = original.id;
					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResID = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID =
						intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID =
						intent.getIntExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName =
						intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes the empty-string test. savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(fileName)
							&& intent.getBooleanExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(original.id,
									original.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = expander;
								// The expanded playlist keeps the original's id, name and
								// metadata.
								builder.genre = original.genre;
								builder.description = original.description;
								builder.url = original.url;
								builder.imageUrl = original.imageUrl;
								playlist = builder
										.addItems(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// If the expander was cancelled,
					// say so and return.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio128583_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra("com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs on this same worker thread after PLAYLIST_EXPANDED is
							// sent, and moves the status on to SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.GarvaZa.Radio128583.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				String fileName =
					intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.GarvaZa.Radio128583.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, before it is queued:
	 * marks the service as cancelled, cancels the loader and the expander
	 * and stops the service.
	 * @param intent an Intent filled with parameters describing the request
	 * @param flags Additional data about this start request.
	 * @param startID A unique integer representing this specific request
	 * to start.
	 * @return the value returned by the super class
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here on arrival. If it were only queued, it would run after the
			// load or expansion it is meant to stop.
			if ("com.GarvaZa.Radio128583.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never reset, so any later EXPAND handled by this instance reports
				// CANCELLED_EXPANDING.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startID);
	}
}
