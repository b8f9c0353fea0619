/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built either straight from resource arrays or
 * through Radio113621_PlaylistManager, whose broadcasts come back to PlaylistManagerReceiver.
 * onStart binds the player service and registers three local receivers, and onStop undoes both.
 * The service connection and the receivers hand the shared playlist field to the service and
 * refresh the controls; service broadcasts change the controls only while the service holds a
 * playlist that matches this one. A per-track context menu opens a track-info dialog, shares a
 * description, sets a sound after a chain of permission steps, or starts cache downloads and
 * deletions.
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

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the list, since refreshList passes this three times to the
 * PlaylistAdapter it creates.
 */
public class Radio113621 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker
		= new AndromoActivity.ParentActivityChecker();

    /**
     * Group ids for the context menu; onCreateItemContextMenu uses the list position as each
     * entry's item id, and onContextItemSelected switches on the group id and reads the position
     * back from the item id.
     */
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

    /**
     * Ids for the legacy managed-dialog calls. The retrieving dialog is shown first, and its
     * onPrepareDialog step starts the lookup whose result later opens the track-info dialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_RETRIEVING_TRACK_INFO = 3;

    /**
     * The first three codes double as pendingType values and as runtime permission request codes,
     * because requestSoundPermission passes its type as the request code and
     * onRequestPermissionsResult switches on it. Code 50 is the activity-result code for the
     * system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * Sentinels: onToolbarSwatchReady skips the background for NO_SWATCH, and applyThemeColor
     * derives the title color from the theme when it is passed NO_TITLE_COLOR.
     */
    private static final int NO_SWATCH = -1;
	private static final int NO_THEME_VALUE = 0;
	private static final int NO_TITLE_COLOR = -1;

	private static boolean initialized = true;

	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
	 * string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private int swatchColor;

	/**
	 * Set by cacheConnection and null until that connects, so every cache action below has a
	 * fallback that starts AudioCacheService with an intent instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AdHelper adHelper;

	/**
	 * Track-info fields are filled by showTrackInfo and read by onPrepareDialog. They round-trip
	 * through the saved-state bundle so the dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is set before the retrieving dialog shows and
	 * cleared when the lookup ends or is cancelled; a restored non-null value makes onCreate load
	 * the playlist with a max age of 0.
	 */
	AudioItem infoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URL by isDifferentFromLastBad. While it is null, every non-null URL
	 * counts as different.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;

    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppColor, and the share paths later
     * pass it to AppUtils.getAppName.
     */
    int appId = -1;
    /**
     * A sound request held while the user visits the write-settings screen or answers a permission
     * dialog. -1 means none pending, and every grant, denial or cancel path resets both fields to
     * -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
    private Toast toast = null;
	/**
	 * Starting colors until applyThemeColor replaces them.
	 */
	private int titleColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * bindRequested keeps onStart from binding a second time while a bind is still pending. onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The sound and share flags are checked twice: once when the context menu is built and again
	 * when a choice is handled.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is null until the menu exists or when the refresh entry was removed.
     * startProgressWhenReady records a spinner request that arrived too early, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
	private boolean startProgressWhenReady;
    /**
     * playlistExpandable says whether the playlist must come from the manager, either loaded or
     * expanded; needRefreshAction says whether the refresh menu entry is kept.
     */
    private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Toggled by blinkTimer to flash the elapsed time while playback is paused.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * One-shot autoplay requests from the launch intent. Whichever of refreshList and
	 * onServiceConnected first has both a playlist and a service consumes them; -1 and false mean
	 * already consumed.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the null checks below allow
			// for it yielding no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Does nothing unless the service already holds a playlist matching this one, which
			// can be the case on a rebind.
			updatePlaybackUi();

			if (audioService != null) {
				// If this playlist was left paused while the activity was away, the blinking time
				// display resumes.
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Handoff rule: an empty service gets this playlist; a service holding a matching
			// playlist is kept, and the activity adopts the service's object so the list shows its
			// current track and state; a service holding any other playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				} else {
                    if (playlist.matches(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
				}

                // Autoplay runs only if the service is stopped, or paused on a different playlist.
                // A pause on this playlist is left as it is.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));
                // A specific track takes priority over the first track. Both requests are cleared
                // even when play is skipped, so each fires at most once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After connecting, the cache service is given its working file name and asked to load
			// this activity's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio113621_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			adHelper = null;
		}
	};

	/**
	 * Each tick flips the time view's visibility. It is started on Paused and stopped on Playing,
	 * Preparing and Stopped, and those paths set the view back to VISIBLE so the text is never
	 * left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}});

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service holds no playlist or
				// one matching the old playlist. It is false without a service, so the setPlaylist
				// call below only runs when a service is bound.
				boolean syncPlayback = audioService == null ? false
					: (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read before the assignment below: getRepeatModeSetting looks at the playlist
                // field, so moving this after the assignment would return the loaded playlist's
                // own mode instead of the current one.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode playOrder = getPlayOrderSetting();

				Playlist loadedPlaylist = Radio113621_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// Passes the loaded playlist to the service with its track index reconciled,
					// then rebuilds the list and writes the playlist back through the manager.
					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (syncPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The blink restarts here for the same reason as in onServiceConnected: the
					// new playlist may match one the service holds paused.
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlayerState state = audioService.getPlayerState();
						if (state == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

            } else if ("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so the list is rebuilt from the resource
                // arrays; that path ends in the EXPANDED branch below.
                expandPlaylist();

			} else if ("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, but with no save here, since expandPlaylist
				// already asks the manager to save after expanding. The spinner is hidden whether
				// or not a playlist arrived.
				boolean syncPlayback = audioService == null ? false
						: (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode playOrder = getPlayOrderSetting();

				Playlist loadedPlaylist = Radio113621_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);

					refreshList();

					if (syncPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

            } else if ("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.GarvaZa.Radio113621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the exact name of a PlaylistStatus constant. Only ERROR_EXPANDING
                // stops the refresh spinner; other statuses are ignored.
                String status = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a different playlist are dropped, so this screen's controls reflect
			// only its own playback.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.GarvaZa.extra.STATE");
				intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlayerState constant for valueOf.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Paused: the play button shows again and the elapsed time starts blinking.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped: the seek bar and time are reset to 0 and 0:00 and the blink ends.
					// The title is blanked unless it already shows the no_track message, which is
					// kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControls(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: updatePlaybackUi restarts the one-second progress loop and the
					// controls switch to pause.
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing: the title and controls switch to the new track at once, before
					// any audio arrives, and position is reset.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
                // Every state change redraws the list so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
				// Position comes in the SEEK_POSITION extra, defaulting to 0; the time text
				// updates even when no seek bar is found.
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track message. While the player is stopped, a
				// non-empty text is replaced by "" unless the title already shows no_track; for
				// example, with statusText "Song A" and the player stopped, the title becomes
				// blank.
				String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorText = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-URL records with files on disk and
	 * with the player's state. The radio field must be assigned before execute, since
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113621 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any record changes, and onPostExecute then redraws the list.
			boolean hitSomething = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// A cached file only counts as available when isNetworkAvailable is also true, so
				// with no network every cached record is marked uncached or reset.
				boolean atHome = NetworkUtils.isNetworkAvailable();
				boolean allowDownloads = NetworkUtils.isDownloadEnabled();

				if (radio.audioService != null) {
					// When the service plays a different playlist, an empty item stands in for the
					// current one, so isSameItem is false for every row.
					boolean isCurrent = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrent) {
						currentItem = radio.audioService.getCurrentMedia();
					} else {
						currentItem = AudioItem.empty();
					}
					int numItems = radio.playlist.getCount();
					// The loop checks isCancelled before each item, so the cancel in onStop ends
					// the pass early.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.dataSource;
							boolean isCurrentItem = item.isSameItem(currentItem);

							if (radio.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								// A record marked cached whose file is missing, or whose check
								// fails because the network is down, is switched back to uncached.
								if (cacheItem.cached) {
									boolean fileAvailable = atHome
											&& radio.isCachedFileAvailable(cacheItem.fileName);
									if (!fileAvailable) {
										radio.audioCacheService.setItemCached(url, false);
										hitSomething = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = atHome
											&& radio.isCachedFileAvailable(cacheItem.fileName);
									if (fileAvailable) {
										radio.audioCacheService.setItemCached(url, true);
									} else {
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									hitSomething = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// QUEUED items are preloaded only when downloads are allowed and
								// only for file tracks that are not streams. A record left in
								// PLAYING or STREAMING for anything but the service's current item
								// is set to STOPPED.
								if (allowDownloads && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isFile() && !item.trackType.isStream()) {
										radio.audioCacheService.preload(item.dataSource);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem)) {
									radio.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									hitSomething = true;
								}
							}
							// The current item's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state, continue
							// skips both the update and the change flag.
							if (isCurrent && isCurrentItem) {
								CacheItem.CacheState cs;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										cs = CacheItem.CacheState.STREAMING;
									} else {
										cs = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (radio.audioService.isPaused()) {
										cs = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
								}
								radio.audioCacheService.setItemStatus(url, cs);
								hitSomething = true;
							}
						}
					}

				} else {
					// With no player service there is no playback state to mirror, so only file
					// availability is reconciled.
					int numItems = radio.playlist.getCount();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.dataSource;
							if (!radio.audioCacheService.hasItem(url)) {
								continue;
							}
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								boolean fileAvailable = atHome
										&& radio.isCachedFileAvailable(cacheItem.fileName);
								if (fileAvailable) {
									continue;
								}
								radio.audioCacheService.setItemCached(url, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileAvailable = atHome
										&& radio.isCachedFileAvailable(cacheItem.fileName);
								if (fileAvailable) {
									radio.audioCacheService.setItemCached(url, true);
								} else {
									radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							hitSomething = true;
						}
					}
				}
            } else {
                if (radio.playlist != null) {
                    if (radio.audioCacheService != null) {

                    }
                }
			}
			return hitSomething;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. A cancelled task does not touch the
			// views.
			boolean hitSomething = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (hitSomething) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
	 * on pause or stop. updatePlaybackUi restarts it and onStop removes it. A position of -1 is
	 * written to the seek bar and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}};

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113621_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSoundPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }

		// The base class sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// track index, or at 0 without a playlist. Nothing happens until the service is bound.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playRadioIntent = new Intent(
						audioService.getActionPlay(), null, this, audioService.getClass());
				int currentIndex;
				if (playlist != null) {
					currentIndex = playlist.getCurrentTrackIndex();
				} else {
					currentIndex = 0;
				}
				playRadioIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", currentIndex);
				playRadioIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
				startService(playRadioIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}

        } else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getActionPause(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopRadioIntent = new Intent(audioService.getActionStop(), null,
						this, audioService.getClass());
				startService(stopRadioIntent);
			}

		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getActionPrevious(), null,
						this, audioService.getClass());
				startService(prevIntent);

			} else {
                if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getActionNext(), null,
						this, audioService.getClass());
				startService(nextIntent);

			} else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

		} else if (id == R.id.indicator_shuffle) {
			if (getPlayOrderSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current
			// mode comes from the REPEAT_MODE preference (OFF if unset), which setRepeatMode then
			// rewrites.
			switch (Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()))) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as a click on a row with no position, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

        getEventName();
		getActivityTitleForAnalytics();
    }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu appears only for a valid position. The track-info entry needs a non-null item,
		// the ringtone entry also needs a phone radio, and each other entry has its own flag.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasCellularPhone()) {
				menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(CONTEXT_MENU_ID_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(CONTEXT_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 cannot be a list position, so the choice belongs to the base class.
		int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

		int menuId = menuItem.getGroupId();
		switch (menuId) {
			// The three sound choices share one chain: the write-settings permission first
			// (required from Android M), then the storage permission, then setSound.
			case CONTEXT_MENU_ID_RINGTONE:
				if (canSetRingtone) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestSoundPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
				}
				break;
			case CONTEXT_MENU_ID_NOTIFICATION:
				if (canSetNotification) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
				break;
			case CONTEXT_MENU_ID_ALARM:
				if (canSetAlarm) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestSoundPermission(PERMISSION_REQUEST_ALARM, position);
                    }
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case CONTEXT_MENU_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						infoItem = item;
						Radio113621.this.showDialog(DIALOG_ID_RETRIEVING_TRACK_INFO);
					}
				}
				return true;
			// Shares the item's description as plain text, falling back to a "listening to" line
			// with the app name. A null item or playlist gives a toast instead.
			case CONTEXT_MENU_ID_SHARE:
				if (canShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String body = buildItemDescription(item);
							if (body.length() == 0) {
								body = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

            case 11: // download, then play when complete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isFile()
                            && !item.trackType.isStream()) {
                        // Download and play when complete
                        int actionId = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item.title;

                        // The play intent the cache service fires once the download finishes. It
                        // carries the track index, playlist id, manager prefix, title, and a
                        // PendingIntent that reloads the saved playlist file first.
                        Intent downloadNotifyIntent = new Intent(
                                "com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        downloadNotifyIntent.putExtra(
                                "com.GarvaZa.extra.TRACK_INDEX", position);
                        downloadNotifyIntent.putExtra(
                                "com.GarvaZa.extra.PLAYER_TYPE", 3);

                        if (itemPlaylist != null) {
                            String playlistId = itemPlaylist.id;
                            downloadNotifyIntent.putExtra(
                                    "com.GarvaZa.extra.PLAYLIST_ID", playlistId);
                        }

                        downloadNotifyIntent.putExtra(
                                "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113621_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            downloadNotifyIntent.putExtra(
                                    "com.GarvaZa.extra.TITLE", itemTitle);
                        }

                        // Add action to load playlist
                        Intent loadIntent = Radio113621_PlaylistManager.createLoadIntent(
                                this, "Radio113621_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        downloadNotifyIntent.putExtra(
                                "com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(
                                this, actionId, downloadNotifyIntent, 0);
                        // With the cache service bound it is called directly; otherwise the same
                        // download is requested by starting AudioCacheService with the URI, the
                        // autoplay flag and the PendingIntent.
                        if (pendingAutoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.dataSource, false, true,
                                        pendingAutoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.GarvaZa.extra.FROM_URI", item.dataSource);
                                downloadIntent.putExtra(
                                        "com.GarvaZa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.GarvaZa.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isFile()
                            && !item.trackType.isStream()) {
                        // Download only
                        if (audioCacheService != null) {
                            // Same split as above, with autoplay off and no PendingIntent.
                            audioCacheService.preload(item.dataSource);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.GarvaZa.extra.FROM_URI", item.dataSource);
                            downloadIntent.putExtra(
                                    "com.GarvaZa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.dataSource);
                    }
                }
                break;

            case 14:
            case 15: // play
                // Groups 14 and 15 both play the chosen track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; for any other row they do nothing.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getActionPause(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getActionStop(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: // remove
				boolean needRefresh = false;
				// Remove resets the player if the row is playing and sets the cached record's size
				// to 0. The list is redrawn only when one of these happened.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getDataSource(position), 0);
						}
						needRefresh = true;
					} else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                            needRefresh = true;
                        }
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete
				// Deletes the cached file for the row's URI, directly or through an
				// AudioCacheService intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.dataSource);
						} else {
							Intent deleteIntent = new Intent(
									"com.GarvaZa.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.GarvaZa.extra.FROM_URI", item.dataSource);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113621_activity_title);

		// Stub the layout with the correct layout for this activity
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields start null and are looked up lazily; updateControls repeats the same
		// pattern.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppUtils.getAppColor(this);
		}

		boolean displayedTrackDetails = false;
		// Each key here must match the one written in onSaveInstanceState, including the spelling
		// "LastBad7Html".
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				displayedTrackDetails = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also re-stores statusText and puts it in the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Autoplay is read from the intent only on a fresh start, so recreation after rotation
			// does not restart playback. For example, AutoPlayTrack=2 gives 2 on first launch and
			// -1 after recreation. Playing the first track is also skipped when launched from a
			// notification.
			this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = (savedInstanceState == null && !fromNotification) ? true : false;

        // If the manager is idle, an expandable playlist is loaded from its saved JSON; otherwise
        // one is built here from the resource arrays. If the manager is busy, its broadcast will
        // deliver the playlist, and only the spinner state is set.
        if (!Radio113621_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113621_track_types, R.array.Radio113621_track_files);
			if (playlistExpandable) {
            	needRefreshAction = true;
				// Max age is 0 while the track-info dialog was showing or a lookup was pending,
				// and 86400000 ms (24 hours) otherwise.
				long maxAge = (showingTrackInfo || displayedTrackDetails) ? 0 : 86400000L;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio113621/radio_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this,
						R.array.Radio113621_track_files,
						R.array.Radio113621_track_titles,
						R.array.Radio113621_track_descriptions,
						R.array.Radio113621_track_types);
				resourceBuilder.type = Playlist.Type.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayOrderSetting();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same value expandPlaylist gives, so both paths
				// label the playlist alike.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
        } else {
			// Only on a fresh start; after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113621_track_types, R.array.Radio113621_track_files);
				needRefreshAction = playlistExpandable;
			}
            if (Radio113621_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// The hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing NO_TITLE_COLOR makes the title color come from the toolbar theme.
		applyThemeColor(NO_TITLE_COLOR);
    }

    /**
     * With -1 the title color comes from the toolbar theme's content color and is left unchanged
     * if no theme is set. Any other value is used directly; an ARGB color of -1 (opaque white) is
     * therefore read as the sentinel. The accent color comes from the theme, with the title color
     * as its fallback argument. The buttons are tinted, and the title and time texts are colored.
     */
    private void applyThemeColor(int themeColor) {
		if (themeColor == NO_TITLE_COLOR) {
			int themeValue = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeValue != NO_THEME_VALUE) {
				android.content.res.Resources.Theme themeId = ThemeUtils.resolveTheme(this, themeValue);
				titleColor = ThemeUtils.getContentColor(themeId);
			}
		} else {
			titleColor = themeColor;
		}
		accentColor = titleColor;
		int themeValue = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeValue != NO_THEME_VALUE) {
			android.content.res.Resources.Theme themeId = ThemeUtils.resolveTheme(this, themeValue);
			accentColor = ThemeUtils.getAccentColor(themeId, titleColor);
		}
		ImageView iv;
		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(titleColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(titleColor);
		}
		iv = findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTitleColor) {
		// A real swatch colors the controls' background. The title color is reapplied even without
		// one.
		if (swatch != NO_SWATCH) {
			this.swatchColor = swatch;
			LinearLayout contentView = findViewById(R.id.music_controls);
			if (contentView != null) {
				contentView.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(swatchTitleColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	private void requestWriteSettingsPermission(final int type, final int index) {
		// The request is remembered before the dialog so onActivityResult can resume it. OK opens
		// the system write-settings screen for the package, with its result coming back under code
		// 50; Cancel or dismissal drops it.
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.GarvaZa"));
								Radio113621.this.startActivityForResult(intent,
										PERMISSION_REQUEST_WRITE_SETTINGS_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	private void requestSoundPermission(int type, final int index) {
		// The request is stored first, because without the storage permission the outcome arrives
		// later in onRequestPermissionsResult, which needs pendingIndex.
		pendingType = type;
		pendingIndex = index;

		boolean havePermission =
				android.support.v4.content.ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED;
		// Without the permission, either a rationale dialog is shown whose OK then requests it, or
		// it is requested directly. The type is the request code in both cases.
		if (!havePermission) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio113621.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}

		// Permission already held: the sound is set at once and the pending request is cleared
		// here.
		if (havePermission) {
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; back or a
		// touch outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position. OK or cancel clears
				// showingTrackInfo so the dialog is not restored.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				return dialog;
			case DIALOG_ID_RETRIEVING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup task and removes the dialog, so it is created fresh
				// next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							infoItem = null;
							Radio113621.this.removeDialog(DIALOG_ID_RETRIEVING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is always shown as a toolbar action when enabled and removed otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // Refresh is kept only for expandable playlists, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded into the content layout again after the base class handles the delayed
		// load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

            case R.id.share:
				// While the service is playing media, the body is "listening to <title>" (skipped
				// if the title is empty or the no_track text), plus the stream URL for stream
				// items. For example, title "Song A" on a stream gives the formatted line, a
				// space, then the URL. Otherwise the current playlist item's description is used,
				// and the app-name line is the fallback.
				String body = "";
				if (audioService != null && audioService.isPlayingMedia()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						body = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentMedia();
					if (item2 != null) {
						if (item2.isStream()) {
							if (body.length() > 0) {
								body += " ";
							}
							body += item2.dataSource;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
						body = buildItemDescription(playlist.getCurrentItem());
					}
				}
				if (body.length() == 0) {
					body = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				}

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);
                handled = true;
				break;

			// The repeat entries need a playlist. The shuffle entries act without one but leave
			// handled false, so the base class also receives them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before expanding so that refreshList, which runs when
			// EXPANDED arrives, can restore it.
			case R.id.refresh:
				handled = true;
				saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the sound for pendingIndex; a denial sets nothing. The pending request is
        // cleared on every path, including unknown codes passed to the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

		// Stores the scroll row, plus the playlist's state and current track, in this activity's
		// preferences.
		saveListPosition();

        retaining = false;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For track info, the title falls back to track_has_no_title,
		// and each section's heading, rule and text are shown or hidden together according to
		// whether its field is non-empty.
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_ID_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackTitle != null && trackTitle.length() > 0
								? trackTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out; it
								// restores the offset saved before recreation, or 0 for a new
								// lookup.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Streams use StreamInfoTask2 unless their URL equals lastBadHtml, in which case empty
			// info is shown at once. Assets use AssetInfoTask on a file descriptor, and other
			// items use StreamInfoTask on the URL. Each callback ends in showTrackInfo.
			case DIALOG_ID_RETRIEVING_TRACK_INFO:
				AudioItem item = infoItem;
				if (item != null) {
					if (item.trackType.isStream()) {
						final boolean letsGo = isDifferentFromLastBad(item.dataSource);
						if (letsGo) {
							infoItem = item;
							final AudioItem info = item;
							StreamInfoTask2.Action callback2
									= new StreamInfoTask2.Action() {
								@Override
								public void onSuccess(final TrackInfo2 trackInfo) {
									showTrackInfo(info, trackInfo);
								}

								@Override
								public void onError() {
									showTrackInfo(info, TrackInfo2.empty());
								}
							};
							StreamInfoTask2 trackInfoTask2 = new StreamInfoTask2(callback2);
							// Stored so that a cancel from the progress dialog or from onDestroy
							// can stop it.
							Radio113621.this.trackInfoTask = trackInfoTask2;
							String url = item.dataSource;
							trackInfoTask2.execute(url);
						} else {
							final AudioItem info = item;
							showTrackInfo(info, TrackInfo2.empty());
						}
					} else {
						infoItem = item;
						final AudioItem info = item;
						StreamInfoTask.Action callback = new StreamInfoTask.Action() {
							@Override
							public void onSuccess(final TrackInfo2 trackInfo) {
								showTrackInfo(info, trackInfo);
							}

							@Override
							public void onError() {
								showTrackInfo(info, TrackInfo2.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
							Radio113621.this.trackInfoTask = trackInfoTask;
							try {
								String url = item.dataSource;
								String parentFolder = playlist != null ? playlist.folder
										: "Radio113621/radio_playlist_2";
								// A null playlist uses the resource folder. With folder "music"
								// and url "a.mp3" the asset opened is "music/a.mp3"; a null or
								// empty folder leaves the url as it is.
								if (parentFolder != null && !"".equals(parentFolder)) {
									url = parentFolder + "/" + url;
								}
								// openFd fails with an IOException for a missing asset, or one it
								// cannot map. The handler then clears the lookup and posts the
								// dialog removal and a toast.
								AssetFileDescriptor afd = getAssets().openFd(url);
								trackInfoTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								Radio113621.this.trackInfoTask = null;
								infoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Radio113621.this.removeDialog(DIALOG_ID_RETRIEVING_TRACK_INFO);
											Toast.makeText(Radio113621.this,
													R.string.error_retrieving_track_info,
													Toast.LENGTH_LONG).show();
										}});
								}
							}
						} else {
							StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
							Radio113621.this.trackInfoTask = trackInfoTask;
							trackInfoTask.execute(item.dataSource);
						}
					}
				} else {
					// No item to look up: the dialog is removed and an error toast is shown,
					// posted so this runs after the dialog being prepared has been shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Radio113621.this.removeDialog(DIALOG_ID_RETRIEVING_TRACK_INFO);
								Toast.makeText(Radio113621.this,
										R.string.error_retrieving_track_info,
										Toast.LENGTH_LONG).show();
							}});
					}
				}
				break;
		}
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes it: status EXPANDED expands again, status
        // SAVED reloads with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
			AdManager.reset();

	        PlaylistStatus status = Radio113621_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				startPlaylistLoad(maxAge);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// Every key must match the reads in onCreate. The dialog's scroll offset is captured live,
		// and only while the track-info dialog is showing.
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with auto-create and a START intent, once per start. The player connection then
		// hands over the playlist.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.GarvaZa.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(playIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if not already
        // registered, and onStop unregisters and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Shows current playback if the service was already bound from an earlier start.
		updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio113621_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// The cache pass is cancelled before unbinding, since it reads the service fields.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			this.bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// A null titleView makes the next updatePlaybackUi rewrite the title from the service; the
		// seek bar is looked up again as needed.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
    }

	private SharedPreferences getPrefs() {
		// Private preferences holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlayOrderSetting() {
		// Order of precedence: the stored preference (its name must match a ShuffleMode constant),
		// then this playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode order = null;
		String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedOrder != null) {
			order = Playlist.ShuffleMode.valueOf(storedOrder);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getPlaybackMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
        return order;
	}

	private Playlist.RepeatMode getRepeatModeSetting() {
        // Taken only from this playlist, defaulting to OFF; the REPEAT_MODE preference is not
        // consulted here.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
		// The order is written to this playlist, to the service's playlist (which may be a
		// different object), and to preferences. A toast appears only for non-empty text, so
		// menu-driven changes, which pass null, are silent.
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist ps = null;
		if (audioService != null) {
			ps = audioService.getPlaylist();
		}
		if (ps != null) {
			ps.shuffleMode = order;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Same pattern as setPlayOrder, with the service updated through its own setRepeatMode.
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// Uses matches rather than identity, so a reloaded copy of the same playlist still counts
		// as the one playing.
		return (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// The loaded playlist reaches the service only if the service holds no playlist, already
		// holds this same object, or holds one that matches it. Any other playlist in the service
		// means a different station is playing, so the method returns without touching it. Callers
		// assign playlist before calling, so the identity check against playlist compares the
		// service's playlist with the loaded one itself.
		if (audioService != null && loadedPlaylist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			if (otherPlaylist != null) {
				Playlist.getDefaultShuffleMode();
				if (otherPlaylist != playlist) {
					if (!otherPlaylist.matches(loadedPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the media the service is
					// actually playing. Otherwise that media is looked up in the loaded playlist,
					// first as an item and then by data source. For example, if the service index
					// says 3 but its media sits at 5 in the loaded list, 5 is used.
					int currentIndex = otherPlaylist.getCurrentTrackIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							otherPlaylist.getItem(currentIndex),
							audioService.getCurrentMedia())) {
						AudioItem item = audioService.getCurrentMedia();
						if (item != null) {
							currentIndex = loadedPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfDataSource(item.dataSource);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A result of -1, or any other invalid index, leaves the loaded playlist's
					// index as it was.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentTrackIndex(currentIndex);
					}
				}
				// The player state is copied so the list rows can show playing or paused for the
				// current track.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service gives.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void playTrack(int index) {
		// The index is set on the playlist before the handoff, so the service starts at it. The
		// item is taken from the adapter, and without an adapter item or a bound service nothing
		// plays.
		if (playlist != null) {
			playlist.setCurrentTrackIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setStopAfterCurrent(false);
				Intent intent = new Intent(audioService.getActionPlay(), null, this,
						audioService.getClass());
				intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView makes updatePlaybackUi write the new title. If not yet bound,
				// the play intent doubles as the bind intent.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
            }
		}
	}

	private void updateControls(boolean playbackActive) {
		// Exactly one of play and pause is visible: pause only while this playlist is actively
		// playing, play otherwise.
		boolean isCurrentPlaying = playbackActive && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isCurrentPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isCurrentPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings permission, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as a phone.
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private void setSound(int index, int type) {
		// Sounds are refused without mounted external storage, for an invalid index, for streams,
		// and for ringtones on devices without a phone radio. Otherwise SetRingtoneService
		// receives the item, the playlist folder and the RingtoneManager type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.trackType.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
                    boolean cantSetRingtone = !hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE;
					if (cantSetRingtone) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Need to download the item then set it as the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Any type other than the three RingtoneManager types throws; every caller here
				// passes one of the three.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Clears what an earlier lookup left: its task, its item and the dialog's scroll.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		infoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The track-info dialog is made anew at its next showing, so its views show the new fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_ID_TRACK_INFO);
	}

	void showTrackInfo(final AudioItem info, final TrackInfo2 trackInfo) {
		// Called from lookup callbacks: the task and item are cleared right away, and all view
		// work is posted to the main-thread handler.
		trackInfoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio113621.this.removeDialog(DIALOG_ID_RETRIEVING_TRACK_INFO);
					// An identity comparison, so only the exact object returned by
					// TrackInfo2.empty() counts as no data. With data, the song title follows the
					// track title after a blank line, and status, current, peak and max listeners
					// and bitrate each get their own line.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						trackTitle = info.title;
						String nowPlaying = trackInfo.getSongTitle();
						if (nowPlaying.length() > 0) {
							trackTitle += newline + newline + nowPlaying;
						}
						String status = getString(trackInfo.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners);
						String max = getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
						trackShoutcast = status + newline + listeners + newline
								+ peak + newline + max + newline + bitrate;
					} else {
						trackTitle = info.title;
						trackShoutcast = "";
					}
					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// sections. The scroll offset resets to the top for a new lookup.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio113621.this.showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastBad(info.dataSource);
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String url) {
        // False for a null URL or one equal to lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
	}

	private void showRefreshAction() {
        // With the menu item present, the spinner replaces it now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
		// Hiding also cancels a spinner request that is still pending.
		startProgressWhenReady = false;
	}

	void updatePlaybackUi() {
		// Acts only for this playlist. The title is rewritten only when titleView was dropped by
		// onStop or playTrack. The progress loop is removed before being reposted, so only one
		// loop runs at a time.
		if (this.audioService != null && isCurrentPlaylistPlaying()) {
			if (this.audioService.isPlayingMedia()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = this.audioService.getPosition();
				setCurrentTimeText(seekPosition != -1
						? TimeFormatter.format(seekPosition) : "0:00");

				if (this.audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}

			} else {
				setCurrentTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text still reaches the saved
		// state.
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE intent starts
        // it.
        Intent saveIntent = new Intent("com.GarvaZa.Radio113621.PlaylistManager.action.SAVE",
                null, this, Radio113621_PlaylistManager.class);
        saveIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113621_playlist.json");
        Radio113621_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startPlaylistLoad(long maxAge) {
		// The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.GarvaZa.Radio113621.PlaylistManager.action.LOAD",
				null, this, Radio113621_PlaylistManager.class);
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
				"Radio113621_playlist.json");
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.GarvaZa.Radio113621.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113621_PlaylistManager.class);

        // The manager is given a playlist shell with the folder, type, order and class-name id,
        // plus the resource array ids to fill it from. It also saves to the same JSON file
        // afterwards, and the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113621/radio_playlist_2";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlayOrderSetting();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
        Radio113621_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio113621_track_files);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio113621_track_titles);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio113621_track_descriptions);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio113621_track_types);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                            "Radio113621_playlist.json");
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops any lookup still running and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		infoItem = null;
		audioService = null;

        super.onDestroy();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, then the saved scroll
        // row is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio113621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Consumes the autoplay requests here if the service is already bound; otherwise
        // onServiceConnected does. For example, with autoPlayTrack 2 and the service stopped,
        // track 2 plays and both requests are cleared.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isCurrentPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible. Player state
			// and current track are stored too, but restoreListPosition reads only the row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private void restoreListPosition() {
		// Scrolls to the saved row, or to row 0 when nothing was saved.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    private String buildItemDescription(AudioItem item) {
        // Extra fields go in parentheses after the title, in album, artist, year order: title "T",
        // album "A", year "Y" gives "T (A, Y)", and artist only gives "T (Ar)". Streams append a
        // space and the URL. With no title the URL alone is used. The result is always wrapped in
        // the listening_to format, which gets "" for a null item.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                boolean hasOtherInfo = hasAlbum || hasArtist || hasYear;
                if (hasOtherInfo) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.dataSource;
                }
            } else {
                String url = item.dataSource;
                if (url != null && url.length() > 0) {
                    description = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }
}
