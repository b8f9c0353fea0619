/*
 * Runs a radio-style playlist screen. It gets its track list either by building it straight from
 * resource arrays or through a playlist manager service that loads, expands and saves it and
 * answers with local broadcasts. It shows the list in a RecyclerView and binds to an audio
 * service, which plays the tracks, and to a cache service, which downloads them. Local broadcasts
 * from the audio service drive the title, elapsed time, seek bar and play/pause buttons, and are
 * ignored while the service is playing some other playlist. onStart binds the audio service and
 * registers the receivers; onStop unbinds, unregisters and saves an expandable playlist. Track
 * info is shown in two steps: progress dialog 3 runs a lookup, then info dialog 2 shows the
 * result.
 */
package com.GarvaZa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as both listeners PlaylistAdapter
 * needs. Row taps therefore arrive in onItemClick, and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Radio128584
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Sent to SetRingtoneService as the ringtone type extra. ringtoneTypeName maps exactly these
	 * three values (1, 2, 4) to labels and throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;

	private static final int RINGTONE_TYPE_NOTIFICATION = 2;

	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * These codes serve two purposes. They are the type argument of requestStoragePermission,
	 * whose granted branch switches on 1, 2 and 3, and they are the request codes that come back
	 * in onRequestPermissionsResult. Code 3 maps to RINGTONE_TYPE_ALARM, whose value is 4, not 3.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult checks for it, and it stays apart from the permission codes 1 to 3, which
	 * return through a different callback.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Stored in audioService.playerType, and put into play intents, whenever this screen hands the
	 * service a playlist or starts playback.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * Context-menu group ids, read back in onContextItemSelected through getGroupId. Every entry
	 * uses the row position as its item id. onCreateItemContextMenu adds only the info, ringtone,
	 * notification, alarm and share groups; the cache and playback groups are handled but not
	 * added here.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;

	private static final int MENU_GROUP_NOTIFICATION = 2;

	private static final int MENU_GROUP_ALARM = 3;

	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_INFO = 6;

	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;

	private static final int MENU_GROUP_CACHE = 12;

	private static final int MENU_GROUP_CANCEL_CACHE = 13;

	private static final int MENU_GROUP_PLAY = 14;

	private static final int MENU_GROUP_PLAY_NOW = 15;

	private static final int MENU_GROUP_PAUSE = 16;

	private static final int MENU_GROUP_STOP = 17;

	private static final int MENU_GROUP_FORGET = 18;

	private static final int MENU_GROUP_UNCACHE = 19;

	private static final String ACTIVITY_TYPE = "Radio";

	private static final String THEME = "material";

	/**
	 * Actions for intents sent straight to AudioService and AudioCacheService, used when there is
	 * no bound service instance to call, or when the intent must travel inside a PendingIntent.
	 */
	private static final String AUDIO_PLAY_ACTION = "com.GarvaZa.audio.action.PLAY";

	private static final String AUDIO_START_ACTION = "com.GarvaZa.audio.action.START";

	private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.GarvaZa.AudioCache.action.DOWNLOAD";

	private static final String AUDIO_CACHE_DELETE_ACTION = "com.GarvaZa.AudioCache.action.DELETE";

	/**
	 * The first three strings are the commands sent to Radio128584_PlaylistManager. The five
	 * broadcasts after them are its replies, all registered for PlaylistManagerReceiver in
	 * onStart.
	 */
	private static final String PLAYLIST_MANAGER_LOAD_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.action.LOAD";

	private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.action.EXPAND";

	private static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_MANAGER_LOADED_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_MANAGER_NOT_LOADED_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_MANAGER_SAVED_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String PLAYLIST_MANAGER_EXPANDED_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_MANAGER_ERROR_ACTION = "com.GarvaZa.Radio128584.PlaylistManager.broadcast.ERROR";

	private static final String RINGTONE_RECEIVER_ACTION = "com.GarvaZa.SetRingtoneService.RINGTONE_SET";

	private static final String RINGTONE_ERROR_ACTION = "com.GarvaZa.SetRingtoneService.ERROR";

	/**
	 * Registered for AudioServiceReceiver. That receiver's last branch excludes this action, so a
	 * track-changed broadcast reaches it and changes nothing.
	 */
	private static final String AUDIO_RECEIVER_ACTION = "com.GarvaZa.broadcast.TRACK_CHANGED";

	/**
	 * Extras read by the audio service. The track index and player type are set on every play
	 * intent. The playlist id, manager prefix, load PendingIntent and title are added only to the
	 * cache-then-play intent.
	 */
	private static final String AUDIO_SERVICE_EXTRA_TRACK_INDEX = "com.GarvaZa.extra.TRACK_INDEX";

	private static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = "com.GarvaZa.extra.PLAYER_TYPE";

	private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_ID = "com.GarvaZa.extra.PLAYLIST_ID";

	private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX";

	private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_LOAD_INTENT = "com.GarvaZa.extra.PLAYLIST_LOAD_INTENT";

	private static final String AUDIO_SERVICE_EXTRA_TITLE = "com.GarvaZa.extra.TITLE";

	/**
	 * Extras for AudioCacheService start intents. The autoplay intent is the PendingIntent to fire
	 * once the download ends.
	 */
	private static final String CACHE_SERVICE_EXTRA_FROM_URI = "com.GarvaZa.extra.FROM_URI";

	private static final String CACHE_SERVICE_EXTRA_AUTOPLAY = "com.GarvaZa.extra.AUTOPLAY";

	private static final String CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT = "com.GarvaZa.extra.AUTOPLAY_INTENT";

	/**
	 * The four *_RES_ID extras carry resource array ids, not the arrays themselves, so the manager
	 * reads the track data on its own side.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID";

	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID";

	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";

	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.GarvaZa.PlaylistManager.extra.STATUS";

	/**
	 * Extras of the SetRingtoneService start intent: the chosen AudioItem, the playlist folder it
	 * lives in, and one of the RINGTONE_TYPE_* values.
	 */
	private static final String RINGTONE_SERVICE_EXTRA_AUDIO_ITEM = "com.GarvaZa.SetRingtoneService.AUDIO_ITEM";

	private static final String RINGTONE_SERVICE_EXTRA_AUDIO_FOLDER = "com.GarvaZa.SetRingtoneService.AUDIO_FOLDER";

	private static final String RINGTONE_SERVICE_EXTRA_RINGTONE_TYPE = "com.GarvaZa.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Read in onCreate only when there is no saved state. Its default of -1 means no track is
	 * requested.
	 */
	private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * A launch flagged as coming from a notification does not set autoPlayPending, so reopening
	 * the screen from the player notification starts no playback.
	 */
	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. This key holds
	 * pendingItem, the item whose info lookup was under way; restoring it makes onCreate treat the
	 * screen as showing track info.
	 */
	private static final String STATE_TAG_PLAYING_TRACK = "GettingTrackInfo";

	private static final String STATE_TAG_LAST_BAD_HTML = "LastBad7Html";

	private static final String STATE_TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_TAG_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_TAG_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TAG_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String STATE_TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_TAG_SHOW_ACTION_SPINNER = "StartProgressWhenActionReady";

	private static final String STATE_TAG_ACTION_NEEDED = "NeedRefreshAction";

	private static final String STATE_TAG_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_TAG_STATUS_TEXT = "StatusText";

	private static final String AUDIO_STATE_ACTION = "com.GarvaZa.broadcast.STATE_CHANGED";

	private static final String AUDIO_STATE_EXTRA = "com.GarvaZa.extra.STATE";

	private static final String AUDIO_PLAYER_TYPE_EXTRA = "com.GarvaZa.extra.PLAYER_TYPE";

	private static final String AUDIO_POSITION_ACTION = "com.GarvaZa.broadcast.POSITION_CHANGED";

	private static final String AUDIO_POSITION_EXTRA = "com.GarvaZa.extra.SEEK_POSITION";

	private static final String AUDIO_TEXT_ACTION = "com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String AUDIO_TEXT_EXTRA = "com.GarvaZa.extra.NOW_PLAYING_TEXT";

	private static final String AUDIO_ERROR_ACTION = "com.GarvaZa.broadcast.ERROR";

	private static final String AUDIO_ERROR_EXTRA = "com.GarvaZa.extra.ERROR_MESSAGE";

	/**
	 * Two preference stores are used. The repeat and shuffle modes go to this shared file through
	 * getPrefs. The list index, player state and current track go to the activity's private
	 * getPreferences file.
	 */
	private static final String SHARED_PREFS_NAME = "com.GarvaZa.AudioActivity";

	private static final String PREF_LIST_INDEX = "listIndex";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREF_PLAYER_STATE = "playerState";

	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * PLAYLIST_FILENAME is given to the manager on load, save and expand. The two .dat names are
	 * handed to the cache service when it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Radio128584_playlist.json";

	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	private static final String RADIO_CACHE_FILENAME = "Radio128584_cache.dat";

	/**
	 * Set as the playlist folder. It is also prefixed to asset paths in onPrepareDialog when the
	 * playlist has no folder of its own.
	 */
	private static final String AUDIO_PLAYLIST_FOLDER_RES_ID = "Radio128584/radio_playlist_26";

	/**
	 * Equals 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age passed to loadPlaylist in
	 * onCreate and onRestart; onCreate passes 0 instead while track info is on screen.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Reconciles the cache service's records with the playlist in the background and returns a
	 * Boolean telling whether anything changed. If it did, onPostExecute redraws the list on the
	 * UI thread.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		/**
		 * The screen whose playlist and services doInBackground reads. It is dereferenced with no
		 * null check, so it must be assigned before execute.
		 */
		Radio128584 activity;

		/**
		 * No cleanup is needed. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
		 * so the adapter is left alone.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object a)
		{
			Boolean bool = (Boolean) a;
			// The isCancelled check stops a result from a task cancelled in onStop from touching
			// the list.
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] aarg)
		{
			Playlist current = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service the method does nothing and returns
			// false, so no redraw follows.
			if (current != null && activity.audioCacheService != null) {
				boolean wifi = NetworkUtils.isNetworkAvailable();
				boolean autocache = NetworkUtils.isDownloadEnabled();
				// With the audio service bound, the loop also marks the playing row. Without it,
				// the loop below performs only the cached-file checks.
				if (activity.audioService != null) {
					boolean playingthislist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is playing another playlist, the empty item matches no row,
					// so isplaying is false for every row.
					AudioItem playing = playingthislist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
					int size = activity.playlist.getCount();
					int i = 0;
					while (i < size && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.dataSource;
							boolean isplaying = item.isSameItem(playing);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(uri);
								// A row flagged as cached keeps the flag only while the network
								// check passes and its file exists on disk. Otherwise the flag is
								// cleared and a redraw is requested.
								if (cacheitem.cached) {
									if (!(wifi && activity.isCachedFilePresent(cacheitem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else {
									// A DOWNLOADED row not yet flagged as cached is flagged once
									// its file is found. When the file is missing it falls back to
									// NONE. Either way the list must redraw.
									if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
										if (wifi && activity.isCachedFilePresent(cacheitem.fileName)) {
											activity.audioCacheService.setItemCached(uri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheitem.state;
								// Queued rows are preloaded only when downloads are enabled, and
								// only for file tracks that are not streams.
								if (autocache && state == CacheItem.CacheState.QUEUED) {
									if (item.isFile() && !item.trackType.isStream()) {
										activity.audioCacheService.preload(item.dataSource);
									}
								}
								else {
									// Clears leftover playback marks. For example, a row still
									// marked STREAMING after the service moved on to another row,
									// or another playlist, becomes STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingthislist || !isplaying)) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The row the service is on gets PLAYING, STREAMING or PAUSED. This
							// update runs even when the cache service had no entry for the row. A
							// stopped service leaves the row's state unchanged.
							if (playingthislist && isplaying) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									activity.audioCacheService.setItemStatus(uri, state);
									changed = true;
								}
								else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
						i += 1;
					}
				}
				else {
					// Runs the same cached-flag reconciliation as above, without any
					// playback-state updates.
					int size = activity.playlist.getCount();
					int i = 0;
					while (i < size && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.dataSource;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(uri);
								if (cacheitem.cached) {
									if (!(wifi && activity.isCachedFilePresent(cacheitem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else {
									if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
										if (wifi && activity.isCachedFilePresent(cacheitem.fileName)) {
											activity.audioCacheService.setItemCached(uri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
						i += 1;
					}
				}
			}
			return changed;
		}
	}

	/**
	 * onReceive has an empty body, so any broadcast delivered here changes nothing.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Applies manager replies. LOADED and EXPANDED both adopt the manager's shared playlist while
	 * keeping the current repeat and shuffle modes. LOADED also writes the list back and refreshes
	 * the now-playing views. NOT_LOADED falls back to expanding from resources, and an expand
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_LOADED_ACTION.equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is on one that matches the old list, so the service is switched to
				// the new list only in those cases.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read from the old playlist before it is replaced, so the user's
				// choices carry over instead of the manager's defaults.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaybackMode();
				Playlist newplaylist = Radio128584_PlaylistManager.getSharedPlaylist();
				if (newplaylist != null) {
					playlist = newplaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					// syncServicePlaylist moves the service's current track index into the new
					// list, where it can find it, before the list is drawn and saved.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateNowPlaying();
					// A paused service keeps the time view blinking after the list is swapped.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else {
				if (PLAYLIST_MANAGER_NOT_LOADED_ACTION.equals(action)) {
					expandPlaylist();
				}
				else {
					if (PLAYLIST_MANAGER_EXPANDED_ACTION.equals(action)) {
						boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
						Playlist.RepeatMode mode = getRepeatMode();
						Playlist.ShuffleMode shuffle = getPlaybackMode();
						Playlist newplaylist = Radio128584_PlaylistManager.getSharedPlaylist();
						if (newplaylist != null) {
							playlist = newplaylist;
							playlist.repeatMode = mode;
							playlist.shuffleMode = shuffle;
							syncServicePlaylist(playlist);
							refreshList();
							if (playing) {
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE_RADIO;
							}
						}
						// The spinner is hidden even when no shared playlist was available, so an
						// empty result does not leave it running.
						hideRefreshIcon();
					}
					else {
						if (!PLAYLIST_MANAGER_SAVED_ACTION.equals(action) && PLAYLIST_MANAGER_ERROR_ACTION.equals(action)) {
							String message = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
							if (message != null) {
								// Enum.valueOf throws IllegalArgumentException for a status name
								// that is not a PlaylistStatus constant.
								PlaylistStatus status = PlaylistStatus.valueOf(message);
								switch (status) {
								case ERROR_EXPANDING: {
									hideRefreshIcon();
									break;
								}
								default: {
									break;
								}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both the ringtone-set and the ringtone-error broadcasts.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// Both results are accepted without further handling.
			if (!RINGTONE_RECEIVER_ACTION.equals(action)) {
				RINGTONE_ERROR_ACTION.equals(action);
			}
		}
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped while the service is unbound or playing another playlist, so
			// playback started from another screen cannot drive these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (AUDIO_STATE_ACTION.equals(action)) {
				String name = intent.getStringExtra(AUDIO_STATE_EXTRA);
				intent.getIntExtra(AUDIO_PLAYER_TYPE_EXTRA, 0);
				// The state extra must be present and name a PlayerState. Enum.valueOf throws
				// NullPointerException for null and IllegalArgumentException for an unknown name.
				switch (AudioService.PlayerState.valueOf(name)) {
				// Preparing shows the pause button and resets the progress to 0:00 before any
				// position broadcast arrives.
				case Preparing: {
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (Radio128584.this.seekBar != null) {
						Radio128584.this.seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// The title is cleared on stop unless it already shows the no-track text, so that
				// message stays on screen.
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (Radio128584.this.statusText != null
							&& !Radio128584.this.statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				}
				case Playing: {
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Paused leaves the play button visible and starts blinking the elapsed time,
				// which stopBlinking ends on the next Preparing, Playing or Stopped.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}
				// The list is redrawn after every state broadcast so each row's playback indicator
				// follows the service. This relies on recyclerView having been set in onCreate.
				RecyclerView.Adapter adapter = Radio128584.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				if (AUDIO_POSITION_ACTION.equals(action)) {
					if (Radio128584.this.seekBar != null) {
						int position = intent.getIntExtra(AUDIO_POSITION_EXTRA, 0);
						Radio128584.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra(AUDIO_POSITION_EXTRA, 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else {
					if (AUDIO_TEXT_ACTION.equals(action)) {
						String text = intent.getStringExtra(AUDIO_TEXT_EXTRA);
						// An empty or missing text becomes the no-track text. A real text is
						// replaced by an empty string while the service is stopped and the title
						// is not already the no-track text. For example, "Song A" arriving after
						// stop leaves the title blank.
						if (text == null || text.length() == 0) {
							text = getString(R.string.no_track);
						}
						else {
							if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
									&& Radio128584.this.statusText != null
									&& !Radio128584.this.statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
						setTitleText(text);
					}
					else {
						// Only the error action shows its message in the title. A missing message
						// leaves the title unchanged.
						if (!AUDIO_RECEIVER_ACTION.equals(action) && AUDIO_ERROR_ACTION.equals(action)) {
							String error = intent.getStringExtra(AUDIO_ERROR_EXTRA);
							if (error != null) {
								setTitleText(error);
							}
						}
					}
				}
			}
		}
	}

	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * -1 means not yet known. onCreate fills it from AppUtils.getAppColor, and the share fallback
	 * passes it to AppUtils.getAppName.
	 */
	int themeIndex = -1;

	/**
	 * Together with permissionRequestType, this remembers a ringtone request across permission
	 * dialogs and the settings screen. This field holds the request type (1 to 3) and the other
	 * holds the row position. -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;

	private int permissionRequestType = -1;

	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * The initial value is replaced in applyToolbarColor, which onCreate calls with -1, and again
	 * when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;

	private int themedColor = -536870913;

	private int toolbarColor;

	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested keeps onStart and
	 * playTrack from binding a second time while a bind is still outstanding. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean showShareAction = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The blink phase: each tick of progressBlinker applies it to the time view's visibility and
	 * then flips it.
	 */
	private boolean titleVisible = false;

	/**
	 * The last text given to setTitleText, kept even while the view is missing. It is saved across
	 * recreation and compared against the no-track text by the receiver.
	 */
	private String statusText;

	/**
	 * Used to post dialog changes from info-task callbacks to the main thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;

	private TextView titleView;

	private TextView currentTimeView;

	private Playlist playlist;

	private boolean autoPlayPending;

	/**
	 * Null before the options menu exists and whenever the refresh entry was removed.
	 * showRefreshIcon then defers through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	private boolean startProgressWhenReady;

	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only when the
	 * playlist is expandable.
	 */
	private boolean refreshNeeded;

	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info lookup progress dialog 3 should run for. showTrackInfo, the cancel
	 * listener and onDestroy clear it.
	 */
	AudioItem pendingItem;

	TrackInfoTask infoTask;

	/**
	 * volatile, so a value written by a lookup callback on another thread is seen by isNewBadHtml
	 * on the main thread.
	 */
	volatile String lastBadHtml;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private AudioService audioService;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private AdHelper infoLoaderTask;

	/**
	 * A track index requested by the launch intent. -1 means none. onServiceConnected and
	 * refreshList consume it whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Adopts or seeds the service's playlist, then performs any pending auto-play. onStart and
	 * playTrack bind with it, and onStop unbinds.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder binder)
		{
			// The binder carries a reference to the service instance, so methods are called on it
			// directly instead of through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceplaylist = audioService.getPlaylist();
				// A service with no tracks is given this screen's playlist.
				// setStopAfterCurrent(false) means playback continues past the current track.
				if (serviceplaylist == null || serviceplaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setStopAfterCurrent(false);
				}
				else {
					// When the lists match, the service's instance replaces ours and is put into
					// the adapter, so both share one current index and player state.
					if (playlist.matches(serviceplaylist)) {
						playlist = serviceplaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceplaylist);
						}
					}
				}
				// Auto-play may start only when the service is stopped, or paused on a different
				// playlist. Playback already running, or paused on this list, is never taken over.
				boolean canautoplay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// Auto-play is one-shot. The request is cleared whether or not canautoplay allowed
				// it, and an explicit track index wins over starting at track 0.
				if (autoPlayTrack >= 0) {
					if (canautoplay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						if (canautoplay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last instance.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The current cache file is set before the radio cache file is loaded.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.requestLoad(RADIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			infoLoaderTask = null;
		}
	};

	// Toggles the elapsed time view while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the time view according to titleVisible, then flips it.
		// stopBlinking forces the view visible, whatever phase it is in.
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time once, then posts itself again 1000 ms later while the
	 * service is still playing. The loop ends by itself on pause or stop and is removed in onStop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (Radio128584.this.seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The time then shows 0:00, while the
					// seek bar is still handed the raw -1.
					if (position != -1) {
						Radio128584.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio128584.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						Radio128584.this.seekBar.postDelayed(Radio128584.this.progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						Radio128584.this.currentTimeView.postDelayed(Radio128584.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Repeat mode follows the current playlist, OFF without one.
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * The mode comes from the playlist, else the service, else SEQUENTIAL.
	 */
	Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getPlaybackMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * The view is looked up lazily and re-found after onStop or playTrack set titleView to null.
	 * statusText is stored even when the view cannot be found.
	 */
	private void setTitleText(final String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText(final String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * From API 23 writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite. Older releases always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Dismissing
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The second step of a ringtone request, after write-settings access. When storage access is
	 * already granted, the ringtone is set at once. Otherwise the type and position are stored,
	 * and onRequestPermissionsResult continues once the user answers.
	 */
	private void requestStoragePermission(final int type,
	                                      final int position)
	{
		permissionRequestCode = type;
		permissionRequestType = position;
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first. OK then
			// requests with the stored type as request code; Cancel or dismissal clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
					                          final int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio128584.this, // activity
							                                  new String[]{
									                                  Manifest.permission.WRITE_EXTERNAL_STORAGE }, // permissions
							                                  permissionRequestCode); // type
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
						default: {
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						}
						}
					}
				},
				                  new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, // activity
				                                  new String[]{
						                                  Manifest.permission.WRITE_EXTERNAL_STORAGE }, // permissions
				                                  type); // type
			}
		}
		else {
			// Maps the request type to a ringtone type: 1 → 1, 2 → 2 and 3 → 4. For example, an
			// alarm request (type 3) calls setAsRingtone(position, 4).
			switch (type) {
			case 1: {
				setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(position, RINGTONE_TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * The first step of a ringtone request when settings cannot be written. OK opens the system
	 * write-settings page for this package with request code 50, and onActivityResult continues
	 * from there.
	 */
	private void requestWriteSettings(final int type,
	                                  final int position)
	{
		permissionRequestCode = type;
		permissionRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog,
			                          final int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.GarvaZa"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					permissionRequestCode = -1;
					permissionRequestType = -1;
					break;
				}
				default: {
					permissionRequestCode = -1;
					permissionRequestType = -1;
					break;
				}
				}
			}
		},
		                  new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		});
	}

	/**
	 * The playlist is handed over through the manager's static shared slot, set before the service
	 * starts. The intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, Radio128584.this, Radio128584_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Radio128584_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean retval = false;
		switch (item.getItemId()) {
		// Only shows a toast; it never scrolls the list.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is stored first, so the refreshList that follows the manager's
			// EXPANDED reply scrolls back to the same row.
			saveListState();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			retval = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;
		}
		case R.id.share: {
			// Prefers the service's now-playing text when something is playing, adding the stream
			// address for streams. For example, "Song A" from a stream gives the listening_to text
			// for "Song A", a space, then the stream's data source. Otherwise the playlist's
			// current item is described. As a last resort the app name is used.
			String text = "";
			if (audioService != null && audioService.isPlayingMedia()) {
				String localtext = audioService.getNowPlayingText();
				if (localtext != null && localtext.length() > 0 && !localtext.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, localtext);
				}
				AudioItem playing = audioService.getCurrentMedia();
				if (playing != null && playing.isStream()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + playing.dataSource;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
					text = listeningToText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			retval = true;
			break;
		}
		// retval stays false for both shuffle entries, so super.onOptionsItemSelected also runs
		// for them.
		case R.id.shuffle_mode_off: {
			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent stopintent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopintent);
			}
			retval = true;
			break;
		}
		default: {
			break;
		}
		}
		if (retval == true) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Applies the mode to the service and to the playlist. It also stores the mode's name with
	 * commit, which writes synchronously. The toast appears only for a non-empty text, which only
	 * the repeat indicator button passes.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
	                           final String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist; these may be the same instance
	 * after onServiceConnected adopted it. The mode is then stored under PREF_PLAYLIST_MODE.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode mode,
	                             final String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceplaylist = null;
		if (audioService != null) {
			serviceplaylist = audioService.getPlaylist();
		}
		if (serviceplaylist != null) {
			serviceplaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Checks run in order, and the first failure shows its own toast: storage mounted, playlist
	 * present, valid index, not a live stream, and telephony present, which is required only for
	 * the ringtone type. Notification and alarm sounds skip the telephony check. On success the
	 * item, its folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(final int position,
	                           final int type)
	{
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			else {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				else {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else {
						if (hasTelephony()
								|| type != RINGTONE_TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(RINGTONE_SERVICE_EXTRA_AUDIO_ITEM, item);
							intent.putExtra(RINGTONE_SERVICE_EXTRA_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(RINGTONE_SERVICE_EXTRA_RINGTONE_TYPE, type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults)
	{
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE: {
			// An empty grantResults, as on an interrupted request, counts as a denial. The pending
			// fields are cleared below in every case.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestType, RINGTONE_TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestType, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestType, RINGTONE_TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * The result code is ignored; write access is checked again directly. Once granted, the stored
	 * request moves on to the storage-permission step. Otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode,
	                             final int result,
	                             final Intent date)
	{
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					requestStoragePermission(permissionRequestCode, permissionRequestType);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, result, date);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as having
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only when the caller reports playing
	 * and the service is on this playlist.
	 */
	private void updatePlayPauseButtons(final boolean isplaying)
	{
		boolean playing = false;
		if (isplaying && isPlayingThisPlaylist()) {
			playing = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isStorageMounted()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RINGTONE_TYPE_*
	 * constants.
	 */
	private String ringtoneTypeName(final int which)
	{
		int resid;
		switch (which) {
		case RINGTONE_TYPE_RINGTONE: {
			resid = R.string.ringtone;
			break;
		}
		case RINGTONE_TYPE_NOTIFICATION: {
			resid = R.string.notification_sound;
			break;
		}
		case RINGTONE_TYPE_ALARM: {
			resid = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + which);
		}
		}
		return getString(resid);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * handles both. A maxage of 0 is passed while track info is shown.
	 */
	private void loadPlaylist(final long maxage)
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, Radio128584.this, Radio128584_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxage);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(), Radio128584_PlaylistManager.class);
		// The shared slot is seeded with a playlist carrying folder, type, modes and id but no
		// tracks. The manager receives the four resource array ids in the intent and saves the
		// result after expanding.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio128584.this);
		builder.folder = AUDIO_PLAYLIST_FOLDER_RES_ID;
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Radio128584_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Radio128584_track_files);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Radio128584_track_titles);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio128584_track_descriptions);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio128584_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshIcon();
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the data
	 * source for streams. For example, title "Song", artist "Band", year "1999" and no album give
	 * "Song (Band, 1999)". With no title only the data source is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String listeningToText(final AudioItem item)
	{
		String listeningtext = "";
		if (item != null) {
			String track = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (track != null && track.length() > 0) {
				boolean hasalbum = false;
				boolean hasartist = false;
				boolean hasyear = false;
				if (album != null && album.length() > 0) {
					hasalbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasartist = true;
				}
				if (year != null && year.length() > 0) {
					hasyear = true;
				}
				if (hasalbum || hasartist || hasyear) {
					track += " (";
					if (hasalbum) {
						track += album;
						if (hasartist) {
							track += ", " + artist;
						}
						if (hasyear) {
							track += ", " + year;
						}
					}
					else {
						if (hasartist) {
							track += artist;
							if (hasyear) {
								track += ", " + year;
							}
						}
						else {
							if (hasyear) {
								track += year;
							}
						}
					}
					track += ")";
				}
				if (item.isStream()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.dataSource;
				}
				listeningtext += track;
			}
			else {
				String uri = item.dataSource;
				if (uri != null && uri.length() > 0) {
					listeningtext += item.dataSource;
				}
			}
		}
		return getString(R.string.listening_to, listeningtext);
	}

	/**
	 * Runs only while the service is on this playlist. The title is written only when titleView is
	 * null, as after playTrack or onStop. Pending progressUpdater posts are removed before a new
	 * one is posted, so a single one-second loop runs.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlayingMedia()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timestring;
				if (position != -1) {
					timestring = TimeFormatter.format(position);
				}
				else {
					timestring = "0:00";
				}
				setTimeText(timestring);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Needs currentTimeView. Without it the blinker keeps running.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * False for a null or empty name or a missing cache service. Otherwise the cache service
	 * resolves the name to a path, which is checked on disk.
	 */
	private boolean isCachedFilePresent(final String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track when the playlists match.
	private void syncServicePlaylist(final Playlist newplaylist)
	{
		if (audioService != null && newplaylist != null) {
			Playlist serviceplaylist = audioService.getPlaylist();
			if (serviceplaylist != null) {
				Playlist.getDefaultShuffleMode();
				// Passing the service's own instance skips the index transfer; only the player
				// state is copied.
				if (serviceplaylist != newplaylist) {
					// A playlist that does not match the service's is not installed at all. The
					// service keeps its own list.
					if (!serviceplaylist.matches(newplaylist)) {
						return;
					}
					// When the service's index does not point at the media it is actually playing,
					// the track is looked up in the new list by item, then by data source. For
					// example, media found at row 4 of the new list makes 4 the index.
					int index = serviceplaylist.getCurrentTrackIndex();
					if (index == -1 || !AudioItem.areSame(serviceplaylist.getItem(index), audioService.getCurrentMedia())) {
						AudioItem current = audioService.getCurrentMedia();
						if (current != null) {
							index = newplaylist.indexOf(current);
							if (index == -1) {
								index = newplaylist.indexOfDataSource(current.dataSource);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 (not found, or no current media) leaves the new list's own
					// current index unchanged.
					if (newplaylist.isValidIndex(index)) {
						newplaylist.setCurrentTrackIndex(index);
					}
				}
				newplaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newplaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is stored. -1 (no row fully visible) becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						// playerState.name() needs a non-null player state on the playlist.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It restores the saved
	 * scroll row, then consumes any pending auto-play under the same rules as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Radio128584.this, Radio128584.this,
				                                            this, playlist, R.layout.audio_list_row_radio128584));
			}
			else {
				PlaylistAdapter padapter = (PlaylistAdapter) adapter;
				if (padapter != null) {
					padapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean fromplaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !fromplaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						boolean fromplaylist = playlist.matches(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !fromplaylist)) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	private void playTrack(final int position)
	{
		if (playlist != null) {
			// The index is set before the item is read, so the service's playlist already points
			// at the tapped row.
			playlist.setCurrentTrackIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setStopAfterCurrent(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra(Radio128584.AUDIO_SERVICE_EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing the view makes the next updateNowPlaying write the service's now-playing
			// text into the title.
			titleView = null;
			if (serviceBound) {
				updateNowPlaying();
			}
			else {
				// When the service is not bound yet, binding with the play intent lets
				// onServiceConnected refresh the views once it connects.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			return prefs;
		}
		else {
			return null;
		}
	}

	/**
	 * Before the options menu exists the request is remembered in startProgressWhenReady.
	 * onCreateOptionsMenu then replays it.
	 */
	private void showRefreshIcon()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIcon()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean showingtrackinfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio128584_activity_title);
		// The radio controls layout is inflated into the music_controls stub. setInflatedId(NO_ID)
		// keeps the inflated view's own id, so findViewById still finds R.id.music_controls in
		// onToolbarSwatchReady.
		ViewStub controlsstub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsstub != null) {
			controlsstub.setLayoutResource(R.layout.radio_controls);
			controlsstub.setInflatedId(View.NO_ID);
			View controlsview = controlsstub.inflate();
			if (controlsview == null) {
				controlsstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// recyclerView is dereferenced here with no null check. The receivers, playTrack and the
		// context-menu handlers rely on it being set.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppUtils.getAppColor(this);
		}
		if (savedInstanceState != null) {
			showingtrackinfo = savedInstanceState.getBoolean(STATE_TAG_SHOWING_TRACK_INFO);
			showingTrackInfo = showingtrackinfo;
			lastBadHtml = savedInstanceState.getString(STATE_TAG_LAST_BAD_HTML);
			// A restored pendingItem means an info lookup was running. It counts as showing track
			// info, which makes the load below ignore the age limit.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TAG_PLAYING_TRACK);
			if (pendingItem != null) {
				showingtrackinfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TAG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TAG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TAG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TAG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TAG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TAG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TAG_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_TAG_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_TAG_SHOW_ACTION_SPINNER);
			refreshNeeded = savedInstanceState.getBoolean(STATE_TAG_ACTION_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_TAG_EXPANDABLE);
		}
		final Intent intent = getIntent();
		boolean fromnotification = false;
		if (intent != null) {
			// Auto-play comes from the intent only on a fresh start, never on recreation.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromnotification = intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		if (savedInstanceState == null && !fromnotification) {
			autoPlayPending = true;
		}
		// While the manager is already loading or expanding, no new request is sent; the running
		// one answers through the receiver. Only refreshNeeded is updated, and the spinner is
		// restored if an expand is running.
		if (!Radio128584_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			                                           R.array.Radio128584_track_types,
			                                           R.array.Radio128584_track_files);
			// Expandable lists are loaded from the saved file with the 24-hour limit. Other lists
			// are built directly from the four resource arrays and drawn at once.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxage = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
				if (showingTrackInfo || showingtrackinfo) {
					maxage = 0L;
				}
				loadPlaylist(maxage);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio128584.this);
				builder.folder = AUDIO_PLAYLIST_FOLDER_RES_ID;
				Playlist.PlaylistBuilder resourcebuilder = builder.setTracksFromArray(this, R.array.Radio128584_track_files,
				                                                                                 R.array.Radio128584_track_titles,
				                                                                                 R.array.Radio128584_track_descriptions,
				                                                                                 R.array.Radio128584_track_types);
				resourcebuilder.type = Playlist.Type.AUTOMATIC;
				resourcebuilder.shuffleMode = getPlaybackMode();
				resourcebuilder.repeatMode = getRepeatMode();
				resourcebuilder.id = getClass().getName();
				playlist = resourcebuilder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				                                           R.array.Radio128584_track_types,
				                                           R.array.Radio128584_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio128584_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentadlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentadlayout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the colour from the toolbar theme instead of a given value.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentadlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentadlayout);
	}

	/**
	 * With -1 the content colour comes from the toolbar theme when that theme attribute resolves.
	 * Otherwise the given colour is used. themedColor is derived here, but the views are tinted
	 * with activeColor.
	 */
	private void applyToolbarColor(final int color)
	{
		if (color == -1) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, theme));
			}
		}
		else {
			activeColor = color;
		}
		themedColor = activeColor;
		int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, theme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A source colour of -1 leaves the controls background as it is. The tint is applied in either
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(final int sourceColor, final int tintColor)
	{
		if (sourceColor != -1) {
			toolbarColor = sourceColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play installs this playlist on the service and plays its current index. Index 0
				// is used only when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent playintent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentTrackIndex();
					}
					playintent.putExtra(Radio128584.AUDIO_SERVICE_EXTRA_TRACK_INDEX, index);
					playintent.putExtra(Radio128584.AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(playintent);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent pauseintent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(pauseintent);
					}
				}
				else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent stopintent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService(stopintent);
						}
					}
					else {
						if (id == R.id.prev) {
							// When the service is on this playlist, previous and next go to the
							// service. Otherwise they only move the playlist's selection and
							// redraw the list, starting nothing.
							if (isPlayingThisPlaylist()) {
								Intent previntent = new Intent(audioService.getActionPrevious(), null, Radio128584.this, audioService.getClass());
								startService(previntent);
							}
							else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
								else {
									Toast.makeText(Radio128584.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else {
							if (id == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent nextintent = new Intent(audioService.getActionNext(), null, Radio128584.this, audioService.getClass());
									startService(nextintent);
								}
								else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
									else {
										Toast.makeText(Radio128584.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else {
								// Toggles between SEQUENTIAL and SHUFFLE based on the current mode
								// and shows a toast naming the new state.
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode mode = getPlaybackMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else {
										setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else {
									if (id == R.id.indicator_repeat) {
										// getRepeatMode returns the current playlist's mode, so this
										// switch moves on to the next one.
										Playlist.RepeatMode mode = getRepeatMode();
										switch (mode) {
										case OFF: {
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										}
										case ONE_TRACK: {
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										}
										case ALL_TRACKS: {
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										}
										default: {
											break;
										}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back. With the
	 * field values as initialised, only the track-info and share entries are added.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
	                                          final int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Item id -1 carries no row, so such entries go to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case MENU_GROUP_INFO: {
			if (playlist != null) {
				AudioItem songitem = playlist.getItem(position);
				if (songitem != null) {
					// The item is stored before dialog 3 is shown, because onPrepareDialog(3)
					// reads it to start the lookup.
					pendingItem = songitem;
					showDialog(3);
				}
			}
			break;
		}
		case MENU_GROUP_RINGTONE: {
			if (ringtoneAllowed) {
				// When settings cannot be written, the flow goes through the settings screen
				// first. Storage permission follows, then setAsRingtone.
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
				}
				else {
					requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
				}
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
				}
				else {
					requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}
			break;
		}
		case MENU_GROUP_ALARM: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
				}
				else {
					requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
				}
			}
			break;
		}
		case MENU_GROUP_SHARE: {
			if (shareAllowed) {
				Intent shareintent = null;
				if (playlist != null) {
					AudioItem songitem = playlist.getItem(position);
					if (songitem != null) {
						String text = listeningToText(songitem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
						}
						shareintent = new Intent(Intent.ACTION_SEND);
						shareintent.setType("text/plain");
						shareintent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareintent != null) {
					startActivity(shareintent);
				}
			}
			break;
		}
		case MENU_GROUP_CACHE_AND_PLAY: {
			if (playlist != null) {
				AudioItem songitem = playlist.getItem(position);
				if (songitem != null && songitem.isFile() && !songitem.trackType.isStream()) {
					// The play intent is wrapped in a PendingIntent that the cache service fires
					// after the download. The playlist load intent is wrapped in a second
					// PendingIntent, and each takes its own RequestCodes.next() code.
					int requestbase = RequestCodes.next();
					Playlist newplaylist = playlist;
					String audioTitle = songitem.title;
					Intent addtoqueueintent = new Intent(AUDIO_PLAY_ACTION, null, Radio128584.this, AudioService.class);
					addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, position);
					addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					if (newplaylist != null) {
						addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_ID, newplaylist.id);
					}
					addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX, Radio128584_PlaylistManager.getActionPrefix());
					if (audioTitle != null && !audioTitle.isEmpty()) {
						addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_TITLE, audioTitle);
					}
					Intent loadintent = Radio128584_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					addtoqueueintent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_LOAD_INTENT,
					                          PendingIntent.getService(Radio128584.this, RequestCodes.next(), loadintent, 0));
					PendingIntent pendingindent = PendingIntent.getService(Radio128584.this, requestbase, addtoqueueintent, 0);
					if (pendingindent != null) {
						if (audioCacheService != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent carries the same PendingIntent with autoplay set.
							audioCacheService.download(songitem.dataSource, false, true, pendingindent);
						}
						else {
							Intent startintent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
							startintent.putExtra(CACHE_SERVICE_EXTRA_FROM_URI, songitem.dataSource);
							startintent.putExtra(CACHE_SERVICE_EXTRA_AUTOPLAY, true);
							startintent.putExtra(CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT, pendingindent);
							startService(startintent);
						}
						analyticsEvent();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case MENU_GROUP_CACHE: {
			if (playlist != null) {
				AudioItem songitem = playlist.getItem(position);
				if (songitem != null && songitem.isFile() && !songitem.trackType.isStream()) {
					if (audioCacheService == null) {
						Intent startintent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
						startintent.putExtra(CACHE_SERVICE_EXTRA_FROM_URI, songitem.dataSource);
						startintent.putExtra(CACHE_SERVICE_EXTRA_AUTOPLAY, false);
						startService(startintent);
					}
					else {
						audioCacheService.preload(songitem.dataSource);
					}
				}
			}
			break;
		}
		case MENU_GROUP_CANCEL_CACHE: {
			if (playlist != null && audioCacheService != null) {
				AudioItem songitem = playlist.getItem(position);
				if (songitem != null) {
					audioCacheService.cancelDownload(songitem.dataSource);
				}
			}
			break;
		}
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_NOW: {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		case MENU_GROUP_PAUSE: {
			// Pause and stop act only when the service is on this playlist and the row is its
			// current track. Other rows do nothing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setStopAfterCurrent(false);
				Intent pauseintent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(pauseintent);
			}
			break;
		}
		case MENU_GROUP_STOP: {
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setStopAfterCurrent(false);
				Intent stopintent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopintent);
			}
			break;
		}
		case MENU_GROUP_FORGET: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track the player is reset as well. In both cases the cache
				// record's size is set to 0, and the list is redrawn only when something was done.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setStopAfterCurrent(false);
					audioService.resetPlayer();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getDataSource(position), 0);
					}
					changed = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getDataSource(position), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case MENU_GROUP_UNCACHE: {
			if (playlist != null) {
				AudioItem songitem = playlist.getItem(position);
				if (songitem != null) {
					if (audioCacheService == null) {
						Intent deleteintent = new Intent(AUDIO_CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
						deleteintent.putExtra(CACHE_SERVICE_EXTRA_FROM_URI, songitem.dataSource);
						startService(deleteintent);
					}
					else {
						audioCacheService.deleteCachedFile(songitem.dataSource);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(STATE_TAG_PLAYING_TRACK, pendingItem);
		}
		outState.putString(STATE_TAG_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_TAG_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise the last
		// stored offset is kept in the field.
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(STATE_TAG_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TAG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TAG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TAG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_TAG_SHOW_ACTION_SPINNER, startProgressWhenReady);
		outState.putBoolean(STATE_TAG_ACTION_NEEDED, refreshNeeded);
		outState.putBoolean(STATE_TAG_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_TAG_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change under way. onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. A manager status of EXPANDED
		// triggers a fresh expand, and SAVED reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio128584_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(final int id,
	                               final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView text;
		// Dialog 2 is filled from the trackInfo fields. Each optional field hides its heading,
		// line and text when empty.
		if (id == 2) {
			if (showingTrackInfo && this.trackInfoView != null) {
				final View artistheading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistline = trackInfoView.findViewById(R.id.artist_line);
				View albumheading = trackInfoView.findViewById(R.id.album_heading);
				final View albumline = trackInfoView.findViewById(R.id.album_line);
				View yearheading = trackInfoView.findViewById(R.id.year_heading);
				final View yearline = trackInfoView.findViewById(R.id.year_line);
				View shoutheading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutline = trackInfoView.findViewById(R.id.shoutcast_line);
				View descriptionheading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionline = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistheading != null) {
						artistheading.setVisibility(View.VISIBLE);
					}
					if (artistline != null) {
						artistline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistheading != null) {
						artistheading.setVisibility(View.GONE);
					}
					if (artistline != null) {
						artistline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumheading != null) {
						albumheading.setVisibility(View.VISIBLE);
					}
					if (albumline != null) {
						albumline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumheading != null) {
						albumheading.setVisibility(View.GONE);
					}
					if (albumline != null) {
						albumline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearheading != null) {
						yearheading.setVisibility(View.VISIBLE);
					}
					if (yearline != null) {
						yearline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearheading != null) {
						yearheading.setVisibility(View.GONE);
					}
					if (yearline != null) {
						yearline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutheading != null) {
						shoutheading.setVisibility(View.VISIBLE);
					}
					if (shoutline != null) {
						shoutline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutheading != null) {
						shoutheading.setVisibility(View.GONE);
					}
					if (shoutline != null) {
						shoutline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionheading != null) {
						descriptionheading.setVisibility(View.VISIBLE);
					}
					if (descriptionline != null) {
						descriptionline.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the dialog is laid out; scrollTo
							// on an unmeasured view would have no effect.
							scrollview.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionheading != null) {
						descriptionheading.setVisibility(View.GONE);
					}
					if (descriptionline != null) {
						descriptionline.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Streams are queried with StreamInfoTask2 unless their data source equals
				// lastBadHtml. In that case empty info is shown at once. A stream whose last
				// lookup returned null is therefore not fetched again until a different stream is
				// looked up.
				if (item.trackType.isStream()) {
					if (isNewBadHtml(item.dataSource)) {
						this.pendingItem = item;
						StreamInfoTask2.Action listener = new StreamInfoTask2.Action() {
							@Override
							public void onSuccess(final TrackInfo2 info)
							{
								if (info == null) {
									lastBadHtml = item.dataSource;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError()
							{
								onSuccess(null);
							}
						};
						StreamInfoTask2 streamtask = new StreamInfoTask2(listener);
						infoTask = streamtask;
						streamtask.execute(new String[] { item.dataSource });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				StreamInfoTask.Action listener = new StreamInfoTask.Action() {
					@Override
					public void onSuccess(final TrackInfo2 info)
					{
						showTrackInfo(item, info);
					}

					@Override
					public void onError()
					{
						onSuccess(null);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assettask = new AssetInfoTask(listener);
					infoTask = assettask;
					try {
						String uri = item.dataSource;
						String folder = playlist != null ? playlist.folder : AUDIO_PLAYLIST_FOLDER_RES_ID;
						// Asset paths are the folder joined to the data source. For example,
						// folder "Radio128584/radio_playlist_26" and "a.mp3" give
						// "Radio128584/radio_playlist_26/a.mp3". An empty or null folder leaves
						// the data source alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assettask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remotetask = new StreamInfoTask(listener);
				infoTask = remotetask;
				remotetask.execute(new String[] { item.dataSource });
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog removes
			// itself on the next main-loop turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(Radio128584.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// Both OK and cancel clear showingTrackInfo, so later recreation does not treat the
			// dialog as open.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog,
				                          final int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			ProgressDialog progress = new ProgressDialog(Radio128584.this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the running lookup and drops the
					// pending item. Removing the dialog makes the next showDialog(3) build a fresh
					// one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only for expandable playlists. Keeping the item lets
		// showRefreshIcon swap in the progress view, and a spinner requested earlier is started
		// here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binding is skipped while connected or while a bind is outstanding. Each receiver is
		// registered only when its field is null, which onStop restores after unregistering.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent servicestartintent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
			servicestartintent.putExtra(Radio128584.AUDIO_SERVICE_EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(servicestartintent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audiointentfilter = new IntentFilter(Radio128584.AUDIO_STATE_ACTION);
			audiointentfilter.addAction(Radio128584.AUDIO_TEXT_ACTION);
			audiointentfilter.addAction(Radio128584.AUDIO_POSITION_ACTION);
			audiointentfilter.addAction(Radio128584.AUDIO_RECEIVER_ACTION);
			audiointentfilter.addAction(Radio128584.AUDIO_ERROR_ACTION);
			audiointentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audiointentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneintentfilter = new IntentFilter(RINGTONE_RECEIVER_ACTION);
			ringtoneintentfilter.addAction(RINGTONE_ERROR_ACTION);
			ringtoneintentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneintentfilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistintentfilter = new IntentFilter(PLAYLIST_MANAGER_LOADED_ACTION);
			playlistintentfilter.addAction(PLAYLIST_MANAGER_NOT_LOADED_ACTION);
			playlistintentfilter.addAction(PLAYLIST_MANAGER_SAVED_ACTION);
			playlistintentfilter.addAction(PLAYLIST_MANAGER_EXPANDED_ACTION);
			playlistintentfilter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
			playlistintentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistintentfilter);
			}
		}
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio128584_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped, so they are looked up again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its callback does not post dialog changes after
		// destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void fillTrackInfo(final AudioItem item,
	                           final TrackInfo2 info)
	{
		String message;
		// Empty info is recognised by identity with TrackInfo2.empty(). With real info the title
		// becomes the item title, two line separators, then the song title, and the stream section
		// lists status, listeners, peaks, maximum and bitrate, one per line. Artist, album and
		// year are cleared, so dialog 2 hides those rows.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			message = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			message = "";
		}
		trackInfoShoutcast = message;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item,
	                   final TrackInfo2 info)
	{
		// The task and pending item are cleared at once. The dialog switch is posted to the
		// handler so a lookup callback never changes dialogs off the main thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.dataSource);
				}
			});
		}
	}

	/**
	 * The progress gives way to the track info: no lookup is left to cancel and no item waits for
	 * its info.
	 */
	void hideViewsWhileShowingTrackInfo()
	{
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The trackInfo fields just assigned fill the dialog's views in onPrepareDialog, shown from the
	 * top.
	 */
	void fillTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is made anew, so its views show the trackInfo fields as now set.
	 */
	void showViewsWhileShowingTrackInfo()
	{
		removeDialog(2);
	}

	private boolean isNewBadHtml(final String html)
	{
		// False for null. Otherwise true unless the data source equals the one recorded as
		// returning no info.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio128584_activity_title);
	}

	/**
	 * Lower-cases ACTIVITY_TYPE and appends "_event", so "Radio" gives "radio_event".
	 */
	private static String analyticsEvent()
	{
		return ((ACTIVITY_TYPE.toLowerCase()) + "_event");
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared static checker for the "material" theme.
		return parentChecker.isReachable(this, THEME);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
