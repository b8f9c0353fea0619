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
 * PlaylistManager is responsible for loading, expanding and saving
 * playlists and updating the corresponding Playlist object.
 * It runs in a background thread to avoid blocking the UI.
 */
public class Radio113652_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; local broadcasts reach only receivers registered in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load or save; onStartCommand and onDestroy cancel whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.GarvaZa.Radio113652.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.extra.";

	/**
	 * This intent tells the Playlist Manager to load the Playlist data.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * This intent tells the Playlist Manager to expand the playlist
	 * by adding the tracks from some array resources.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * This intent tells the Playlist Manager to save the shared playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * This intent tells the Playlist Manager to cancel any running
	 * load or expand operation.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * We broadcast this action after we have successfully loaded the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * We broadcast this action after we have failed to load the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * We broadcast this action after we have successfully expanded the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * We broadcast this action after we have successfully saved the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * We broadcast this action after we have encountered some error such as
	 * when loading the playlist.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The filename of the playlist.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * The ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The array resource ID of the track audio file URLs.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * The array resource ID of the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * The array resource ID of the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * The array resource ID of the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * The current status of the playlist manager.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * (Optional) Maximum age in milliseconds for the loaded playlist data,
	 * which is determined by checking the time when the playlist was
	 * loaded.
	 * If the value is 0 (zero) or less, then any age is acceptable.
	 * If the extra is missing, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** (Optional) Whether to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The prefix without its trailing dot, giving
	 * "com.GarvaZa.Radio113652.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
	/**
	 * Static so the playlist outlives this service instance; written on the worker thread and read
	 * through getSharedPlaylist from any thread.
	 */
	private static Playlist sharedPlaylist;


	public Radio113652_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio113652_PlaylistManager");
	}

	/**
	 * Creates a playlist load intent suitable for explicitly starting
	 * PlaylistManager.
	 */
	static Intent createLoadIntent(final Context context,
	                               final String filename) {

		final Intent intent = new Intent(
			Radio113652_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Radio113652_PlaylistManager.class);

		intent.putExtra(Radio113652_PlaylistManager.EXTRA_FILENAME, filename);
		// The cast matters: getLongExtra ignores an int extra and would fall back to one day. A
		// max age of 0 accepts data of any age, so this load never reports STALE.
		intent.putExtra(Radio113652_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;

	}

	/***
	 * Loads a playlist from the specified file.
	 *
	 * @param filename the filename of the playlist
	 * @param maxAgeMillisecs the maximum accepted age, or 0 or less for any age
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillisecs) {

        // Published before loading so a cancel from the main thread can reach this loader
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {

			try {

				// Taken before load so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// On cancel or failure no status is set here: the caller's LOADING stays and null
				// is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {

					// Age is measured from the time stored with the data. With a one-day max, data
					// loaded 90000000 ms ago is STALE, as is a negative age from a clock set back.
					final long age = now - playlistLoader.timestamp;

					if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)) {

						// Stored data too old / too far in future
						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Runs only for fresh data, after the status is stored.
						AudioService.onPlaylistLoaded(playlist);

					}

				}

			} catch (FileNotFoundException e) {

				// This catch must stay before IOException, which FileNotFoundException extends.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Returns the latest status from shared preferences
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus svcStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper
			.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// A missing key, or missing preferences, gives UNKNOWN.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {

			final String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			svcStatus = PlaylistStatus.valueOf(statusStr);

		}

		return svcStatus;

	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Sets the shared Playlist from an external source */
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to permanent storage.
	 *
	 * @param playlist the playlist
	 * @param filename the filename of the playlist
	 */
	private void savePlaylist(final Playlist playlist,
	                          final String filename) {

		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null &&
		    filename != null && !"".equals(filename)) {

			// While SAVING, onDestroy leaves this loader uncancelled and isBusyExpandingOrSaving
			// reports true.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {

				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error path below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// If we get here, we've encountered some error
		// such as parameter errors, or IO errors
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}

	/**
	 * Sets the current status of the playlist manager
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The key "STATUS" must match the one read by getStoredStatus.
		storeStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast after a playlist has been saved
	 */
	private void sendSavedBroadcast(final String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Updates the shared preferences for this service
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null) {

			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				// commit writes synchronously, so getStoredStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();

			}

		}

	}

	/**
	 * Sends a broadcast when there was
	 * an error reported by the service.
	 *
	 * Any or all of the specified arguments can be null.
	 */
	private void sendErrorBroadcast(final String filename,
	                                final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just set, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);

	}

	/** Returns the shared playlist */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/** Returns true if expanding a playlist */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if loading or expanding a playlist */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if expanding or saving a playlist */
	static boolean isBusyExpandingOrSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A loader used for saving is not marked cancelled.
		if(status != PlaylistStatus.SAVING){

			if (playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {

				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

			}

		}

		if (playlistExpander != null &&
			(playlistExpander.isStarted() || playlistExpander.isBuilding())) {

			playlistExpander.cancel();

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked before the result so a cancel wins even after a playlist was parsed;
					// sharedPlaylist then stays unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;

					}

					if(playlist != null) {

						if (playlist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getSharedPlaylist
							// see the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}

						return;

					}else{

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// after a cancelled or failed load.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;

					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

				// Reached only when the filename is null or empty.
				sendErrorBroadcast(filename, null);

			}else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist srcPlaylist = sharedPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;

				if(srcPlaylist != null){

					playlistId = srcPlaylist.id;

					// All four IDs are required; a missing extra reads as 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					if(!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if(cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, srcPlaylist.id);
						return;

					}else if(srcPlaylist != null){

						final Resources res = getResources();

						if(res != null) {

							// The builder takes the source id and name, so the expanded playlist
							// keeps the same id.
							playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);

							if (playlistExpander != null) {

								final String[] fileUrls = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.url = srcPlaylist.url;
								playlistExpander.title = srcPlaylist.title;
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.type = srcPlaylist.type;

								newPlaylist = playlistExpander.addItems(fileUrls,
									trackTitles,
									trackDescriptions,
									trackTypes).build();
							}

						}

					}

					if(playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;

					}

					if(newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers read the expanded playlist.
							sharedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {

							savePlaylist(newPlaylist, filename);

						}

					}else{

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);

					}

				}else{

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);

				}

			}else if(ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			}else if(ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand()
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {

			final String action = intent.getAction();

			// Handled here on the main thread, ahead of the queue, so it takes effect while
			// onHandleIntent is busy.
			if(ACTION_CANCEL.equals(action)){

				cancelled = true;

				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf also leads to onDestroy, which cancels any running load or expand
				// again.
				stopSelf();

			}

		}

		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);

	}

}
