/*
 * Runs a radio playlist screen that builds or loads a list of stream and file tracks, shows it in
 * a RecyclerView, and drives a bound AudioService with start-service intents for play, pause,
 * stop, previous and next. Playback changes come back as local broadcasts to AudioServiceReceiver,
 * which updates the title, elapsed time, seek bar and play/pause buttons. PlaylistManagerReceiver
 * swaps in lists that the playlist manager service loads or expands. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so every update that
 * uses audioService depends on a connection made after onStart. Context-menu items lead to track
 * info dialogs, sharing, cache downloads and setting system sounds once the needed permissions are
 * granted.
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

/**
 * Implements PlaylistAdapter's row-click and context-menu callbacks and the owner side of
 * TrackInfoDownloadListener, so the list, its menus and stream-info lookups all call back into
 * this activity.
 */
public class Radio113637 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackInfoDownloadListener.Owner {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds a playlist that matches this
	 * screen's list, so playback of another list leaves this UI untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.GarvaZa.extra.STATE");
				int type = intent.getIntExtra(
						"com.GarvaZa.extra.PLAYER_TYPE",
						0);
				// The state name is parsed with valueOf, so a missing extra or a name that is not
				// a PlayerState constant throws instead of reaching the default branch.
				switch (AudioService.PlayerState.valueOf(state)) {
				case Stopped:
					// The seek bar is looked up again here because onStop clears the field; if the
					// layout has none, only the time text is reset.
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// Both views are checked because the blinker toggles currentTimeView, and that
					// view is found lazily by setCurrentTimeText.
					if(titleBlinker != null && currentTimeView != null) {
						titleBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Blanks a stale track name when playback stops, but keeps the no-track
					// placeholder if that is what is already shown.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlaybackUi refreshes the time and buttons and also schedules the
					// one-second progress poll while the service is playing.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if(titleBlinker != null && currentTimeView != null) {
						titleBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Stopping the blinker halts the runnable that flips the time label's
					// visibility, so a paused track stops blinking.
					if(titleBlinker != null) {
						titleBlinker.stop();
					}
					break;
				case Preparing:
					if(audioService != null) {
						// Preparing already shows the pause button, because
						// updatePlayPauseButtons(true) treats the track as about to play, and it
						// resets the time to 0:00.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if(titleBlinker != null && currentTimeView != null) {
						titleBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Every state change rebinds all rows; recyclerView was set in onCreate, which
				// calls setHasFixedSize on it, so it is non-null here.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if(recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position extra defaults to 0, so a broadcast without it moves the
					// display back to 0:00; the same value feeds both the bar and the formatted
					// time.
					int sampleIndex = intent.getIntExtra(
							"com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(sampleIndex);
					setCurrentTimeText(TimeFormatter.format(sampleIndex));
				} else {
					int sampleIndex = intent.getIntExtra(
							"com.GarvaZa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(sampleIndex));
				}
			} else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent
						.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				// A missing or empty title shows the no-track text; otherwise, if the player has
				// stopped, the title is blanked unless the placeholder is showing, matching the
				// Stopped branch.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the field, a list
	 * that could not be loaded triggers an expansion, and an expansion error hides the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: the service is pointed at the new list
				// only if it had none or was on the old one, so playback of a different list is
				// left alone.
				boolean currentTrackMayHaveChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Loaded lists always start with repeat off and the shuffle mode from
				// getShuffleMode, replacing the values the list arrived with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio113637_PlaylistManager.getCurrentPlaylist();
				if(list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncCurrentTrack carries the service's current track index and player state
					// into the new list before the adapter shows it.
					syncCurrentTrack(playlist);
					refreshPlaylistList();
					// Saving right after loading writes the list back with the adjusted modes and
					// synced current track.
					savePlaylistFile();
					if(currentTrackMayHaveChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Mirrors the Paused branch of AudioServiceReceiver, so the time label does
					// not blink over a track that is already paused.
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if(titleBlinker != null) {
								titleBlinker.stop();
							}
						}
					}
				}
			} else if ("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list was usable, so expandPlaylist rebuilds it from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same swap as PLAYLIST_LOADED but without saving here, because expandPlaylist
				// asked the manager to save after expanding.
				boolean currentTrackMayHaveChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio113637_PlaylistManager.getCurrentPlaylist();
				if(list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncCurrentTrack(playlist);
					refreshPlaylistList();
					if(currentTrackMayHaveChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a list arrived, ending the spinner that expandPlaylist
				// started.
				hideRefreshAction();
			} else if ("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.GarvaZa.Radio113637.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws on a status string that names no PlaylistStatus; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback, returning whether any record changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it immediately.
		 */
		Radio113637 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;

			if(activity.playlist != null && activity.audioCacheService != null) {
				// These flags gate the file checks and auto-preloading; when cacheOnWifiOnly is
				// false, every cached or downloaded record is treated as having no file, since
				// cachedFileExists is ANDed with it.
				boolean cacheOnWifiOnly = NetworkUtils.isNetworkAvailable();
				boolean autoDownload = NetworkUtils.isDownloadEnabled();
				if(activity.audioService != null) {
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// item of this list counts as the playing one.
					boolean matchesPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matchesPlayingPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
					int trackCount = activity.playlist.getCount();
					// isCancelled is checked on every step so the cancel in onStop ends the pass
					// early; null items are skipped.
					for(int i=0; i<trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}
						String uri = item.dataSource;
						boolean itemNotPlaying = !item.isSameItem(currentItem);
						if(activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A record marked cached whose file is gone is unmarked; a DOWNLOADED
							// record becomes cached if its file exists and otherwise falls back to
							// NONE.
							if(cacheItem.cached) {
								boolean cachedFileExists = cacheOnWifiOnly && activity.hasCachedFile(cacheItem.fileName);
								if(!cachedFileExists) {
									activity.audioCacheService.setItemCached(uri, false);
									dataChanged = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileExists = cacheOnWifiOnly && activity.hasCachedFile(cacheItem.fileName);
								if(cachedFileExists) {
									activity.audioCacheService.setItemCached(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are preloaded only when autoDownload is on and the item
							// is a file that is not a stream; PLAYING or STREAMING records for
							// items no longer playing here are set to STOPPED.
							if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if(item.isFile() && !item.trackType.isStream()) {
									activity.audioCacheService.preload(item.dataSource);
								}
							} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchesPlayingPlaylist || itemNotPlaying)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}
						// The item the service is on gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; this is set even when hasItem was false for its
						// uri.
						if(matchesPlayingPlaylist) {
							if(!itemNotPlaying) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a connected player only file state is reconciled; the continue
					// statements skip the dataChanged flag for records that needed no change.
					int trackCount = activity.playlist.getCount();
					for(int i=0; i<trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}
						String uri = item.dataSource;
						if(activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if(cacheItem.cached) {
								boolean cachedFileExists = cacheOnWifiOnly && activity.hasCachedFile(cacheItem.fileName);
								if(!cachedFileExists) {
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									continue;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileExists = cacheOnWifiOnly && activity.hasCachedFile(cacheItem.fileName);
								if(cachedFileExists) {
									activity.audioCacheService.setItemCached(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							dataChanged = true;
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return dataChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; the rows are redrawn only when
			// something changed and the task was not cancelled.
			Boolean dataChanged = (Boolean) result;
			if(!isCancelled()) {
				if(dataChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the material style.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved for recreation and compared with the no-track
	 * string by the receivers.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the contents of dialog 2: showTrackInfo fills them,
	 * onPrepareDialog shows each section only when its string is non-empty, and all survive
	 * recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; if it is non-null after recreation, onCreate treats
	 * track info as still being restored and forces a fresh playlist load.
	 */
	AudioItem pendingInfoItem;

	/**
	 * The running lookup, cancelled by the progress dialog's cancel and in onDestroy;
	 * showTrackInfo and clearTrackInfo null it when the lookup finishes.
	 */
	TrackInfoTask infoTask;

	/**
	 * Data source whose stream info last failed, set through setLastBadHtml; onPrepareDialog shows
	 * empty info for it instead of fetching again. Volatile so a write from another thread is seen
	 * by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need the playlist manager to expand them; the list is then
	 * loaded, saved and refreshed through that service instead of being built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * Set on a fresh launch that did not come from a notification; the first moment both a list
	 * and a connected service exist, track 0 plays if the player is free.
	 */
	private boolean autoPlayPending;

	/**
	 * True while dialog 2 is open; it is saved for recreation and makes onCreate load the playlist
	 * with a max age of 0.
	 */
	boolean showingTrackInfo;

	private boolean retainingConfig;

	private Playlist playlist;

	private AdHelper cacheRefreshTask;

	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppColor, and the share
	 * fallback passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * A pending sound request: the code is 1 for ringtone, 2 for notification and 3 for alarm, and
	 * pendingRingtoneType holds the playlist row; -1 in both means none. They carry the request
	 * across the permission dialogs and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast= null;
	/**
	 * -1 with bit 29 cleared, which is 0xDFFFFFFF, stays the color until applyThemeColors assigns
	 * one.
	 */
	private int themeColor = -1 ^ (1 << 29);
	private int themeColorSecondary = -1 ^ (1 << 29);
	/**
	 * bindPending stops onStart from starting a second bind while one is in progress; onStop
	 * resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * The ringtone, notification and alarm entries are added to the row context menu only when
	 * these flags are true; share is on by default.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped on each blinker tick so the time label alternates between visible and invisible.
	 */
	private boolean titleVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the track info display, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int displayRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Row to play from the launch intent's AutoPlayTrack extra, or -1 for none; it is used once by
	 * whichever of refreshPlaylistList and onServiceConnected runs with both a list and a service
	 * present.
	 */
	private int autoPlayIndex = -1;

	/**
	 * On connect it adopts or hands over the playlist and runs any pending auto-play; the cast
	 * expects the binder to be a ServiceBinder whose reference holds an AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName ignored,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference
					.get();
			serviceBound = true;
			updatePlaybackUi();
			if(audioService != null && isPlayingThisPlaylist()) {
				if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if(titleBlinker != null) {
						titleBlinker.stop();
					}
				}
			}
			// An empty service takes this list; a service already on a matching list keeps its own
			// instance, which this screen and its adapter then share so both see the same current
			// track.
			if(playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if(existingPlaylist == null || existingPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				} else if(playlist.matches(existingPlaylist)) {
					playlist = existingPlaylist;
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(existingPlaylist);
					}
				}
				// Auto-play starts only when the player is stopped, or paused on another list, so
				// a running track is not interrupted. Example: a service paused on this list gives
				// false, and the pending play is dropped.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if(autoPlayIndex >= 0) {
					if(canAutoPlay) {
						playTrackAt(autoPlayIndex);
					}
					// Both pending flags are cleared whether or not the play happened, so a later
					// connection does not retry it.
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName ignored) {
			// audioService keeps its last reference here; only the bound flag drops.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName ignored,
				IBinder binder) {
			// Once bound, the cache service is given its current file and asked to load the record
			// file for this screen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
					.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio113637_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName ignored) {
			cacheBound = false;
			cacheRefreshTask = null;
		}
	};

	/**
	 * Builds the share text for an item: the title with artist, album and year in parentheses
	 * where present, plus the stream address for streams, or just the data source when there is no
	 * title. Example: title Song, no artist, album A, year 1999 gives Song (A, 1999). The text is
	 * then placed in the listening_to format string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(!hasAlbum) {
						if(hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if(item.isStream()) {
					// title is non-empty on this path, so a space always separates it from the
					// stream address.
					text = (title.length() > 0 ? title + " " : title) + item.dataSource;
				} else {
					text = title;
				}
			} else {
				String url = item.dataSource;
				if(url != null && url.length() > 0) {
					text = item.dataSource;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks write-storage permission before setting a sound: when granted it acts at once,
	 * otherwise it asks, first showing an explanation dialog if the system says a rationale is
	 * due. onRequestPermissionsResult completes the request when the user answers.
	 */
	private void requestSoundPermission(final int requestCode, final int listIndex) {
		// Stored first so the dialog callbacks and the later permission result can use them after
		// this method returns.
		pendingRequestCode = requestCode;
		pendingRingtoneType = listIndex;
		 if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				 Manifest.permission.WRITE_EXTERNAL_STORAGE)
				 != PackageManager.PERMISSION_GRANTED) {
			 if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				 showPermissionDialog(getString(R.string.file_save_permission_request),
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, final int which) {
								 switch (which) {
									 case Dialog.BUTTON_POSITIVE:
										 ActivityCompat.requestPermissions(Radio113637.this,
												 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												 pendingRequestCode);
										 break;
									 case Dialog.BUTTON_NEGATIVE:
									 default:
										 // Declining or any other button clears the pending
										 // request, so a later result cannot resume it.
										 pendingRequestCode = -1;
										 pendingRingtoneType = -1;
										 break;
								 }
							 }
						 }, new DialogInterface.OnCancelListener() {
							 @Override
							 public void onCancel(DialogInterface dialog) {
								 pendingRequestCode = -1;
								 pendingRingtoneType = -1;
							 }
						 }
				 );
			 }
			 else {
				 ActivityCompat.requestPermissions(this,
						 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						 requestCode);
			 }
		 } else {
			 // Request codes 1 to 3 map to the ringtone, notification and alarm types; other codes
			 // do nothing.
			 switch(requestCode) {
				 case 1:
					 setSystemSound(listIndex, RingtoneManager.TYPE_RINGTONE);
					 break;
				 case 2:
					 setSystemSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					 break;
				 case 3:
					 setSystemSound(listIndex, RingtoneManager.TYPE_ALARM);
					 break;
				 default:
					 break;
			 }
			 // Cleared after acting, so the request is carried out at most once.
			 pendingRequestCode = -1;
			 pendingRingtoneType = -1;
		 }
	}

	/**
	 * Asks the playlist manager to load the saved file if it is no older than maxAgeMillisecs; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("com.GarvaZa.Radio113637.PlaylistManager.action.LOAD", null, this, Radio113637_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113637_playlist.json");
		loadPlaylistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	/** The lookup is over: no task to cancel and no item waiting for one. */
	static void clearTrackInfo(Radio113637 owner) {
		owner.infoTask = null;
		owner.pendingInfoItem = null;
	}

	/** A newly shown track info starts at its top. */
	static void updateTrackInfoDisplay(Radio113637 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** The track info dialog is made anew for the next showing. */
	static void prepareTrackInfoDialog(Radio113637 owner) {
		owner.removeDialog(2);
	}

	/**
	 * Called through TrackInfoDownloadListener.Owner to record a source whose info failed.
	 */
	@Override
	public void setLastBadHtml(String html) {
		lastBadHtml = html;
	}

	/**
	 * Clears the lookup state at once, then on the main thread removes the progress dialog and
	 * fills the dialog 2 fields: with stream info the title gains the song title after a blank
	 * line and a listener statistics block is built; without it, only the item's title and
	 * description are used.
	 */
	@Override
	public void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(3);

				// Compares with == against TrackInfo2.empty(), so only that returned instance
				// counts as no info.
				if (info != null && info != TrackInfo2.empty()) {
					String separator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + separator + separator
								+ info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					StringBuilder stats = new StringBuilder();
					// A streamStatus of 0 shows offline; any other value shows online.
					String status = Radio113637.this
							.getString(info.streamStatus != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline);
					stats.append(status).append(separator);
					stats.append(
							getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners))
							.append(separator);
					stats.append(
							getString(R.string.metadata_peak_listeners,
									info.peakListeners)).append(separator);
					stats.append(
							getString(R.string.metadata_max_listeners,
									info.maxListeners)).append(separator);
					stats.append(
							getString(R.string.metadata_bitrate, info.bitrate));
					trackInfoShoutcast = stats.toString();
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are always blank on this path, so onPrepareDialog hides
				// those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showingTrackInfo is set before showDialog because onPrepareDialog fills dialog 2
				// only while it is true.
				showDialog(2);

				isNewHtml(item.dataSource);
			}
		});
	}

	/**
	 * Applies the mode to this list and to the service's list, then stores its name under
	 * PLAYLIST_MODE for getShuffleMode; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist existingPlaylist;
		if(audioService != null) {
			existingPlaylist = audioService.getPlaylist();
		} else {
			existingPlaylist = null;
		}
		if(existingPlaylist != null) {
			existingPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The mode goes to the service's setter and this list and is stored under REPEAT_MODE; the
	 * load, expand and build paths in this class still start lists with OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Keeps the new playlist on the track the service is currently playing.
	private void syncCurrentTrack(Playlist newPlaylist) {
		// Does nothing without a service or a new list; if the service has no list, the new one is
		// simply handed over.
		if(audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if(existingPlaylist != null) {
				Playlist.getDefaultShuffleMode();
				// A different list object that does not match leaves the service untouched; the
				// same object skips the index search.
				if(existingPlaylist != newPlaylist) {
					if(!existingPlaylist.matches(newPlaylist)) {
						return;
					}
					int sameTrackIndex = existingPlaylist.getCurrentTrackIndex();
					// The service's index is used only if the item there is the one it is playing;
					// otherwise the playing item is looked up in the new list with indexOf, then
					// with indexOfDataSource. Example: if the refreshed list holds the playing
					// track at row 2, row 2 becomes current.
					if(sameTrackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(sameTrackIndex), audioService.getCurrentMedia())) {
						AudioItem existingTrack = audioService.getCurrentMedia();
						if(existingTrack != null) {
							sameTrackIndex = newPlaylist.indexOf(existingTrack);
							if(sameTrackIndex == -1) {
								sameTrackIndex = newPlaylist.indexOfDataSource(existingTrack.dataSource);
							}
						} else {
							sameTrackIndex = -1;
						}
					}
					// A result of -1 or out of range leaves the new list's own current track.
					if(newPlaylist.isValidIndex(sameTrackIndex)) {
						newPlaylist.setCurrentTrackIndex(sameTrackIndex);
					}
				}
				// The player state is copied so saveListPosition later stores the service's state
				// with this list.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isOrShouldBePlaying) {
		// Pause replaces play only when asked to and the service is on this list; otherwise play
		// shows, even if another list is playing.
		boolean isThisPlaylist = isOrShouldBePlaying && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks whether the path the cache
	 * service resolves for the name exists.
	 */
	private boolean hasCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null source other than the last one whose info failed.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * On Android M and later, writing system settings needs a grant from the settings screen; the
	 * positive button opens it for this package with request code 50, and onActivityResult resumes
	 * the pending sound request.
	 */
	private void requestWriteSettings(final int requestCode, final int listIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = listIndex;

		String message = getString(
				R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.GarvaZa"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	/**
	 * Reuses one Toast object and only changes its text; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if(text == null || text.length() <= 0) return;
		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast != null) {
			toast.setText(text);
			toast.show();
		}
	}


	/**
	 * -1 means use the content color of the toolbar theme, and any other value is the color
	 * itself; if the theme attribute is missing, the previous color stays. The secondary color
	 * starts equal and becomes the theme's accent when the theme resolves. The primary color then
	 * tints the play, pause and stop icons and the title and time text.
	 */
	private void applyThemeColors(int newColor) {
		if(newColor == -1) {
			int themeToolbar = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeToolbar != 0) {
				themeColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, themeToolbar));
			}
		} else {
			themeColor = newColor;
		}
		themeColorSecondary = themeColor;
		int secondTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (secondTheme != 0) {
			themeColorSecondary = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, secondTheme), themeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the row is a stream, or a
	 * ringtone is asked for on a device without telephony; otherwise it hands the item, folder and
	 * sound type to SetRingtoneService. An invalid row gives the could-not-get-item toast.
	 */
	private void setSystemSound(int listIndex, int relationType) {
		boolean mounted = isExternalStorageMounted();
		if(!mounted) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(relationType)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if(playlist != null) {
			AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
			if(item != null) {
				if(item.trackType.isStream()) {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(relationType)), Toast.LENGTH_LONG);
					toast.show();
				} else if(!isCellularPhone() && relationType == RingtoneManager.TYPE_RINGTONE){
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent saveRingtoneIntent = new Intent(this, SetRingtoneService.class);
					saveRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
					saveRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					saveRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", relationType);
					startService(saveRingtoneIntent);
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * The time view is looked up lazily and kept; with no view in the layout the text is dropped.
	 */
	private void setCurrentTimeText(final String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Each tick applies titleVisible and then flips it, so the time label alternates visible and
	 * invisible; with no time view nothing toggles.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position every second and reschedules itself only while isPlaying is true,
	 * so the poll ends by itself on pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int sampleIndex = audioService.getPosition();
					if (sampleIndex != -1) {
						seekBar.setProgress(sampleIndex);
						setCurrentTimeText(TimeFormatter.format(sampleIndex));
					} else {
						seekBar.setProgress(sampleIndex);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int sampleIndex = audioService.getPosition();
					if(sampleIndex != -1) {
						setCurrentTimeText(TimeFormatter.format(sampleIndex));
					} else {
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and setSystemSound only passes those three.
	 */
	private String getSoundTypeName(final int soundType) {
		int id;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist built with this folder, modes and id but no track arrays with the
	 * manager, then asks it to fill it from the four resource arrays and save to the playlist
	 * file. PLAYLIST_EXPANDED or ERROR_EXPANDING later hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.GarvaZa.Radio113637.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113637_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio113637/radio_playlist_18";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, the same id onCreate gives a built list, so lists from both
		// paths carry one id.
		builder.id = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio113637_PlaylistManager.setCurrentPlaylist(newPlaylist);
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113637_track_files);
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113637_track_titles);
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113637_track_descriptions);
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113637_track_types);
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113637_playlist.json");
		startIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or hands it the current list, restores the saved scroll,
	 * then uses a pending auto-play if the service is already connected. Without a list or
	 * service, autoPlayPending stays set so onServiceConnected can still play it.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this,
							this, playlist, com.GarvaZa.R.layout.audio_list_row_radio113637));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
					.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if(playlist != null && audioService != null) {
			if(autoPlayIndex >= 0) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Same guard as onServiceConnected: play only if the player is stopped, or paused
				// on another list.
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if(autoPlayPending) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat mode names; the scroll position
	 * instead uses this activity's getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
	}

	/**
	 * Order of choice: the saved preference, then this list's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		String savedName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(savedName != null) {
			savedMode = Playlist.ShuffleMode.valueOf(savedName);
		}
		if(savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if(audioService != null) {
				savedMode = audioService.getPlaybackMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 if nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row so restoreListPosition can return to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				// All items may be visible.
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The list's player state name and current track index are stored with the
					// scroll position.
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the list's current track, then asks the service to play that row with a start intent;
	 * nothing happens if the adapter has no item there or no service is connected.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentTrackIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setStopAfterCurrent(false);
				Intent playIntent = new Intent(
						audioService.getActionPlay(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the title view makes the next updatePlaybackUi fetch the now-playing
				// text again.
				trackTitleView = null;
				// If the binding was lost, the play intent is reused to bind again, and the UI is
				// refreshed by onServiceConnected instead.
				if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Needs a service, a list and a match; the service-driven UI updates all pass through this
		// test.
		if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	private void setTrackTitle(String title) {
		// statusText is set even when the view is missing, so the text is still saved for
		// recreation.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no grant is needed, so the check is always true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// If manager is null, assume phone has cellular service.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshAction() {
		// With no menu item yet, only the request is remembered; onCreateOptionsMenu calls back
		// here once the item exists.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Clears the spinner and any remembered request, so a later menu creation does not show it
		// again.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service is on this playlist. Each call while playing replaces the pending
	 * progress poll.
	 */
	private void updatePlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.isPlayingMedia()) {
				// The title is fetched only when the view reference was cleared, which playTrackAt
				// and onStop do.
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int sampleIndex = audioService.getPosition();
				if(sampleIndex != -1) {
					setCurrentTimeText(TimeFormatter.format(sampleIndex));
				} else {
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Shows 0:00 when the service is on this list but not playing media.
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		// The manager takes the list to save from its static current playlist, so that is set
		// before the SAVE intent starts.
		Intent savePlaylistIntent = new Intent("com.GarvaZa.Radio113637.PlaylistManager.action.SAVE", null, this, Radio113637_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113637_playlist.json");
		Radio113637_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		String eventName = getAnalyticsEventName();
		String title = getActivityTitleForAnalytics();

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null || !playlist.isValidIndex(position )) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(this.ringtoneEnabled && isCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(this.notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(this.alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(this.shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio113637_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen: if the grant now exists, the stored
		// sound request continues into the storage permission step; otherwise it is dropped.
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestSoundPermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play resends this list with its current track; prev and next go to the service only when
		// it is on this list, otherwise they just move this list's current track and redraw the
		// rows.
		if(view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if(audioService == null) {
					break;
				}
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(
						audioService.getActionPlay(), null,
						this, audioService.getClass());
				// Row 0 is sent when there is no list.
				playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
				playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				String eventName = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();

				break;
			case R.id.stop:
				if(audioService == null) {
					break;
				}
				Intent stopIntent = new Intent(
						audioService.getActionStop(), null,
						this, audioService.getClass());
				startService(stopIntent);
				break;
			case R.id.pause:
				if(audioService == null) {
					break;
				}
				Intent pauseIntent = new Intent(
						audioService.getActionPause(), null,
						this, audioService.getClass());
				startService(pauseIntent);
				break;
			case R.id.prev:
				if(isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(
							audioService.getActionPrevious(), null,
							this, audioService.getClass());
					startService(previousIntent);
				} else {
					if(playlist == null) {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getActionNext(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if(playlist == null) {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles on the saved mode: SEQUENTIAL turns shuffle on, and any other mode turns
				// it back to SEQUENTIAL.
				Playlist.ShuffleMode savedMode = getShuffleMode();
				if (savedMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
				// is no list or mode.
				Playlist.RepeatMode savedRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (savedRepeatMode) {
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
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row set in onCreateItemContextMenu; -1 and unknown groups go to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = false;
		switch (item.getGroupId()) {
			case 6: // track info
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						pendingInfoItem = audioItem;
						// Dialog 3 starts the lookup in onPrepareDialog, using pendingInfoItem.
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 1: // ringtone
				if(this.ringtoneEnabled) {
					// Sound actions pass first through the write-settings grant, then the storage
					// permission, each step storing the pending request.
					if(canWriteSettings()) {
						requestSoundPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				handled = true;
				break;
			case 2: // notification sound
				if(this.notificationEnabled) {
					if(canWriteSettings()) {
						requestSoundPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				handled = true;
				break;
			case 3: // alarm sound
				if(this.alarmEnabled) {
					if(canWriteSettings()) {
						requestSoundPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				handled = true;
				break;
			case 4: // share
				if(this.shareEnabled) {
					Playlist shareList = playlist;
					Intent shareIntent = null;
					if(shareList != null) {
						AudioItem audioItem = shareList.getItem(position);
						if(audioItem != null) {
							String shareMessage = buildListeningText(audioItem);
							// Falls back to naming the app when the built text is empty.
							if(shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			// Download-and-play wraps a play intent for this row and a reload of the playlist file
			// as PendingIntents, then hands them to the cache service with the download, directly
			// when bound or through a DOWNLOAD start intent.
			case 11: // download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
						int intentId = com.GarvaZa.RequestCodes.next();

						Playlist activePlaylist = playlist;
						String artistAndTitle = audioItem.title;
						// Set up intent to play locally.
						Intent localIntent = new Intent("com.GarvaZa.audio.action.PLAY", null,
								this, AudioService.class);
						localIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
						localIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null) {
							localIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID",
									activePlaylist.id);
						}
						localIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio113637_PlaylistManager.getPrefix());
						if (artistAndTitle != null && !artistAndTitle.isEmpty()) {
							localIntent.putExtra("com.GarvaZa.extra.TITLE",
									artistAndTitle);
						}
						Intent loadPlaylistIntent = Radio113637_PlaylistManager.createLoadIntent(this, "Radio113637_playlist.json");
						localIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, com.GarvaZa.RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this,
								intentId, localIntent, 0);
						if(playIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.dataSource, false, true, playIntent);
							} else {
								Intent cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
								cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}

							String eventName = getAnalyticsEventName();
							String title = getActivityTitleForAnalytics();
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				handled = true;
				break;
			case 12: // download
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
						if(audioCacheService != null) {
							// A plain download has no autoplay intent, so nothing plays when it
							// finishes.
							audioCacheService.preload(audioItem.dataSource);
						} else {
							Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
							intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
							startService(intent);
						}

					}
				}
				handled = true;
				break;
			case 13: // cancel download
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.dataSource);
					}

				}
				handled = true;
				break;
			case 19: // delete downloaded file
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.dataSource);
						} else {
							Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
							startService(intent);
						}

					}
				}
				handled = true;
				break;
			case 14: // play
			case 15: {
				handled = true;
				playTrackAt(position);

				String eventName = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();

				break;
			}
			case 16: { // pause
				boolean pauseAllowed = false;
				if(audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// Pause, stop and reset act only on the row that is the current track of the
					// list the service is playing.
					pauseAllowed = playingThisPlaylist && playlist.isCurrentTrack(position);
				}
				if(pauseAllowed) {
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					Intent pauseIntent = new Intent(
							audioService.getActionPause(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				handled = true;
				break;
			}
			case 17: { // stop
				boolean stopAllowed = false;
				if(audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					stopAllowed = playingThisPlaylist && playlist.isCurrentTrack(position);
				}
				if(stopAllowed) {

					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					Intent stopIntent = new Intent(
							audioService.getActionStop(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case 18: // reset playback and cached size
				if(audioService != null && playlist != null) {
					boolean itemChanged = false;
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// Resetting the current row also resets the player; for other rows only the
					// cached size is zeroed, and the rows redraw only if something changed.
					if(playingThisPlaylist && playlist.isCurrentTrack(position)) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						audioService.resetPlayer();
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getDataSource(position), 0);
						}
						itemChanged = true;
					} else if(audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getDataSource(position), 0);
						itemChanged = true;
					}
					if(itemChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls into the stub, wires the buttons and list, restores track info and
		// refresh state from the bundle, then either asks the playlist manager to load an
		// expandable list or builds a fixed one directly from the resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio113637_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppUtils.getAppColor(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The auto-play extra applies only on a fresh start; after recreation running playback
			// is left alone.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification never auto-play track 0.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is already loading or expanding, no new load starts here; only the
		// flags and the spinner are set.
		if(!Radio113637_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113637_track_types, R.array.Radio113637_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				boolean forceRefresh = showingTrackInfo || restoringTrackInfo;
				// A day in milliseconds, 60 * 60 * 24 * 1000 = 86,400,000, is the normal max age;
				// showing or restoring track info uses 0 instead.
				int date = 60 * 60 * 24 * 1000;
				long maxAge = forceRefresh ? 0 : date;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio113637/radio_playlist_18";
				builder = builder.setTracksFromArray(this,
						R.array.Radio113637_track_files,
						R.array.Radio113637_track_titles,
						R.array.Radio113637_track_descriptions,
						R.array.Radio113637_track_types);
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				// A fixed list is built in place and shown at once, so refreshPlaylistList can run
				// auto-play if the service is already bound.
				playlist = builder.build();
				refreshPlaylistList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113637_track_types, R.array.Radio113637_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio113637_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.GarvaZa.R.id.contentAdLayout));

		WindowManager windowManager  = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme's content color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info view, and closing it either way clears showingTrackInfo;
		// dialog 3 is an indeterminate progress dialog.
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops and forgets the lookup and removes the dialog
								// so it is rebuilt, and onPrepareDialog runs again, the next time;
								// after the result has arrived, infoTask is null and nothing
								// happens.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Keeps the share item always visible in the bar, or removes it when sharing from the menu
		// is off.
		if(shareInMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// before the menu existed is shown now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show ads
		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.GarvaZa.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any lookup and drops the service reference; unbinding is left to onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				// While the service plays media, the message is its now-playing text plus the
				// stream address for streams; otherwise it comes from this list's current item.
				boolean playingService = audioService != null;
				boolean hasTrack = playingService && audioService.isPlayingMedia();
				String title;
				if (hasTrack) {
					title = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if (title != null && title.length() > 0
							&& !title.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to,
								title);
					}

					AudioItem audioItem = audioService.getCurrentMedia();
					if (audioItem != null && audioItem.isStream()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.dataSource;
					}
				} else {
					if(playlist != null && playlist.getCurrentTrackIndex() != -1) {
						title = buildListeningText(playlist.getCurrentItem());
					} else {
						title = null;
					}
					if (title != null && title.length() > 0) {
						message = title;
					}
				}
				// An empty result falls back to naming the app.
				if (message == null || message.length() == 0) {
					message = getString(R.string.listening_to,
							AppUtils.getAppName(this,
									accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {

					Intent stopIntent = new Intent(
							audioService.getActionStop(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll is saved first so restoreListPosition returns to it when the expanded
				// list arrives.
				saveListPosition();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Shuffle items change the mode without a toast and leave handled false, so the
			// superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a list exists.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled ? true
				: super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position and player state each time the screen leaves the foreground.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each section of the info view is shown only when its string is non-empty,
		// and the saved scroll offset is restored. For dialog 3, the matching lookup starts:
		// stream info for streams not known to fail, asset info from the playlist folder, or
		// stream-read info for other files.
		switch (id) {
			case 2:
				if(showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String titleText = trackInfoTitle;
							if (titleText == null
									|| titleText.length() <= 0) {
								titleText = getString(R.string.track_has_no_title);
							}
							titleTextView.setText(titleText);
						}

						View artistHeading = trackInfoView
								.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView
								.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView
								.findViewById(R.id.artist_text);
						if (trackInfoArtist == null
								|| trackInfoArtist.length() <= 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView
										.setVisibility(View.VISIBLE);
							}
						}

						View albumHeading = trackInfoView
								.findViewById(R.id.album_heading);
						View albumLine = trackInfoView
								.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView
								.findViewById(R.id.album_text);
						if (trackInfoAlbum == null
								|| trackInfoAlbum.length() <= 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView
										.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView
										.setVisibility(View.VISIBLE);
							}
						}

						View yearHeading = trackInfoView
								.findViewById(R.id.year_heading);
						View yearLine = trackInfoView
								.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView
								.findViewById(R.id.year_text);
						if (trackInfoYear == null
								|| trackInfoYear.length() <= 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView
										.setVisibility(View.VISIBLE);
							}
						}

						View shoutcastHeading = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView
								.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null
								|| trackInfoShoutcast.length() <= 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView
										.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView
										.setText(trackInfoShoutcast);
								shoutcastTextView
										.setVisibility(View.VISIBLE);
							}
						}

						View descriptionHeading = trackInfoView
								.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView
								.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView
								.findViewById(R.id.description_text);
						if (trackInfoDescription == null
								|| trackInfoDescription.length() <= 0) {
							if (descriptionHeading != null) {
								descriptionHeading
										.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView
										.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading
										.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView
										.setText(trackInfoDescription);
								descriptionTextView
										.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the view has laid out the
									// new text.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0,
													trackInfoScrollY);
										}
									});
								}
							}
						}

					}
				}
				break;
			case 3:
				AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.trackType.isStream()) {
						// A stream whose info failed last time shows empty info at once instead of
						// fetching again.
						if (isNewHtml(item.dataSource)) {
							pendingInfoItem = item;
							StreamInfoTask2 liveTask = new StreamInfoTask2(new TrackInfoDownloadListener(this, item));
							infoTask = liveTask;
							liveTask.execute(item.dataSource);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingInfoItem = item;
						TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String fileName = item.dataSource;
								// Asset paths are prefixed with the list's folder, or the default
								// folder when there is no list, unless the folder is empty.
								String folder = playlist != null ? playlist.folder : "Radio113637/radio_playlist_18";
								if(folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(getAssets().openFd(fileName));
							} catch (IOException e) {
								// An asset that cannot be opened ends the lookup and posts
								// ShowTrackInfoRunnable for the item.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(item.dataSource);
						}
					}
				} else {
					// With no item to look up, an error display is posted instead.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 set the ringtone, notification or alarm sound for the stored row when the
		// first result is granted; other codes go to the superclass.
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, including denial.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists the manager's last status is read again: EXPANDED expands once
		// more, and SAVED reloads the file if it is under a day old.
		if(playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio113637_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				int date = 60 * 60 * 24 * 1000;
				loadPlaylistWithMaxAge(date);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog state, refresh flags and status text under the keys onCreate reads
		// back.
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable(
					"GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The live scroll offset is read only while the dialog shows; otherwise the
					// key is omitted and onCreate falls back to 0.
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
	public void onStart() {
		// Binds the audio service unless it is bound or binding, registers the three local
		// receivers once each, and refreshes the UI; onStop undoes each step.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		Intent playerIntent;
		if (!serviceBound && !bindPending) {
			bindPending = true;
			playerIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The null checks keep a second onStart from registering a receiver twice.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GarvaZa.Radio113637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GarvaZa.Radio113637.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding, cancels the
		// cache sync, unbinds, unregisters, stops the progress poll and drops cached views so they
		// are looked up again.
		super.onStop();
		if(playlistExpandable && !Radio113637_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Cleared so the next updatePlaybackUi fetches the title again and the seek bar is looked
		// up anew.
		trackTitleView = null;
		seekBar = null;
		// Also forgets any remembered spinner request, so a restarted screen does not show a stale
		// one.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchIndex, int themeIndex) {
		// A swatch index other than -1 becomes the controls' background color; themeIndex then
		// goes to applyThemeColors, where -1 means the toolbar theme color.
		if (swatchIndex != -1) {
			toolbarColor = swatchIndex;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeIndex);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
