/*
 * Keeps one current in-memory AudioCacheMap of audio items keyed by source URI, and drives
 * separate downloader, loader, saver and updater services through intents, listening for their
 * local broadcasts and relaying its own to clients. Clients call the AdHelper methods through the
 * binder, or send action intents that onStartCommand turns into the same calls. A download raises
 * a foreground notification and adds to activeDownloads; each finished, cancelled or failed
 * download subtracts one, and at zero the service saves the map if it changed and leaves the
 * foreground. Maps move between the service and the loader or saver through the static registry
 * keyed by cache filename, while currentFileName, loadingFilename and savingFilename say which
 * results still apply. A change is unsaved while lastChangeTime is later than lastSaveTime.
 */
package com.GarvaZa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdHelper {
	public final static String TAG = "AudioCacheService";

	/**
	 * Static registry of maps keyed by cache filename, shared by every instance and created on
	 * first registration; ConcurrentHashMap accepts no null values, so registering a null map
	 * removes the key instead.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps = null;
	/**
	 * URIs whose download this service started or saw begin and has not yet seen end; reset to
	 * null whenever it empties, so null and empty both mean nothing pending.
	 */
	private Set<String> pendingUrls;
	
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted but change nothing.
	 */
	public final static String ACTN_STRT_SVC = "com.GarvaZa.AudioCache.action.START";
	public final static String ACTN_SAVE_SVC = "com.GarvaZa.AudioCache.action.SAVE_CACHE"; // Save current cache
	public final static String ACTN_LOAD_SVC = "com.GarvaZa.AudioCache.action.LOAD_CACHE"; // Load a cache
	public final static String ACTN_SETI_SVC = "com.GarvaZa.AudioCache.action.SET_ITEM"; // Setter

	public final static String ACTN_DOWN_SVC = "com.GarvaZa.AudioCache.action.DOWNLOAD"; // Download
	public final static String ACTN_DELT_SVC = "com.GarvaZa.AudioCache.action.DELETE"; // Delete
	
	public static final String EXTR_FROM_URI = "com.GarvaZa.extra.FROM_URI";
	public static final String EXTR_TO_PATH = "com.GarvaZa.extra.TO_PATH";
	public static final String EXTR_FILENAME = "com.GarvaZa.extra.FILENAME";
	public static final String EXTR_AUTOPLAY = "com.GarvaZa.extra.AUTOPLAY";
	public static final String EXTR_AUTOPLAY_INTENT = "com.GarvaZa.extra.AUTOPLAY_INTENT";
	public static final String EXTR_ONLY_IF_CHANGED = "com.GarvaZa.extra.ONLY_IF_CHANGED";
	public static final String EXTR_STATUS = "com.GarvaZa.extra.STATUS";
	public static final String EXTR_FILE = "com.GarvaZa.extra.FILE";
	public static final String EXTR_KEY = "com.GarvaZa.extra.KEY";
	public static final String EXTR_PATH = "com.GarvaZa.extra.PATH";
	public static final String EXTR_OVERWRITE = "com.GarvaZa.extra.OVERWRITE";
	public static final String EXTR_AUDIO_CACHE_FILENAME = "com.GarvaZa.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTR_MERGE_AND_DELETE = "com.GarvaZa.extra.MERGE_AND_DELETE";

	/**
	 * Local broadcasts this service sends to its clients; all carry CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.GarvaZa.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.GarvaZa.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.GarvaZa.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.GarvaZa.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.GarvaZa.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.GarvaZa.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.GarvaZa.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.GarvaZa.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.GarvaZa.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it, so none of them
	 * can run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The map for currentFileName; replaced by switchCache and by a merge-on-load, and null after
	 * onDestroy, when the accessor methods return their fallback values.
	 */
	private AudioCacheMap cacheMap;
	/**
	 * Bumped by every item status change and every finished load; compared with lastSaveTime in
	 * isDirty.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver confirms a save, and then to saveStartTime rather than the
	 * confirmation time, so changes made while a save runs keep the map dirty.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Count of startForegroundNotification calls not yet matched by a finished, cancelled or
	 * failed download; clamped at zero, never negative.
	 */
	private int activeDownloads;
	
	/**
	 * Empty until the first setCurrentFile; downloads record it so late downloader broadcasts can
	 * be matched to the map they were started for.
	 */
	private String currentFileName = "";
	/**
	 * Name to load once the running save ends; cleared by loadCache and by the saver receiver.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the load in flight, or empty; blocks a second load of the same name and filters
	 * stale loader broadcasts.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, or empty; blocks a second save of the same name and filters
	 * stale saver broadcasts.
	 */
	private String savingFilename;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Given to every map the service adopts; turns a map's delete result into a DELETED broadcast
	 * or an ERROR broadcast with a localized message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String fromUri, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, filePath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	
	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener statusListener;
	/**
	 * Attached to the current map; stamping lastChangeTime first makes isDirty true, so the change
	 * is included in the next saveIfChanged.
	 */
	private StatusListener cacheStatusListener = new StatusListener () {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_STATUS_CHANGE);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum name, so receivers must look it up by name.
			broadcast.putExtra(EXTR_STATUS, status.name());
			broadcast.putExtra(EXTR_FILE, filename);
			broadcastManager.sendBroadcast(broadcast);

			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * A map exists from construction on, but it has no status listener until onCreate attaches
	 * cacheStatusListener.
	 */
	public AudioCacheService() {
		super();
		cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	}

	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Each call adds one active download; repeated startForeground calls with the same id update
	 * the one notification instead of adding new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

    /**
     * Null or empty keys are ignored; a null map removes the key, so callers can unregister with
     * the same method.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		
		if (sCacheMaps == null) {
			sCacheMaps = new ConcurrentHashMap<>();
		}
		if (sCacheMaps == null) {
			return;
		}
		if (cacheMap != null) {
			sCacheMaps.put(key, cacheMap);
		}
		else {
			sCacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for empty keys, before anything was registered, and for unknown keys.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if ((key == null) || (key.length() <= 0)) {
			return null;
		}
		if (sCacheMaps == null) {
			return null;
		}

		return sCacheMaps.get(key);
	}

	/**
	 * Writes the flag "notfound_<name>" into the preferences file named TAG; requestLoad reads
	 * that flag to skip the name, and apply writes it asynchronously.
	 */
	private static void markNotFound(Context ctx, String cacheFileName) {
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) {
			return;
		}
		SharedPreferences sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}

		// To make sure that we only attempt to load files that actually exist
		SharedPreferences.Editor spe = sp.edit();
		if (spe == null) {
			return;
		}
		String key = "notfound_" + cacheFileName;
		spe.putBoolean(key, true);
		spe.apply();
	}
	
	/**
	 * A second request for the name already being saved is dropped; a request for a different name
	 * replaces savingFilename and saveStartTime, so only the newest save's confirmation is
	 * accepted.
	 */
	private void saveCache(String cacheFileName, AudioCacheMap cacheMap) {
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) return;
		if (cacheMap == null) return;
		if (cacheFileName.equals(savingFilename)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registering before the saver starts puts this map in the registry under exactly the name
		// the saver intent carries.
		registerCacheMap(cacheFileName, cacheMap);

		intent.putExtra(EXTR_FILENAME, cacheFileName);

		// Taken before the save starts; on SAVED it becomes lastSaveTime, so only changes up to
		// this moment count as saved.
		saveStartTime = System.currentTimeMillis();
		savingFilename = cacheFileName;
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * With no registered map for filename, a new empty map is registered and the loader is asked
	 * to fill it; otherwise the registered map is adopted and its listeners re-pointed at this
	 * service. currentFileName changes at once in both cases, even while the load is still
	 * running.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);

		if (map == null) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

			cacheMap.statusListener = cacheStatusListener;

			registerCacheMap(filename, cacheMap);

			loadCache(filename);
		}
		else {
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;
			
			// The map != cacheMap test stops a map from merging into itself; merge is true only
			// when the previous map held items collected before any name was set.
			if (merge && (cacheMap != null) && (map != cacheMap)) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}

		currentFileName = filename;
	}
	
	/**
	 * Saves under currentFileName only when isDirty; saveCache ignores it when no name is set yet.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			long now = System.currentTimeMillis();
			saveCache(currentFileName, cacheMap);
		}
	}
	
	private void broadcastAlreadyInCache(String fromURI, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FROM_URI, fromURI);
		broadcast.putExtra(EXTR_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Example: a change at 1000 ms after a save at 900 ms is dirty; a save started at 1100 ms and
	 * then confirmed makes it clean again.
	 */
	private boolean isDirty() {
		// Strictly later: equal timestamps count as clean.
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Created once and reused, so progress updates only change its text and bar; the "audio_cache"
	 * channel id matches the channel onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the current map, possibly under a name other than currentFileName when
	 * ACTN_SAVE_SVC names another file.
	 */
	private void requestSave(String cacheFileName) {
        saveCache(cacheFileName, cacheMap);
	}

	/**
	 * ArraySet ignores a URI that is already pending.
	 */
	private void markPending(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}
	
	/**
	 * A repeat request for the load already running is dropped; the loader intent has no merge
	 * flag, so its LOADED result takes the switchCache path of the loader receiver.
	 */
	final void loadCache(String cacheFileName) {
		if ((cacheFileName == null) || (cacheFileName.length() <= 0)) return;
		if (cacheFileName.equals(loadingFilename)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra(EXTR_FILENAME, cacheFileName);

		loadingFilename = cacheFileName;
		startService(intent);

		if (cacheFileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}
	
	/**
	 * The item setters forward to the current map and do nothing while it is null.
	 */
	@Override
	public final void setItemSize(String fromUri, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(fromUri, size);
		}
	}
	
	@Override
	public final void setItemStatusAndSize(String fromUri, int size, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setSizeAndState(fromUri, size, state);
		}
	}
	
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, state);
		}
	}

	/**
	 * Sent when a download finishes and when the updater confirms a download for another cache
	 * file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FROM_URI, fromUri);
		broadcast.putExtra(EXTR_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public final void setItemCached(String fromUri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, cached);
		}
	}
	
	/**
	 * Returns true when the URI is already pending, when a cached file still exists on disk, or
	 * when a download was started; false when there is no map, the URI is empty, or no network is
	 * available. The pending check comes first, so repeat calls during a download change nothing.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		
		if (cacheMap == null) return false;
		if ((fromUri == null) || (fromUri.length() <= 0)) return false;

		// A cached flag counts only if the file exists; when the file is gone the request falls
		// through to a fresh download.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String toPath = cacheMap.getFilePath(fromUri);
			File f = new File(toPath);
			if (f.exists()) {
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);

				// Just broadcast it back, it's already there
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		// Checked after the cache lookup, so items already on disk are served offline.
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}

		// QUEUED is set before the downloader starts, so cancelDownload can find and cancel it at
		// once.
		cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

		// The directory must exist before we attempt to copy to it
		File dirFile = new File(cacheMap.getDirectory());
		dirFile.mkdirs();

		// The temp path is stored on the item, readable through getTempPath; the downloader intent
		// carries only the final path.
		String tempPath = cacheMap.createTempPath(fromUri);
		cacheMap.setTempPath(fromUri, tempPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTR_FROM_URI, fromUri);
		intent.putExtra(EXTR_TO_PATH, cacheMap.getFilePath(fromUri));
		intent.putExtra("com.GarvaZa.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTR_AUTOPLAY, autoplay);
		// The downloader returns this name in its broadcasts; FileDownloaderReceiver compares it
		// with currentFileName to see whether the map was switched in the meantime.
		intent.putExtra(EXTR_AUDIO_CACHE_FILENAME, currentFileName);
		intent.putExtra("com.GarvaZa.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra(EXTR_AUTOPLAY_INTENT, autoplayIntent);
		}

		intent.putExtra(EXTR_OVERWRITE, overwrite);

		// A response of type text/html is listed as unacceptable to the downloader.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.GarvaZa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		// The content text is set to empty so the basename left by an earlier download's progress
		// is not shown.
		Notification not = getNotificationBuilder()
			.setContentText("")
			.build();

		// Going foreground first adds the active download that the downloader's final broadcast
		// later takes away.
		startForegroundNotification(not);
		startService(intent);
		markPending(fromUri);
		return true;
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FROM_URI, fromUri);
		broadcast.putExtra(EXTR_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Generic error broadcast; EXTR_FILE is set to an empty string.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FILE, "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Asks the loader for another cache file in merge-and-delete mode, skipping empty names, names
	 * flagged by markNotFound, and the current file. loadingFilename is not set, so the LOADED
	 * result is handled by the merge branch of the loader receiver.
	 */
	@Override
	public final void requestLoad(String cacheFileName) {
		boolean skip = false;
		if (cacheFileName.length() > 0) {
			if (cacheFileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
				if (sp != null) {
					String key = "notfound_" + cacheFileName;
					skip = sp.getBoolean(key, false);
				}
			}
			if (!skip) {
				if (!cacheFileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra(EXTR_FILENAME, cacheFileName);
					intent.putExtra(EXTR_MERGE_AND_DELETE, true);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Carries both a message and the file or URI it concerns, unlike broadcastError.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.GarvaZa.extra.ERROR_MESSAGE", message);
		broadcast.putExtra(EXTR_FILE, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The first name given adopts the current map with merge, so items gathered before any name
	 * carry over. Later, for example from "a" to "b", the map is registered and saved as "a", then
	 * switchCache adopts or loads "b" without merging. With no map, the switch runs directly.
	 */
	@Override
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) return;

		if (cacheMap != null) {
			if (filename.equals(currentFileName)) return;

			if ((currentFileName == null) || (currentFileName.length() <= 0)) {
				switchCache(filename, true);
				return;
			}
			registerCacheMap(currentFileName, cacheMap);
			requestSave(currentFileName);
		}
		switchCache(filename, false);
	}
	
	/**
	 * Null-safe: false when nothing is pending or the URI is null.
	 */
	final boolean isPending(String fromUri) {
		return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
	}
	
	// Preload a single entry
	public final boolean preload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the result comes back as the downloader's
	 * CANCELLED broadcast, which updates state and the download count.
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null) return;
		if (fromUri == null) return;
		if (fromUri.length() <= 0) return;
		
		final CacheItem.CacheState state = cacheMap.getState(fromUri);

		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.GarvaZa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			
			intent.putExtra(EXTR_FROM_URI, fromUri);
			intent.putExtra("com.GarvaZa.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra(EXTR_AUDIO_CACHE_FILENAME, currentFileName);

			startService(intent);
		}
	}
	
	/**
	 * True means the item was marked cached, not that the file is gone: deletion runs in a
	 * FileDeleteTask and reports through DELETED or ERROR broadcasts. Items not marked cached
	 * return false.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null) return false;
		if (fromUri == null) return false;
		if (fromUri.length() <= 0) return false;
		
		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getFilePath(fromUri);
			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);
				if (file.exists()) {
					// The map is changed only in the callback, after the delete has finished.
					FileDeleteTask deleteTask= new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				}
				else {
					cacheMap.setCached(fromUri, false); // mark this stale reference as un-cached
					// On this path no DELETED broadcast is sent; the flag and state are just
					// corrected.
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no map the result is CacheItem.empty() rather than null.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		else {
			return CacheItem.empty();
		}
	}

	/**
	 * This method and the three lookups below report false or an empty string while no map is set.
	 */
	@Override
	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		else {
			return false;
		}
	}
	
	@Override
	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		else {
			return false;
		}
	}

	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		else {
			return "";
		}
	}
	
	@Override
	public final String getTempPath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getTempPath(fromUri);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Sent after a load or a merge has been applied to the current map.
	 */
	final void broadcastLoaded(String cacheFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FILENAME, cacheFileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String cacheFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTR_FILENAME, cacheFileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Each bind returns a new binder wrapping this service.
	 */
	@Override
	public IBinder onBind (Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * broadcastManager must be set before the receivers below register with it, and the
	 * notification channel must exist on API 26 and later before the first foreground
	 * notification.
	 */
	@Override
	public void onCreate () {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
			    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The channel is low importance, hidden on the lock screen, with no badge, lights or
			// vibration.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The constructor's map is kept unless it is null or the shared EMPTY_MAP.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
		}
		// Attached here because the map built in the constructor has no status listener.
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver below is registered only when not already present; this one gets the
		// downloader's five broadcasts.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.GarvaZa.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.GarvaZa.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.GarvaZa.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.GarvaZa.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.GarvaZa.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.GarvaZa.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.GarvaZa.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.GarvaZa.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A new service start begins with no save in flight.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.GarvaZa.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.GarvaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.GarvaZa.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.GarvaZa.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// A new service start begins with no load in flight.
				loadingFilename = "";
			}
		}
	
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.GarvaZa.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.GarvaZa.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.GarvaZa.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers go first, so no broadcast arrives during teardown; saveIfChanged must run before
	 * cacheMap is cleared, since saveCache registers the map for the saver. Its SAVED reply is no
	 * longer received by this instance.
	 */
	@Override
	public void onDestroy () {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
	
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null; // now the cache image should be garbage collected

		super.onDestroy();
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
	}

	/**
	 * Needs a non-null intent with an action. Every branch returns START_NOT_STICKY, so the system
	 * does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String cacheFileName;

		if (action.equals(ACTN_STRT_SVC)) {
		}
		else if (action.equals(ACTN_SAVE_SVC)) {
			cacheFileName = intent.getStringExtra(EXTR_FILENAME);
			// An empty filename falls back to currentFileName; when both are empty, saveCache
			// ignores the request.
			if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					cacheFileName = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, a clean map is not saved.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTR_ONLY_IF_CHANGED, false);

			if (!onlyIfChanged || isDirty()) {
				requestSave(cacheFileName);
			}
		}
		else if (action.equals(ACTN_LOAD_SVC)) {
			// Same fallback to currentFileName as for saving; loadCache ignores an empty result.
			cacheFileName = intent.getStringExtra(EXTR_FILENAME);
			if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					cacheFileName = currentFileName;
				}
			}
			loadCache(cacheFileName);
		}
		else if (action.equals(ACTN_SETI_SVC)) {
		}
		else if (action.equals(ACTN_DOWN_SVC)) {
			String fromURI = intent.getStringExtra(EXTR_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTR_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTR_AUTOPLAY, false);
			// The autoplay PendingIntent may be absent, in which case download passes null on.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTR_AUTOPLAY_INTENT);

			download(fromURI, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		else if (action.equals(ACTN_DELT_SVC)) {
			String fromURI = intent.getStringExtra(EXTR_FROM_URI);

			deleteCachedFile(fromURI);
			return START_NOT_STICKY;
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles the AudioCacheUpdater results for downloads that finished after the map had switched
	 * away from their cache file; EXTR_KEY holds the source URI and EXTR_PATH the file path.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GarvaZa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTR_KEY);
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra(EXTR_PATH);
					final boolean autoplay = intent.getBooleanExtra(EXTR_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTR_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is skipped without notice.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only pending URIs change activeDownloads; a URI not pending is just
					// announced as downloaded.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// Example: two downloads started give a count of 2; the first completion
						// leaves 1 and the service stays foreground; the second reaches 0, saves
						// if dirty, and stopForeground(true) removes the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else
			if ("com.GarvaZa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTR_KEY);
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else
			if ("com.GarvaZa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTR_KEY);
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results in two modes: merge-and-delete, from requestLoad, folds the current
	 * map into the loaded one and retires the loaded file; plain, from loadCache, adopts the
	 * loaded map only if its name is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GarvaZa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTR_MERGE_AND_DELETE, false);
					boolean mergeSuccessful = false;
					if (mergeAndDelete) {
						// Merging the current file into itself is skipped; mergeSuccessful stays
						// false and nothing is broadcast.
						if (!cacheFileName.equals(currentFileName)) {
							AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheStatusListener;
								// The loaded map takes the current map's items and then replaces
								// it as cacheMap.
								if (map != cacheMap) {
									if (cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
								}
								cacheMap = map;
								// The merged map is registered under currentFileName, taking the
								// place of the current entry; the loaded name's entry is removed
								// below.
								AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								// getFileStreamPath points into the app's private files directory,
								// where the loaded cache file lives.
								File file = getFileStreamPath(cacheFileName);
								String filePath = file.getAbsolutePath();

								if (file.exists()) {
									FileDeleteTask deleteTask= new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									deleteTask.execute(filePath);
								}
								// Flagged so requestLoad never asks for it again:
								// requestLoad("old") merges old, deletes its file and sets
								// notfound_old, and the next requestLoad("old") returns at once.
								markNotFound(AudioCacheService.this, cacheFileName);
								if ((cacheFileName.length() > 0) && (AudioCacheService.sCacheMaps != null)) {
									AudioCacheService.sCacheMaps.remove(cacheFileName);
								}
								mergeSuccessful = true;
							}
						}
					}
					if (mergeSuccessful) {
						// Marks the map dirty so the merged content is written by the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFileName);
					}
					else if (!mergeAndDelete) {
						// A load for a name that is no longer current is ignored.
						if (cacheFileName.equals(currentFileName)) {
							// Merging keeps items collected in the empty placeholder map while the
							// file was loading.
							switchCache(cacheFileName, true);
							if (cacheFileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
							loadingFilename = "";
						}
					}
				}
			}
			else
			if ("com.GarvaZa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFileName = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				
				if ((cacheFileName != null) && (cacheFileName.equals(loadingFilename))) {
					broadcastCancelled(cacheFileName);
					loadingFilename = "";
				}
			}
			else
			if ("com.GarvaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheFileName = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTR_MERGE_AND_DELETE, false);

				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, cacheFileName);
				}
				else {
					if ((cacheFileName != null) && (cacheFileName.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else
			if ("com.GarvaZa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFileName = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTR_MERGE_AND_DELETE, false);

				if (!mergeAndDelete) {
					if ((cacheFileName != null) && (cacheFileName.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * An event applies when it was started for the current cache file, or when the current map
	 * still holds the URI; URIs started for another file and absent from the current map are left
	 * to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String toPath;
			String cacheFileName = intent.getStringExtra(EXTR_AUDIO_CACHE_FILENAME);
			boolean isCurrentFile = false;
			
			if ((cacheFileName != null) && (cacheFileName.equals(currentFileName))) {
				isCurrentFile = true;
			}

			// Marks the URI pending even for downloads this service did not start itself, then
			// relays DOWNLOADING to clients.
			if ("com.GarvaZa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra(EXTR_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.contains(fromUri))) {
					toPath = intent.getStringExtra(EXTR_TO_PATH);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					markPending(fromUri);

					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTR_FROM_URI, fromUri);
					broadcast.putExtra(AudioCacheService.EXTR_TO_PATH, toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// Marks the item cached and DOWNLOADED, fires autoplay, clears pending, broadcasts,
			// and counts the download as finished.
			if ("com.GarvaZa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra(EXTR_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						toPath = intent.getStringExtra(EXTR_TO_PATH);
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						final boolean autoplay = intent.getBooleanExtra(EXTR_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTR_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Decided before the URI is removed from pendingUrls, because after
						// removal isPending would always be false.
						final boolean decrementActivityCount = (isCurrentFile || isPending(fromUri));
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrementActivityCount) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file, the full result goes to AudioCacheUpdater; both this
					// block and the one above run when the current map also holds the URI.
					if (!isCurrentFile) {
						toPath = intent.getStringExtra(EXTR_TO_PATH);
						if ((cacheFileName != null) && (cacheFileName.length() > 0)
							&& (fromUri != null) && (fromUri.length() > 0)
							&& (toPath != null) && (toPath.length() > 0))
						{
							Context appCtx = getApplicationContext();

							Intent updateIntent = new Intent("com.GarvaZa.AudioCacheUpdater.action.SET_DOWNLOADED", null, appCtx, AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras are copied, so the autoplay flag and
								// PendingIntent reach the updater receiver.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(EXTR_AUDIO_CACHE_FILENAME, cacheFileName);
							updateIntent.putExtra(EXTR_KEY, fromUri);
							updateIntent.putExtra(EXTR_PATH, toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else
			if ("com.GarvaZa.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra(EXTR_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						// Byte counts are longs but setProgress takes ints, so they are cast down.
						long progressBytes = intent.getLongExtra("com.GarvaZa.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.GarvaZa.extra.TOTAL_BYTES", 0);

						toPath = intent.getStringExtra(EXTR_TO_PATH);
						// Keeps the text after the last '/' or, failing that, the last '\\':
						// "/data/files/song.mp3" gives "song.mp3"; a path with neither stays
						// whole.
						String basename = "";
						if (toPath != null) {
							basename = toPath;
							int start = toPath.lastIndexOf('/');
							if (start < 0) {
								start = toPath.lastIndexOf('\\');
							}
							if (start >= 0) {
								start++;
								basename = toPath.substring(start);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(basename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

						// Same id as the foreground notification, so the existing notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else
			if ("com.GarvaZa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra(EXTR_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						if (isCurrentFile || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else
			if ("com.GarvaZa.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra(EXTR_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTR_FILE, message);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if (isCurrentFile || isPending(fromUri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Saver results count only if they name the save in flight; any outcome clears savingFilename
	 * and then starts the load waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GarvaZa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				
				if ((filename != null) && (filename.equals(savingFilename))) {
					// Example: a save starts at 1100 and a status change happens at 1150; when
					// SAVED arrives lastSaveTime becomes 1100, so isDirty stays true.
					lastSaveTime = saveStartTime;
					
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTR_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						// Starting the load after the save ends keeps it from running alongside
						// the save.
						loadCache(pendingFileName);
						
						pendingFileName = "";
					}
				}
			}
			else if ("com.GarvaZa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				
				if ((filename != null) && (filename.equals(savingFilename))) {
					// A cancelled save leaves lastSaveTime unchanged, so the map stays dirty.
					broadcastCancelled(filename);
					savingFilename = "";

					if ((pendingFileName != null) && (pendingFileName.length() > 0))  {
						loadCache(pendingFileName);
						
						pendingFileName = "";
					}
				}
			}
			else if ("com.GarvaZa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
				
				if ((filename != null) && (filename.equals(savingFilename))) {
					// A failed save also leaves lastSaveTime unchanged; clients get only the
					// generic error.
					broadcastError();
					savingFilename = "";

					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						
						pendingFileName = "";
					}
				}
			}
		}
	}
}
