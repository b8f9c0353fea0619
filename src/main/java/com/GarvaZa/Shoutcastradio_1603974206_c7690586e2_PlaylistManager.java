/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus through setStatus, which
 * keeps it in a field and commits it to private shared preferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from any component. A loaded or expanded
 * playlist becomes the static currentPlaylist, and later EXPAND and SAVE requests read it from
 * there. CANCEL is caught in onStartCommand before it is queued: it sets a flag and cancels the
 * active loader and builder, and the worker checks these after loading and before expanding.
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

import com.GarvaZa.Playlist.PlaylistBuilder;
import com.GarvaZa.Playlist.PlaylistLoader;
import com.GarvaZa.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1603974206_c7690586e2_PlaylistManager extends IntentService {

	/**
	 * Shared by the four request actions and the five broadcast actions; the extras use their own
	 * fixed prefix instead.
	 */
	static final String ACTION_PREFIX = "com.GarvaZa."+"Shoutcastradio_1603974206_c7690586e2."+"PlaylistManager"+".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.GarvaZa.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * createLoadIntent always puts 0 here, which turns the age check off; the one-day default
	 * applies only when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	//Defaults
	// - How many days do we consider playlists 'stale' i.e. potentially out of date
	private static final long DEFAULT_CUTOFF_DAYS = 1L;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

	/**
	 * Static, so it outlives each service instance and the static accessors can read it without
	 * one.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them touch these fields.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1603974206_c7690586e2_PlaylistManager() {
		super("Shoutcastradio_1603974206_c7690586e2_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request with a max age of 0, so loadPlaylist accepts a saved
	 * playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Shoutcastradio_1603974206_c7690586e2_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the load finishes and passes the age check. Otherwise it
	 * returns null and the status says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
	 * after a cancel or abort.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAge)
	{
		Playlist ret = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled or has failed, ret stays null and the status stays
				// LOADING.
				if (!loader.isCancelled() && !loader.isAborted()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000,
					// which is greater than maxAge, so the result is STALE and null. A timestamp
					// in the future gives a negative age and is also STALE. A maxAge of 0 skips
					// the check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(STALE);
					} else {
						ret = loader.createPlaylist(this);

						setStatus(FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch(FileNotFoundException ffe) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Reads the same preferences file and key that writeStatus writes, and returns UNKNOWN when
	 * nothing has been stored yet. The stored text must be a PlaylistStatus constant name, because
	 * valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus ret = UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
				"com.GarvaZa.Shoutcastradio_1603974206_c7690586e2.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				String value = prefs.getString(key, UNKNOWN.name());
				ret = PlaylistStatus.valueOf(value);
			}
		}

		return ret;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist value) {
		Shoutcastradio_1603974206_c7690586e2_PlaylistManager.currentPlaylist = value;
	}
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String filename)
	{
		if (playlist==null ||filename==null ||"".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		// Replaces the field, so onDestroy sees this save loader. onDestroy leaves it alone while
		// the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);

		} catch( IOException ioe) {
			ioe.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts. The stored copy is for readers outside this
	 * instance.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		this.status = aStatus;
		writeStatus("STATUS", aStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key,
			final PlaylistStatus aStatus)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.GarvaZa.Shoutcastradio_1603974206_c7690586e2.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit writes synchronously, so the new status can be read before the next step
				// or broadcast happens.
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name so receivers can tell which stage failed. The filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(
			final String filename,
			final String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three checks read the stored status, not the field, so they work without a service
	 * instance. They also return a status that was written before the service stopped.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw)==EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status==LOADING || status==EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status==SAVING || status==EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and it is set here before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}
	@Override
	public void onDestroy() {
		// A loader that is mid-save is not marked cancelled, so the save can finish. Any other
		// running load is cancelled.
		if (status != SAVING &&
				loader!=null &&
				(loader.isLoading() || loader.isSaving()))
		{
			loader.state = State.CANCELLED;
		}
		if (expander != null && (expander.isBuilding() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * IntentService calls this on one worker thread, one intent at a time, in the order the
	 * intents arrive.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_CUTOFF_DAYS * MILLISECS_PER_DAY);
				Playlist playlist = null;

				// A null or empty filename is reported as ERROR_LOADING and no load is attempted.
				if (filename!=null&&!"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// The result is broadcast only if there was no cancel by flag, loader or
					// builder. Otherwise the status becomes CANCELLED_LOADING.
					if (!cancelled && (loader==null ||!loader.isCancelled()) && (this.expander==null ||!this.expander.isCancelled())) {
						// The NOT_LOADED broadcast carries whichever status loadPlaylist left, so
						// receivers can tell a stale file from a missing one.
						if (playlist==null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						} else {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_ACTION_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(i);
							}
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from currentPlaylist's id, title and settings, plus items
				// taken from four string-array resources.
				setStatus(EXPANDING);

				Playlist source = currentPlaylist;
				if (source != null) {
					String id = source.id;
					Playlist playlist = null;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
							0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building ends the request with
					// CANCELLED_EXPANDING and the source id.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String []files = res.getStringArray(filesResId);
								String []titles = res.getStringArray(titlesResId);
								String []descs = res.getStringArray(descsResId);
								String []types = res.getStringArray(typesResId);

								// The expanded playlist keeps the source's url, play order,
								// folder and picture.
								expander.url = source.url;
								expander.shuffleMode = source.shuffleMode;
								expander.folder = source.folder;
								expander.imageUrl = source.imageUrl;
								playlist = expander.addItems(files, titles, descs, types)
									.build();
							}
						}
					}

					// A cancelled builder counts as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (playlist != null) {
						setStatus(EXPANDED);

						// AudioService is told first; then currentPlaylist is replaced and
						// EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}


						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist here becomes ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when a request arrives, so a CANCEL takes effect while an earlier
	 * request is still in onHandleIntent. Nothing resets cancelled, so any later request handled
	 * by this instance is treated as cancelled. The CANCEL intent is still queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null&&ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) {
				loader.state = State.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
