/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on a single worker
 * thread. Queued LOAD, EXPAND and SAVE intents are handled in arrival order. Each step records
 * progress through setStatus, which keeps a volatile copy for outgoing broadcasts and stores the
 * enum name in private preferences for the static getStatus helpers. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in static sharedPlaylist, which EXPAND and
 * SAVE read, so those need a prior load or setSharedPlaylist. CANCEL is caught early in
 * onStartCommand, which flags the running loader or expander.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio128584_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager	 broadcaster;
	/**
	 * Mirrors the last value given to setStatus and is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus			 status	= PlaylistStatus.UNKNOWN;
	/**
	 * The current job's loader and builder are kept in fields so onStartCommand and onDestroy can
	 * mark them cancelled from the main thread while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this same
	 * service instance reports cancellation.
	 */
	private volatile boolean				 cancelled;
	/**
	 * Static, so it outlives a single service instance within the process; it is written after a
	 * successful load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist					 sharedPlaylist;

	public Radio128584_PlaylistManager()
	{
		super("Radio128584_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
	 * onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio128584_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the playlist and sets FRESH only when the file loads and is young enough. Otherwise
	 * it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the caller's
	 * LOADING status if the loader was cancelled or aborted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isAborted())
				{
					// Age is measured from the start of this load. A file stamped two hours
					// earlier gives 7200000, which passes the one-day default of 86400000, while a
					// stamp later than the start gives a negative age that fails any positive
					// limit.
					long savedMillis = start - loader.timestamp;
					// a max age of 0 or less accepts a playlist of any age
					if (maxAgeMillis <= 0 || (savedMillis >= 0 && savedMillis <= maxAgeMillis))
					{
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller stores it in
						// sharedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException exc1)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc2)
			{
				exc2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the stored status rather than the instance field, so callers holding no service
	 * instance still see the last value; storeStatus only writes enum names, which valueOf maps
	 * back.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.GarvaZa.Radio128584.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.GarvaZa." + actionPrefix;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null or empty name fails before any I/O. A successful save ends in SAVED and a
	 * PLAYLIST_SAVED broadcast, and an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String)null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, (String)null);
				}
			}
		}
	}

	/**
	 * The field feeds STATUS_EXTRA in broadcasts and the preference feeds the static queries, so
	 * both are updated together to stay in step.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		storeStatus(STATUS_KEY, value);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.GarvaZa.Radio128584.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// or a broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS_EXTRA carries the status already set, which tells receivers which stage failed; the
	 * file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
			intent.putExtra(FILENAME_EXTRA, fileName);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the stored status, so a step counts as running until
	 * a later setStatus replaces it.
	 */
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onHandleIntent, which sends every broadcast, only runs after onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is flagged cancelled only when status is not SAVING, so a save in progress is
		// not flagged; a building or started expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isBuilding() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loadPlaylist returns, so a CANCEL that arrived on the main thread
				// during the load wins over any result, even a loaded playlist.
				if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, (String)null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent plIntent = new Intent();
						plIntent.setAction(PLAYLIST_LOADED_ACTION);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						plIntent.putExtra(FILENAME_EXTRA, fileName);
						plIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(plIntent);
					}
				}
				else
				{
					// With no playlist and no cancellation, STATUS_EXTRA tells receivers whether
					// the file was missing, stale or unreadable, or still reads LOADING if the
					// loader aborted.
					Intent plIntent = new Intent();
					plIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					plIntent.addCategory(Intent.CATEGORY_DEFAULT);
					plIntent.putExtra(STATUS_EXTRA, status.name());
					plIntent.putExtra(FILENAME_EXTRA, fileName);
					broadcaster.sendBroadcast(plIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load or expand left in sharedPlaylist.
				Playlist sourcePl = sharedPlaylist;
				if (sourcePl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				String playlistId = sourcePl.id;
				// Each id names a string array resource, and the four arrays are passed side by
				// side to addItems.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// For a null file name, "".equals is false, so the flag alone decides, and
				// savePlaylist later rejects the null name with ERROR_SAVING.
				boolean autoSave = (!"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				Playlist expandedPl = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, sourcePl.id);
					return;
				}
				else if (sourcePl != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistBuilder(sourcePl.id, sourcePl.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The source's id, title, description, genre, language and version are
							// copied into the builder along with the new items.
							expander.description = sourcePl.description;
							expander.genre = sourcePl.genre;
							expander.language = sourcePl.language;
							expander.version = sourcePl.version;
							expandedPl = expander.addItems(files, titles, descs, trackTypes).build();
						}
					}
				}
				// Checked first, so a builder cancelled mid-build reports CANCELLED_EXPANDING even
				// if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				}
				else if (expandedPl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPl);
					if (expandedPl != null)
					{
						Intent plIntent = new Intent();
						plIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source, so a later SAVE or EXPAND works on the expanded
						// playlist.
						sharedPlaylist = expandedPl;
						plIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPl.id);
						broadcaster.sendBroadcast(plIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get the expansion
					// result before the save outcome.
					if (autoSave)
						savePlaylist(expandedPl, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action)) { }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the worker queue, so
			// cancel reaches the current job at once instead of waiting behind it. The intent is
			// still queued and does nothing in onHandleIntent.
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action names are built from this prefix. For example, getActionPrefix() gives
	 * "com.GarvaZa.Radio128584.PlaylistManager.".
	 */
	public static final String actionPrefix = "Radio128584.PlaylistManager.";
	/**
	 * Names under action. are requests handled by onHandleIntent, and names under broadcast. are
	 * sent through LocalBroadcastManager, so they reach only receivers in this app's process.
	 */
	public static final String LOAD_ACTION = "com.GarvaZa." + actionPrefix + "action.LOAD";
	public static final String PLAYLIST_LOADED_ACTION = "com.GarvaZa." + actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.GarvaZa." + actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPAND_ACTION = "com.GarvaZa." + actionPrefix + "action.EXPAND";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.GarvaZa." + actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String SAVE_ACTION = "com.GarvaZa." + actionPrefix + "action.SAVE";
	public static final String PLAYLIST_SAVED_ACTION = "com.GarvaZa." + actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String CANCEL_ACTION = "com.GarvaZa." + actionPrefix + "action.CANCEL";
	public static final String ERROR_ACTION = "com.GarvaZa." + actionPrefix + "broadcast.ERROR";
	public static final String STATUS_KEY = "STATUS";
	/**
	 * Extra keys use a prefix without the Radio128584 part, so they differ in form from the action
	 * names.
	 */
	public static final String STATUS_EXTRA = "com.GarvaZa.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EXTRA = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
