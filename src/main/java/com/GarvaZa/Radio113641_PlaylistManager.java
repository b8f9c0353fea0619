/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in the volatile field and
 * in private SharedPreferences, so the static is* queries can read progress from any component
 * without a service instance. Results go out as local broadcasts carrying filename, status or
 * playlist id extras, and successful loads and expansions are also passed to AudioService. Loaded
 * and expanded playlists are kept in the static loadedPlaylist, which EXPAND and SAVE read, so a
 * LOAD or setLoadedPlaylist must come first. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which is why the fields shared with the worker are volatile.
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

public class Radio113641_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before broadcasting.
	 */
	private volatile			PlaylistStatus	status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on a CANCEL intent and never cleared, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean				cancelled;
	/**
	 * Loader and builder hold the current worker objects so onStartCommand and onDestroy can
	 * cancel them from the main thread; each LOAD or SAVE replaces loader and each EXPAND replaces
	 * builder.
	 */
	private volatile			PlaylistLoader	loader;
	private volatile			PlaylistBuilder	builder;

	private						LocalBroadcastManager	localBroadcastManager;

	/**
	 * Static so it outlives a single service instance; it is the input of EXPAND and SAVE and is
	 * replaced by each successful load or expansion.
	 */
	private static				Playlist	loadedPlaylist;

	/**
	 * The status is kept under KEY_STATUS in this preference file and read back by getStatus.
	 */
	private static final		String		SHARED_PREFERENCES_NAME	= "com.GarvaZa.Radio113641.PlaylistManager";
	private static final		String		KEY_STATUS				= "STATUS";

	private static final		String		ACTION_LOAD				= "com.GarvaZa.Radio113641.PlaylistManager.action.LOAD";
	private static final		String		ACTION_EXPAND			= "com.GarvaZa.Radio113641.PlaylistManager.action.EXPAND";
	private static final		String		ACTION_SAVE				= "com.GarvaZa.Radio113641.PlaylistManager.action.SAVE";
	private static final		String		ACTION_CANCEL			= "com.GarvaZa.Radio113641.PlaylistManager.action.CANCEL";

	private static final		String		ACTION_BROADCAST_PLAYLIST_SAVED			= "com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final		String		ACTION_BROADCAST_ERROR					= "com.GarvaZa.Radio113641.PlaylistManager.broadcast.ERROR";
	private static final		String		ACTION_BROADCAST_PLAYLIST_LOADED		= "com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final		String		ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final		String		ACTION_BROADCAST_PLAYLIST_EXPANDED		= "com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final		String		EXTRA_FILENAME				= "com.GarvaZa.PlaylistManager.extra.FILENAME";
	private static final		String		EXTRA_MAX_AGE_MILLISECS		= "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final		String		EXTRA_STATUS				= "com.GarvaZa.PlaylistManager.extra.STATUS";
	private static final		String		EXTRA_PLAYLIST_ID			= "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	private static final		String		EXTRA_FILES_RES_ID			= "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	private static final		String		EXTRA_TITLES_RES_ID			= "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	private static final		String		EXTRA_DESCRIPTIONS_RES_ID	= "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final		String		EXTRA_TRACK_TYPES_RES_ID	= "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final		String		EXTRA_SAVE_AFTER_EXPANDING	= "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a LOAD request with max age 0, which makes loadPlaylistFile accept a file of any age;
	 * the one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio113641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without being cancelled or aborted and
	 * the file is fresh enough, otherwise null. Age is the time taken before loading minus the
	 * loader's timestamp: with maxAge 86400000 and a timestamp two hours old, elapsed is 7200000,
	 * so the playlist is built and marked FRESH. A timestamp three days old or in the future gives
	 * STALE. A cancelled or aborted load leaves the status unchanged.
	 */
	private Playlist loadPlaylistFile(String file, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				long elapsed;
				long time = System.currentTimeMillis();
				loader.load(this, file);

				if (!loader.isCancelled() && !loader.isAborted()) {
					elapsed = time - loader.timestamp;

					if (maxAge > 0) {
						if (elapsed >= 0L && elapsed <= maxAge) {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell an absent file from an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name must match a
	 * PlaylistStatus constant, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
					status.name()));
		}

		return status;
	}

	/**
	 * Matches the start of every ACTION_ string in this class but not the EXTRA_ keys.
	 */
	public static String getPrefix() {
        return "com.GarvaZa.Radio113641.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without writing anything. Otherwise the status moves to SAVING and then to SAVED
	 * or ERROR_SAVING, each followed by its broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlistToSave);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, (String) null);
			}
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit in saveStatus writes synchronously, so a
	 * getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(preferenceName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present, while filename and playlist id are added only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads only the persisted status, so it works from any component without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio113641_PlaylistManager() {
		super("Radio113641_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onCreate runs before the first intent is handled,
		// so it is set in time.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed, while a running load
		// is marked cancelled so onHandleIntent takes its cancel path.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }

		// An expansion that is building or started is cancelled so the EXPAND branch reports
		// CANCELLED_EXPANDING.
		if (builder != null
				&& (builder.isBuilding() || builder.isStarted())) {
            builder.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxAge);

					// Checked after the load returns because a CANCEL can arrive on the main
					// thread at any time during it; the builder check also catches a builder left
					// cancelled by an earlier EXPAND.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);

						return;
					}

					// A null playlist here means stale, missing, unreadable or aborted; the
					// not-loaded broadcast carries the status so receivers can tell which.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						localBroadcastManager
								.sendBroadcast(broadcastIntent);
					}
				} else {
					// An absent or empty filename is an error, and no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);

					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from an earlier LOAD; with none it fails with
				// ERROR_EXPANDING and no playlist id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				String saveFilename = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionIds = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so a save requested without a filename
					// still goes to savePlaylist and ends as ERROR_SAVING.
					if (!"".equals(saveFilename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// Checked before any resources are read, so a CANCEL that arrived earlier
					// stops the work before the builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								playlist.id);

						return;
					}

					if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							builder = new PlaylistBuilder(
									playlist.id,
									playlist.title);

							if (builder != null) {
                                String[] files               = resources.getStringArray (filesId),
                                         titles              = resources.getStringArray (titlesId),
                                         descriptions        = resources.getStringArray (descriptionIds),
                                         trackTypes          = resources.getStringArray (trackTypesId);
								// The new playlist keeps the source's id, title, URL, genre, image
								// URL and description. Only the tracks come from the resource arrays.
								builder.url = playlist.url;
								builder.genre = playlist.genre;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								expandedPlaylist = builder.addItems(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);

					return;
				}

				// A cancel during building is reported even if build returned a playlist, and that
				// playlist is then dropped.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);

					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before loadedPlaylist is replaced and before receivers
					// get the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// When saving is requested, the status ends as SAVED or ERROR_SAVING instead
					// of EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);

						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);

					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds, which may be an expanded playlist; when it
				// is null, savePlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);

				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind the running request; the superclass call still queues the cancel intent,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }

			if (builder != null) {
                builder.cancel();
            }

			// Stopping the service also runs the cancel checks in onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
