/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * activity sends play, pause, stop, previous and next intents and listens to the service's local
 * broadcasts to update the title, elapsed time, seek bar and play/pause buttons. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by
 * Radio113628_PlaylistManager, whose broadcasts replace the playlist field and sync it with the
 * service. Context-menu actions reach AudioCacheService directly when cacheService is set, or by
 * intent otherwise. A track-info lookup runs behind a progress dialog and ends in a details
 * dialog. Setting a ringtone, notification or alarm sound first passes write-settings and storage
 * permission checks. Receivers and the service binding live between onStart and onStop.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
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

public class Radio113628 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request once the user returns.
	 */
	private static final int GET_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog ids for showDialog. The progress dialog stays up while a lookup runs, and
	 * showTrackInfo then replaces it with the details dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Resource id handed to AppUtils.getAppName when share text has no track title; -1 means
	 * onCreate has not filled it yet.
	 */
	private int fallbackNameId = -1;

	/**
	 * The list shown in the adapter. It is replaced on manager broadcasts and by the service's own
	 * matching list when the service connects.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A ringtone request waiting for permissions: the code is 1 for ringtone, 2 for notification
	 * or 3 for alarm, and the index is the track position. Both are -1 when nothing is pending and
	 * are reset after each outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * The text shown by the details dialog is held in fields so onSaveInstanceState can store it
	 * and onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows a lookup was in progress and keeps the saved playlist instead of forcing a fresh one.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by hasChangedHtml and carried across recreation under the key "LastBad7Html"; volatile
	 * makes a write on one thread visible to reads on others.
	 */
	volatile String lastPageHtml;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting tint values; applyThemeColors replaces primaryColor when a theme color is found and
	 * always sets secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private int swatchColor;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested blocks a second
	 * bindService call while a bind is still pending, and onStop clears both so the next onStart
	 * binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AdHelper pendingCallback;
	private CacheStatusTask cacheTask;

	/**
	 * These flags gate both the context-menu entries and their handlers; with a flag false the
	 * entry is not added and the action does nothing.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;

	private boolean allowShare = true;

	/**
	 * playlistExpandable is true when the resource arrays need expanding by the manager. In that
	 * case the list is loaded through the manager and saved back in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared after the
	 * first auto-play check, so later list updates never auto-play.
	 */
	private boolean autoPlayOnLoad;
	private boolean allowShareMenu = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only while needRefreshAction holds. refreshPending records a spinner
	 * request made before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * True while the details dialog is up; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared against the
	 * no_track placeholder when playback stops.
	 */
	private String statusText;

	private static boolean firstRun = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Each receiver is non-null only while registered between onStart and onStop; null tells
	 * onStart to register a new one.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * rotation is read from the display in onCreate. autoPlayTrack comes from the "AutoPlayTrack"
	 * extra on a fresh launch only, and -1 means no track was requested.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;


	/**
	 * Lowercases "Radio", so the result is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * The share item is pinned to the action bar with an icon when allowShareMenu is set,
	 * otherwise removed. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested before the menu existed starts as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (allowShareMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The share text comes from the first source available: the service's now-playing text
			// while it plays media, plus the stream's dataSource for streams; then the playlist's
			// current item; and finally the app name.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.isPlayingMedia()) {
					String title = audioService.getNowPlayingText();

					// The no_track placeholder is skipped so it is never shared as if it were a
					// title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentMedia();
					if (item2 != null && item2.isStream()) {
						// A space separates the title from the stream address only when a title
						// was added, so a stream with no title shares just its dataSource.
						if (text.length() > 0) text += " ";
						text += item2.dataSource;
					}
				}
				else if (playlist != null) {
					int trackIndex = playlist.getCurrentTrackIndex();
					if (trackIndex != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						text = getNowPlayingText(item2);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);

				handled = true;

				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}

			// The shuffle cases change the mode without a toast and leave handled false, so
			// super.onOptionsItemSelected also sees the item.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The repeat cases act only when a playlist exists; without one they fall through to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			// The stop request goes to the service as a started-service intent built from the
			// service's own stop action and class.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;

				break;
			}

			// Saves the list position and asks the manager to rebuild the playlist. expandPlaylist
			// starts the spinner, and a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retval = super.onPrepareOptionsMenu(menu);

		return retval;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks the index as current, then continues only if the adapter holds an item at that index
	 * and the service is bound. It then hands the playlist to the service with player type 3,
	 * clears stop-after-current and sends a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentTrackIndex(trackIndex);
		}
		boolean trackFound = false;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null) {
			trackFound = true;
		}

		if (trackFound && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);

			Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached view makes the next updatePlaybackDisplay call setTrackTitle
			// again, because that method only refreshes the title when trackTitleView is null.
			trackTitleView = null;

			// When no binding exists yet, the same play intent is used to bind. onServiceConnected
			// then refreshes the display instead of this method.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackDisplay();
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track position, because
	 * onCreateItemContextMenu adds entries as menu.add(group, position, ...). The cases return
	 * true even when their allow flag blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			// The ringtone path has two stages: without write-settings access the request is
			// parked and the settings screen is offered, and onActivityResult resumes it; with
			// access it goes straight to the storage permission step.
			case 1: { // Set ringtone
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}

				break;
			}

			case 2: { // Set notification sound
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}

				break;
			}

			case 3: { // Set alarm sound
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}

				break;
			}

			case 4: { // Share track
				if (allowShare) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							String text = getNowPlayingText(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");

							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			}

			// The progress dialog is shown here, and onPrepareDialog reads pendingItem to start
			// the actual lookup.
			case 6: { // Track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						pendingItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}

			// Only for file tracks that are not streams. The cache download carries a
			// PendingIntent that later plays this index from this playlist with player type 3,
			// plus a nested PendingIntent that reloads the saved playlist JSON.
			case 11: { // Play and add to cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isFile() && !item2.trackType.isStream()) {
						// Each PendingIntent gets its own request code from RequestCodes. Intents
						// that differ only in extras would otherwise resolve to one shared
						// PendingIntent.
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String title = item2.title;

						Intent intent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) intent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113628_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.GarvaZa.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Radio113628_PlaylistManager.loadIntent(this, "Radio113628_playlist.json");
						// The nested PendingIntent takes its own fresh code from RequestCodes,
						// separate from requestCode, so the two PendingIntents stay distinct.
						intent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// A set cacheService gets the download call directly. Otherwise an
							// AudioCacheService DOWNLOAD intent carries the URI, AUTOPLAY true and
							// the play PendingIntent.
							if (cacheService != null) {
								cacheService.download(item2.dataSource, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
								downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Same file-only rule as above, but without auto-play. A set cache service preloads
			// the item, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
			case 12: { // Download to cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isFile() && !item2.trackType.isStream()) {
						Intent downloadIntent = null;
						if (cacheService == null) {
							downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
							downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.preload(item2.dataSource);
						}
					}
				}

				break;
			}

			// Cancelling needs a set cacheService; there is no intent fallback here, so nothing
			// happens without it.
			case 13: { // Stop download
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						cacheService.cancelDownload(item2.dataSource);
					}
				}

				break;
			}

			// Groups 14 and 15 share one path: both go through playTrack with this index.
			case 14:
			case 15: { // Play cached or streamed track
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			// Pause and stop act only when the service holds a matching playlist and this index is
			// its current track, so a menu on another row cannot pause the playing track.
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
					if (isPlayingThisTrack) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);

						Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			}

			case 17: { // Stop
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
					if (isPlayingThisTrack) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);

						Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// The service is reset only for its current track. The cache entry gets
					// setItemSize with 0 in both branches when the cache service is bound.
					boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
					if (isPlayingThisTrack) {
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						audioService.resetPlayer();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getDataSource(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getDataSource(itemId), 0);
						changed = true;
					}

					// The adapter is redrawn only when a reset or cache change happened, so row
					// state icons reflect the new size.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Removal works with or without a set cache service, falling back to a DELETE intent
			// for the item's URI.
			case 19: { // Remove from cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						Intent deleteIntent = null;
						if (cacheService == null) {
							deleteIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCachedFile(item2.dataSource);
						}
					}
				}

				break;
			}

			// Groups not listed above go to the superclass, which decides the return value.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Receives Radio113628_PlaylistManager broadcasts and installs the loaded or expanded
	 * playlist, syncing it with the bound service and refreshing the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This expands to: the service is bound, and either it has no playlist or its
				// playlist matches the current one. If the service is playing some other list, the
				// flag is false and the direct hand-off below is skipped.
				boolean serviceNeedSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// Repeat is always reset to OFF. Shuffle is read before the playlist field is
				// replaced, so the old list's mode, or the service's or saved mode, carries over
				// to the new one.
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio113628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// The sync runs before updateList so the adapter and any auto-play decision
					// see the service's current track and player state.
					syncWithServicePlaylist(playlist);

					updateList();
					// Loaded lists are saved back. The expanded branch below skips this because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (serviceNeedSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackDisplay();

					if (audioService != null) {
						// A list paused on this playlist makes the elapsed time blink, matching
						// what the Paused state broadcast does.
						boolean playing = isPlayingThisPlaylist();
						if (playing && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceNeedSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio113628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncWithServicePlaylist(playlist);

					updateList();

					if (serviceNeedSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.GarvaZa.Radio113628.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws IllegalArgumentException
				// for a name the enum lacks; only ERROR_EXPANDING has a visible effect, stopping
				// the spinner.
				String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the playback controls. Every broadcast is dropped
	 * unless the service currently holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// See if the action applies to this player
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.GarvaZa.extra.STATE");
				intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlayerState constant; a missing extra
				// makes it fail.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button, stops any blinking with the time left
					// visible, and resets progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							// The seek bar is looked up again here because onStop clears the
							// field.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// After a stop, a real track title is blanked, but the no_track
						// placeholder stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlaybackDisplay also reschedules progressUpdater, so elapsed time
						// starts ticking again.
						updatePlaybackDisplay();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Every state change redraws the rows so per-track play and cache indicators
				// follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is used both as seek bar progress and,
				// formatted by TimeFormatter, as the time text.
				if (seekBar != null) {
					int currentPostion = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPostion);

					setCurrentTimeText(TimeFormatter.format(currentPostion));
				}
				else {
					int currentPostion = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPostion));
				}
			}
			else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A non-empty text that arrives
				// while the service is stopped and a real title is showing is blanked instead,
				// keeping the stopped display empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a null message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions; both branches leave the screen
	 * as it is.
	 */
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
	 * Reconciles each playlist entry's cache record with files on disk and with the player's state
	 * on a background thread. It returns whether anything changed, and onPostExecute then redraws
	 * the list. Its activity field is read throughout doInBackground, so it has to be assigned
	 * before execute.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio113628 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// While cacheAvailable is false, every cached entry is treated as missing its
				// file, because each file check below is ANDed with it.
				boolean cacheAvailable = NetworkUtils.isNetworkAvailable();
				boolean autoDownload = NetworkUtils.isDownloadEnabled();

				if (activity.audioService != null) {
					// The current item is the service's media only when the service plays this
					// same list; otherwise AudioItem.empty() stands in so no row counts as
					// current.
					boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentMedia() : AudioItem.empty();
					int count = activity.playlist.getCount();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.dataSource;
							boolean isCurrent = track.isSameItem(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached entry whose file is gone is marked not cached. A
								// DOWNLOADED entry not yet marked cached becomes cached when its
								// file exists, and otherwise drops back to NONE. For example, a
								// DOWNLOADED entry whose file exists ends up cached with changed
								// set to true.
								if (cacheItem.cached) {
									if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemCached(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// With auto-download enabled, QUEUED entries that are non-stream
								// files are preloaded.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isFile() && !track.trackType.isStream()) {
										activity.cacheService.preload(track.dataSource);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service.
							// When the service is neither playing nor paused, the continue leaves
							// that row's status as it was.
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.getCount();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.dataSource;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemCached(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Handles the transport controls and the shuffle and repeat indicators. Previous and next go
	 * to the service only when it plays this playlist; otherwise they just move the playlist's own
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				// The play button resumes from the playlist's current index, or 0 when there is no
				// playlist.
				int trackIndex = playlist != null ? playlist.getCurrentTrackIndex() : 0;
				playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(prevIntent);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(nextIntent);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
			// toast.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position is ignored.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a valid row. Group ids here must match the cases in
	 * onContextItemSelected, and the row position is stored as the item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info is offered only when the row has an item; the other entries depend
				// only on their allow flags.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone
			if (allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Set notification sound
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set alarm sound
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share this track
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Fills the prepared dialogs: the details dialog gets its fields, and the progress dialog
	 * starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section has a heading, a divider and a text view. All three are
				// shown when the matching field is non-empty and all set to GONE otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Set title
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Artist
					View artistTitleTextView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitleTextView != null) artistTitleTextView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistTitleTextView != null) artistTitleTextView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					// Album
					View albumTitleTextView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitleTextView != null) albumTitleTextView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumTitleTextView != null) albumTitleTextView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					// Year
					View yearTitleTextView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitleTextView != null) yearTitleTextView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearTitleTextView != null) yearTitleTextView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					// Shoutcast
					View shoutcastTitleTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitleTextView != null) shoutcastTitleTextView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastTitleTextView != null) shoutcastTitleTextView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					// Description
					View descriptionTitleTextView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitleTextView != null) descriptionTitleTextView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling at once would be clamped to the old content height. It
								// runs only in the description branch.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionTitleTextView != null) descriptionTitleTextView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isStream()) {
						// Stream
						boolean newHtml = hasChangedHtml(item.dataSource);
						if (newHtml) {
							pendingItem = item;
							// Both outcomes end in showTrackInfo, which clears the task and posts
							// the dialog switch to the handler.
							StreamInfoTask2.Action listener = new StreamInfoTask2.Action() {
								@Override
								public void onSuccess(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}
								@Override
								public void onError() {
									showTrackInfo(item, TrackInfo2.empty());
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.dataSource});
						}
						else showTrackInfo(item, TrackInfo2.empty());
					}
					else {
						// Asset OR Remote OR Local file
						pendingItem = item;
						StreamInfoTask.Action listener = new StreamInfoTask.Action() {
							@Override
							public void onSuccess(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
							@Override
							public void onError() {
								showTrackInfo(item, TrackInfo2.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String filePath = item.dataSource;
								// Asset paths are relative to the playlist folder: folder
								// "Radio113628/radio_playlist_22" and dataSource "a.mp3" open as
								// "Radio113628/radio_playlist_22/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) filePath = playlist.folder + "/" + filePath;
								AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
							} catch (IOException e) {
								// When the asset cannot be opened, the request is cleared and
								// empty info is still shown, so the progress dialog does not stay
								// up.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() { showTrackInfo(item, TrackInfo2.empty()); }
									});
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.dataSource});
						}
					}
				}
				else {
					// Without a pending item the progress dialog is removed in a posted runnable,
					// after this prepare call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); }
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * Builds the two dialogs once; later showDialog calls reuse them until removeDialog discards
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a lookup runs stops the task, clears the request and removes
				// the dialog, so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the list scroll position and the playlist's player state and current track in
		// preferences.
		saveListState();

		retainedInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Parent activity class names come from the R.array.activity_000_classes resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		int id = R.array.activity_000_classes;
		String[] classNames = resources.getStringArray(id);
		return classNames;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is a static instance shared by all instances of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * When the menu item exists, a progress view is swapped in. Otherwise refreshPending is set so
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private void startRefreshSpinner() {
		boolean readyNextTime = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			readyNextTime = false;
		}

		refreshPending = readyNextTime;
	}

	/**
	 * Also clears refreshPending, so a menu created later does not start a spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist.
	 */
	private void updatePlaybackDisplay() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlayingMedia()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPostion = audioService.getPosition();
				// A position of -1 from the service shows as "0:00".
				String timeString = (currentPostion != -1) ? TimeFormatter.format(currentPostion) : "0:00";
				setCurrentTimeText(timeString);

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing the callback first keeps at most one pending progressUpdater,
					// however often this runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The max age is passed to the manager with the saved JSON file name; onCreate and onRestart
	 * pass 86400000 ms, one day.
	 */
	private void loadPlaylist(long expiredAgeMilliseconds) {
		// Ask the PlaylistManager to load the saved playlist
		Intent loadIntent = new Intent("com.GarvaZa.Radio113628.PlaylistManager.action.LOAD", null, this, Radio113628_PlaylistManager.class);
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113628_playlist.json");
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredAgeMilliseconds);

		startService(loadIntent);
	}

	/**
	 * An empty playlist with this folder, automatic type, the current shuffle mode, repeat OFF and
	 * the class name as id is staged in the manager before the expand request. The request lists
	 * the four resource arrays to read and asks for a save afterwards.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.GarvaZa.Radio113628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113628_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio113628/radio_playlist_22";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio113628_PlaylistManager.setLoadedPlaylist(builder.build());

		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113628_track_files);
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113628_track_titles);
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113628_track_descriptions);
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113628_track_types);

		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113628_playlist.json");
		loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		startRefreshSpinner();
	}

	/**
	 * The current playlist is placed in the manager's static slot before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.GarvaZa.Radio113628.PlaylistManager.action.SAVE", null, this, Radio113628_PlaylistManager.class);
		saveIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113628_playlist.json");

		Radio113628_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113628_activity_title);
	}

	/**
	 * Compares the lists only; it does not check whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing on another playlist counts as not playing here, so this screen shows its play
		// button.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Views are looked up lazily because onStop clears the cached references.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so it can still be
		// saved and compared.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text rather than queue several
	 * toasts.
	 */
	private void showToast(String text) {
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds the share text for an item. With title "Song", artist "A", no album and year "1999"
	 * the detail part is "Song (A, 1999)"; with only an album "B" it is "Song (B)"; with only a
	 * year it is "Song (1999)". Streams then get a space and their dataSource. Without a title the
	 * dataSource alone is used, and the result is always passed through listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear) details = details + year;
					}
					else {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}

				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.dataSource : title;
			}
			else {
				String uri = item.dataSource;
				if (uri != null && uri.length() > 0) {
					text = item.dataSource;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/** A lookup still running is cancelled once a reply has arrived, so it cannot show the dialog again. */
	void cancelTrackInfoTimeout() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
	}

	/** The request is over: no task to cancel and no item waiting for one. */
	void resetTrackInfoRequest() {
		infoTask = null;
		pendingItem = null;
	}

	/** A newly filled track info is shown from its top; onPrepareDialog formats the fields. */
	void formatTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The task and pending item are cleared on the calling thread. The dialog switch is posted to
	 * the handler so it runs on the handler's thread whichever thread the callback came from.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.dataSource);
				}
			});
		}
	}

	/**
	 * Non-empty info gives a title of the item title, two line separators and the song title, plus
	 * a status block of online or offline, listener counts, peak, max and bitrate. Artist, album
	 * and year are always blank here, so those dialog sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;

		// The comparison with TrackInfo2.empty() is by reference, so only that shared instance
		// counts as empty.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasChangedHtml(String html) {
		// True only for a non-null string that differs from lastPageHtml.
		return html != null && !html.equals(lastPageHtml);
	}

	private boolean cacheFileExists(String path) {
		// Resolves the cache file name through cacheService.getFilePath; false when no cache
		// service is set or the name is null or empty.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	// Keeps the service's current track and player state when the service already plays an equivalent list
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.getDefaultShuffleMode();
				// When the service already holds this activity's own list object, the
				// index-matching below is skipped; the player state is still copied.
				if (serviceList != playlist) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}

					int trackIndex = serviceList.getCurrentTrackIndex();
					// The service's current index is trusted only when it is set and its item
					// equals the service's current media. Otherwise the media is searched for in
					// the new list, first as an item and then by dataSource; an index that is
					// still not valid leaves the new list's current track unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentMedia())) {
						AudioItem item = audioService.getCurrentMedia();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfDataSource(item.dataSource);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentTrackIndex(trackIndex);
					}
				}

				// Copying the state lets the new list's rows show the service's playing or paused
				// status at once.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A themeColor of -1 means take the toolbar theme's content color; a missing theme attribute
	 * leaves primaryColor as it was. The accent is derived from the same theme with primaryColor
	 * as its default, then play, pause, stop, title and time views are tinted.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor != -1) {
			primaryColor = themeColor;
		}
		else {
			int attrib = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (attrib != 0) {
				themeColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, attrib));

				primaryColor = themeColor;
			}
		}

		secondaryColor = primaryColor;

		int attrib = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (attrib != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, attrib), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being carried into a new configuration; onPause clears it
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is saved only while a lookup is in progress; onCreate treats its presence as
		// a track-info restore.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastPageHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the details dialog is
		// showing; otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner, refresh and expandable flags travel with the bundle so onCreate can restore the
		// menu without asking the manager again.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch color of -1 leaves the controls background as it is; the text color always goes
		// to applyThemeColors, where -1 falls back to the theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the ad into the contentAdLayout container after the superclass runs its delayed ad
		// step.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case GET_WRITE_SETTINGS_PERMISSION: {
				// Back from the write-settings screen, access is checked again. If granted and a
				// request is parked, it continues to the storage step; otherwise the parked
				// request is dropped. The superclass sees every result.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as
		// having telephony.
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Parks the request and asks for confirmation. OK opens the system write-settings screen for
	 * the package with GET_WRITE_SETTINGS_PERMISSION; cancel, negative or any other button drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(	message,
							new DialogInterface.OnClickListener() { // OK
									@Override
									public void onClick(DialogInterface dialog, int button) {
										switch (button) {
											case Dialog.BUTTON_NEGATIVE: {
												pendingRequestCode = -1;
												pendingTrackIndex = -1;

												break;
											}

											case Dialog.BUTTON_POSITIVE: {
												// Open the system's write settings screen for this app
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												Uri uri = Uri.parse("package:com.GarvaZa");
												intent.setData(uri);
												startActivityForResult(intent, GET_WRITE_SETTINGS_PERMISSION);
												break;
											}

											default: {
												pendingRequestCode = -1;
												pendingTrackIndex = -1;

												break;
											}
										}
									}
							},

							// Cancel
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							});
	}

	private boolean canWriteSettings() {
		boolean retval = true;

		// Only for API 23 and above
		if(Build.VERSION.SDK_INT >= 23) {
			retval = Settings.System.canWrite(this);
		}

		return retval;
	}

	/**
	 * Parks the request, then checks storage permission. When it is missing, a rationale dialog or
	 * a direct request uses the request code, so onRequestPermissionsResult maps 1, 2 or 3 back to
	 * the ringtone type. When it is granted, the sound is set at once and the parked request is
	 * cleared.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(	message,
								new DialogInterface.OnClickListener() { // OK
										@Override
										public void onClick(DialogInterface dialog, int button) {
											switch (button) {
												case Dialog.BUTTON_NEGATIVE:{
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
													break;
												}

												case Dialog.BUTTON_POSITIVE:{
													// Request the permission
													ActivityCompat.requestPermissions(Radio113628.this,
											                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											                pendingRequestCode);

													break;
												}

												default: {
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
													break;
												}
											}
										}
								},

								// Cancel
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								});
				return;
			}

			// Permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									   requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The track comes from pendingTrackIndex, parked before the request. Every result clears the
	 * parked request, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * then telephony for ringtones only. Each failure shows a toast; passing all of them sends the
	 * item, folder and type to SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				// Only the three RingtoneManager types have names; any other value throws, and the
				// callers here pass only those three.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * On connect the cache service is taken from the binder's reference and told its current file
	 * and the per-activity cache file to load; pendingCallback is cleared on disconnect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio113628_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			pendingCallback = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The first start binds AudioService with a START intent carrying player type 3;
		// audioConnection finishes the setup when the service connects.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent playIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered through the LocalBroadcastManager created in onCreate, so
		// only in-app broadcasts reach it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.GarvaZa.broadcast.STATE_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			filter.addAction("com.GarvaZa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GarvaZa.Radio113628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GarvaZa.Radio113628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the current state from an already-bound service; on a fresh bind, audioConnection
		// does this instead.
		updatePlaybackDisplay();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is still saving or expanding.
		if (playlistExpandable && !Radio113628_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again.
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

		// Stops the once-a-second progress updater on the time view, and clears cached views so
		// later lookups find them again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not show a dialog for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113628_activity_title);

		// The controls stub is inflated before the buttons are looked up, since the buttons live
		// in the inflated radio_controls layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view  = viewStub.inflate();
			if (view == null) viewStub.setVisibility(View.GONE);
		}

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

		// The RecyclerView and its layout manager are set up before any updateList call, which
		// needs both.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use of this setting indicates that changes to the content won't change the
		// layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1) {
			fallbackNameId = AppUtils.getAppColor(this);
		}

		boolean restoringTrackInfo = false;

		// Restores dialog text, the pending lookup, the title, and the spinner and refresh flags;
		// a saved pending item also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			lastPageHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;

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

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			// The requested track is honoured only on a fresh launch, not after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded with a one-day max age, or 0
		// while track info is being restored; a non-expandable list is built straight from the
		// four resource arrays and shown at once.
		if (!Radio113628_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113628_track_types, R.array.Radio113628_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist older than a day is expanded again, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio113628/radio_playlist_22";
				Playlist.PlaylistBuilder filesBuilder = builder.setTracksFromArray(this, R.array.Radio113628_track_files, R.array.Radio113628_track_titles, R.array.Radio113628_track_descriptions, R.array.Radio113628_track_types);
				filesBuilder.type = Playlist.Type.AUTOMATIC;
				filesBuilder.shuffleMode = getPlaylistMode();
				filesBuilder.repeatMode = Playlist.RepeatMode.OFF;
				filesBuilder.id = getClass().getName();
				this.playlist = filesBuilder.build();

				updateList();
			}
		}
		else {
			// When the manager is busy, its broadcast will deliver the playlist, so only the flags
			// are set here, and the spinner starts if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113628_track_types, R.array.Radio113628_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio113628_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, the manager's stored status decides the action: EXPANDED rebuilds
		// the list, SAVED reloads it with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus playlistStatus = Radio113628_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Takes the mode from the playlist, then from the service, then from the saved PLAYLIST_MODE
	 * preference, falling back to SEQUENTIAL. An unknown saved name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaybackMode();
			}
			else {
				String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
				playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Returns to the row saved under "listIndex", or row 0 when none was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1 from the layout manager, when no row is
			// fully visible, becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != -1 ? index : 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the scroll position and makes the single auto-play decision.
	 */
	private void updateList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113628);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsEqual = playlist.matches(audioService.getPlaylist());
				// This reads as stopped, or paused on a different list. A pause on this same list
				// is left alone, so the paused position is kept.
				if (audioService.isStopped() || audioService.isPaused() && !listsEqual) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without a requested track, auto-play happens only on a fresh launch, and the
				// flag is cleared once the decision is made.
				if (!autoPlayOnLoad) {
					return;
				}

				boolean listsEqual = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !listsEqual) {
					playTrack(0);
				}
			}

			autoPlayOnLoad = false;
		}
	}

	/**
	 * The mode is set on both the activity's list and the service's list and saved as
	 * PLAYLIST_MODE. name() needs a non-null mode, and the callers pass constants.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String displayText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = playlistMode;
		}

		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null) {
			list.shuffleMode = playlistMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}

	/**
	 * The service, the playlist and the REPEAT_MODE preference all get the new mode; the toast
	 * shows only for a non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatDisplayText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (repeatDisplayText != null && repeatDisplayText.length() > 0) {
			showToast(repeatDisplayText);
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// The preferences file holding PLAYLIST_MODE and REPEAT_MODE for this player.
		SharedPreferences preferences = getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Stores the service, refreshes the display and starts the blink when it is paused on this
	 * list, then decides which list object both sides share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updatePlaybackDisplay();

			if (audioService != null) {
				boolean playing = isPlayingThisPlaylist();
				if (playing && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinker != null) blinker.start();
				}
			}

			// Like updateList, this path plays the requested or first track only when the service
			// is stopped, or paused on a different list.
			if (playlist != null && audioService != null) {
				Playlist list = audioService.getPlaylist();
				if (list != null && list.getCount() != 0) {
					// Use the service's list when it holds the same playlist
					if (playlist.matches(list)) {
						playlist = list;

						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(list);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				}

				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// A requested track takes precedence and also ends the first-load auto-play, so at
				// most one track starts.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
					return;
				}

				if (autoPlayOnLoad) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Created with the activity on the main thread, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time view between visible and invisible while paused; stop calls
	 * elsewhere leave it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private boolean titleVisible = false;

	/**
	 * Each run reads the service position, shows it on the seek bar and the time view, and reposts
	 * itself a second later only while the service is playing. A position of -1 shows as "0:00"
	 * but is still passed to the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				int currentPostion;

				if (seekBar != null) {
					currentPostion = audioService.getPosition();
					if (currentPostion != -1) {
						seekBar.setProgress(currentPostion);

						String timeString = (currentPostion != -1) ? TimeFormatter.format(currentPostion) : "0:00";
						setCurrentTimeText(timeString);
					}
					else {
						seekBar.setProgress(currentPostion);

						String timeString = (currentPostion != -1) ? TimeFormatter.format(currentPostion) : "0:00";
						setCurrentTimeText(timeString);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					currentPostion = audioService.getPosition();
					if (currentPostion != -1) {
						String timeString = (currentPostion != -1) ? TimeFormatter.format(currentPostion) : "0:00";
						setCurrentTimeText(timeString);
					}
					else {
						String timeString = (currentPostion != -1) ? TimeFormatter.format(currentPostion) : "0:00";
						setCurrentTimeText(timeString);
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
}
