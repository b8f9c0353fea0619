/*
 * An IntentService that loads, expands and saves a playlist for the app, one request at a time on
 * its worker thread, while cancel requests are acted on at once from onStartCommand. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences under the key
 * "STATUS", so other components can poll it through the static getStatus helpers. Results go out
 * as local broadcasts, and the static currentPlaylist is shared state: a load or expand replaces
 * it, and an expand reads it as its input. A load, or setCurrentPlaylist, must therefore come
 * before any expand or save.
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

public class Radio113623_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names use this prefix, and the preferences file is named by it without
	 * its trailing dot; extras use the shorter EXTRA_PREFIX, so senders must use these constants
	 * and not rebuild the strings.
	 */
	private static final String PREFIX = "com.GarvaZa.Radio113623.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.GarvaZa.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each service instance, which stops when its queue is empty;
	 * AudioService and the UI read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read or change them on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel intent sets this and nothing resets it, so once it is set every later load or
	 * expand in the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio113623_PlaylistManager() {
		super("Radio113623_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio113623_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The current time is taken before loading and compared with the file's stored timestamp. Null
	 * comes back for a stale, missing, unreadable, cancelled or aborted load, and the status says
	 * which; a cancelled or aborted load leaves the LOADING status the caller set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				
				if (!(storage.isCancelled() || storage.isAborted())) {
					// Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000,
					// which is over the one-day default, so the result is STALE. A timestamp later
					// than now gives a negative age, which is stale unless maxAge is 0 or less.
					final long age = now - storage.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * This reads the persisted status, so callers need only a context and no binding to the
	 * service; it returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename skips straight to ERROR_SAVING and an error broadcast, and a failed
	 * write ends the same way. A successful save returns early, so the tail runs only on failure.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored value are kept in step; broadcasts read the field, and getStatus
	 * reads the stored value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String field, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString(field, status.name());
				// commit writes synchronously, so once setStatus returns, getStatus from another
				// component sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so receivers can tell a cancellation from a
	 * failure; the filename and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the SAVING status is left alone so a save that has started can finish; only
		// a load is marked cancelled here.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isBuilding() || expander.isStarted())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This runs on the main thread as each intent arrives, while onHandleIntent works through the
	 * queue one intent at a time. A cancel therefore reaches the running loader or builder here at
	 * once. The intent still passes to super, so it is also queued and later does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			Intent newIntent;
			String filename;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns; any cancel flag turns the
					// result into CANCELLED_LOADING, even if a playlist was read.
					if (!(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))) {
						
						if (playlist != null) {
							newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
							return;
						} else {
							newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename ends the request as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int desctesResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is set and the filename is not empty; a
					// null filename gets past this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					
					// A cancel that arrived earlier stops the expand before the builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions =  resources.getStringArray(desctesResourceId);
								final String[] types = resources.getStringArray(typesResourceId);
								// The builder starts from the current playlist's details, and
								// addItems then adds the resource arrays.
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.language = playlist.language;
								expander.version = playlist.version;
								newPlaylist = expander.addItems(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancelled builder takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						
						// The save comes after the expanded broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on its own, or ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
