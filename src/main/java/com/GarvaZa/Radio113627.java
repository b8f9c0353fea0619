/*
 * Runs the screen of a radio playlist. It builds the playlist from resource arrays, or gets it
 * from the playlist manager service, and shows it in a RecyclerView. It drives a bound
 * AudioService by starting it with play, pause, stop, previous and next intents. Results come back
 * as local broadcasts from the audio service, the playlist manager and the ringtone service,
 * through three receivers registered in onStart and removed in onStop. Those receivers update the
 * buttons, title, time, seek bar and list rows. On connecting, the activity adopts the service's
 * playlist object when the two are equal, so both sides share one current index. Context menu
 * items handle per-track work: setting a sound through a write-settings step and then a
 * storage-permission step, sharing, cache downloads, and a track info dialog that background
 * lookup tasks fill in.
 */
package com.GarvaZa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio113627 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent is reachable from here.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	/**
	 * True while the track info dialog (id 2) is up. showTrackInfo sets it, the dialog's OK and
	 * cancel listeners clear it, and it is carried across recreation under "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	private static boolean firstRun = true;
	/**
	 * Permission type (1, 2 or 3) and track index of a set-as-sound request that is waiting on a
	 * dialog, the system settings screen or a permission result. A value of -1 in either field
	 * means nothing is pending, and the paths that finish or abandon a request reset both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags are fixed in the constructor. The context menu offers, and onContextItemSelected
	 * acts on, the matching ringtone, notification, alarm and share items only when the flag is
	 * true.
	 */
	private boolean alarmAllowed;
	private boolean notificationAllowed;
	private boolean ringtoneAllowed;
	private boolean shareAllowed;
	private boolean shareInMenu;
	/**
	 * Holds -1 until onCreate replaces it with the app color. It is also passed to
	 * AppUtils.getAppName when share text falls back to the app name.
	 */
	int defaultColor;
	/**
	 * Track whose info lookup is requested or running. onPrepareDialog(3) reads it to choose a
	 * lookup task, and it is saved as "GettingTrackInfo" so that a recreated activity knows track
	 * info was being fetched.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared by isNewBadHtml against a stream's data source, and saved and restored under
	 * "LastBad7Html". Being volatile, a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service has to expand. It
	 * picks the load path in onCreate, the re-sync in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. Whichever of refreshList and
	 * onServiceConnected first has both a playlist and a bound service plays track 0 if allowed,
	 * and clears the flag either way.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu shows it once refreshItem is known. It survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private Toast toast;
	private int textColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * bindRequested stops onStart and playTrack from binding a second time while a bind is still
	 * in flight. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * The last text given to setTrackTitle, recorded even when no title view was found. The
	 * Stopped state and the now-playing handler compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * The visibility that the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible;
	private TextView trackTitleView;
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Values shown by the track info dialog. showTrackInfo writes them, onPrepareDialog(2) reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The lookup that is running. Cancelling the progress dialog, or onDestroy, cancels it.
	 */
	TrackInfoTask trackInfoTask;
	private BlinkTimer blinkController;
	private AdHelper infoLoader;
	/**
	 * A Handler built without a looper binds to the thread that constructs the activity, the main
	 * thread, so the runnables posted in showTrackInfo and onPrepareDialog touch views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 if no display was returned.
	 */
	private int rotation;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1 for
	 * none. It is consumed like autoPlayPending but takes precedence over it.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Sets the feature flags and the default colors that applyToolbarColor later overwrites, and
	 * builds the timer that blinks the elapsed time while playback is paused.
	 */
	public Radio113627() {
		alarmAllowed = false;
		notificationAllowed = false;
		ringtoneAllowed = false;
		shareAllowed = true;
		shareInMenu = true;
		defaultColor = -1;
		toast = null;
		textColor = -536870913;
		textColorAlt = -536870913;
		serviceBound = false;
		bindRequested = false;
		blinkVisible = false;
		// Each tick applies blinkVisible and then flips it, so successive ticks alternate between
		// VISIBLE and INVISIBLE. The Paused state starts the timer; Playing, Preparing and Stopped
		// stop it and force the view VISIBLE.
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		rotation = -1;
	}

	/**
	 * Builds the text that goes inside the listening_to string. It is the title, followed in
	 * parentheses by whichever of album, artist and year are non-empty, separated by commas. For
	 * title "Song", album "A", no artist and year "1999" the inner text is "Song (A, 1999)". A
	 * track with no title uses only its data source, and a null track gives an empty inner text.
	 */
	private String describeTrack(AudioItem track) {
		String desc = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					desc = title + " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
							if (hasYear)
								desc += ", " + year;
						} else if (hasYear)
							desc += ", " + year;
					} else if (hasArtist) {
						desc += artist;
						if (hasYear)
							desc += ", " + year;
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				} else {
					desc = title;
				}
				// For a stream, the data source is appended after a single space, so the shared
				// text includes the stream's address.
				if (track.isStream())
					desc = (desc.length() <= 0 ? desc : desc + " ")
							+ track.dataSource;
			} else {
				String url = track.dataSource;
				if (url != null && url.length() > 0)
					desc = track.dataSource;
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Second step of setting a sound. It remembers the request, then either asks for storage write
	 * permission or, when it is already granted (0 is PERMISSION_GRANTED), calls setAsSound at
	 * once. The permission request code is the type itself, so onRequestPermissionsResult can map
	 * 1, 2 and 3 back to sound types 1, 2 and 4.
	 */
	private void checkStoragePermissionAndSet(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != 0) {
			// When the system wants a rationale shown, an explanation comes first. Only the
			// positive button (-1) goes on to the system request; the negative button (-2), any
			// other button, and cancelling all drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case -1:
									ActivityCompat
											.requestPermissions(
													Radio113627.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingPermissionType);
									break;
								case -2:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						type);
			}
		} else {
			// Type 3 maps to sound type 4, which getRingtoneLabel labels as the alarm sound. The
			// pending fields are cleared here because no later callback is waiting for them.
			switch (type) {
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service plays this
	 * activity's playlist. Otherwise every broadcast is dropped, so playback started from another
	 * screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			else if ("com.GarvaZa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.GarvaZa.extra.STATE");
				intent.getIntExtra(
						"com.GarvaZa.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact name of a PlayerState constant; a missing or unknown
				// name throws.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateName);
				switch (state) {
				case Playing:
					updateProgress();
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Shows the service's now-playing text and resets the seek bar and time to the
				// start, while the pause button stays up because isPlaying is passed as true.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					String currTimeText = "0:00";
					setTimeText(currTimeText);
					break;

				// A paused session keeps the play button showing and starts blinking the elapsed
				// time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null)
						blinkController.start();
					break;

				// The seek bar is looked up again here because onStop drops the cached reference.
				// Then the bar and time go back to 0:00 and the play button returns.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					String stoppedTimeText = "0:00";
					setTimeText(stoppedTimeText);
					updatePlayPauseButtons(false);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no_track text, so a stopped
					// player does not keep showing the last track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						String trackText = "";
						setTrackTitle(trackText);
					}
					break;
				}
				// Every state change redraws the list so that row indicators follow the service.
				// recyclerView is assigned in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.GarvaZa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra goes straight to the seek bar and through TimeFormatter to
				// the time text; without a seek bar only the text changes. A missing extra counts
				// as 0.
				if (seekBar != null) {
					int pos = intent
							.getIntExtra(
									"com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String currTimeText = TimeFormatter.format(pos);
					setTimeText(currTimeText);
				} else {
					int pos = intent
							.getIntExtra(
									"com.GarvaZa.extra.SEEK_POSITION", 0);
					String currTimeText = TimeFormatter.format(pos);
					setTimeText(currTimeText);
				}
			} else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// A missing or empty text becomes no_track. A non-empty text is blanked while the
				// service is stopped and the title is not already no_track, which matches the
				// Stopped handling above.
				String trackText = intent
						.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else {
					if (audioService != null)
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(R.string.no_track))) {
								trackText = "";
							}
						}
				}
				setTrackTitle(trackText);
			} else if ("com.GarvaZa.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one leaves the title as
				// it is.
				String errorMessage = intent
						.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the outcome actions of SetRingtoneService, which setAsSound starts; onStart
	 * registers it for exactly these two actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.GarvaZa.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. A loaded or expanded playlist replaces
	 * the current one, a failed load starts an expansion from resources, and an expansion error
	 * hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True when the service exists and either holds no playlist or holds one equal to
				// the activity's previous playlist, so the new list should go to the service. It
				// is computed before the field is replaced. For example, a bound service with a
				// null playlist gives true, and a service playing another screen's list gives
				// false.
				boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist));
				// The saved repeat and shuffle modes override whatever the manager stored with the
				// playlist.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode order = getPlayOrder();
				Playlist loaded = Radio113627_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					// syncServicePlaylist runs before refreshList, so the service's current track
					// index has already moved onto the new playlist when the list is redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					// Saving writes the playlist back to the JSON file, now carrying the restored
					// modes.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After the swap, the time, the buttons and the blinking of a paused session
					// are brought back in line with the service.
					updateProgress();
					if (audioService != null && isPlayingThisPlaylist())
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkController != null)
								blinkController.start();
						}
				}
			} else if ("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load rebuilds the playlist by expansion, which answers later with
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode order = getPlayOrder();
				Playlist expanded = Radio113627_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					// The expand request asked the manager to save after expanding
					// (SAVE_AFTER_EXPANDING), so no savePlaylist call follows in this branch.
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshItem();
			} else if ("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.GarvaZa.Radio113627.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; an unknown name
					// throws. Only ERROR_EXPANDING needs action, because only an expansion shows
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's copy, which may be a
	 * different object, then stores the enum name under PLAYLIST_MODE for getPlayOrder to read
	 * back. commit writes synchronously before the toast. A null or empty msg skips the toast, as
	 * the menu items use.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffle, String msg) {
		if (playlist != null)
			playlist.shuffleMode = shuffle;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffle;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern for repeat. The service gets the mode through setRepeatMode, and the name is
	 * stored under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	// Hands the new playlist to the service, keeping the current track position when the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. A service without a playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaultShuffleMode();
				// Reference comparison: when the service already holds the activity's own playlist
				// object, its index is already shared, so only the player state is copied. A
				// different service playlist that is not equal to the new one belongs to other
				// playback, and the method returns without handing anything over.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isEqual(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if the item at it is the media
					// the service is actually on. Otherwise the current media is searched for in
					// the new playlist, first as the same item and then by data source. For
					// example, with index 3 when the service is on the track now at position 5 of
					// the new list, indexOf yields 5.
					int index = servicePlaylist.getCurrentTrackIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia())) {
						AudioItem current = audioService.getCurrentMedia();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfDataSource(current.dataSource);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentTrackIndex(index);
					}
				}
				// The new playlist inherits the player state, so its rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Connection to AudioService. It is bound from onStart or playTrack and unbound in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference whose get() may return null; the
			// steps below check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateProgress();
			// On reconnecting to a paused session of this playlist, the elapsed time starts
			// blinking again.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkController != null)
						blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service takes the activity's playlist. A service holding an equal
				// playlist wins instead: the activity adopts that object and gives it to the
				// adapter, so both sides share one instance and its current index.
				if (audioPlaylist == null || audioPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				} else {
					if (playlist.isEqual(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				// Auto play never interrupts: it runs only when the service is stopped, or paused
				// on a different playlist. An explicit autoPlayIndex beats autoPlayPending, and
				// both are consumed even when playing was not allowed, so refreshList will not try
				// again.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset here; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it tells the service which data file to use and
	 * asks it to load the file named for this screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio113627_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnecting also drops infoLoader.
			infoLoader = null;
		}
	};

	/**
	 * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null data source is new. onPrepareDialog(3) uses it to decide between running a stream
	 * lookup and showing empty info at once.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		if ((html != null) && (!html.equals(lastBadHtml)))
			isNew = true;
		return isNew;
	}

	/**
	 * The lookup is over: no task to cancel and no track waiting for one.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * A newly shown track info starts at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is made anew for the next showing.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Final step of a lookup. It clears the task and the pending track, then, on the handler's
	 * thread, replaces the progress dialog (3) with the info dialog (2). The field values it sets
	 * are what onPrepareDialog(2) shows.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// A null result, or the empty instance (compared by reference), shows only the
					// track title with no listener section.
					if (trackInfo == null
							|| trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						String listeners;
						// With a song title, the heading becomes the track title, two line
						// separators and the song title. For example, station "Radio One" playing
						// "Song" is shown as "Radio One", a blank line, then "Song".
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? track.title
								+ eol + eol + trackInfo.getSongTitle()
								: track.title;
						// The listener section is the online or offline status (any non-zero
						// streamStatus counts as online), then current and unique listeners, peak,
						// maximum and bitrate, each on its own line.
						listeners = getString(
								(trackInfo.streamStatus != 0) ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(trackInfo.currentListeners),
										Integer.valueOf(trackInfo.uniqueListeners))
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackInfo.peakListeners))
								+ eol
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackInfo.maxListeners))
								+ eol
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(trackInfo.bitrate));
						trackInfoShoutcast = listeners;
					}
					// This path has no artist, album or year, so those fields are emptied and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) triggers onPrepareDialog, which reads the fields assigned just
					// above, so they must be set first.
					showDialog(2);
					isNewBadHtml(track.dataSource);
				}
			});
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String analyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * One click listener serves both buttons, and callers tell them apart by which: -1 for
	 * positive, -2 for negative. Back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = (new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * First step when the app may not write system settings. After OK it opens the system screen
	 * for this package with request code 50, and onActivityResult checks again and continues to
	 * the storage step. Declining or cancelling drops the request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
						case -1:
							intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.GarvaZa"));
							startActivityForResult(intent, 50);
							break;
						case -2:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Maps sound types to label strings: 1 is ringtone, 2 is notification sound and 4 is alarm
	 * sound. Any other value throws, so callers must pass these sound types and not the 1 to 3
	 * permission types.
	 */
	private String getRingtoneLabel(int type) {
		int typeNameResource = 0;
		switch (type) {
		case 1:
			typeNameResource = R.string.ringtone;
			break;

		case 2:
			typeNameResource = R.string.notification_sound;
			break;

		case 4:
			typeNameResource = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder(
					"Invalid type: ")).append(type).toString());
		}
		return getString(typeNameResource);
	}

	/**
	 * Reuses one short Toast, so a new message replaces the one showing instead of queuing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", 0);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means no color was supplied: the content color of the theme referenced by
	 * toolbar_theme is used, and if that attribute is missing, textColor keeps its previous value.
	 * The alternate color is the theme's accent, falling back to textColor. The play, pause and
	 * stop icons and the title and time text are then tinted with textColor.
	 */
	private void applyToolbarColor(int fallbackColor) {
		if (fallbackColor == -1) {
			int colorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				fallbackColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, colorId));
				textColor = fallbackColor;
			}
		} else {
			textColor = fallbackColor;
		}
		textColorAlt = textColor;
		int colorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (colorId != 0) {
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, colorId), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(textColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Final step of setting a sound. It rejects, in this order, missing external storage, no
	 * playlist, an index with no track, a live stream, and a ringtone on a device without
	 * telephony, each with a long toast. Otherwise it starts SetRingtoneService with the track,
	 * the playlist folder and the sound type, and the outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		Intent intent;
		if (!isStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(type)), 1).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}

		AudioItem track = null;
		if (playlist.isValidIndex(index))
			track = playlist.getItem(index);

		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, 1)
					.show();
			return;
		}

		if (track.trackType.isStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneLabel(type)), 1).show();
			return;
		}

		// Only type 1, the ringtone, needs telephony; notification and alarm sounds are allowed on
		// devices without it.
		if (!hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1)
					.show();
			return;
		}

		intent = new Intent(this, com.GarvaZa.SetRingtoneService.class);
		intent.putExtra(
				"com.GarvaZa.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra(
				"com.GarvaZa.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * The time view is looked up on first use and cached; if the layout lacks it, the text is
	 * silently skipped.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Sets the current index before handing the playlist to the service, so the service starts
	 * from the chosen track. The adapter must hold an item at that index; otherwise, or with no
	 * service, nothing starts. It relies on recyclerView being assigned in onCreate.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentTrackIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);

			// The play intent also carries the index explicitly, so the service does not depend
			// only on the playlist's cursor.
			Intent playIntent = new Intent(audioService.getActionPlay(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.GarvaZa.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next updateProgress rewrite the title from
			// the service's now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, it binds with the same intent and
			// onServiceConnected then updates the UI; otherwise updateProgress does it now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection,
						BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so the text is saved with
	 * instance state and reapplied after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Seeds the playlist manager with an empty playlist carrying this screen's folder, id (the
	 * class name), saved shuffle mode and repeat off. It then asks the manager to fill that
	 * playlist from the four resource arrays and save it to the JSON file. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and either one hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.GarvaZa.Radio113627.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio113627_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.folder = "Radio113627/radio_playlist_13";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113627_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio113627_track_files);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio113627_track_titles);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio113627_track_descriptions);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio113627_track_types);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILENAME",
				"Radio113627_playlist.json");
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * position. If the service is bound, it consumes a pending auto play the same way
	 * onServiceConnected does, so whichever of the two first sees both a playlist and a service
	 * starts it.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio113627));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayIndex >= 0) {

				Playlist audioPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isEqual(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else {
				// With nothing pending, it returns here without touching the flags.
				if (!autoPlayPending)
					return;

				Playlist audioPlaylist = audioService.getPlaylist();
				samePlaylist = playlist.isEqual(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds.
	 * Callers pass 86400000 (24 hours) or 0. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.GarvaZa.Radio113627.PlaylistManager.action.LOAD",
				null, this, Radio113627_PlaylistManager.class);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILENAME",
				"Radio113627_playlist.json");

		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Named preferences file (mode 0, private) that holds the shuffle and repeat modes. It is
	 * separate from getPreferences(0), which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.GarvaZa.AudioActivity", 0);
	}

	/**
	 * A saved mode wins. Without one it falls back to the playlist's mode, then the service's
	 * playback mode, then SEQUENTIAL. In onCreate the playlist is still null, so the service or
	 * SEQUENTIAL decides. A stored name that is not a ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null)
				order = Playlist.ShuffleMode.valueOf(name);
		}
		if (order == null) {
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getPlaybackMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Returns OFF when nothing is stored; a stored name that is not a RepeatMode constant throws.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", null);
			if (name != null)
				repeat = Playlist.RepeatMode.valueOf(name);
		}
		return repeat;
	}

	/**
	 * Defaults to the top row (0) when no position was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Stores the first fully visible row, turning -1 (no row fully visible, such as an empty list)
	 * into 0. The playlist's player state and current index are stored alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;
		int first = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (first == -1)
			first = 0;
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", first);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The gate for most UI updates. It is true only when a service is bound and its playlist is
	 * equal to this one by isEqual, which need not mean the same object.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isEqual(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the settings permission is granted at install, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * A TelephonyManager that cannot be obtained counts as telephony present; only PHONE_TYPE_NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService("phone");
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state passes; read-only, removed or unmounted storage fails.
	 */
	private static boolean isStorageMounted() {
		String str = Environment.getExternalStorageState();
		return "mounted".equals(str);
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view. Before onCreateOptionsMenu
	 * has stored refreshItem, the request is remembered in progressWhenReady and applied there.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and any remembered request, so a menu created later shows the plain
	 * refresh item.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		progressWhenReady = false;
	}

	/**
	 * Redraws the playback UI for this playlist's session: the title if its view is not cached
	 * yet, the elapsed time (0:00 when the position is -1 or no media is loaded), and the play and
	 * pause buttons. While playing it restarts the one-second progressRunnable, removing any
	 * earlier post first so ticks never double up.
	 */
	private void updateProgress() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlayingMedia()) {
				String timeString = "0:00";
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					timeString = TimeFormatter.format(position);
				setTimeText(timeString);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isWhatsPlaying = false;
		if (isPlaying && isPlayingThisPlaylist())
			isWhatsPlaying = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isWhatsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isWhatsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Publishes the current playlist to the manager's shared slot, then asks the manager to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.GarvaZa.Radio113627.PlaylistManager.action.SAVE",
				null, this, Radio113627_PlaylistManager.class);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILENAME",
				"Radio113627_playlist.json");
		Radio113627_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Tick once a second. It moves the seek bar and the time text to the service's position and
	 * reschedules itself only while playing, so the ticks stop on pause or stop. Without a seek
	 * bar it posts on the time view instead.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			String timeString = "0:00";
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setTimeText(timeString);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else {
				int position = audioService.getPosition();
				if (position != -1)
					timeString = TimeFormatter.format(position);
				setTimeText(timeString);
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Background pass that reconciles the cache service's records for every playlist track with
	 * the files on disk and with the playback state. It returns whether any record changed, so
	 * onPostExecute can redraw the list. The activity field must be assigned before execute, and
	 * the loop stops early once cancelled.
	 */
	final class SyncCacheTask extends AsyncTask {
		Radio113627 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
			if (activity.playlist == null || activity.audioCacheService == null) {
				return Boolean.valueOf(false);
			} else {
				boolean changed = false;
				// File existence is checked only when NetworkUtils reports a network; otherwise
				// fileExists stays false for every track. Queued preloads additionally need
				// downloads to be enabled.
				boolean iPhaseChecksAllowed = NetworkUtils
						.isNetworkAvailable();
				boolean iPhaseDownloadsAllowed = NetworkUtils
						.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isEqual(activity.audioService.getPlaylist());
					// For a playlist that is not the service's, tracks are compared against
					// AudioItem.empty(), so no track counts as the current one.
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService
							.getCurrentMedia() : AudioItem.empty();
					int trackCount = activity.playlist.getCount();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.dataSource;
						boolean isCurrentTrack = track.isSameItem(currentTrack);
						boolean fileExists = false;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService
									.getItem(uri);
							// A record marked cached whose file is not found is unflagged.
							if (item.cached) {
								if (iPhaseChecksAllowed
										&& activity.audioCacheService != null)
									if (item.fileName != null
											&& item.fileName.length() > 0) {
										File cacheFile = new File(
												activity.audioCacheService
														.getFilePath(item.fileName));
										if (cacheFile.exists())
											fileExists = true;
									}
								if (!fileExists) {
									activity.audioCacheService.setItemCached(
											uri, false);
									changed = true;
								}

							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record that is not flagged as cached is flagged if
								// its file exists, and reset to NONE otherwise; either way the
								// pass reports a change.
								if (iPhaseChecksAllowed
										&& activity.audioCacheService != null)
									if (item.fileName != null
											&& item.fileName.length() > 0) {
										File cacheFile = new File(
												activity.audioCacheService
														.getFilePath(item.fileName));
										if (cacheFile.exists())
											fileExists = true;
									}
								if (fileExists)
									activity.audioCacheService.setItemCached(
											uri, true);
								else
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// Queued non-stream file tracks are preloaded when downloads are
							// enabled. A PLAYING or STREAMING mark on any track other than the
							// service's current one becomes STOPPED.
							CacheItem.CacheState status = item.state;
							if (iPhaseDownloadsAllowed
									&& status == CacheItem.CacheState.QUEUED) {
								if (track.isFile() && !track.trackType.isStream())
									activity.audioCacheService.preload(track.dataSource);
							} else if (status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
						}
						// Finally the current track's status mirrors the service: STREAMING or
						// PLAYING while playing, PAUSED when paused.
						if (isCurrentPlaylist && isCurrentTrack)
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}

					}

				} else {
					// Without a service only the file reconciliation runs. Tracks already
					// consistent are skipped with continue, so changed is set only after an actual
					// update.
					int trackCount = activity.playlist.getCount();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null)
							continue;
						String uri = track.dataSource;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService
									.getItem(uri);
							boolean fileExists = false;
							if (item.cached) {
								if (iPhaseChecksAllowed
										&& activity.audioCacheService != null)
									if (item.fileName != null
											&& item.fileName.length() > 0) {
										File cacheFile = new File(
												activity.audioCacheService
														.getFilePath(item.fileName));
										if (cacheFile.exists())
											fileExists = true;
									}
								if (fileExists)
									continue;
								activity.audioCacheService.setItemCached(
										uri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (iPhaseChecksAllowed
										&& activity.audioCacheService != null)
									if (item.fileName != null
											&& item.fileName.length() > 0) {
										File cacheFile = new File(
												activity.audioCacheService
														.getFilePath(item.fileName));
										if (cacheFile.exists())
											fileExists = true;
									}
								if (fileExists)
									activity.audioCacheService.setItemCached(
											uri, true);
								else
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}

				}
				return Boolean.valueOf(changed);
			}
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object resultObj) {
			Boolean result = (Boolean) resultObj;
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private SyncCacheTask cacheSyncTask;

	/**
	 * Request 50 comes back from the write-settings screen opened by requestWriteSettings. The
	 * permission is re-read through canWriteSettings rather than taken from resultCode. With a
	 * pending request the flow continues to the storage step; without the permission the request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSet(pendingPermissionType,
							pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the transport and mode buttons. Play, pause and stop need a bound service and are
	 * sent as intents. Play first hands this playlist to the service and starts at its current
	 * index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getActionPlay(), null,
					this, audioService.getClass());
			intent.putExtra(
					"com.GarvaZa.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentTrackIndex() : 0);
			intent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE", 3);
			startService(intent);
			analyticsEvent();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getActionPause(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getActionStop(), null,
					this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the local cursor moves, and the list redraws so the highlighted row follows.
			if (audioService != null && isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getActionPrevious(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.next) {
			if (audioService != null && isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						audioService.getActionNext(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and shows a
			// toast naming the new state.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
			// saved mode, with a toast for each step.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's -1 no-position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		else {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
			return;
		}
	}

	/**
	 * Menu item ids are track indexes and group ids pick the action; an id of -1 and unknown
	 * groups go to the base class. Handled groups return true even when a check made them do
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);
		int index = item.getItemId();
		Intent intent;
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);

		// Set-as-sound needs the matching allowed flag, then the write-settings permission
		// (requestWriteSettings asks for it when missing), before the storage step. Group 3 stands
		// for the alarm sound.
		case 1:
			if (ringtoneAllowed)
				if (canWriteSettings())
					checkStoragePermissionAndSet(1, index);
				else
					requestWriteSettings(1, index);
			intent = null;
			break;

		case 2:
			if (notificationAllowed)
				if (canWriteSettings())
					checkStoragePermissionAndSet(2, index);
				else
					requestWriteSettings(2, index);
			intent = null;
			break;

		case 3:
			if (alarmAllowed)
				if (canWriteSettings())
					checkStoragePermissionAndSet(3, index);
				else
					requestWriteSettings(3, index);
			intent = null;
			break;

		// Shares the describeTrack text as plain text. No playlist, or no item at the index, shows
		// an error toast instead.
		case 4:
			if (shareAllowed) {
				AudioItem track = null;
				int messageId = 0;
				if (playlist == null) {
					messageId = R.string.error_no_playlist;
				} else {
					track = playlist.getItem(index);
					if (track == null)
						messageId = R.string.error_could_not_get_selected_item;
				}
				if (track != null) {
					String desc = describeTrack(track);
					if (desc.length() == 0)
						desc = getString(R.string.listening_to,
								com.GarvaZa.AppUtils.getAppName(this,
										defaultColor));
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", desc);
				} else {
					intent = null;
					Toast.makeText(this, messageId, 1).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Download, then play; only non-stream file tracks qualify. It builds a PendingIntent that
		// will start AudioService playing this index with the playlist's id, the manager's prefix
		// and the title, and nests a second PendingIntent that reloads the JSON playlist. Each
		// takes its own RequestCodes.next() value, so the two do not match and overwrite one
		// another.
		case 11: {
			if (playlist == null)
				break;
			AudioItem track = playlist.getItem(index);
			if (track == null)
				break;
			if (!track.isFile() || track.trackType.isStream())
				break;
			PendingIntent autoPlayIntent = null;
			PendingIntent cachedIntent = null;
			int autoPlayRequestCode = com.GarvaZa.RequestCodes
					.next();
			Playlist currentPlaylist = playlist;
			String trackTitle = track.title;
			Intent autoPlayServiceIntent = new Intent(
					"com.GarvaZa.audio.action.PLAY",
					null, this,
					com.GarvaZa.AudioService.class);
			autoPlayServiceIntent.putExtra(
					"com.GarvaZa.extra.TRACK_INDEX",
					index);
			autoPlayServiceIntent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE",
					3);
			if (currentPlaylist != null)
				autoPlayServiceIntent.putExtra(
						"com.GarvaZa.extra.PLAYLIST_ID",
						currentPlaylist.id);
			autoPlayServiceIntent
					.putExtra(
							"com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio113627_PlaylistManager.getPreferencesPrefix());
			if (trackTitle != null && !trackTitle.isEmpty())
				autoPlayServiceIntent
						.putExtra(
								"com.GarvaZa.extra.TITLE",
								trackTitle);
			Intent snrtServiceIntent = Radio113627_PlaylistManager.buildLoadIntent(this,
					"Radio113627_playlist.json");
			int autoPlayUpdateRequestCode = com.GarvaZa.RequestCodes
					.next();
			cachedIntent = PendingIntent.getService(this,
					autoPlayUpdateRequestCode,
					snrtServiceIntent, 0);
			autoPlayServiceIntent
					.putExtra(
							"com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
							cachedIntent);
			autoPlayIntent = PendingIntent.getService(this,
					autoPlayRequestCode, autoPlayServiceIntent, 0);
			// A bound cache service gets the download directly; otherwise a DOWNLOAD intent
			// carrying the same autoplay data starts the service.
			if (autoPlayIntent != null) {
				if (audioCacheService != null) {
					audioCacheService.download(track.dataSource, false,
							true, autoPlayIntent);
				} else {
					Intent downloadIntent = new Intent(
							"com.GarvaZa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							com.GarvaZa.AudioCacheService.class);
					downloadIntent
							.putExtra(
									"com.GarvaZa.extra.FROM_URI",
									track.dataSource);
					downloadIntent
							.putExtra(
									"com.GarvaZa.extra.AUTOPLAY",
									true);
					downloadIntent
							.putExtra(
									"com.GarvaZa.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
					startService(downloadIntent);
				}
				analyticsEvent();
				getActivityTitleForAnalytics();
			} else {
				Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						1).show();
			}
			break;
		}

		// Plain download: the same track checks apply, with auto play off; a bound cache service
		// preloads the track instead.
		case 12: {
			if (playlist == null)
				break;
			AudioItem track = playlist.getItem(index);
			if (track == null)
				break;
			if (!track.isFile() || track.trackType.isStream())
				break;
			if (audioCacheService == null) {
				Intent downloadIntent = new Intent(
						"com.GarvaZa.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						com.GarvaZa.AudioCacheService.class);
				downloadIntent.putExtra(
						"com.GarvaZa.extra.FROM_URI",
						track.dataSource);
				downloadIntent.putExtra(
						"com.GarvaZa.extra.AUTOPLAY",
						false);
				startService(downloadIntent);
			} else {
				audioCacheService.preload(track.dataSource);
			}
			break;
		}

		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist == null)
				break;
			if (audioCacheService == null) {
				break;
			} else {
				AudioItem track = playlist.getItem(index);
				if (track != null)
					audioCacheService.cancelDownload(track.dataSource);
				break;
			}

		// Groups 14 and 15 both play the track at the index.
		case 14:

		case 15:
			playTrack(index);
			analyticsEvent();
			getActivityTitleForAnalytics();
			break;

		// Pause here, like stop in group 17, acts only on the current track of the playlist the
		// service is playing.
		case 16:
			if (audioService == null
					|| playlist == null
					|| !playlist.isEqual(audioService.getPlaylist())
					|| !playlist.isCurrentTrack(index))
				break;
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);
			Intent pauseIntent = new Intent(
					audioService.getActionPause(), null, this,
					audioService.getClass());
			startService(pauseIntent);
			break;

		case 17:
			if (audioService == null
					|| playlist == null
					|| !playlist.isEqual(audioService.getPlaylist())
					|| !playlist.isCurrentTrack(index))
				break;
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);
			Intent stopIntent = new Intent(audioService.getActionStop(),
					null, this, audioService.getClass());
			startService(stopIntent);
			break;

		// For the current track of the active playlist, the player is reset and the list redraws.
		// With a cache service, the track's stored size is also set to 0, and for other tracks
		// that alone triggers the redraw.
		case 18:
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isEqual(audioService
						.getPlaylist());
				boolean updateItem = false;
				if (samePlaylist && playlist.isCurrentTrack(index)) {
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					audioService.resetPlayer();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getDataSource(index), 0);
					}
					updateItem = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getDataSource(index), 0);
						updateItem = true;
					}
				}
				if (updateItem) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached file through the bound service, or with a DELETE intent when it is
		// not bound.
		case 19: {
			if (playlist == null)
				break;
			AudioItem track = playlist.getItem(index);
			if (track != null)
				if (audioCacheService == null) {
					Intent deleteIntent = new Intent(
							"com.GarvaZa.AudioCache.action.DELETE",
							null, getApplicationContext(),
							com.GarvaZa.AudioCacheService.class);
					deleteIntent
							.putExtra(
									"com.GarvaZa.extra.FROM_URI",
									track.dataSource);
					startService(deleteIntent);
				} else {
					audioCacheService.deleteCachedFile(track.dataSource);
				}
			break;
		}

		// Track info: remembering the track and showing the progress dialog (3) makes
		// onPrepareDialog start the lookup.
		case 6: {
			if (playlist == null)
				break;
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				pendingTrack = track;
				showDialog(3);
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, and
	 * recyclerView exists before refreshList or any receiver touches it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113627_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
			defaultColor = com.GarvaZa.AppUtils.getAppColor(this);
		boolean needTrackInfo = false;
		// Restores the track info fields and UI flags saved by onSaveInstanceState. A saved
		// pendingTrack or an open info dialog marks track info as needed, which makes the playlist
		// load below pass 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		boolean intentAccess = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Auto play comes from the launching intent only on a fresh start, never after
			// recreation. A launch from the notification does not auto play track 0.
			autoPlayIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			intentAccess = startIntent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayPending = savedInstanceState == null && !intentAccess;
		// When the manager is idle, an expandable playlist is loaded from the saved file and
		// arrives through PlaylistManagerReceiver. A plain playlist is built from the resource
		// arrays and shown right away.
		if (!Radio113627_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113627_track_types,
					R.array.Radio113627_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.folder = "Radio113627/radio_playlist_13";
				Playlist.PlaylistBuilder tracksBuilder = builder.setTracksFromArray(this, R.array.Radio113627_track_files,
						R.array.Radio113627_track_titles,
						R.array.Radio113627_track_descriptions,
						R.array.Radio113627_track_types);
				tracksBuilder.type = Playlist.Type.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlayOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already busy and its broadcast will deliver the playlist, so only the
			// refresh flags (on a fresh start) and the spinner are set.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113627_track_types,
						R.array.Radio113627_track_files);
			}
			if (Radio113627_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Volume keys control the music stream (3) on this screen.
		setVolumeControlStream(3);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null) {
			// The rotation is read once, when the activity is created.
			rotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 3 is the indeterminate "getting track info" progress dialog; cancelling it cancels
	 * the lookup and removes the dialog, so a later showDialog(3) builds it fresh. Dialog 2 wraps
	 * the track info view, whose text onPrepareDialog fills in.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel acts only while a task is set; once a lookup finishes, showTrackInfo
					// has already cleared it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});

			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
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
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Adds items whose group ids are the ones onContextItemSelected switches on, with the row
	 * position as the item id. The ringtone item also needs telephony, matching the check in
	 * setAsSound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * When shareInMenu is set, share is forced into the action bar (2 means always) with its icon;
	 * otherwise it is removed. The refresh item is kept only when refreshNeeded is true, and a
	 * spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Stops a running lookup and drops the references to the pending track and the service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items it does not mark as handled also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			// While the service plays media, the share text uses its now-playing text (unless that
			// is the no_track text) plus a stream's address. Otherwise it uses describeTrack on
			// the playlist's current item, and with neither it falls back to listening to the app
			// name.
			if (audioService != null && audioService.isPlayingMedia()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem track = audioService.getCurrentMedia();
				if (track != null && track.isStream()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += track.dataSource;
				}
			} else {
				if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					shareText = describeTrack(track);
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, com.GarvaZa.AppUtils
						.getAppName(this, defaultColor));
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			handled = true;
			break;

		// The position is saved first so that refreshList can scroll back once the expanded list
		// arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleOrder = Playlist.ShuffleMode.SHUFFLE;
			setPlayOrder(shuffleOrder, null);
			break;

		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			setPlayOrder(playOrder, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause and clears the retaining flag that
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog: for dialog 2 it fills the info view from the trackInfo fields, and
	 * for dialog 3 it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional section's heading, rule and text are shown together only when the
			// value is non-empty, and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null)
					titleText
							.setText((trackInfoTitle != null && trackInfoTitle
									.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText
								.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, so it takes effect
						// after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Picks the lookup. A stream runs StreamInfoTask2 only when isNewBadHtml accepts its
			// data source, and otherwise shows empty info at once. An asset opens a descriptor
			// under the playlist folder for AssetInfoTask, and any other track uses
			// StreamInfoTask. Each task reports back through a callback built with this activity
			// and the track.
			if (pendingTrack != null) {
				AudioItem track = pendingTrack;
				if (track.trackType.isStream()) {
					if (isNewBadHtml(track.dataSource)) {
						pendingTrack = track;
						Radio113627$15 callback = new Radio113627$15(
								this, track);
						StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track.dataSource });
					} else {
						TrackInfo2 trackInfo = TrackInfo2
								.empty();
						showTrackInfo(track, trackInfo);
					}
				} else {
					pendingTrack = track;
					Radio113627$16 callback = new Radio113627$16(
							this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = track.dataSource;
							// The asset path is the folder, a "/" and the data source. For
							// example, "Radio113627/radio_playlist_13" and "a.mp3" give
							// "Radio113627/radio_playlist_13/a.mp3"; an empty folder uses the data
							// source alone.
							String startPath = playlist != null ? playlist.folder
									: "Radio113627/radio_playlist_13";
							String path;
							if (startPath != null && !"".equals(startPath))
								path = startPath + "/" + uri;
							else
								path = uri;
							AssetFileDescriptor aofd = getAssets()
									.openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { aofd });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and a posted
							// runnable handles the failure on the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Radio113627$17(this, track));
						}

					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track
								.dataSource });
					}
				}
			} else {
				// Dialog 3 shown without a track: a posted runnable handles it.
				if (handler != null)
					handler.post(new Radio113627$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the permission types from checkStoragePermissionAndSet, and a grant result
	 * of 0 is PERMISSION_GRANTED. Type 3 becomes sound type 4. pendingTrackIndex is read before
	 * the fields are cleared at the end, whatever the outcome, so after a denial a new menu choice
	 * is needed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int grantResults[]) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, returning to the screen re-syncs with the manager: an EXPANDED
	 * status expands again, and a SAVED status reloads the file with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio113627_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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

	/**
	 * Marks that the activity is being recreated with retained state; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the reads in onCreate. The info dialog's scroll offset is read from the live
	 * view, so reopening lands at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type and binds the audio service once, while bindRequested blocks repeat
	 * binds during connection. The three receivers are registered here and removed in onStop, and
	 * the null checks keep each one registered at most once. updateProgress then redraws from a
	 * service that is already bound, if any.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.GarvaZa.audio.action.START", null, this,
					com.GarvaZa.AudioService.class);
			startIntent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.GarvaZa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.GarvaZa.Radio113627.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		updateProgress();
	}

	/**
	 * Mirrors onStart. Saving is skipped while the manager is saving or expanding, since that work
	 * writes the file itself. The sync task is cancelled, the service unbound and the receivers
	 * removed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio113627_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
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
		// Progress ticks stop, and the cached title and seek bar views are dropped so that the
		// next start looks them up again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * The last swatch color applied to the control bar background.
	 */
	private int toolbarColor;

	private int textColorAlt;

	/**
	 * A swatch of -1 means none, and the control bar keeps its background. statusBarColor goes to
	 * applyToolbarColor, where -1 again means the color comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(statusBarColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The layout must contain the recycler, the music_controls stub, the ad layout and the track
	 * title and time views that the rest of this activity looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The parent class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113627_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
