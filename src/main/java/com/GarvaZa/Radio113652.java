/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. It
 * also offers per-track context actions: track info, setting a ringtone, notification or alarm
 * sound, sharing, and cache downloads. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by Radio113652_PlaylistManager, which replies
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the service field and the receivers are live only between those two calls. Track info is fetched
 * in two steps: dialog 3 shows progress and its onPrepareDialog starts a background lookup, whose
 * result showTrackInfo places in dialog 2. Ringtone-type saves pass pendingRequestType and
 * pendingTrackIndex through the write-settings and storage permission flows until a result or a
 * cancel clears them.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The playlist adapter calls back into onItemClick and onCreateItemContextMenu through the two
 * listener interfaces; clicks on the play, pause and stop buttons arrive through
 * View.OnClickListener.
 */
public class Radio113652 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on only
	 * one side silently loses that value across recreation.
	 */
	private final static String BUNDLE_NOW_PLAYING_TEXT = "StatusText";
	private final static String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
	private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static boolean isFirstLaunch = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentActivityChecker materialChecker = new AndromoActivity.ParentActivityChecker();

//----------------------------------------------------------------------------

	int defaultColor = -1;

	// Pending ringtone/notification/alarm request and the track it applies to
	private int pendingRequestType = -1;
	/**
	 * Both fields hold -1 when nothing is pending, and onActivityResult resumes a save only when
	 * both are set. requestSaveTrack, requestWriteSettingsForSave, the permission result and every
	 * cancel path reset them to -1.
	 */
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in onStart; the service calls in this class pass the fixed
	 * player type 3 rather than this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private int toolbarSwatchColor;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy; it is null until binding
	 * completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * onStart binds only when both flags are false. serviceBinding is raised before bindService so
	 * a second onStart during a pending bind does not bind twice; onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * These flags decide which items onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting. Ringtone, notification and alarm start disabled; share
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar with an icon,
	 * otherwise it is removed from the menu.
	 */
	private boolean showShareAction = true;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Last text given to setTrackTitle, kept even when no title view is found, so it can be saved
	 * in the bundle and compared against the no_track string when playback stops.
	 */
	private String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose info is being fetched while dialog 3 is up. It survives recreation as a
	 * parcelable, and showTrackInfo or a cancel clears it.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Data source of the last stream whose lookup returned no info; onPrepareDialog skips the
	 * network lookup for that same URL and shows empty info at once. The field is volatile so a
	 * write made in a task callback is seen by other threads.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed by
	 * whichever of onServiceConnected or updateAdapter first finds both a playlist and a service.
	 */
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item is kept; it is raised whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Raised by showTrackInfo just before dialog 2 is shown and lowered by that dialog's OK and
	 * cancel listeners; onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	private AdHelper pendingLoader;
	private AudioCacheService audioCacheService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean timeBlinkOn = false;

	/**
	 * Created when the activity object is constructed, so its posts run on the main thread;
	 * showTrackInfo and the asset error path rely on this to touch dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means no
	 * track was requested.
	 */
	private int pendingAutoPlayTrack = -1;

//---------------------------------------------------------------------------
// Interface: ItemClickListener

	@Override
	public final void onItemClick(int position)
	{
		// A negative position such as -1 is ignored, so a click on a row with no adapter position
		// does nothing.
		if (position < 0) return;

		// playTrack marks the track as current and, once the service is known, sends it a play
		// request.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

//---------------------------------------------------------------------------
// Interface: ContextMenuListener

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each added item uses the track position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the playlist really holds an item at this position.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, because isPhoneAvailable reports false on
		// devices whose phone type is NONE.
		if (ringtoneAllowed && isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

//---------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio113652_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsForSave. If access was granted and a save is pending,
		// requestSaveTrack continues with the storage permission check; otherwise the pending
		// request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Permission granted, continue the pending operation
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestSaveTrack(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands the service this activity's playlist before starting it, so the
				// service plays what the list shows; the track index is the playlist's current
				// one, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is already on this playlist, it moves to the previous track
				// itself; otherwise only the list's selection moves and the rows are redrawn,
				// without starting playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as shuffle, so a tap from such a mode
				// turns shuffle off.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode is
				// treated as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position stored by onCreateItemContextMenu and the group id
		// picks the action; an id of -1 or an unknown group goes to super.
		final int position = item.getItemId();
		if (position != -1)
		{
			// The fields are copied into locals so each case works on one consistent service,
			// cache and playlist.
			final AudioCacheService cache = audioCacheService;
			final AudioService audioService = this.audioService;
			final Playlist playlist = this.playlist;
			final int groupId = item.getGroupId();
			switch (groupId)
			{
				case 6: // Track info
				{
					AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
					if (selectedItem != null)
					{
						pendingTrackInfoItem = selectedItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingTrackInfoItem, which must therefore be set first.
						showDialog(3);
					}
				}
				break;
				case 1: // Ringtone
					if (!ringtoneAllowed) break;
					// On API 23 and newer, setting a system sound needs write-settings access.
					// Without it the user is asked first and the request is remembered in the
					// pending fields until the settings screen returns.
					if (canWriteSettings())
						requestSaveTrack(1, position);
					else
						requestWriteSettingsForSave(1, position);
					break;
				case 2:  // Notification sound
					if (!notificationAllowed) break;
					if (canWriteSettings())
						requestSaveTrack(2, position);
					else
						requestWriteSettingsForSave(2, position);
					break;
				case 3: // Alarm sound
					if (!alarmAllowed) break;
					if (canWriteSettings())
						requestSaveTrack(3, position);
					else
						requestWriteSettingsForSave(3, position);
					break;
				case 4: // Share
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								String shareText = getListeningToText(selectedItem);
								// Falls back to the app name when no listening text was built for
								// the item.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
					break;
				case 11: // Download, then play
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						// Only file items that are not streams are downloaded; streams and other
						// items are ignored here.
						if (selectedItem != null && selectedItem.isFile() && !selectedItem.trackType.isStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes, so
							// the load intent and the play intent do not match and replace each
							// other.
							int requestCode = RequestCodes.next();
							// The title is passed only when it is non-empty.
							String title = selectedItem.title;

							// Intent that starts playback once the item has been downloaded
							Intent forMainService = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
							// The play intent targets this position with player type 3, and names
							// the playlist and the manager's action prefix so playback can find
							// the list after the download.
							forMainService.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
							forMainService.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								forMainService.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
							forMainService.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113652_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								forMainService.putExtra("com.GarvaZa.extra.TITLE", title);

							// Lets the playlist manager load the playlist when playback starts
							Intent load = Radio113652_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The load intent gets its own PendingIntent with a fresh request
							// code, so it does not match the play PendingIntent built next.
							forMainService.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, forMainService, 0);

							if (pendingIntent != null)
							{
								// With a bound cache service the download is requested directly;
								// otherwise AudioCacheService is started with the download action,
								// the autoplay flag and the PendingIntent to fire when done.
								if (cache != null)
								{
									cache.download(selectedItem.dataSource, false, true, pendingIntent);
								}
								else
								{
									Intent download = new Intent(ACTION_DOWNLOAD_TO_CACHE, null, getApplicationContext(), AudioCacheService.class);
									download.putExtra(FROM_URI_EXTRA, selectedItem.dataSource);
									download.putExtra(AUTOPLAY_EXTRA, true);
									download.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				case 12: // Start download (does not play after)
				{
					AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
					// The same file-and-not-stream rule as the download-then-play case; here the
					// download is started without autoplay, or preloaded through the bound cache.
					if (selectedItem != null && selectedItem.isFile() && !selectedItem.trackType.isStream())
					{
						if (cache == null)
						{
							Intent download = new Intent(ACTION_DOWNLOAD_TO_CACHE, null, getApplicationContext(), AudioCacheService.class);
							download.putExtra(FROM_URI_EXTRA, selectedItem.dataSource);
							download.putExtra(AUTOPLAY_EXTRA, false);
							startService(download);
						}
						else
						{
							cache.preload(selectedItem.dataSource);
						}
					}
				}
				break;
				case 13: // Cancel download
				{
					// Cancelling needs a bound cache service; without one this case does nothing
					// but still consumes the selection.
					if (playlist != null && cache != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cache.cancelDownload(selectedItem.dataSource);
						}
					}
				}
				break;

				case 14:
				case 15:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // Pause (item currently playing)
				{
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track, so they cannot stop a track from another list.
					if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
					{
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						Intent pause = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
				case 17: // Stop (item currently playing)
				{
					if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
					{
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						// For the current track the player is reset as well as the cached size
						// zeroed. For any other track only the size is zeroed, and only when the
						// cache is bound. The rows are redrawn only when one of these happened.
						if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
						{
							audioService.playerType = 3;
							audioService.setStopAfterCurrent(false);
							audioService.resetPlayer();
							if (cache != null)
							{
								cache.setItemSize(playlist.getDataSource(position), 0);
							}
							changed = true;
						}
						else if (cache != null)
						{
							cache.setItemSize(playlist.getDataSource(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				case 19: // Delete
				{
					AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
					if (selectedItem != null)
					{
						if (cache == null)
						{
							// Without a bound cache the delete is sent to AudioCacheService as an
							// intent carrying the data source.
							Intent delete = new Intent(ACTION_DELETE_FROM_CACHE, null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra(FROM_URI_EXTRA, selectedItem.dataSource);
							startService(delete);
						}
						else
						{
							cache.deleteCachedFile(selectedItem.dataSource);
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113652_activity_title);

		// The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
		// root keep its own id, and if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub has been inflated; a lookup that still finds
		// nothing leaves the field null and no listener is set.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);

		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip relayout of itself on
		// adapter updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the color as unset; the app color is later passed to AppUtils.getAppName when
		// building share text.
		if (defaultColor == -1)
		{
			defaultColor = AppUtils.getAppColor(this);
		}

		boolean trackInfoRequested = false;

		// On recreation, restores the track-info dialog state, the last bad stream URL, the status
		// text and the refresh flags. An item still waiting for info counts as a track-info
		// request.
		if (icicle != null)
		{
			showingTrackInfo = icicle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = icicle.getString(BUNDLE_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) icicle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				trackInfoRequested = true;
			}
			trackInfoTitle = icicle.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = icicle.getString(BUNDLE_NOW_PLAYING_TEXT);
			if (statusText != null) setTrackTitle(statusText);

			refreshAnimating = icicle.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play extra is read only on a fresh start (no saved state), so a rotation
			// does not start the track again.
			pendingAutoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch from the launcher gives true; a launch from the notification, or any
		// recreation, gives false.
		autoPlayFirstTrack = icicle == null && !fromNotification;

		// When the manager is not already loading, this decides how the playlist is built. An
		// expandable one is loaded from the saved file in the background, and a plain one is built
		// here from the resource arrays and shown at once.
		if (!Radio113652_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113652_track_types, R.array.Radio113652_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is 0 when the
				// track-info dialog was showing or being fetched before recreation.
				final long limit = !showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60L * 1000 : 0;
				loadPlaylist(limit);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio113652/radio_playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.setTracksFromArray(this, R.array.Radio113652_track_files, R.array.Radio113652_track_titles, R.array.Radio113652_track_descriptions, R.array.Radio113652_track_types);
				trackBuilder.type = Playlist.Type.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaybackMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the activity's class name; expandPlaylist gives its template the same
				// id, so both paths build playlists with this id.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// The manager is already busy. On a fresh start the expandable flag is computed here,
			// while on recreation it comes from the bundle; a running expansion restarts the
			// spinner.
			if (icicle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113652_track_types, R.array.Radio113652_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio113652_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get device rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // Track info
				// The view is kept in a field so onPrepareDialog can fill its children and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// Both the OK button and a cancel clear the flag, so after a
								// rotation the dialog is not reopened.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, clears the waiting
				// item and removes the dialog, so no result opens the info dialog afterwards.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog1)
					{
						// Cancel the task
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with an icon when sharing is shown, and removed
		// from the menu otherwise.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept in a field so the spinner can be attached to it; a spinner
			// requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled so its callback does not post dialogs for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		boolean done;
		switch (id)
		{
			case R.id.share:
			{
				String shareText = "";

				// If playing/paused, use info from the service
				if (audioService != null && audioService.isPlayingMedia())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, text);

					AudioItem current = audioService.getCurrentMedia();
					if (current != null && current.isStream())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += current.dataSource;
					}
				}
				else if (playlist != null && playlist.getCurrentTrackIndex() != -1)
				{
					// If a playlist is open, use info from the playlist
					shareText = getListeningToText(playlist.getCurrentItem());
				}

				// If no track is playing, then just share the station
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				done = true;
			}
			break;
			case R.id.goto_current_track:
			{
				// This item only tells the user that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
			}
			break;
			// The shuffle items return false so the superclass also sees the selection.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
			}
			break;
			case R.id.repeat_mode_all:
			{
				// The repeat items are handled only when a playlist exists; otherwise the
				// superclass gets them.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				else
				{
					done = false;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				else
				{
					done = false;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				else
				{
					done = false;
				}
			}
			break;
			case R.id.refresh:
			{
				// The scroll position is saved first so that restoreListPosition, run by
				// updateAdapter when the expanded list arrives, returns to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				done = true;
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stop);
				}
				done = true;
				break;
			default:
				done = false;
		}
		// An item that no case claimed, or one that returned false, is offered to the superclass.
		return done || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list scroll position, player state and current track are stored on every pause so a
		// later updateAdapter can scroll back.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;

		// Each of artist, album, year, shoutcast and description is shown with its heading and
		// divider line only when non-empty, and all three views are set to GONE otherwise.
		// setTrackInfo blanks artist, album and year, so those rows are hidden after a lookup.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist name
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Album name
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Shoutcast status
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Description
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descLine != null) descLine.setVisibility(View.VISIBLE);
					if (descText != null)
					{
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// text; before layout the ScrollView has no height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descLine != null) descLine.setVisibility(View.GONE);
					if (descText != null) descText.setVisibility(View.GONE);
				}

			}
		}
		else if (id == 3)
		{
			// For streams, StreamInfoTask2 fetches the info unless the URL was the last one that
			// gave nothing. Other items use AssetInfoTask for bundled assets and StreamInfoTask
			// for the rest. With no waiting item the dialog is removed.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.trackType.isStream())
				{
					if (isDifferentFromLastBad(item.dataSource))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener()
						{
							@Override
							public void onDownloaded(TrackInfo2 info)
							{
								// Remember a URL that gave no info, so it is not asked again
								if (info == null || info == TrackInfo2.empty()) lastBadHtml = item.dataSource;
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode)
							{
								// A failed lookup has already handed onDownloaded the empty info.
							}
						};
						StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.dataSource});
						return;
					}
					// Known bad URL, don't try again
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrackInfoItem = item;
				StreamInfoTask.Action callback = new StreamInfoTask.Action()
				{
					@Override
					public void onSuccess(TrackInfo2 info)
					{
						showTrackInfo(item, info);
					}

					@Override
					public void onError()
					{
						// A failed lookup is reported as null info, which setTrackInfo shows as
						// the bare item title and description.
						onSuccess(null);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String url = item.dataSource;
						String folder = playlist != null ? playlist.folder : "Radio113652/radio_playlist_1";
						// The asset path is the folder plus the data source. For example, folder
						// "Radio113652/radio_playlist_1" and source "a.mp3" give
						// "Radio113652/radio_playlist_1/a.mp3"; an empty folder leaves the source
						// as it is.
						String file = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
						return;
					}
					catch (IOException ex)
					{
						// If the asset cannot be opened, the waiting state is cleared and empty
						// info is shown.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null)
						{
							// Posted rather than run inline, so the progress dialog is removed and
							// the info dialog shown only after onPrepareDialog has returned.
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.dataSource});
				return;
			}

			// No item waits for info (for example a restored progress dialog), so the dialog is
			// removed on the next main-thread turn.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		// The request codes are the request types 1, 2 and 3 passed by requestSaveTrack, and
		// pendingTrackIndex names the track. A denial or an empty result saves nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handled by super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-syncs with the manager's stored status. EXPANDED triggers a new expansion, SAVED a
		// load with the one-day (86,400,000 ms) limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio113652_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long limit = 24 * 60 * 60L * 1000;
				loadPlaylist(limit);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Raised only while the activity is handing over a retained instance; onPause lowers it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The waiting item is stored only when present; a missing key reads back as null in
		// onCreate, which means no lookup is pending.
		if (pendingTrackInfoItem != null) outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is taken from the live dialog only while it shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_NOW_PLAYING_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Re-read on every start so a change made elsewhere in preferences is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			final Intent audioIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// nulls the field, so every start registers each receiver exactly once.
			final IntentFilter intentFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.GarvaZa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		{
			if (playlistManagerReceiver == null)
			{
				IntentFilter intentFilter = new IntentFilter("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentFilter.addAction("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentFilter.addAction("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilter.addAction("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentFilter.addAction("com.GarvaZa.Radio113652.PlaylistManager.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}

		}

		// Before the service connects this does nothing, because updatePlaybackUi needs the
		// service; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop only when it is expandable and the manager is not already
		// expanding or saving, so a save does not overlap that work.
		if (playlistExpandable && !Radio113652_PlaylistManager.isBusyExpandingOrSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Unbinding happens only when bound, and both flags are reset so the next onStart
			// binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null)
		{
			// Stops the once-a-second progress updates queued on the time view.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Clearing the title view makes the next updatePlaybackUi call setTrackTitle and look the
		// view up again; the seek bar is looked up lazily as well.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the cache service from the binder's serviceReference and points it at its data
			// files.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio113652_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Disconnect drops the bound flag and the pending ad loader; the service field itself
			// keeps its last value.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Connection to AudioService
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// Takes the service from the binder's serviceReference, refreshes the controls, and
			// starts the time blink if this playlist is paused.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startTimeBlink();

			if ((playlist != null) && (audioService != null))
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist equal to this one, the activity and
				// adapter switch to the service's own object so both share its current track. If
				// the service's list is empty or missing, this list is pushed to it. A different
				// non-empty list is left alone.
				if (otherPlaylist != null && otherPlaylist.getCount() != 0)
				{
					if (playlist.isEqual(otherPlaylist))
					{
						// Use the list the service is already playing
						playlist = otherPlaylist;
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(otherPlaylist);
					}
				}
				else
				{
					// Not playing, make sure AudioService and the UI have the same list loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				}

				// A requested track plays only when the service is stopped, or paused on a
				// different playlist. For example, if the service is paused on this same list the
				// request is dropped so playback is not restarted. Either way both auto-play
				// requests are consumed.
				if (pendingAutoPlayTrack >= 0)
				{
					boolean same = playlist.isEqual(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same))
					{
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayFirstTrack = false;
					return;
				}
				if (autoPlayFirstTrack)
				{
					boolean same = playlist.isEqual(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same))
					{
						playTrack(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both the success and the error broadcasts from SetRingtoneService are received and
			// take no action.
			String action = intent.getAction();
			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ignore
			}
			else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action))
			{
				// Ignore
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is false when there is no service or the service holds a different
				// playlist, and true when the service has no playlist or one equal to the current
				// list.
				boolean wasPlaying =
						!(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The manager hands the loaded list over through its static shared playlist.
				// Repeat is reset to OFF and shuffle taken from the stored preference.
				Playlist p = Radio113652_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced with the new list before the adapter shows it, and the
					// list is saved back through the manager.
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startTimeBlink();
				}
			} else if ("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand it
				expandPlaylist();
			} else if ("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying =
						!(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist p = Radio113652_PlaylistManager.getSharedPlaylist();
				if (null != p) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after an expansion report even when the manager holds no
				// shared playlist.
				stopRefreshAnimation();
			} else if ("com.GarvaZa.Radio113652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.GarvaZa.Radio113652.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a name that is not a PlaylistStatus, so the STATUS extra
					// must be an exact constant name; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

//----------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.GarvaZa.extra.STATE");
				intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown name, so the STATE extra must be an
				// exact AudioService.PlayerState name.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
					{
						// Preparing shows the now-playing text and the pause button, and resets
						// the seek bar and time to zero.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
					}
					break;

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
					}
					break;

					default:
						break;
				}

				// Every state change redraws the rows so their per-track indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
				// Missing text becomes the no_track string. While the player is stopped and the
				// title is not already no_track, the text is replaced by an empty title.
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.GarvaZa.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

//----------------------------------------------------------------------------

	private void updatePlaybackUi()
	{
		// Acts only when the service holds this playlist. A position of -1 shows "0:00", and while
		// playing, the progress updater is rescheduled one second out after removing any queued
		// copy so only one runs.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isPlayingMedia())
			{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Syncs the cache service's per-item records with the files on disk and the player state, off
	 * the main thread. It works on the activity referenced by radio, which must be assigned before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio113652 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist localPlaylist = radio.playlist;
			boolean changed = false;
			// Nothing is checked without a playlist and a cache service, and the task then reports
			// no change.
			if (localPlaylist != null && radio.audioCacheService != null)
			{
				// Cached files count as present only while NetworkUtils reports the network
				// available, so with no network cached items are marked as not cached.
				boolean caching = NetworkUtils.isNetworkAvailable();
				boolean autoDownload = NetworkUtils.isDownloadEnabled();

				if (radio.audioService != null)
				{
					boolean same = radio.playlist.isEqual(radio.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands for the
					// current item so no row matches as current.
					AudioItem currentItem = same ? radio.audioService.getCurrentMedia() : AudioItem.empty();
					int playlistSize = radio.playlist.getCount();
					changed = false;

					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = radio.playlist.getItem(i);
						if (playlistItem != null)
						{
							String id = playlistItem.dataSource;
							boolean isCurrentItem = playlistItem.isSameItem(currentItem);

							// 1. Sync the cached flag and status with the files on disk
							if (radio.audioCacheService.hasItem(id))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(id);

								// A cached item whose file is missing is uncached. A DOWNLOADED
								// item that is not yet flagged cached becomes cached if its file
								// exists and NONE otherwise; both cases count as a change.
								if (cacheItem.cached)
								{
									if (!(caching && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										// File is gone
										radio.audioCacheService.setItemCached(id, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (caching && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.audioCacheService.setItemCached(id, true);
									}
									else
									{
										// No longer in cache
										radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// 2. Resume queued downloads, or mark items no longer playing as stopped
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isFile() && !playlistItem.trackType.isStream())
									{
										radio.audioCacheService.preload(playlistItem.dataSource);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!same || !isCurrentItem))
								{
									radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// 3. Reflect the player's state on the current item
							if (same && isCurrentItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the disk sync of step 1 runs, and no item's play
					// state is touched.
					int playListSize = radio.playlist.getCount();
					changed = false;
					for (int i = 0; i < playListSize && !isCancelled(); i++)
					{
						AudioItem currentItem = radio.playlist.getItem(i);
						if (currentItem != null)
						{
							String id = currentItem.dataSource;
							if (radio.audioCacheService.hasItem(id))
							{
								CacheItem item = radio.audioCacheService.getItem(id);
								boolean isCacheFile;
								if (item.cached)
								{
									isCacheFile = caching && radio.isCachedFileAvailable(item.fileName);
									if (!isCacheFile)
									{
										// File is gone
										radio.audioCacheService.setItemCached(id, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									isCacheFile = caching && radio.isCachedFileAvailable(item.fileName);
									if (isCacheFile)
									{
										radio.audioCacheService.setItemCached(id, true);
									}
									else
									{
										// No longer in cache
										radio.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			// Autoboxed to a Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and changed at least one
			// record.
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The adapter is created on the first call and given the new playlist afterwards, then the
	 * saved scroll position is restored. The auto-play rule is the same as in onServiceConnected
	 * and runs only once both playlist and service exist.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113652));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlayTrack >= 0)
			{
				boolean same = playlist.isEqual(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayFirstTrack)
			{
				boolean same = playlist.isEqual(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing requested there is nothing to consume, so the flags are left as
				// they are.
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; the list
		// position uses the activity's own preferences instead.
		return getSharedPreferences("com.GarvaZa.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// A stored mode name wins, and valueOf throws if it is not a ShuffleMode name. Without
		// one, the mode falls back to the playlist's, then the service's, then SEQUENTIAL.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);

		if (null == shuffleMode)
		{
			shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getPlaybackMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		final int resId;
		// Maps a RingtoneManager type to its label for error toasts; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		String event = "Radio".toLowerCase() + "_event";
		return event;
	}

	private String getListeningToText(final AudioItem item)
	{
		StringBuilder sb = new StringBuilder();
		String title;

		// A title with extras gets them in parentheses in the order artist, album, year. For
		// example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
		// stream also gets its data source after a space. An item without a title uses its data
		// source, else an empty string, and the result is put into the listening_to string.
		if (item != null && (title = item.title) != null && title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean gotArtist = artist != null && artist.length() > 0;
			boolean gotAlbum = album != null && album.length() > 0;
			boolean gotYear = year != null && year.length() > 0;
			if (gotArtist || gotAlbum || gotYear)
			{
				sb.append(title);
				sb.append(" (");
				if (gotArtist)
				{
					sb.append(artist);
					if (gotAlbum)
					{
						sb.append(", ");
						sb.append(album);
					}
					if (gotYear)
					{
						sb.append(", ");
						sb.append(year);
					}
				}
				else if (gotAlbum)
				{
					sb.append(album);
					if (gotYear)
					{
						sb.append(", ");
						sb.append(year);
					}
				}
				else if (gotYear)
				{
					sb.append(year);
				}
				sb.append(")");
				title = sb.toString();
			}
			if (item.isStream())
			{
				if (title.length() > 0) title += " ";
				title += item.dataSource;
			}
		}
		else if (item != null && item.dataSource != null && item.dataSource.length() > 0)
		{
			title = item.dataSource;
		}
		else
		{
			title = "";
		}

		String text = getString(R.string.listening_to, title);
		return text;
	}

	private void requestSaveTrack(int requestType, int trackIndex)
	{
		// The request is recorded before the permission check, so the permission result and the
		// rationale dialog can continue it later.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Without storage permission the user is either shown an explanation first or asked
		// directly. The request type (1, 2 or 3) doubles as the permission request code that
		// onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The request code is read from the pending field at click time.
								ActivityCompat.requestPermissions(Radio113652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							// showPermissionDialog gives OK and Cancel this same listener, so
							// which tells them apart; any button other than OK drops the request.
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Clear pending action
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear pending action
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, okListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// With permission already held, the save runs at once and the pending request is
			// cleared.
			switch (requestType)
			{
				case 1:
					saveTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean isPhoneAvailable()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Has radio:
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist object, then
	 * stores it under PLAYLIST_MODE. A null or empty message, as the menu items pass, shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist localPlaylist;
		if ((localPlaylist = playlist) != null)
		{
			localPlaylist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so a getPlaybackMode call right after reads the new
				// mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}

	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			// Repeat goes through the service's setter, while shuffle is set on the playlist
			// objects.
			audioService.setRepeatMode(repeatMode);
		}
		Playlist localPlaylist;
		if ((localPlaylist = playlist) != null)
		{
			localPlaylist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}

	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is kept and its text replaced, so repeated taps reuse it instead of
			// creating a new one each time.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int toolbarColor)
	{
		// -1 means no explicit color: the text color comes from the toolbar theme's content color,
		// and with no toolbar theme it keeps its previous value. The accent comes from the theme
		// when there is one, else it equals the text color.
		if (toolbarColor == -1)
		{
			// No color given: derive it from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				textColor = toolbarColor;
			}
		}
		else
		{
			textColor = toolbarColor;
		}
		accentColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), textColor);
		}
		ImageView imageView;
		// The play, pause and stop icons are tinted and the title and time text colored with the
		// text color; views that are not found are skipped.
		if ((imageView = (ImageView) findViewById(R.id.play)) != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView imageView1;
		if ((imageView1 = (ImageView) findViewById(R.id.pause)) != null)
			imageView1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		if ((textView = (TextView) findViewById(R.id.track_title)) != null)
			textView.setTextColor(textColor);
		TextView textView1;
		if ((textView1 = (TextView) findViewById(R.id.time_current)) != null)
			textView1.setTextColor(textColor);
		ImageView imageView2;
		if ((imageView2 = (ImageView) findViewById(R.id.stop)) != null)
			imageView2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves both buttons; a cancel by back or outside touch goes to
		// the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void saveTrackAs(int trackIndex, int ringtoneType)
	{

		// The save needs mounted external storage, a playlist, a valid index and a non-stream
		// item, and a ringtone also needs a phone radio. The work is then handed to
		// SetRingtoneService with the item, the playlist folder and the type, and any other case
		// shows a toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.trackType.isStream())
					{
						// Unsupported for live streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtone);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/** The info dialog is made anew, so none of the previous track's values remain in its views. */
	void resetTrackInfoDialog()
	{
		removeDialog(2);
	}

	/** Newly filled track info is shown from its top; onPrepareDialog puts the fields into the views. */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Once the info is showing, no lookup is left to cancel and no item waits for one. */
	void applyTrackInfoState()
	{
		if (showingTrackInfo)
		{
			trackInfoTask = null;
			pendingTrackInfoItem = null;
		}
	}


	/**
	 * Shows the dialog with information about a track.
	 *
	 * @param item The item being examined.
	 * @param info The track info, or TrackInfo2.empty() if none could be retrieved.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The task references are cleared at once, and the dialog work is posted to the main
		// thread, since this may be called from a task callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		final Handler handler = mainHandler;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					// The flag is raised before showDialog(2) because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.dataSource);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// Empty info is recognised by identity. With real info, the title gains two line breaks
		// and the song title when that is non-empty; the shoutcast block lists online status
		// (non-zero streamStatus), listeners, peak, maximum and bitrate on separate lines.
		if (info != null && info != TrackInfo2.empty())
		{
			final String endl = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title;
			String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = status + endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl + getString(R.string.metadata_peak_listeners, info.peakListeners) + endl + getString(R.string.metadata_max_listeners, info.maxListeners) + endl + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isDifferentFromLastBad(String url)
	{
		// A null URL counts as known bad, so such a stream goes straight to empty info without a
		// lookup.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// A null or empty name, or no bound cache service, reports the file as missing.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Setting a ringtone needs the "modify system settings" permission on API 23 and newer
	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime check, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending save and explains why access is needed. OK opens the system
	 * write-settings screen for this package, whose result returns to onActivityResult with code
	 * 50; any other choice drops the request.
	 */
	private void requestWriteSettingsForSave(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.GarvaZa"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						// Clear pending action
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear pending action
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, okListener, cancelListener);

	}

	private void setTimeText(String timeText)
	{
		// The time view is looked up once and then reused.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void playTrack(int trackIndex)
	{
		// The track is marked current first, then looked up through the adapter. The service gets
		// the playlist and a play request only when both the item and the service exist.
		if (playlist != null)
			playlist.setCurrentTrackIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selected != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the title view makes updatePlaybackUi re-read the now-playing text.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI later.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

//-----------------------------------------------------------------------------
// Blinks the elapsed time while paused
	private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private void startTimeBlink()
	{
		if (timeBlinkTask != null)
		{
			timeBlinkTask.start();
		}
	}

	private void stopTimeBlink()
	{
		// The blink stops only once the time view has been found, and the view is left visible.
		if (timeBlinkTask != null && currentTimeView != null)
		{
			timeBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		// Resetting shows an empty seek bar and "0:00".
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists yet, so it still reaches the saved
		// bundle.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			AudioService audioService;
			// Runs every second while playing. A position of -1 shows "0:00", and it reposts
			// itself on the seek bar or, without one, on the time view, only while the service
			// still plays.
			if ((audioService = Radio113652.this.audioService) != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// Add callback only if still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio113652.this.progressUpdater, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					// Add callback only if still playing
					if (audioService.isPlaying())
						currentTimeView.postDelayed(Radio113652.this.progressUpdater, 1000);
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playback is on and the service holds this playlist;
		// otherwise the play button shows.
		if (playing && isPlayingThisPlaylist())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);

		}
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds a playlist equal to this one, whether or not audio is
		// currently playing.
		return (audioService != null) && ((playlist != null) && (playlist.isEqual(audioService.getPlaylist())));
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping the playing track
	 * selected. A service list that is neither the same object nor equal to the new list is left
	 * untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.getDefaultShuffleMode();
				// When the service already holds the activity's own object, no track carry-over is
				// needed.
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isEqual(newPlaylist))
					{
						return;
					}
					// Keep the current track selected in the new list
					int index = servicePlaylist.getCurrentTrackIndex();
					// The service's current index is kept if it still points at the playing media.
					// For example, index 4 holding that item gives the new list index 4. Otherwise
					// the media is searched for in the new list, by item and then by data source,
					// and -1 means no match.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia()))
					{
						AudioItem current = audioService.getCurrentMedia();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfDataSource(current.dataSource);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentTrackIndex(index);
					}
				}
				// The new list takes over the service's player state so the rows show it
				// correctly.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Matches Environment.MEDIA_MOUNTED, the state of readable and writable external storage.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void loadPlaylist(final long maxPlaylistAge)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent load = new Intent("com.GarvaZa.Radio113652.PlaylistManager.action.LOAD", null, this, Radio113652_PlaylistManager.class);
		load.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(load);
	}

	private void savePlaylist()
	{
		Intent save = new Intent("com.GarvaZa.Radio113652.PlaylistManager.action.SAVE", null, this, Radio113652_PlaylistManager.class);
		save.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list is placed in the manager's shared slot before the service starts, so the save
		// finds it.
		Radio113652_PlaylistManager.setSharedPlaylist(playlist);
		startService(save);
	}

	private void expandPlaylist()
	{
		// Builds an empty template with the same folder, type, modes and id as onCreate and places
		// it in the shared slot. The manager then fills it from the resource arrays and saves it,
		// reporting PLAYLIST_EXPANDED or ERROR.
		Intent expand = new Intent("com.GarvaZa.Radio113652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113652_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio113652/radio_playlist_1";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113652_PlaylistManager.setSharedPlaylist(builder.build());

		expand.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113652_track_files);
		expand.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113652_track_titles);
		expand.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113652_track_descriptions);
		expand.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113652_track_types);
		expand.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expand.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		// The spinner runs until PlaylistManagerReceiver sees the expansion finish or fail.
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		boolean pending;
		// With the menu item present, the spinner replaces its action view; without it the request
		// is kept in refreshAnimating for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else
		{
			// Menu not ready yet: start once it is created
			pending = true;
		}
		refreshAnimating = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		refreshAnimating = false;
	}

	private void saveListPosition()
	{
		if (layoutManager == null) return;

		// -1 means no row is fully visible, and 0 is stored then.
		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1) currentIndex = 0;

		// The list position is kept in this activity's own preferences. Shuffle and repeat modes
		// go to the shared "com.GarvaZa.AudioActivity" file.
		SharedPreferences feedPreferences = getPreferences(MODE_PRIVATE);
		if (feedPreferences != null)
		{
			SharedPreferences.Editor editor = feedPreferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", currentIndex);
				if (playlist != null)
				{
					// Player state and current track are saved only when a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences feedPreferences = getPreferences(MODE_PRIVATE);
		if (feedPreferences != null)
		{
			// Without a saved index the list scrolls to row 0.
			int position = feedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * The same file name is used by load, save, expand and the download-then-play intent, so they
	 * all refer to one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio113652_playlist.json";
	private static final String ACTION_DOWNLOAD_TO_CACHE = "com.GarvaZa.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE_FROM_CACHE = "com.GarvaZa.AudioCache.action.DELETE";
	private static final String FROM_URI_EXTRA = "com.GarvaZa.extra.FROM_URI";
	private static final String AUTOPLAY_EXTRA = "com.GarvaZa.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT_EXTRA = "com.GarvaZa.extra.AUTOPLAY_INTENT";
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// -1 means no swatch color, which leaves the controls background unchanged; the toolbar
		// color is applied either way.
		if (swatchColor != -1)
		{
			this.toolbarSwatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor((this.toolbarSwatchColor));
		}
		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the recycler, the music_controls stub, the ad container and the
		// control views this class looks up.
		setContentView(R.layout.audio_main);
	}

//----------------------------------------------------------------------------
}
