/*
 * Runs a screen that lists a fixed set of radio tracks, hands that list to a bound AudioService
 * for playback, and keeps the controls, seek bar, time and title in step with the service. On
 * creation the list is either built at once from resource arrays or, when those arrays need
 * expanding, requested from Radio113623_PlaylistManager, whose load, expand and error broadcasts
 * come back through PlaylistManagerReceiver and replace the shared playlist field. onStart binds
 * the audio service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so broadcasts reach the activity only between those two calls. AudioServiceReceiver and
 * the progressUpdater runnable drive the playback UI, but only while the service holds a playlist
 * equal to this one. The context and options menus turn user choices into service intents, cache
 * requests, track-info dialogs and a ringtone flow that keeps its pending action and track index
 * in two fields across permission and settings round trips.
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
import android.media.RingtoneManager;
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

public class Radio113623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;

	/**
	 * One static checker is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" key.
	 */
	private static ParentActivityChecker parentResolver = new ParentActivityChecker();

	/*****************
	 * Inner receivers
	 *****************/

	// Handles broadcasts from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.GarvaZa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles broadcasts from Radio113623_PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the manager's action. LOADED and EXPANDED both replace the playlist field
		 * with the manager's current copy. NOT_LOADED falls back to a full expansion. ERROR stops
		 * the spinner when the status is ERROR_EXPANDING. SAVED needs no work.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it isn't playing a different one
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)) {
					// updateService stays true only when the service exists and holds either no
					// playlist or one equal to ours. That way, loading never overwrites a
					// different list that the service is already playing.
					updateService = false;
				}
				// The loaded copy gets the current repeat mode and the shuffle mode from
				// getPlaylistMode. This overrides whatever modes were saved with it.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();

				// Get a copy of the loaded playlist
				Playlist updatedPlaylist = Radio113623_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, nothing is replaced, and for LOADED
				// the UI is not refreshed either.
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					// Sync the loaded playlist with what's in the audio service
					applyPlaylistToService(playlist);

					// Update the adapter
					refreshAdapter();

					// Save the playlist in this form
					savePlaylist();

					// Update the audio service with the new playlist
					if (updateService) {
						// audioService cannot be null here, because updateService is cleared at
						// the top whenever audioService was null.
						Radio113623.this.audioService.setPlaylist(playlist);
						Radio113623.this.audioService.playerType = 3;
					}

					// Once the UI is updated, blinking restarts if the service is paused on this
					// playlist, so the paused time text flashes again after a reload.
					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We just need to expand the playlist
				expandPlaylist();
			} else if ("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to the service if it isn't playing a different one
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)) {
					// Same service check as the LOADED branch, so an expansion does not replace a
					// different list the service is already playing.
					updateService = false;
				}
				// As above, the modes are captured before the field is reassigned; unlike LOADED,
				// this branch does not save, since expandPlaylist already asks the manager to save
				// after expanding.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();

				// Get a copy of the current playlist
				Playlist updatedPlaylist = Radio113623_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					// Sync the expanded playlist with what's in the audio service
					applyPlaylistToService(playlist);

					// Update the adapter
					refreshAdapter();

					// Update the audio service with the new playlist
					if (updateService) {
						// Only reached with a non-null service, for the same reason as in the
						// LOADED branch.
						Radio113623.this.audioService.setPlaylist(playlist);
						Radio113623.this.audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when getCurrentPlaylist returned null, so a finished
				// expansion never leaves it running.
				stopRefreshSpinner();
			} else if (!"com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.GarvaZa.Radio113623.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action gets here, because the SAVED test is already excluded by
				// the equality with ERROR. A missing status extra is ignored.
				String status = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING has an effect, clearing the spinner that expandPlaylist
					// started; every other status is ignored.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Handles broadcasts from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing a playlist equal to this one,
		 * so playback started from another list does not touch this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
				int playerType = intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
				// A missing state extra gives a null name, and valueOf then throws
				// NullPointerException; an unknown name throws IllegalArgumentException.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					// Preparing shows the service's now-playing text and the pause button, stops
					// the blink and forces the time visible (a blink tick may have hidden it),
					// then resets the position to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
					case Stopped: {
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// After a stop, the title is blanked unless it already shows the no-track
						// string, so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing: {
						// updatePlaybackUi also reschedules progressUpdater, which keeps the time
						// and seek bar moving while playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
					// Paused leaves the time text blinking through blinkTimer until a Preparing,
					// Playing or Stopped broadcast stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;
					default:
						break;
				}
				// After any state change every row is rebound, so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent. The text is updated in both
				// branches; the seek bar is updated only if it has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track string. Non-empty text is replaced by
				// an empty title when the service is stopped and the title isn't already the
				// no-track string, so a stopped player shows no stale track name.
				String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a broadcast without a message leaves
				// the title unchanged.
				String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*****************
	 * Inner classes
	 *****************/

	// Runs a full syncing operation on the cache service
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		/**
		 * The task reads everything through this field, so it must be set before execute;
		 * doInBackground dereferences it without a null check.
		 */
		Radio113623 activity;

		/**
		 * Walks every playlist item on a background thread and reconciles each cache entry with
		 * the file on disk and, when the service is playing this list, with the live play state.
		 * It returns TRUE if any entry changed, and it checks cancellation before each item.
		 */
		@Override
		protected final Object doInBackground(Object[] arguments) {
			// Boxed so it can travel as the Object result and be cast back in onPostExecute.
			Boolean requiresRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Every file-exists test below is ANDed with this flag. With it false, an entry
				// marked cached is unmarked and a DOWNLOADED entry is reset to NONE, whatever is
				// on disk.
				boolean wifiConnected = NetworkUtils.isNetworkAvailable();
				boolean autoDownload = NetworkUtils.isDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// media, so isSameItem compares against it instead of a foreign track.
					AudioItem nowPlaying = isPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
					int numTracks = activity.playlist.getCount();

					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String audioItemUri = audioItem.dataSource;
						boolean isNowPlaying = audioItem.isSameItem(nowPlaying);
						boolean existsInCache = activity.audioCacheService.hasItem(audioItemUri);

						// Items unknown to the cache service skip all entry checks but can still
						// receive a play state below.
						if (existsInCache) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
							if (cacheItem.cached) {
								// Clear the downloaded mark if the cached file can't be used
								if (!(wifiConnected && activity.isFileCached(cacheItem.fileName))) {
									activity.audioCacheService.setItemCached(audioItemUri, false);
									requiresRefresh = true;
								}
							} else {
								// Mark a downloaded file again if it is still there, else reset its state to 'None'
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = wifiConnected && activity.isFileCached(cacheItem.fileName);

									if (fileExists) {
										activity.audioCacheService.setItemCached(audioItemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
									}
									requiresRefresh = true;
								}
							}

							CacheItem.CacheState item = cacheItem.state;
							// QUEUED entries are preloaded only when auto-download is on and the
							// item is a file that is not a stream.
							if (autoDownload && item == CacheItem.CacheState.QUEUED) {
								if (audioItem.isFile() && !audioItem.trackType.isStream()) {
									activity.audioCacheService.preload(audioItem.dataSource);
								}
							} else if (item == CacheItem.CacheState.PLAYING || item == CacheItem.CacheState.STREAMING) {
								if (!isPlaylist || !isNowPlaying) {
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
									requiresRefresh = true;
								}
							}
						}

						// This runs after the reset above, so the current track ends with its live
						// state. For example, a streaming current track already marked STREAMING
						// is not reset, and is then written as STREAMING again with
						// requiresRefresh set. A stopped current track keeps whatever state was
						// set above.
						if (isPlaylist) {
							if (isNowPlaying) {
								// This is the now-playing track, so set its play state in the cache
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
									}
									requiresRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
									requiresRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and no play states
					// are changed.
					int numTracks = activity.playlist.getCount();

					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uuid = audioItem.dataSource;
						boolean existsInCache = activity.audioCacheService.hasItem(uuid);

						if (existsInCache) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uuid);
							if (cacheItem.cached) {
								// Clear the downloaded mark if the cached file can't be used
								if (!(wifiConnected && activity.isFileCached(cacheItem.fileName))) {
									activity.audioCacheService.setItemCached(uuid, false);
									requiresRefresh = true;
								}
							} else {
								// Mark a downloaded file again if it is still there, else reset its state to 'None'
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = wifiConnected && activity.isFileCached(cacheItem.fileName);

									if (fileExists) {
										activity.audioCacheService.setItemCached(uuid, true);
									} else {
										activity.audioCacheService.setItemStatus(uuid, CacheItem.CacheState.NONE);
									}
									requiresRefresh = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return requiresRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. The list is redrawn only if the task was not cancelled and at
		 * least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object requiresRefresh) {
			if (!isCancelled()) {
				if ((Boolean)requiresRefresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/***************
	 * Data members
	 ***************/

	private String statusText;
	/**
	 * Each receiver reference is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters and clears it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; binding is
	 * asynchronous, which is why every use checks for null.
	 */
	private AudioService audioService;
	/**
	 * Filled when the cache service connects; CacheSyncTask and the cache context-menu actions
	 * read it, and several actions fall back to startService when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop, so no sync runs against a stopped activity.
	 */
	private Radio113623.CacheSyncTask cacheTask;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved and restored with the bundle and reapplied after
	 * the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings are shown by dialog 2, where a null or empty value hides its row. All
	 * of them are saved to the bundle and restored in onCreate, so the dialog's content survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before dialog 3 is shown, cleared when a
	 * lookup ends or is cancelled, and saved as the "GettingTrackInfo" parcelable.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a stream's data source in isNewHtml; saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether
	 * onStop saves and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared after the first
	 * autoplay attempt.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the inflated menu keeps its refresh item; the spinner methods act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
	 * spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be up; cleared by its OK button or cancel, and saved across
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet filled; onCreate sets it once from AppUtils.getAppColor, and share text
	 * passes it to AppUtils.getAppName.
	 */
	int sourceId = -1;
	private Playlist playlist;
	/**
	 * Pending ringtone action (1 ringtone, 2 notification, 3 alarm, matching the context-menu
	 * groups) and its track index; -1 in either means nothing is pending. Both are reset once the
	 * action runs or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colour values, replaced by applyThemeColors from onCreate and onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last non-(-1) swatch colour from the toolbar callback, also painted behind the music
	 * controls.
	 */
	private int swatchColor;
	/**
	 * bindPending keeps onStart from issuing a second bindService while one is outstanding; onStop
	 * clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries of the row context menu and their
	 * handlers.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareInMenu = true;

	/**
	 * Flipped on every blink tick, so successive ticks alternate between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; dialog removal and display are
	 * deferred through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display captured at creation; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra, read only on first creation; -1 means none. It
	 * is consumed by the first autoplay attempt.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder is expected to be a ServiceBinder, and the service is obtained from the
			// reference it holds.
			ServiceBinder mServiceBinder = (ServiceBinder)iBinder;
			audioService = (AudioService)mServiceBinder.serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first so the controls match a service that may already be
			// playing this list.
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Reconciles the two lists. An empty or missing service list is replaced by ours. An
			// equal one is adopted, so the activity, adapter and service share one instance and
			// its current index. A different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					// Service doesn't have a playlist or it's empty, so give it the current list
					audioService.setPlaylist(Radio113623.this.playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				} else {
					if (playlist.isEqual(servicePlaylist)) {
						// Get a reference to the current playlist in the audio service and apply its state
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);

						PlaylistAdapter adapter = (PlaylistAdapter)Radio113623.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay is allowed only when the service is stopped, or paused on some other
				// playlist. If it is playing anything, or paused on this list, nothing starts, but
				// the flags below are still cleared.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					// Both flags are cleared whether or not a track started, so autoplay is tried
					// at most once per launch.
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Sets the cache file name first, then asks the service to load this screen's own
			// cache data file.
			ServiceBinder mServiceBinder = (ServiceBinder)iBinder;

			audioCacheService = (AudioCacheService)mServiceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio113623_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The ad helper reference is dropped with the cache connection.
			cacheRef = null;
		}
	};

	private AdHelper cacheRef;
	/**
	 * Each tick toggles the current-time text between visible and invisible. Callers that stop the
	 * timer set the view back to VISIBLE, because the last tick may have hidden it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;

				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Falls back to OFF when there is no playlist or it carries no repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resId;
		resId = R.string.Radio113623_activity_title;
		return getString(resId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Order matters: the controls are inflated and wired, the list and its layout manager are set
	 * up, saved state is restored, the launch intent is read, and only then is the playlist built
	 * or requested. This way refreshAdapter and autoplay see the final flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113623_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of giving the root a new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedMediaControls = viewStub.inflate();
			if (inflatedMediaControls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached; other methods use the same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row count changes only with the playlist, so the list's size is treated as fixed.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppUtils.getAppColor(this);
		}

		// The local flag is also raised when a lookup was in progress before recreation, which
		// stops a stale saved playlist from being accepted below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;

			// The values below are written by onSaveInstanceState under the same keys.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the activity was opened from a notification, don't
		// have the player start automatically
		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null) {
			// The extra is read only when there is no saved state, so a rotation does not replay
			// the requested track.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch from the launcher gives true; a notification launch or a recreation gives
		// false.
		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		// Check if the playlist manager is busy and update the UI
		// accordingly
		if (!Radio113623_PlaylistManager.isLoading(this)) {
			// If the manager is idle, an expandable list is loaded from the saved file and arrives
			// through the PLAYLIST_LOADED broadcast. Otherwise the list is built here from the
			// arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113623_track_types, R.array.Radio113623_track_files);

			if (playlistExpandable) {
				// The playlist needs to be loaded
				needRefreshAction = true;
				// Load the playlist, allowing it to be 1 day 'stale' unless track info is being shown
				boolean allowStale = (this.showingTrackInfo || showingTrackInfo) ? false : true;
				// 86400000 ms is 24 hours. While track info is up, the age limit passes 0 instead.
				long expiration = allowStale ? 86400000L : 0L;
				loadPlaylist(expiration);
			} else {
				// Create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same asset folder prefixes asset paths in onPrepareDialog and is set again
				// by expandPlaylist.
				builder.folder = "Radio113623/radio_playlist_4";
				builder = builder.setTracksFromArray(
						this,
						R.array.Radio113623_track_files,
						R.array.Radio113623_track_titles,
						R.array.Radio113623_track_descriptions,
						R.array.Radio113623_track_types);
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// Playlist id is this class's name, the same id expandPlaylist gives its shell.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// With the manager busy, a first creation recomputes the expandable flags, while a
			// recreation keeps the restored ones. The spinner comes back if an expansion is under
			// way.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113623_track_types, R.array.Radio113623_track_files);
			}
			if (Radio113623_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the initial display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// Display may be null, in which case the rotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Request codes are the ringtone action codes passed by startRingtoneAction. On a grant, the
	 * matching ringtone type is applied to pendingTrackIndex. A denial does nothing. The pending
	 * fields are cleared afterwards in every case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar when wanted, otherwise removed.
		if (showShareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(Radio113623.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			case R.id.refresh: {
				// The list position is saved before expanding so refreshAdapter can scroll back to
				// it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				String eventLabel = getEventName();
				String sourceTitle = getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.share: {
				// Share text prefers the live now-playing title from the service, followed by a
				// space and the stream's data source for streams. Without live playback it formats
				// the playlist's current item, and if the text is still empty it names the app.
				String nowPlaying = "";
				if (audioService != null && audioService.isPlayingMedia()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentMedia();
					if (nowPlayingItem != null && nowPlayingItem.isStream()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.dataSource;
					}
				} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				handled = true;
			}
			break;
			// Repeat choices are handled only when a playlist exists; otherwise the item goes to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			// Shuffle choices leave handled false, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the fields that onCreate restores, under the same keys.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is shown; otherwise
		// nothing is written and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save the scroll position of the track info so it gets restored later
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the player state are saved on every pause, so a return
		// can scroll back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with the player-type extra; bindPending stops a repeat
		// bind while the first one is still pending.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		IntentFilter intentFilter;
		// Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app reach it.
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio113623.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.GarvaZa.Radio113623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.GarvaZa.Radio113623.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio113623.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date if the service is already bound and playing this list.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio113623_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancelling with interrupt stops the background sync, and the reference is dropped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removes a pending progress update so no update chain runs after the activity stops.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so the next update looks them up again and rewrites the title.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped here; onRestart and onCreate restart it if the manager is still
		// expanding.
		stopRefreshSpinner();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// EXPANDED triggers a fresh expansion, SAVED reloads a saved list up to one day old, and
		// any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio113623_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				// Allow the playlist to be 1 day 'stale'
				long expiration = 86400000L;
				loadPlaylist(expiration);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info; both its OK button and cancel clear showingTrackInfo, so
			// a recreation does not reopen it.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			// Dialog 3 is an indeterminate progress shown while a lookup runs.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, but only if a task
						// is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Radio113623.this.removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each section (heading, divider line, text) is shown only when its value is
		// non-empty and hidden otherwise. For dialog 3, a lookup is chosen and started from
		// pendingItem.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title still shows a placeholder rather than a blank line.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							textView.setText(getString(R.string.track_has_no_title));
						} else {
							textView.setText(trackInfoTitle);
						}
					}

					ScrollView scrollView;

					View artistHead = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHead != null) {
							artistHead.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHead != null) {
							artistHead.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHead = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHead != null) {
							albumHead.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHead != null) {
							albumHead.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHead != null) {
							yearHead.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHead != null) {
							yearHead.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHead != null) {
							shoutcastHead.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHead != null) {
							shoutcastHead.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHead != null) {
							descriptionHead.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the new text is laid out;
							// otherwise the saved offset could exceed the old height.
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHead != null) {
							descriptionHead.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// With no pending item, removal is deferred through the handler rather than done
			// inside the prepare callback, and no lookup starts.
			AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			// For a stream whose data source differs from lastBadHtml, StreamInfoTask2 fetches
			// live info. Otherwise the dialog is shown at once with TrackInfo2.empty(), which
			// gives only the item's title and description.
			if (item.trackType.isStream()) {
				if (isNewHtml(item.dataSource)) {
					pendingItem = item;
					StreamInfoTask2.Action completionHandler = new StreamInfoTask2.Action() {
						@Override
						public void onSuccess(TrackInfo2 info) {
							showStreamInfo(item, info);
						}

						@Override
						public void onError() {
							showStreamInfo(item, null);
						}
					};
					StreamInfoTask2 task = new StreamInfoTask2(completionHandler);
					infoTask = task;
					task.execute(new String[]{item.dataSource});
					return;
				}
				showStreamInfo(item, TrackInfo2.empty());
				return;
			}

			// Get the track info from an asset file, URL or local file
			pendingItem = item;
			// onError maps to onSuccess(null), so a failed lookup still opens the dialog with the
			// item's own title.
			StreamInfoTask.Action completionHandler = new StreamInfoTask.Action() {
				@Override
				public void onError() {
					onSuccess(null);
				}

				@Override
				public void onSuccess(TrackInfo2 trackInfo) {
					// Task state is cleared first, and the dialog swap is then done through the
					// handler.
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								if (trackInfo != null) {
									// The lookup reads only the file's title.
									trackInfoTitle = trackInfo.getSongTitle();
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
								} else {
									// Without info, the item's own title is shown and the other
									// rows stay empty and hidden.
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
								}
								// The description always comes from the item, whatever the lookup
								// returned.
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};
			// Asset paths get the playlist folder as prefix. For example, folder
			// "Radio113623/radio_playlist_4" and data source "a.mp3" give
			// "Radio113623/radio_playlist_4/a.mp3"; with no playlist the same folder is used as
			// the default.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(completionHandler);
				infoTask = task;
				try {
					String uriString = item.dataSource;

					String path = (playlist != null) ? playlist.folder : "Radio113623/radio_playlist_4";
					if (path != null) {
						if (!"".equals(path)) {
							uriString = path + "/" + uriString;
						}
					}

					AssetFileDescriptor descriptor = getAssets().openFd(uriString);
					task.execute(new AssetFileDescriptor[]{descriptor});
					return;
				} catch (IOException e) {
					// openFd fails for a missing asset or one stored compressed; the progress
					// dialog is then removed and an error toast names the track.
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.track_info_error, item.title));
							}
						});
					}
					return;
				}
			}
			// Items that are neither streams nor assets are read through StreamInfoTask using
			// their data source string.
			StreamInfoTask task = new StreamInfoTask(completionHandler);
			infoTask = task;
			task.execute(new String[]{item.dataSource});
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup so its callback does not act on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int _SwatchColor, int popupColor) {
		// -1 means no swatch colour; the previous background stays, but the theme colours are
		// still applied.
		if (_SwatchColor != -1) {
			swatchColor = _SwatchColor;

			LinearLayout bgLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (bgLayout != null) {
				bgLayout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(popupColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettings uses. If writing settings is now allowed, the
		// pending ringtone action resumes with its stored index; otherwise both pending fields are
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					startRingtoneAction(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/***************************
	 * Playlist adapter callbacks
	 ****************************/

	@Override
	public void onItemClick(int index) {
		// We get position, not ID
		if (index < 0) {
			// Negative positions mean no row and are ignored.
			return;
		}

		// Play the selected track
		playTrack(index);

		String eventLabel = getEventName();
		String sourceTitle = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		// Each entry's group id encodes the action and its item id the track index, which
		// onContextItemSelected reads back. An invalid index builds no menu at all.
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone radio.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item's id is the track index set when the menu was built.
		final int index = menuItem.getItemId();

		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1: // Ringtone
				{
					if (ringtoneEnabled) {
						// Writing system settings is checked before the storage permission;
						// without it the user is sent to the settings screen first and the action
						// resumes in onActivityResult.
						if (canWriteSettings()) {
							startRingtoneAction(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
				}
				break;
				case 2: // Notification sound
				{
					if (notificationEnabled) {
						if (canWriteSettings()) {
							startRingtoneAction(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
				}
				break;
				case 3: // Alarm sound
				{
					if (alarmEnabled) {
						if (canWriteSettings()) {
							startRingtoneAction(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
				}
				break;
				case 4: // Share item
				{
					if (shareEnabled) {
						Intent shareIntent = null;

						AudioItem item;
						if (this.playlist != null) {
							item = this.playlist.getItem(index);

							if (item != null) {
								String nowPlaying = formatNowPlaying(item);

								// formatNowPlaying wraps its text in the listening-to string, and
								// an empty result falls back to naming the app.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								int resId;
								resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId;
							resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				}
				break;
				case 6: // Track info
				{
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to pick the lookup.
							this.pendingItem = item;
							showDialog(3);
						}
					}
				}
				break;
				case 11: // Play after download
				{
					// Only non-stream files can be downloaded. A PLAY request for this track is
					// wrapped as a PendingIntent and handed over with the download, together with
					// a PendingIntent for the manager's load of the saved playlist.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isFile()) {
							if (!audioItem.trackType.isStream()) {
								// Fresh request codes keep each PendingIntent distinct from ones
								// made earlier for matching intents.
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String audioItemTitle = audioItem.title;
								Intent serviceIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

								if (playlist != null) {
									serviceIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
								}
								serviceIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113623_PlaylistManager.getPrefix());

								if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
									serviceIntent.putExtra("com.GarvaZa.extra.TITLE", audioItemTitle);
								}

								Intent playlistIntentCopy = Radio113623_PlaylistManager.createLoadIntent(this, "Radio113623_playlist.json");
								serviceIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntentCopy, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.dataSource, false, true, pendingIntent);
									} else // need to start the service to make sure it binds
									{
										// When the cache service is not bound, the same download
										// and autoplay request is sent through startService.
										serviceIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
										serviceIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(serviceIntent);
									}

									String eventLabel = getEventName();
									String sourceTitle = getActivityTitleForAnalytics();
								} else {
									int resId;
									resId = R.string.error_unable_to_start_audio_service;
									Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
				case 12: // Download
				{
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isFile()) {
							if (!audioItem.trackType.isStream()) {
								// When unbound, the download goes through startService with
								// autoplay off; when bound, the item is preloaded directly.
								if (audioCacheService == null) {
									// Start the cache service with the download request
									Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
									intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);

									startService(intent);
								} else {
									audioCacheService.preload(audioItem.dataSource);
								}
							}
						}
					}
				}
				break;
				case 13: {
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.dataSource);
						}
					}
				}
				break;
				case 14: // Play immediately
				// Groups 14 and 15 both start the selected track.
				case 15: {
					playTrack(index);

					String eventLabel = getEventName();
					String sourceTitle = getActivityTitleForAnalytics();
				}
				break;
				case 16: // Pause
				{
					// Pause and stop act only when the index is the current track of a playlist
					// equal to the one the service holds; otherwise the entry is ignored.
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isEqual(audioService.getPlaylist());
						boolean isNowPlaying = isPlaylist && playlist.isCurrentTrack(index);

						if (isPlaylist && isNowPlaying) {
							audioService.playerType = 3;
							audioService.setStopAfterCurrent(false);
							Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

							startService(intent);
						}
					}
				}
				break;
				case 17: // Stop
				{
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isEqual(audioService.getPlaylist());
						boolean isNowPlaying = isPlaylist && playlist.isCurrentTrack(index);

						if (isPlaylist && isNowPlaying) {
							audioService.playerType = 3;
							audioService.setStopAfterCurrent(false);
							Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

							startService(intent);
						}
					}
				}
				break;
				case 18: {
					// Resets the player if the index is the current track, and sets the item's
					// size in the cache to 0 when the cache is bound. The list is redrawn only if
					// one of these happened.
					if (audioService != null && playlist != null) {
						boolean isPlaylist = playlist.isEqual(audioService.getPlaylist());
						boolean isNowPlaying = isPlaylist && playlist.isCurrentTrack(index);

						boolean allItemsRead = false;

						if (isPlaylist && isNowPlaying) {
							audioService.playerType = 3;
							audioService.setStopAfterCurrent(false);
							audioService.resetPlayer();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getDataSource(index), 0);
							}
							allItemsRead = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getDataSource(index), 0);
							allItemsRead = true;
						}

						if (allItemsRead) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19: // Delete
				{
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							// When unbound, the delete request is sent through startService; when
							// bound, the cached file is deleted directly.
							if (audioCacheService == null) {
								// Start the cache service with the delete request
								Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.dataSource);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/********************
	 * Assorted utilities
	 ********************/

	private void startRingtoneAction(int action, int pendingTrackIndex) {
		// The action and index are stored first so the permission callbacks can finish the job.
		// Without storage permission, the request uses the action code as its request code,
		// sometimes after a rationale dialog, and the answer arrives in
		// onRequestPermissionsResult. With permission, the ringtone is set at once and the pending
		// fields are cleared.
		pendingPermissionRequest = action;
		this.pendingTrackIndex = pendingTrackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionRequest equals the action here, so the
										// result maps back to the same ringtone type.
										ActivityCompat.requestPermissions(Radio113623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										Radio113623.this.pendingTrackIndex = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										Radio113623.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								Radio113623.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} else {
			switch (action) {
				case 1: {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	// Posts the stream info to the track info dialog
	void showStreamInfo(AudioItem item, TrackInfo2 info) {
		// Clears lookup state at once, then through the handler swaps the progress dialog for the
		// info dialog with a fresh scroll offset.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyStreamInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.dataSource);
				}
			});
		}
	}

	private void applyStreamInfo(AudioItem item, TrackInfo2 info) {
		// Null info, or the value TrackInfo2.empty() returns (compared by reference), gives just
		// the item's title and an empty status block.
		if (info != null && info != TrackInfo2.empty()) {
			String nl = System.getProperty("line.separator");
			// A known song title goes under the station title after a blank line: "Radio" and
			// "Song" give "Radio", an empty line, then "Song".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = "";
			// Status reads online when streamStatus is non-zero, followed by listener counts,
			// peak, maximum and bitrate, one per line.
			trackInfoShoutcast += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
			trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
			trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String uriString) {
		// True for a non-null source that differs from lastBadHtml; null gives false.
		if (uriString != null && !uriString.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private void showConfirmDialog(
			final String message,
			DialogInterface.OnClickListener actionCallback,
			DialogInterface.OnCancelListener cancelCallback) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionCallback)
				.setNegativeButton(android.R.string.cancel, actionCallback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the visible one instead of queueing
			// behind it; null or empty messages are skipped.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int paletteColor) {
		// -1 means take the content colour from the toolbar theme. If that theme attribute is
		// missing, accentColor keeps its previous value.
		if (paletteColor == -1) {
			int drawerTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (drawerTheme != 0) {
				paletteColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, drawerTheme));
				accentColor = paletteColor;
			}
		} else {
			accentColor = paletteColor;
		}
		toolbarColor = accentColor;
		// The toolbar colour is the theme's accent when the attribute resolves; otherwise it falls
		// back to accentColor.
		int drawerTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (drawerTheme != 0) {
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, drawerTheme), accentColor);
		}

		// Colors for the music control icons and text
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use and afterwards only given the new playlist, which
		// keeps its row state.
		if (recyclerView.getAdapter() == null) {
			// Create the list adapter and display the result
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113623);

			// Set the adapter on the RecyclerView
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by saveListPosition each time the list is refreshed.
		restoreListPosition();

		// Start playback automatically if requested
		Playlist playlist = this.playlist;
		AudioService audioService = this.audioService;

		// Without a bound service, autoplay waits for onServiceConnected, which applies the same
		// stopped-or-paused-elsewhere check.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrackIndex >= 0) {
			boolean isPlayingPlaylist = playlist.isEqual(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoPlayOnStart) {
			// Starting from track 0 uses the same rule as the service connection: only a stopped
			// service, or one paused on another list, is started.
			boolean isPlayingPlaylist = playlist.isEqual(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached only after one of the two autoplay branches, so a refresh without autoplay
		// leaves the flag as it was.
		autoPlayOnStart = false;
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime write-settings grant exists, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettings(int action, int itemIndex) {
		// Stores the action and index so onActivityResult can resume them. OK opens the system
		// write-settings screen for this package with request code 50; cancel or dismissal clears
		// them.
		pendingPermissionRequest = action;
		pendingTrackIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.GarvaZa"));
								startActivityForResult(intent, 50);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
							break;
							default: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private SharedPreferences getAudioPreferences() {
		// Private preferences file holding the persisted shuffle and repeat modes.
		SharedPreferences preferences = getSharedPreferences("com.GarvaZa.AudioActivity", MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Returns the playlist's shuffle mode when a playlist exists, else the service's playback
		// mode, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getPlaybackMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode m, String toastMessage) {
		// The mode goes to both the activity's list and the service's list, since after a load
		// these can be different objects. It is then committed synchronously under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = m;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = m;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", m.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode m, String toastMessage) {
		// The service and the activity's list both get the new mode, which is committed
		// synchronously under REPEAT_MODE; a non-empty message is toasted.
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}

		if (this.playlist != null) {
			playlist.repeatMode = m;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", m.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	private void applyPlaylistToService(Playlist playlist) {
		// Does nothing without a service or playlist. If the service holds a list that is not
		// equal to this one, it returns before touching the service.
		if (audioService == null) {
			return;
		}

		if (playlist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.getDefaultShuffleMode();
			// For a different but equal list, the service's current track is carried over. Its
			// index is kept when it still points at the playing media; otherwise the media is
			// searched for by item, then by data source. For example, index 4 playing an item
			// found at position 2 of the new list gives 2.
			if (servicePlaylist != this.playlist) {
				if (!servicePlaylist.isEqual(playlist)) {
					return;
				}
				// Carry the service's current track over to the new playlist
				int musicPosition = servicePlaylist.getCurrentTrackIndex();
				if (musicPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(musicPosition), audioService.getCurrentMedia())) {
					AudioItem nowPlaying = audioService.getCurrentMedia();
					if (nowPlaying != null) {
						musicPosition = playlist.indexOf(nowPlaying);
						if (musicPosition == -1) {
							musicPosition = playlist.indexOfDataSource(nowPlaying.dataSource);
						}
					} else {
						musicPosition = -1;
					}
				}

				// An index of -1, or one out of range, leaves the new list's own current track
				// unchanged.
				if (playlist.isValidIndex(musicPosition)) {
					playlist.setCurrentTrackIndex(musicPosition);
				}
			}
			// The player state is copied whenever the service had a list, so the new copy shows
			// the same state.
			playlist.playerState = audioService.getPlayerState();
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	private void setTimeText(String timeText) {
		// The view is found lazily and cached, so calls before layout or after onStop just look it
		// up again.
		if (currentTimeView == null) {
			int timeId = R.id.time_current;
			currentTimeView = (TextView)findViewById(timeId);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can store the
		// title.
		statusText = titleText;

		if (trackTitleView == null) {
			int titleId = R.id.track_title;
			trackTitleView = (TextView)findViewById(titleId);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this playlist; in every other case the play button shows,
		// and exactly one of the two is visible.
		boolean showPause = (isPlaying && isPlayingPlaylist()) ? true : false;

		if (playButton == null) {
			int playId = R.id.play;
			playButton = (ImageButton)findViewById(playId);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			int pauseId = R.id.pause;
			pauseButton = (ImageButton)findViewById(pauseId);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String formatNowPlaying(AudioItem item) {
		// For title T, artist A, album B and year Y the result is "T (A, B, Y)"; without the
		// artist it is "T (B, Y)"; with no tags it is just "T". Streams append a space and the
		// data source. An untitled item gives its data source and a null item gives an empty
		// string, and the text is then wrapped in the listening-to string.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// Append the artist, album and year if any of them exist
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Tag presence is tracked separately so the commas are placed only between
				// existing parts.
				boolean anyId3TagsExist, artistExists, albumExists, yearExists;
				anyId3TagsExist = artistExists = albumExists = yearExists = false;
				if (artist != null && artist.length() > 0) {
					artistExists = true;
					anyId3TagsExist = true;
				}
				if (album != null && album.length() > 0) {
					albumExists = true;
					anyId3TagsExist = true;
				}
				if (year != null && year.length() > 0) {
					yearExists = true;
					anyId3TagsExist = true;
				}

				if (anyId3TagsExist) {
					nowPlaying += title + " (";
					if (artistExists) {
						nowPlaying += artist;
						if (albumExists) {
							nowPlaying += ", " + album;
						}
						if (yearExists) {
							nowPlaying += ", " + year;
						}
					} else if (albumExists) {
						nowPlaying += album;
						if (yearExists) {
							nowPlaying += ", " + year;
						}
					} else if (yearExists) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}

				// Append the link to the track
				if (item.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.dataSource;
				}
			} else {
				String uriString = item.dataSource;
				if (uriString != null && uriString.length() > 0) {
					nowPlaying = item.dataSource;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static holder before the save request
		// starts, because the request carries only the file name.
		Intent intent = new Intent("com.GarvaZa.Radio113623.PlaylistManager.action.SAVE", null, this, Radio113623_PlaylistManager.class);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113623_playlist.json");
		Radio113623_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	// Asks the playlist manager to load the saved playlist, if it isn't older than the given age
	private void loadPlaylist(long expirationMillis) {
		// PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle this request's outcome;
		// NOT_LOADED falls back to expandPlaylist.
		Intent intent = new Intent(
				"com.GarvaZa.Radio113623.PlaylistManager.action.LOAD",
				null,
				this,
				Radio113623_PlaylistManager.class);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113623_playlist.json");
		// The age limit travels with the request; onCreate passes 0 instead of a day while track
		// info is shown.
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/*
	 * (Operations carried out when the user refreshes the playlist
	 * or the saved playlist could not be loaded)
	 */
	private void expandPlaylist() {
		// Builds an empty shell with the same folder, id and modes, publishes it through the
		// manager, and passes the resource array ids so the manager can fill in the tracks.
		// SAVE_AFTER_EXPANDING writes the result to the playlist file, and the spinner runs until
		// an EXPANDED or ERROR_EXPANDING broadcast.
		Intent intent = new Intent("com.GarvaZa.Radio113623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113623_PlaylistManager.class);

		// Pass it a new version of the playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio113623/radio_playlist_4";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();

		Playlist newPlaylist = builder.build();

		Radio113623_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113623_track_files);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113623_track_titles);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113623_track_descriptions);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113623_track_types);
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113623_playlist.json");
		intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	void saveListPosition() {
		// Stores the first fully visible row, using 0 when none is fully visible (-1), together
		// with the player state and current track index when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}

	void restoreListPosition() {
		// Scrolls to the stored row, or to the top when none was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both exist and the service holds a playlist equal to this one; most UI
		// updates from the service depend on it.
		return (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()));
	}

	private boolean isPhoneAvailable() {
		// With no TelephonyManager the device is assumed to have a phone; otherwise any phone type
		// other than NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return true;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner() {
		// If the menu item does not exist yet, the request is remembered in startProgressWhenReady
		// and onCreateOptionsMenu starts the spinner.
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshSpinner() {
		// Clears both the spinner view and any remembered start request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void setRingtone(int index, int mode) {
		// Checks run in order: storage mounted, valid index, not a live stream, and a phone
		// present for the ringtone type. Each failure shows a toast naming the sound type. Only
		// then does SetRingtoneService get the item, the folder and the type.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mode)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.trackType.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mode)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneAvailable() && mode == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(Radio113623.this, SetRingtoneService.class);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", audioItem);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", mode);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isFileCached(String uriString) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// service maps the name to a path, which is checked on disk.
		if (audioCacheService == null || uriString == null || uriString.length() <= 0) {
			return false;
		}
		String filepath = audioCacheService.getFilePath(uriString);
		File file = new File(filepath);
		return file.exists();
	}

	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types have labels; any other value throws.
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String label = getString(resId);
		return label;
	}

	private static String getEventName() {
		// Gives "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	private void playTrack(int index) {
		// Marks the track current, then asks the adapter for it; if the adapter has no item at
		// that index, nothing is sent to the service.
		if (this.playlist != null) {
			this.playlist.setCurrentTrackIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setStopAfterCurrent(false);

				Intent intent;
				intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);

				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi rewrite the
				// title, because it sets the title only when that view is null.
				trackTitleView = null;
				// If the service is not bound yet, the same PLAY intent is used to bind, and
				// onServiceConnected refreshes the UI.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	void updatePlaybackUi() {
		// Acts only while the service plays this playlist. A position of -1 shows 0:00, and an
		// idle service shows 0:00 with the play button.
		boolean bPlaying = false;
		if (audioService == null) {
			return;
		}

		if (isPlayingPlaylist()) {
			if (audioService.isPlayingMedia()) {
				// Update the label and track title
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				String positionText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
				setTimeText(positionText);

				bPlaying = audioService.isPlaying();
				if (bPlaying) {
					if (currentTimeView != null) {
						// Any earlier post is removed first, so only one one-second update chain
						// runs at a time.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Scheduled updates to the seek bar
	private Runnable progressUpdater = new Runnable() {
		// Each run updates the time and seek bar, then reposts itself one second later while the
		// service is playing; the chain ends when playback stops, and onStop removes a pending
		// post.
		@Override
		public void run() {
			int currentPosition;

			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					// It reposts through the seek bar when there is one, otherwise through the
					// time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands the service this playlist and starts the current track; without a
			// playlist it asks for index 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

					startService(intent);

					String eventLabel = getEventName();
					String sourceTitle = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) { // Previous track
				// While the service plays this list it moves the track; otherwise only the local
				// current index moves and the list is redrawn, with nothing played.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) { // Next track
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each change; no playlist counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
}
