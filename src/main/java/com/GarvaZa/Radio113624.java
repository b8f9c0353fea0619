/*
 * An Android screen that shows one radio playlist in a list and drives a bound AudioService
 * through intents: play, pause, stop, skip, shuffle, repeat, track info and per-track cache
 * actions. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio113624_PlaylistManager, whose local broadcasts come back to PlaylistManagerReceiver and
 * replace the shown list. The audio service's state, position and now-playing broadcasts reach
 * AudioServiceReceiver, which updates the title, time, seek bar and buttons, but only while the
 * service is playing an equal playlist. onStart binds the service and registers the receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them. Transient UI state goes
 * through the saved-instance Bundle, while list position, shuffle and repeat go to
 * SharedPreferences.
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, and the
 * PlaylistAdapter calls back into it for row taps and for building each row's context menu.
 */
public class Radio113624 
	extends AndromoActivity 
	implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * The same file name goes to the playlist manager for LOAD, SAVE and EXPAND and to
	 * createLoadIntent, so a list saved by one request is the one read back by the others.
	 */
	private final static String PLAYLIST_FILENAME = "Radio113624_playlist.json";

	/**
	 * Keys for the saved-instance Bundle; onSaveInstanceState writes each one and onCreate reads
	 * it back, so a key renamed in one place must be renamed in both.
	 */
	private final static String LAST_SHOWN_HTML = "LastBad7Html";
	private final static String WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";

	/**
	 * GET_INFO_DIALOG shares the value 3 with SET_ALARM_PERMISSION_REQUEST without clashing, since
	 * one is a managed dialog id and the other is used only as a context menu group id and a
	 * permission request code.
	 */
	private final static int GET_INFO_DIALOG = 3;
	/**
	 * The three sound constants serve both as context menu group ids and as permission request
	 * codes, so a menu selection's group id can be passed straight to requestPermissions and comes
	 * back unchanged in onRequestPermissionsResult.
	 */
	private final static int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private final static int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private final static int SET_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it must
	 * differ from the permission request codes above.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Dialog id of the finished track info dialog, kept apart from GET_INFO_DIALOG so
	 * onCreateDialog and onPrepareDialog can tell the progress dialog from the result dialog.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;

	/**
	 * Turns local broadcasts from the audio service into UI updates; it is registered in onStart
	 * and unregistered in onStop, so it runs only while the activity is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Broadcasts that concern another playlist are dropped, otherwise a different list's
			// state and position would overwrite this screen's title and time.
			if (isPlayingThisPlaylist() == false)
				return;
			if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = 
						intent.getStringExtra("com.GarvaZa.extra.STATE");
				intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or is not the name of a PlayerState
				// constant, so the service must send the exact constant name.
				AudioService.PlayerState stateInt = AudioService.PlayerState.valueOf(stateStr);
				switch (stateInt)
				{
				case Stopped:
					{
						// The seek bar is looked up again here because onStop sets the cached
						// reference to null.
						if (seekBar == null)
						{
							seekBar = 
									(SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// The blinker may have left the time hidden mid-cycle, so after stopping
						// it the view is forced back to visible; the Playing and Preparing
						// branches repeat this for the same reason.
						if ((progressBlinker != null) && (timeCurrentView != null))
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, except when the status text is already the
						// "no track" message, which is kept; a null status text leaves the title
						// as it is.
						if ((statusText != null) && 
								(statusText.equals(
										getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						// updatePlaybackUi reads the position and reposts the one-second progress
						// updater, so the time starts moving again when playback resumes.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (timeCurrentView != null))
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// While preparing, the title comes straight from the service's now-playing text
				// and the time and seek bar are reset to zero for the new track.
				case Preparing:
					if (audioService != null) 
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((progressBlinker != null) && (timeCurrentView != null))
					{
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				// Paused starts the blinker so the frozen time flashes; the other branches stop
				// it.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so each row's playing indicator follows the
				// player; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				// The position extra defaults to 0, so a broadcast without it shows "0:00"; the
				// time text is updated whether or not a seek bar exists.
				if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position =
								intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else
				{
					// Missing or empty text shows the "no track" string; otherwise, while the
					// service is stopped and the status is not already that string, the text is
					// blanked so no title shows for a stopped player.
					if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
						if ((text != null) && (text.length() > 0))
						{
							if (audioService != null)
							{
								if (audioService.getPlayerState() == 
										AudioService.PlayerState.Stopped)
								{
									if ((statusText != null) && 
											(statusText.equals(
													getString(R.string.no_track)) == false))
									{
										text = "";
									}
								}
							}
							setTrackTitle(text);
						}
						else
						{
							setTrackTitle(getString(R.string.no_track));
						}
					}
					else
					{
						if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
						{
							// An error message replaces the title; a null message leaves the
							// current title in place.
							if ("com.GarvaZa.broadcast.ERROR".equals(action))
							{
								String message = 
										intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
								if (message != null)
									setTrackTitle(message);
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else
			{
				if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }		
	}

	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests that this activity sends to
	 * Radio113624_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean attached = false;
			String action = intent.getAction();
			if ("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one equal to the old list, so the service is moved onto the new list
				// only when it was not busy with some other list.
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || 
						(audioService.getPlaylist().isEqual(
								playlist) == true)))
				{
					attached = true;
				}
				// Repeat is reset to OFF, while shuffle is read through getPlaylistMode before
				// playlist is reassigned, so the old list's shuffle mode carries over to the
				// loaded one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio113624_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylist runs before refreshList so the new list already has the
					// service's current track index and player state when refreshList decides
					// whether to autoplay.
					attachPlaylist(playlist);
					refreshList();
					// Re-save so each item gets an ID
					savePlaylist();
					if (attached)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After the swap the controls are brought in line with the service, and a
					// paused player restarts the blinking time.
					updatePlaybackUi();
					if ((audioService != null) && (isPlayingThisPlaylist()))
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			}
			else
			{
				// The manager found no saved file, so an EXPAND request builds the list from the
				// resource arrays.
				if ("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Playlist was never created
					createPlaylist();
				}
				else
				{
					// Same handling as PLAYLIST_LOADED without the re-save, since createPlaylist
					// already asks the manager to save after expanding; the refresh spinner is
					// then hidden.
					if ("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						if ((audioService != null) &&
								((audioService.getPlaylist() == null) || 
								(audioService.getPlaylist().isEqual(
									playlist) == true)))
							attached = true;
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = getPlaylistMode();
						Playlist loadedList = Radio113624_PlaylistManager.getCurrentPlaylist();
						if (loadedList != null)
						{
							playlist = loadedList;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							attachPlaylist(playlist);
							refreshList();
							if (attached)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}
						hideRefreshAction();
					}
					else
					{
						if ("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
						{
							// The status extra is matched with PlaylistStatus.valueOf; only
							// ERROR_EXPANDING needs action, which is ending the refresh spinner
							// that createPlaylist started.
							if ("com.GarvaZa.Radio113624.PlaylistManager.broadcast.ERROR".equals(action))
							{
								String statusStr = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
								if (statusStr != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
									switch (status)
									{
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
				}
			}
		}
	}

	/**
	 * Background pass that checks each playlist item's cache entry against the files on disk and
	 * against the player, returning Boolean true when any entry changed; activity must be assigned
	 * before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio113624 activity;
		@Override
		protected final Object doInBackground(Object[] params) 
		{
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When downloads are disabled, fileIsPresent stays false below, so cached entries
				// are marked uncached and DOWNLOADED entries are reset to NONE even if their files
				// exist.
				boolean autoCache = NetworkUtils.isDownloadEnabled();
				boolean cacheQueuedItems = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null)
				{
					// currentItem is the service's media only when the service plays an equal
					// list; otherwise AudioItem.empty() stands in for comparison.
					boolean playingThisPlaylist = 
						activity.playlist.isEqual(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist) ? 
							activity.audioService.getCurrentMedia() : AudioItem.empty();
					int itemCount = activity.playlist.getCount();
					// The loop also checks isCancelled so onStop's cancel(true) ends the pass
					// between items.
					for (int i=0;(i<itemCount)&&(isCancelled() == false);++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.dataSource;
							boolean itemIsPlaying = (item.isSameItem(currentItem));
							// Only items that already have a cache entry are checked against disk;
							// items without one skip to the player status step below.
							if (activity.audioCacheService.hasItem(uri) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry flagged cached whose file is gone is flagged uncached,
								// and result becomes true so the list is redrawn.
								if (cacheItem.cached == true)
								{
									boolean fileIsPresent = false;
									if ((autoCache == true) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && 
										(cacheItem.fileName.length() > 0))
									{
										String filePath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										if (file.exists() == true)
											fileIsPresent = true;
									}
									if (fileIsPresent == false)
									{
										activity.audioCacheService.setItemCached(uri, false);
										result = true;
									}
								}
								else
								{
									// An uncached entry in DOWNLOADED state is promoted to cached
									// when its file exists and reset to NONE when it does not;
									// either way the entry changed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check to see if file exists	
										boolean fileIsPresent = false;
										if ((autoCache == true) &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && 
											(cacheItem.fileName.length() > 0))
										{
											String filePath =
												activity.audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(filePath);
											if (file.exists() == true)
												fileIsPresent = true;
										}
										if (fileIsPresent == true)
										{
											activity.audioCacheService.setItemCached(uri, true);										
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, 
												CacheItem.CacheState.NONE);										
										}
										result = true;
									}
								}
								CacheItem.CacheState currentCacheState = cacheItem.state;
								// Queued entries are preloaded only while the network is available
								// and only for file items that are not streams.
								if ((cacheQueuedItems == true) &&
									(currentCacheState == CacheItem.CacheState.QUEUED))
								{
									if ((item.isFile() == true) && 
										(item.trackType.isStream() == false))
									{
										activity.audioCacheService.preload(item.dataSource);
									}								
								}
								else
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current item of this list is set to STOPPED, clearing a
									// status left from earlier playback.
									if ((currentCacheState == CacheItem.CacheState.PLAYING) ||
										(currentCacheState == CacheItem.CacheState.STREAMING))
									{
										if ((playingThisPlaylist == false) ||
											(itemIsPlaying == false))
										{
											activity.audioCacheService.setItemStatus(uri, 
												CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}
							// The current item's status is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone when
							// stopped.
							if ((playingThisPlaylist == true) && (itemIsPlaying == true))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri,  
											CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri,  
											CacheItem.CacheState.PLAYING);
									result = true;
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setItemStatus(uri,  
											CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the disk checks run, since there is no
					// current item to compare against.
					int itemCount = activity.playlist.getCount();
					for (int i=0;(i<itemCount)&&(isCancelled() == false);++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.dataSource;
							if (activity.audioCacheService.hasItem(uri) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached == true)
								{
									boolean fileIsPresent = false;
									if ((autoCache == true) &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && 
										(cacheItem.fileName.length() > 0))
									{
										String filePath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(filePath);
										if (file.exists() == true)
											fileIsPresent = true;
									}
									if (fileIsPresent == false)
									{
										activity.audioCacheService.setItemCached(uri, false);
										result = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Check to see if file exists	
										boolean fileIsPresent = false;
										if ((autoCache == true) && 
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && 
											(cacheItem.fileName.length() > 0))
										{
											String filePath =
												activity.audioCacheService.getFilePath(cacheItem.fileName);
											File file = new File(filePath);
											if (file.exists() == true)
												fileIsPresent = true;
										}
										if (fileIsPresent == true)
										{
											activity.audioCacheService.setItemCached(uri, true);										
										}
										else
										{
											activity.audioCacheService.setItemStatus(uri, 
												CacheItem.CacheState.NONE);										
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return Boolean.valueOf(result);
		}	    
		@Override
	    protected final void onCancelled() 
		{
	    }	
		/**
		 * The list is redrawn only when the pass was not cancelled and at least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object boolResult)
		{
			Boolean result = (Boolean)boolResult;
			if ((isCancelled() == false) && (result.booleanValue() == true))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();							
					}
				}
			}				
		}
	}
	private static boolean firstLaunch = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about this
	 * activity.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker =
		new AndromoActivity.ParentActivityChecker();
	/**
	 * Despite its name, this is filled from AppUtils.getAppColor in onCreate when still -1, then
	 * passed to AppUtils.getAppName when a share message falls back to the app name.
	 */
	int listIndexHint = -1;
	
	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu shows the spinner once the menu is built; it is kept across recreation
	 * through the Bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable in onCreate.
	 */
	private boolean needRefreshAction;
	private boolean retainedInstance;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not opened from a notification; refreshList or
	 * onServiceConnected, whichever has both a playlist and a service, plays track 0 and then
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Text for the track info dialog sections, filled by showTrackInfo, read in onPrepareDialog
	 * and saved in the Bundle so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Compared in isNewHtml with a stream's data source and carried across recreation in the
	 * Bundle; volatile so a read from another thread sees the latest value.
	 */
	volatile String lastShownHtml;
	/**
	 * Item whose info lookup is in progress; it is parcelled on save so that after recreation
	 * onCreate knows a lookup was pending and the GET_INFO_DIALOG preparation finds the item
	 * again.
	 */
	AudioItem gettingItem;
	/**
	 * Background lookup currently running; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
	 * and compared with the "no track" string.
	 */
	private String statusText;
	private View trackInfoView;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Pending sound request kept across the write-settings screen and the storage permission
	 * prompt; -1 in both fields means nothing is pending, and every exit path resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestIndex = -1;
	private PlayerType streamType =
			PlayerType.STREAM;

	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int themeColor;
	/**
	 * Replaced by applyThemeColor whenever a text color is passed in or the toolbar theme
	 * resolves; the initial value stays only when neither is available.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private MenuItem refreshMenuItem;	
	private AdHelper trackInfoDialogHolder;
	/**
	 * bindPending stops onStart from calling bindService again while a bind is still in flight;
	 * onStop resets both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioCacheBound;
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * As initialized here the context menu offers only track info and share, since the ringtone,
	 * notification and alarm items are added only when their flags are true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	private Radio113624.CacheSyncTask syncTask;
	/**
	 * Flipped on every blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private boolean shareMenuEnabled = true;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run() 
		{
			// The view may not be found yet; the tick does nothing then and blinkVisible keeps its
			// value.
			if (Radio113624.this.timeCurrentView != null)
			{
				TextView view =
				Radio113624.this.timeCurrentView;				
				int visibility =
					(blinkVisible == true) ? View.VISIBLE : View.INVISIBLE;
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The title view is looked up lazily because onStop and playTrack set the cached reference to
	 * null; statusText is updated even when no view exists.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * viewId is the row's track index; it becomes the item id of every entry added, so
	 * onContextItemSelected can read the index back from getItemId, while the group id picks the
	 * action.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int viewId)
	{
		// An invalid index or missing playlist leaves the menu empty, so no entry can carry a bad
		// index.
		if ((playlist == null) || (playlist.isValidIndex(viewId) == false))
			return;
		AudioItem item = playlist.getItem(viewId);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a telephony radio, since setAsSound refuses ringtones on
		// devices without phone service.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(SET_RINGTONE_PERMISSION_REQUEST, viewId, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(SET_NOTIFICATION_PERMISSION_REQUEST, viewId, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(SET_ALARM_PERMISSION_REQUEST, viewId, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, viewId, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onItemClick(int pos)
	{
		// Negative positions, such as the RecyclerView value -1 for a row no longer bound, are
		// ignored.
		if (pos < 0)
			return;
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113624_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, 
    	Intent data)
    {
		// After the write-settings screen the permission is checked again instead of relying on
		// resultCode; if granted, the saved request resumes, and if not, the pending request is
		// dropped.
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings() == true)
			{
				if ((permissionRequestType != -1) && (permissionRequestIndex != -1))
				{
					requestSetSound(permissionRequestType, permissionRequestIndex);
				}				
			}
			else
			{
				permissionRequestType = -1;
				permissionRequestIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
    public void onClick(View view) 
    {
		if (view == null)
			return;
		int viewId = view.getId();
		// Play hands this playlist to the service and starts it at the list's current track, or at
		// track 0 with no playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent audioStartingIntent =
						new Intent(audioService.getActionPlay(), 
							null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentTrackIndex();
				audioStartingIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
				audioStartingIntent.putExtra(
						"com.GarvaZa.extra.PLAYER_TYPE", 
						3);
				startService(audioStartingIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		{
			if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent audioPausingIntent =
							new Intent(audioService.getActionPause(), 
								null, this, audioService.getClass());
					startService(audioPausingIntent);
				}
			}
			else
			{
				if (viewId == R.id.stop)
				{
					if (audioService != null)
					{
						Intent audioStoppingIntent =
								new Intent(audioService.getActionStop(), 
									null, this, audioService.getClass());
						startService(audioStoppingIntent);
					}
				}
				else
				{
					// When the service is playing this list it moves to the previous track itself;
					// otherwise only the list's current index moves and the rows are redrawn.
					if (viewId == R.id.prev)
					{
						if (isPlayingThisPlaylist() == true)
						{
							Intent skippingIntent =
									new Intent(audioService.getActionPrevious(), 
										null, this, audioService.getClass());						
							startService(skippingIntent);	
						}
						else
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
							else
								Toast.makeText(this, 
									R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						// Mirrors the previous button, using MANUAL as the advance reason when
						// only the local list moves.
						if (viewId == R.id.next)
						{
							if (isPlayingThisPlaylist() == true)
							{
								Intent skippingIntent =
										new Intent(audioService.getActionNext(), 
											null, this, audioService.getClass());						
								startService(skippingIntent);	
							}
							else
							{
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
									Toast.makeText(this, 
										R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							if (viewId == R.id.indicator_shuffle)
							{
								// Any mode other than SEQUENTIAL, SHUFFLE included, switches to
								// SEQUENTIAL, so the button toggles between the two.
								if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
								{
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
										getString(R.string.audio_shuffle_is_on));
								}
								else
								{
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
											getString(R.string.audio_shuffle_is_off));
								}
							}
							else
							{
								if (viewId == R.id.indicator_repeat)
								{
									// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a
									// playlist the current mode counts as OFF, so a tap still sets
									// ONE_TRACK on the service and in preferences.
									switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
									{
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
						}
					}
				}
			}
		}
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// The item id is the track index set in onCreateItemContextMenu; -1 means the entry did
		// not come from that menu and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
		// Group 6 stores the item and shows the progress dialog; the actual lookup starts in
		// onPrepareDialog.
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					gettingItem = audioItem;
					showDialog(GET_INFO_DIALOG);
				}
			}
			break;
		// On API 23 and later the user must first allow changing system settings; otherwise, or
		// once allowed, requestSetSound checks storage permission and sets the sound.
		case SET_RINGTONE_PERMISSION_REQUEST:
			if (ringtoneAllowed == true)
			{
				if (canWriteSettings() == true)
					requestSetSound(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
			}
			break;
		case SET_NOTIFICATION_PERMISSION_REQUEST:
			if (notificationAllowed == true)
			{
				if (canWriteSettings() == true)
					requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
			}
			break;
		case SET_ALARM_PERMISSION_REQUEST:
			if (alarmAllowed == true)
			{
				if (canWriteSettings() == true)
					requestSetSound(SET_ALARM_PERMISSION_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, trackIndex);
			}
			break;
		// Sharing builds a plain-text ACTION_SEND intent; a missing item or playlist shows a toast
		// and nothing is started.
		case 4:
			if (shareAllowed)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String message = buildListeningText(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, 
									AppUtils.getAppName(this, listIndexHint));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
				else
					Toast.makeText(this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				if (shareIntent != null)
				{
					startActivity(shareIntent);	
				}
			}
			break;
		// Group 11 starts a download that autoplays when finished: the cache service later fires a
		// PendingIntent to the audio service's play action carrying the track index, playlist id,
		// manager prefix, title and a nested PendingIntent that reloads the saved playlist file.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && 
					(audioItem.isFile() == true) && 
					(audioItem.trackType.isStream() == false))
				{
					// Start downloading and autoplay when download finishes
					int broadcastId = RequestCodes.next();
					Playlist listToPlay = playlist;
					String trackTitle = audioItem.title;
					Intent launchIntent = new Intent("com.GarvaZa.audio.action.PLAY", 
							null, this, AudioService.class);
					launchIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
					launchIntent.putExtra(
						"com.GarvaZa.extra.PLAYER_TYPE", 
						3);
					if (listToPlay != null)
						launchIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", 
							listToPlay.id);
					launchIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio113624_PlaylistManager.getPrefix());
					if ((trackTitle != null) && (trackTitle.isEmpty() == false))
						launchIntent.putExtra("com.GarvaZa.extra.TITLE", 
							trackTitle);
					Intent loadPlaylistIntent = Radio113624_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					launchIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(
								this, RequestCodes.next(), 
								loadPlaylistIntent, 0));
					PendingIntent autoPlayIntent = 
						PendingIntent.getService(this, broadcastId, 
								launchIntent, 0);
					if (autoPlayIntent != null)
					{
						// When the cache service is bound it is called directly; otherwise it is
						// started with a DOWNLOAD intent carrying the same source, autoplay flag
						// and PendingIntent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.dataSource, false, true, autoPlayIntent);
						else
						{
							// Get the cache service started since it wasn't running
							Intent serviceIntent =
									new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, 
											this.getApplicationContext(), 
										AudioCacheService.class);
							serviceIntent.putExtra(
									"com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
							serviceIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", autoPlayIntent);							
							this.startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		// Group 12 downloads without autoplay; like group 11 it applies only to file items that
		// are not streams.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && 
					(audioItem.isFile() == true) && 
					(audioItem.trackType.isStream() == false))
				{
					if (audioCacheService != null)
					{
						audioCacheService.preload(audioItem.dataSource);
					}
					else
					{
						// Get the cache service started since it wasn't running
						Intent serviceIntent =
								new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(), 
									AudioCacheService.class);
						serviceIntent.putExtra(
								"com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
						serviceIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
						this.startService(serviceIntent);
					}					
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without it the selection does
		// nothing.
		case 13:
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.dataSource);
			}
			break;
		// Group 19 deletes the cached file, starting the cache service with a DELETE intent when
		// it is not bound.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.dataSource);
					}
					else
					{
						// Get the cache service started since it wasn't running
						Intent serviceIntent =
								new Intent("com.GarvaZa.AudioCache.action.DELETE", null, 
										this.getApplicationContext(), 
									AudioCacheService.class);
						serviceIntent.putExtra(
								"com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
						this.startService(serviceIntent);
					}
				}
			}
			break;
		// Groups 14 and 15 both play the selected track.
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the selected row is the current track of the list the
		// service is playing; for any other row they do nothing.
		case 16:
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean isCurrentItem = 
					(playlist.isEqual(audioService.getPlaylist()) && 
						playlist.isCurrentTrack(trackIndex));
				if (isCurrentItem == true)
				{
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					Intent audioPausingIntent =
							new Intent(audioService.getActionPause(), 
								null, this, audioService.getClass());
					startService(audioPausingIntent);
				}
			}
			break;
		case 17:
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean isCurrentItem = 
					(playlist.isEqual(audioService.getPlaylist()) && 
						playlist.isCurrentTrack(trackIndex));
				if (isCurrentItem == true)
				{
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					Intent audioStoppingIntent =
							new Intent(audioService.getActionStop(), 
								null, this, audioService.getClass());
					startService(audioStoppingIntent);
				}
			}
			break;
		// For the service's current track the player is reset before the cache entry's size is set
		// to 0; for other tracks only the size changes, and only when the cache service is bound;
		// rows are redrawn when either happened.
		case 18:
		{
			boolean clearPlaylist = false;
			if ((audioService != null) &&
				(playlist != null))
			{
				boolean isCurrentItem = 
					(playlist.isEqual(audioService.getPlaylist()) && 
						playlist.isCurrentTrack(trackIndex));
				if (isCurrentItem == true)
				{
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
					audioService.resetPlayer();
					if (audioCacheService != null)
					{
						// Delete the URI for the cache item
						audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);						
					}
					clearPlaylist = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						// Delete the URI for the cache item
						audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);
						clearPlaylist = true;						
					}
				}
				if (clearPlaylist)
				{
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
    	// Every matched group reports the selection as handled, even when its action found nothing
    	// to do.
    	return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113624_activity_title);
        // The controls stub is replaced by the radio control layout; with an inflated id of -1 the
        // inflated layout keeps the id it declares.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
			controlStub.setLayoutResource(R.layout.radio_controls);    
			controlStub.setInflatedId(-1);        
     		View controlLayout = controlStub.inflate();
     		if (controlLayout == null)
     			controlStub.setVisibility(View.GONE);
        }
		// The control buttons route to onClick; a layout without one of them simply leaves that
		// button unwired.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		RecyclerView list =
			(RecyclerView)findViewById(R.id.recycler);
		recyclerView = list;
		// The layout must contain R.id.recycler, since recyclerView is used here and by the
		// receivers without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = 
				new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);
		if (listIndexHint == -1)
			listIndexHint = AppUtils.getAppColor(this);
		boolean waitingForInfo = false;
        // waitingForInfo is true when a track info dialog was showing or a lookup was pending, and
        // it lowers the playlist load's max age below to 0.
        if (savedInstanceState != null)
        {
        	waitingForInfo =
        		savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        	showingTrackInfo = waitingForInfo;
        	lastShownHtml = savedInstanceState.getString(LAST_SHOWN_HTML);
    		gettingItem = (AudioItem)savedInstanceState.getParcelable(WAITING_FOR_TRACK_INFO);
    		if (gettingItem != null)
    			waitingForInfo = true;
    		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
    		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
    		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
    		trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
    		trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
    		trackInfoDescription =
    				savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
    		trackInfoScrollY =
    				savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
        	// The restored status text is put back on screen at once, before the service connects.
        	statusText = savedInstanceState.getString(STATUS_TEXT);
        	if (statusText != null)
        		setTrackTitle(statusText);
    		startProgressWhenReady = 
    				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
    		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
    		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
		Intent aintent = getIntent();
		boolean fromNotification = false;
		if (aintent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh start; after recreation it would
			// replay a track the user already started.
			autoPlayTrack = 
					(savedInstanceState == null) ? aintent.getIntExtra("AutoPlayTrack", -1) : -1;					
			fromNotification = aintent.getBooleanExtra(
					"fromNotification", false);
		}
		// If this isn't just a configuration change, and we're not restoring state from a 
		// notification tap, start playing immediately
		autoPlayPending =
			(savedInstanceState == null) && (fromNotification == false);

        // When the manager is idle the list source is chosen: an expandable list is requested from
        // the manager and arrives later in PlaylistManagerReceiver, while a fixed list is built
        // here from the resource arrays and shown at once.
        if (Radio113624_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
			playlistExpandable = 
				Playlist.isExpandable(this, 
					R.array.Radio113624_track_types, 
					R.array.Radio113624_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if ((showingTrackInfo == false) && (waitingForInfo == false))
					maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);				
			}
			else
			{
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio113624/radio_playlist_5";
				Playlist.PlaylistBuilder loadedBuilder =
					builder.setTracksFromArray(
					this, R.array.Radio113624_track_files,
					R.array.Radio113624_track_titles,
					R.array.Radio113624_track_descriptions,
					R.array.Radio113624_track_types);
				loadedBuilder.type = Playlist.Type.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the activity class name, the same id createPlaylist gives, so lists
				// built either way can be matched to this screen.
				loadedBuilder.id = getClass().getName();
    			playlist = loadedBuilder.build();
    			refreshList();
			}
        }
        else
        {
	        // While the manager is busy no new request is sent; the flags are recomputed only on a
	        // fresh start, since otherwise their restored values stand, and an expansion in
	        // progress shows the spinner.
	        if (savedInstanceState == null)
			{
				playlistExpandable = 
					Playlist.isExpandable(this, 
						R.array.Radio113624_track_types, 
						R.array.Radio113624_track_files);
				needRefreshAction = playlistExpandable;
			}
	        if (Radio113624_PlaylistManager.isExpanding(this))
	        {
	        	showRefreshAction();
	        }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, 
			(LinearLayout)findViewById(R.id.contentAdLayout));
        Display display =
        		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }
    
	@Override
    protected Dialog onCreateDialog(int dialogId) 
	{
    	switch(dialogId)
    	{
    	// The info view is inflated for every new dialog and kept in trackInfoView so
    	// onPrepareDialog can fill it; both OK and cancel clear showingTrackInfo so a later save
    	// does not reopen it.
    	case TRACK_INFO_DIALOG_ID:
    	{
    		LayoutInflater factory =
    				LayoutInflater.from(this); 
    		trackInfoView = 
    			factory.inflate(R.layout.audio_track_info, null);
    		Dialog dialog = 
    		(new AlertDialog.Builder(this))
    			.setTitle(R.string.audio_context_menu_track_info)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok,
    				new DialogInterface.OnClickListener() 
					{
    					@Override
						public void onClick(DialogInterface dialog, int which) 
						{
    						showingTrackInfo = false;
						}
					}
    			)
    			.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{
					@Override
					public void onCancel(DialogInterface dialogInterface) 
					{
						showingTrackInfo = false;
					}    				
    			})
    			.create();
    		return dialog;
    	}
    	case GET_INFO_DIALOG:
        {
    		// Indeterminate progress dialog shown while the lookup runs; cancelling it cancels the
    		// task and removes the dialog so the next showDialog creates a new one, but only when
    		// a task exists.
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
    			@Override
    			public void onCancel(DialogInterface d) 
    			{
    				if (infoTask != null)
    				{
    					infoTask.cancel(true);
    					infoTask = null;
    					gettingItem = null;
    					removeDialog(GET_INFO_DIALOG);
    				}
    			}
    		});
        	return dialog;
        }
        default:
        	return super.onCreateDialog(dialogId);
    	}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; showAsAction and icon are
		// applied twice with the same values.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// refreshMenuItem is captured here so showRefreshAction can put a spinner on it; a spinner
		// requested before the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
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
		AdManager.loadAd(this, 
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy()
    {
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
    	// The pending item is dropped with the task so no stale callback target remains.
    	gettingItem = null;
    	audioService = null;
		super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        {
        	// This item always answers with the "no current track" toast.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
        		.show();
           handled = true;
        }
        	break;
        // Refresh saves the list position first, then rebuilds the list through a new EXPAND
        // request.
        case R.id.refresh:
			saveScrollPosition();
			createPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
        	handled = true;
        	break;
        case R.id.share :
        {
			String message = "";
			// While the service has media, the share text uses its now-playing title unless that
			// is empty or the "no track" string, then appends the stream's URL for stream items;
			// without media it describes the list's current item.
			if ((audioService != null) && (audioService.isPlayingMedia()))
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && 
					(title.length() > 0) && 
					(title.equals(getString(R.string.no_track)) == false))
				{
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentMedia();
				if ((currentItem != null) && (currentItem.isStream()))
				{
					if (message.length() > 0)
						message += " ";
					message += currentItem.dataSource;
				}
			}
			else
			{
				if ((playlist != null) && 
					(playlist.getCurrentTrackIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildListeningText(audioItem);
				}
			}
			// Falls back to "listening to" with the app name when nothing else produced text.
			if (message.length() == 0)
				message = getString(R.string.listening_to, 
						AppUtils.getAppName(this, listIndexHint));
        	Intent shareIntent =
        		new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        	startActivity(shareIntent);
			handled = true;
        }
        	break;
        case R.id.stop :
			if (audioService != null)
			{
				Intent audioStoppingIntent =
						new Intent(audioService.getActionStop(), 
							null, this, audioService.getClass());
				startService(audioStoppingIntent);					
			}
        	handled = true;
        	break;
        // The shuffle items change the mode without a toast and leave handled false, so
        // super.onOptionsItemSelected also receives them.
        case R.id.shuffle_mode_off :
			setShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;
        // Repeat items are handled only when a playlist exists; otherwise they fall through to the
        // base class.
        case R.id.repeat_mode_off :
        	if (playlist != null)
        	{
				setRepeatMode(
					Playlist.RepeatMode.OFF, null);
	        	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single :
        	if (playlist != null)
        	{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all :
        	if (playlist != null)
        	{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	handled = true;
        	}
        	break;
        default:
        	break;
        }
        return (handled == true) ? true : 
        	super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
		super.onPause();
    	// The list position is saved on every pause so restoreScrollPosition can bring it back
    	// after the playlist is reloaded.
    	saveScrollPosition();
		retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) 
    {
		super.onPrepareDialog(dialogId, dialog);
		// Each optional field shows its heading, divider line and text when non-empty and hides
		// all three when empty or null; the title falls back to the "track has no title" string.
		if (dialogId == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView text = 
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? 
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View header = 
					trackInfoView.findViewById(R.id.artist_heading);
				View line = 
					trackInfoView.findViewById(R.id.artist_line);
				text = 
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{							
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);							
				}
			
				header = 
					trackInfoView.findViewById(R.id.album_heading);
				line = 
					trackInfoView.findViewById(R.id.album_line);
				text = 
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);							
				}
				
				header = 
					trackInfoView.findViewById(R.id.year_heading);
				line = 
					trackInfoView.findViewById(R.id.year_line);
				text = 
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);							
				}
					
				header = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
				line = 
					trackInfoView.findViewById(R.id.shoutcast_line);
				text = 
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);							
				}

				header = 
					trackInfoView.findViewById(R.id.description_heading);
				line = 
					trackInfoView.findViewById(R.id.description_line);
				text = 
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// scrollTo is posted so it runs after layout; the saved offset is then
						// applied to measured content.
						final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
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
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);							
				}
			}
		}
		else
		{
			// The lookup depends on the item: a stream runs StreamInfoTask2 only when isNewHtml
			// finds its data source new, otherwise empty info is shown at once; an asset runs
			// AssetInfoTask; any other file runs StreamInfoTask.
			if (dialogId == GET_INFO_DIALOG)
			{
				AudioItem requestedItem = gettingItem;
				if (requestedItem != null)
				{
					if (requestedItem.trackType.isStream())
					{
						if (isNewHtml(requestedItem.dataSource))
						{
							gettingItem = requestedItem;
							StreamInfoTask2.Action listener = 
								new StreamInfoTask2.Action()
								{
									@Override
									public void onSuccess(
										TrackInfo2 info)
									{
										// Success hands off to showTrackInfo; the error path
										// clears the task and posts the dialog removal to the
										// handler, which was created on the main thread when the
										// activity was constructed.
										showTrackInfo(requestedItem, info);
									}
									@Override
									public void onError()
									{
										infoTask = null;
										gettingItem = null;
										// Handler may have been destroyed
										if (handler != null)
											handler.post(new Runnable()
											{
												@Override
												public void run() 
												{
													removeDialog(GET_INFO_DIALOG);													
												}
											});
									}									
								};
							StreamInfoTask2 streamTask =
		    						new StreamInfoTask2(listener);
		    				infoTask = streamTask;
		    				streamTask.execute(new String[]{requestedItem.dataSource});
						}
						else
						{
							showTrackInfo(requestedItem, 
									TrackInfo2.empty());
						}
					}
					else
					{
						gettingItem = requestedItem;
						StreamInfoTask.Action listener = 
							new StreamInfoTask.Action()
							{
								@Override
								public void onSuccess(TrackInfo2 info)
								{
									showTrackInfo(requestedItem, info);
								}
								@Override
								public void onError()
								{
									infoTask = null;
									gettingItem = null;
									// Handler may have been destroyed
									if (handler != null)
										handler.post(new Runnable()
										{
											@Override
											public void run() 
											{
												removeDialog(GET_INFO_DIALOG);													
											}
										});
								}									
							};
						if (requestedItem.isAsset())
						{
							AssetInfoTask assetTask =
	    						new AssetInfoTask(listener);
							infoTask = assetTask;
		    				try
		    				{
								String uriStr =
									requestedItem.dataSource;
		    					// The asset path is folder + "/" + data source, for example folder
		    					// "Radio113624/radio_playlist_5" and "a.mp3" give
		    					// "Radio113624/radio_playlist_5/a.mp3"; a null or empty folder
		    					// leaves the data source unchanged.
		    					String folderStr = (playlist != null) ? playlist.folder : "Radio113624/radio_playlist_5";
		    					if ((folderStr != null) && (folderStr.equals("") == false))
		    						uriStr = folderStr + "/" + uriStr;
			    				// openFd throws IOException when the asset cannot be opened, which
			    				// lands in the catch below, removing the dialog and showing an
			    				// error toast.
			    				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriStr)});
		    				}
		    				catch (IOException ioex)
		    				{
		    					ioex.printStackTrace();
								// Load failed
								infoTask = null;
								gettingItem = null;
								// Handler may have been destroyed
								if (handler != null)
									handler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										removeDialog(GET_INFO_DIALOG);
										Toast.makeText(Radio113624.this, 
											R.string.error_get_track_info, Toast.LENGTH_LONG)
											.show();											
									}									
								});
		    				}
						}
						else
						{
							StreamInfoTask streamTask =
		    						new StreamInfoTask(listener);
							infoTask = streamTask;
		    				streamTask.execute(new String[]{requestedItem.dataSource});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to look up, so the progress dialog is
					// removed and an error toast shown.
					if (handler != null)
						handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							removeDialog(GET_INFO_DIALOG);
							Toast.makeText(Radio113624.this, 
								R.string.error_get_track_info, Toast.LENGTH_LONG)
								.show();								
						}									
					});						
				}
			}
		}
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
            String[] permissions, int[] grantResults)
	{
		// The request code is the sound type constant that requestSetSound passed as its request
		// code; a grant sets that sound for the saved track index, and a denial or empty result
		// does nothing.
		switch (permsRequestCode) 
		{
		case SET_RINGTONE_PERMISSION_REQUEST: 
		{
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
            	setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
		}
		case SET_NOTIFICATION_PERMISSION_REQUEST:
		{
            if (grantResults.length > 0 
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
            	setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
		}
		case SET_ALARM_PERMISSION_REQUEST:
		{
            if (grantResults.length > 0 
            	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
            	setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
		}
		default:
		{
            super.onRequestPermissionsResult(permsRequestCode,
	                permissions, grantResults);
	        break;
		}
		}
		// The pending request is cleared after every result, including unknown codes, so a stale
		// index cannot be reused.
		permissionRequestType = -1;
		permissionRequestIndex = -1;
	}

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Only expandable lists are refreshed on restart: an EXPANDED status re-expands and a
    	// SAVED status reloads with a 24-hour max age; any other status leaves the list as it is.
    	if (playlistExpandable)
    	{
    		AdManager.reset();
    		PlaylistStatus status =
    			Radio113624_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    		{
    			createPlaylist();
    		}
    		else
    		{
    			if (status == PlaylistStatus.SAVED)
    			{
    				loadPlaylist(86400000L);
    			}
    		}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }		

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is recreated for a configuration change; onPause sets it back to
		// false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// The pending item is saved only when a lookup is running, so onCreate's null check tells
    	// whether to resume waiting.
    	if (gettingItem != null)
    		outState.putParcelable(WAITING_FOR_TRACK_INFO, gettingItem);
    	outState.putString(LAST_SHOWN_HTML, lastShownHtml);
    	outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    	// The dialog's scroll offset is read live only while it is showing; otherwise no offset is
    	// written and onCreate reads the default 0.
    	if ((showingTrackInfo == true) && (trackInfoView != null))
    	{
	   		View view = trackInfoView.findViewById(R.id.scrollview);    		
	   		if (view != null)
	   		{
    			trackInfoScrollY =
	   				view.getScrollY();
    			outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
	   		}
    	}
    	outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    	outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    	outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    	outState.putString(STATUS_TEXT, statusText);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
     	// The user's player type preference is read on each start.
     	streamType = 
     		PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE starts the service if needed; the result arrives in
		// audioConnection.onServiceConnected.
		if ((audioServiceBound == false) && (bindPending == false))
		{
			bindPending = true;
			Intent bindIntent = 
					new Intent("com.GarvaZa.audio.action.START", 
						null, this, AudioService.class);
			bindIntent.putExtra(
					"com.GarvaZa.extra.PLAYER_TYPE", 
					3);
			this.bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so repeated starts never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = 
					new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.GarvaZa.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			broadcastManager.registerReceiver(
						audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = 
					new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			broadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = 
					new IntentFilter("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.GarvaZa.Radio113624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.GarvaZa.Radio113624.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			broadcastManager.registerReceiver(
				playlistManagerReceiver, playlistFilter);
		}
		// This is called after a configuration change and 
		// if the activity gets brought into the foreground
		updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// which would race with that request.
		if ((playlistExpandable) &&
			(Radio113624_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();			
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding happens only when bound; bindPending is reset with it so the next onStart
		// binds again.
		if (audioServiceBound == true)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// The cached title view and seek bar are dropped so they are looked up again;
		// updatePlaybackUi uses the null title view as its cue to refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
    }
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
		int textColor)
	{
		// -1 means no swatch color; the controls background keeps its color then, but the text
		// color is still applied.
		if (swatchColor != -1)
		{
			themeColor = swatchColor;
			LinearLayout layout = 
				(LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(themeColor);
			}
		}
		applyThemeColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A null source is never new; otherwise it is new when it differs from lastShownHtml, so with
	 * lastShownHtml null any non-null source is new.
	 */
	private boolean isNewHtml(String newHtml)
	{
		if (newHtml == null)
			return false;
		if (newHtml.equals(lastShownHtml))
			return false;
		return true;
	}

	/**
	 * The primary color is the given text color, or with -1 the toolbar theme's content color; the
	 * secondary color starts equal to it and takes the theme's accent color when the theme
	 * resolves.
	 */
	private void applyThemeColor(int textColor)
	{
		if (textColor == -1)
		{
			int themeColorId = ThemeUtils.getThemeResourceId(this, 
				R.attr.toolbar_theme);
			if (themeColorId != 0)
			{
				textColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, themeColorId));
				primaryColor = textColor;
			}
		}
		else
			primaryColor = textColor;
		secondaryColor = primaryColor;
		int themeColorId = ThemeUtils.getThemeResourceId(this, 
			R.attr.toolbar_theme);
		if (themeColorId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeColorId), primaryColor);
		}
		ImageView play =
			(ImageView)findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN replaces the icon's colors with the flat primary color while keeping its
			// shape.
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause =
			(ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle =
			(TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent =
			(TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stop =
			(ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * From API 23 (M) changing system settings needs a special grant that Settings.System.canWrite
	 * reports; earlier versions need no such check.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result =
				Settings.System.canWrite(this);
		}
		else
			result = true;
		return result;
	}
	
	/**
	 * Builds the share text, for example title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)"; streams append a space and their URL, an item without a title uses its
	 * data source, and the result is wrapped in the "listening to" string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{									
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showYear = ((year != null) && (year.length() > 0));
				if (showArtist || showAlbum || showYear)
				{
					message = item.title + " (";
					if (showArtist)
					{
						message += artist;
						if (showAlbum)
							message += ", " + album;
						if (showYear)
							message += ", " + year;
					}
					else
					{
						if (showAlbum)
						{
							message += album;
							if (showYear)
								message += ", " + year;
						}
						else
						{
							if (showYear)
								message += year;
						}
					}
					message += ")";
				}
				else
					message = item.title;
				if (item.isStream())
				{
					if (message.length() > 0)
						message += " ";
					message += item.dataSource;
				}
			}
			else
			{
				if ((item.dataSource != null) && 
					(item.dataSource.length() > 0))
				message = item.dataSource;
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	private boolean hasPhoneService()
	{
		// Only PHONE_TYPE_NONE counts as no phone service; a missing TelephonyManager counts as
		// having one.
		boolean result = true;
		TelephonyManager phoneManager = 
				(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null)
		{
			if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	/**
	 * Asks the manager to load the saved list; the reply comes as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.GarvaZa.Radio113624.PlaylistManager.action.LOAD", null, 
			this, Radio113624_PlaylistManager.class);
		intent.putExtra(
			"com.GarvaZa.PlaylistManager.extra.FILENAME", 
			Radio113624.PLAYLIST_FILENAME);
		intent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		this.startService(intent);
	}

	private void setAsSound(int trackIndex, int soundType)
	{
		// The checks run in order: external storage mounted, valid index, not a live stream, and
		// phone service for ringtones, each failure showing a toast naming the sound type.
		if (isExternalStorageMounted() == false)
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), 
				Toast.LENGTH_LONG)
			.show();
			return;
		}
		if (playlist != null)
		{
			AudioItem audioItem = 
					(playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.trackType.isStream())
				{
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), 
							Toast.LENGTH_LONG)
					.show();
					return;
				}
				boolean hasPhoneService = hasPhoneService();
				if ((hasPhoneService == false) && (soundType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG)
					.show();
					return;					
				}				
				// The item, the playlist folder and the RingtoneManager type go to
				// SetRingtoneService, which does the actual setting.
				Intent serviceIntent = 
						new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", 
					audioItem);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", 
					playlist.folder);
				serviceIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", 
					soundType);
				startService(serviceIntent);
			}
			else
			{
				Toast.makeText(this, 
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
			Toast.makeText(this, 
				R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Both the activity's list and the service's list get the mode; they may be the same
		// object after onServiceConnected adopts the service's list.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
		if (list != null)
			list.shuffleMode = shuffleMode;
 		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode name is stored with commit, which writes synchronously, under
				// PLAYLIST_MODE in the shared audio preferences.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}	
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told through setRepeatMode rather than by a field write, then the mode is
		// persisted under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
				playlist.repeatMode = repeatMode;
 		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/** The lookup is over: no task to cancel and no item waiting for one. */
	void clearTrackInfoTask()
	{
		infoTask = null;
		gettingItem = null;
	}

	/** A newly shown track info starts at its top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** The track info dialog is made anew for the next showing. */
	void prepareTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/**
	 * The task fields are cleared at once, and the UI work is posted to the main-thread handler:
	 * the progress dialog is removed, the fields are filled, the scroll is reset and the dialog
	 * shown, with onPrepareDialog reading those fields.
	 */
	void showTrackInfo(final AudioItem item, 
		final TrackInfo2 info)
	{
		infoTask = null;
		gettingItem = null;
		// Handler may have been destroyed
		if (handler != null) 
		{
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					removeDialog(GET_INFO_DIALOG);					
					// The check against TrackInfo2.empty() compares references, so only that exact
					// instance counts as empty.
					if ((info != null) && (info != TrackInfo2.empty()))
					{
						String newLine =
								java.lang.System.getProperty("line.separator");
						// With a song title the dialog title is the item title, a blank line, then
						// the song title; artist, album and year are always blank on this path.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						// A non-zero streamStatus reads as online; the listener counts and bitrate
						// follow, one per line.
						String statusStr = 
							Radio113624.this.getString((info.streamStatus != 0) ? 
								R.string.metadata_status_online : 
									R.string.metadata_status_offline);
						trackInfoShoutcast = 
								statusStr + newLine + 
								Radio113624.this.getString(R.string.metadata_current_listeners, 
									info.currentListeners, info.uniqueListeners) + newLine + 
								Radio113624.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + 
								Radio113624.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + 
								Radio113624.this.getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoDescription = item.description;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Radio113624.TRACK_INFO_DIALOG_ID);
					isNewHtml(item.dataSource);
				}
			});
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so quick repeated messages replace its text instead of
			// queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void playTrack(int trackIndex)
	{
		// The list's current index is set even when nothing can be played, so the row highlight
		// moves anyway.
		if (playlist != null)
			playlist.setCurrentTrackIndex(trackIndex);
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ?  
			(AudioItem)adapter.getItem(trackIndex) : null;
		// Playback starts only when the adapter returns an item for the index and the service is
		// connected.
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setStopAfterCurrent(false);
			Intent audioStartingIntent =
					new Intent(audioService.getActionPlay(), 
							null, this, audioService.getClass());
			audioStartingIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
			startService(audioStartingIntent);	
			// Nulling the title view makes updatePlaybackUi fetch the now-playing text again for
			// the new track.
			trackTitleView = null;
			// When not yet bound the play intent is also used to bind, and the UI is updated from
			// onServiceConnected instead.
			if (audioServiceBound == false)
			{
				bindPending = true;
				bindService(audioStartingIntent, audioConnection, 
						Context.BIND_AUTO_CREATE);	
			}
			else
				updatePlaybackUi();
		}
	}

	private void updatePlaybackUi()
	{
		// Nothing is updated when the service is missing or playing another list, leaving the last
		// shown values.
		if ((audioService != null) && (isPlayingThisPlaylist()))
		{
			int position = -1;
			if (audioService.isPlayingMedia())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				setTimeText((position != -1) ? 
					TimeFormatter.format(position) : "0:00");
				if ((audioService.isPlaying()) && 
					(timeCurrentView != null))
				{
					// Removing before posting keeps a single pending updater, so the time advances
					// once per second rather than once per call.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(
						progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");				
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing this list; in every case exactly one of the two buttons is
		// visible.
		boolean showPause = 
				((playing == true) && (isPlayingThisPlaylist()));
		if (playButton == null)
			playButton = 
				(ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause == true)
			{
				playButton.setVisibility(View.GONE); 
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = 
				(ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.GarvaZa.Radio113624.PlaylistManager.action.SAVE", null, 
			this, Radio113624_PlaylistManager.class);
		intent.putExtra(
			"com.GarvaZa.PlaylistManager.extra.FILENAME", 
			Radio113624.PLAYLIST_FILENAME);
		// The list is handed over through the manager's static slot before the SAVE intent starts,
		// since the intent carries only the file name.
		Radio113624_PlaylistManager.setCurrentPlaylist(
				playlist);
		this.startService(intent);
	}
	
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// The type and index are stored first so onActivityResult can resume the request after the
		// settings screen returns.
		permissionRequestType = type;
		permissionRequestIndex = trackIndex;
		String message =
				getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Show the permission request UI			
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				  	// Opens the system write-settings page for the package com.GarvaZa; its result
				  	// comes back under WRITE_SETTINGS_REQUEST.
				  	intent.setData(Uri.parse("package:com.GarvaZa"));
				  	startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
				  	break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestType = -1;
					permissionRequestIndex = -1;
					break;
				}
			}			
		};
		DialogInterface.OnCancelListener cancelListener = 
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionRequestIndex = -1;				
			}			
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	// Moves the current position of a newly loaded list onto the track the service is playing
	private void attachPlaylist(Playlist newList)
	{
		// When the service holds a different but equal list, its index is kept if it still points
		// at the current media; otherwise newList is searched by item and then by data source, and
		// an invalid result leaves newList's index unchanged.
		if ((audioService != null) && (newList != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.getDefaultShuffleMode();
				if (servicePlaylist != playlist)
				{
					// A service playing some other list keeps it: the method returns without
					// switching the service over.
					if (servicePlaylist.isEqual(newList) == false)
						return;
					int index = servicePlaylist.getCurrentTrackIndex();
					if ((index == -1) || 
						(AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia()) == false))
					{
						AudioItem currentItem = audioService.getCurrentMedia();
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							if (index == -1)
								index = newList.indexOfDataSource(currentItem.dataSource);
						}
						else
							index = -1;
					}
					if (newList.isValidIndex(index))
						newList.setCurrentTrackIndex(index);
				}
				// The player state is copied so the new list's rows show the playback state
				// correctly.
				newList.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

 	private void createPlaylist()
 	{
		// The manager's slot is seeded with an empty list carrying folder, modes and the
		// class-name id, and the EXPAND intent passes the resource array ids; the manager saves
		// after expanding and replies with PLAYLIST_EXPANDED or ERROR.
		Intent serviceIntent = new Intent(
			"com.GarvaZa.Radio113624.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), 
			Radio113624_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio113624/radio_playlist_5";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113624_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Radio113624_track_files);
		serviceIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio113624_track_titles);
		serviceIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio113624_track_descriptions);
		serviceIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio113624_track_types);
		serviceIntent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.FILENAME", 
				Radio113624.PLAYLIST_FILENAME);
		serviceIntent.putExtra(
				"com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(serviceIntent);
		showRefreshAction();
 	}

	private void refreshList()
	{
		RecyclerView list = recyclerView;
		if (list == null)
			return;
		// The adapter is created once and reused afterwards with the new playlist, so the
		// RecyclerView keeps its adapter.
		if (list.getAdapter() == null)
		{					
		    list.setAdapter(new PlaylistAdapter(this, this, this, 
		    	playlist, R.layout.audio_list_row_radio113624));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// Autoplay needs a connected service; if it is not yet bound, onServiceConnected applies
		// the same rules later.
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playingThisList = playlist.isEqual(audioService.getPlaylist());
					// Autoplay is allowed only when the service is stopped, or paused on another
					// list, so it never interrupts playback of this list.
					if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (playingThisList == false)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					// Returning here skips the reset below, but with no pending autoplay there is
					// nothing to reset.
					if (autoPlayPending == false)
						return;
					boolean playingThisList = playlist.isEqual(audioService.getPlaylist());
					if ((audioService.isStopped()) || 
						((audioService.isPaused()) && (playingThisList == false)))
					{
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}			
		}
	}	

	private boolean isPlayingThisPlaylist()
	{
		// Lists are compared with Playlist.isEqual, so a separately loaded copy of the same list
		// counts as this playlist.
		return ((audioService != null) &&
			(playlist != null) &&
			(playlist.isEqual(audioService.getPlaylist())));
	}
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, with -1 (no row fully visible) stored as 0.
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// Player state and current track are saved too, though restoreScrollPosition
					// reads back only the list index.
					String playerStateStr = playlist.playerState.name();
					editor.putString("playerState", playerStateStr);
					int audioIndex = playlist.getCurrentTrackIndex();
					editor.putInt("currentTrack", audioIndex);
				}
				editor.commit();
			}
		}
	}
	private void restoreScrollPosition()
	{
		int listIndex = 0;
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.GarvaZa.AudioActivity", 
			Context.MODE_PRIVATE);
	}
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The starting value is null, so the branch below takes the mode from the playlist, the
		// service or SEQUENTIAL.
		Playlist.ShuffleMode playlistMode =
				null;
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					playlistMode = 
						audioService.getPlaybackMode();
				else
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	private void showRefreshAction()
	{
		boolean needRefreshNow = false;
		// With the menu built the spinner appears now; otherwise startProgressWhenReady makes
		// onCreateOptionsMenu show it, and the flag is false again once the spinner is on.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		else 
			needRefreshNow = true;
		startProgressWhenReady = needRefreshNow;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// A null action view puts the plain refresh icon back.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	private static boolean isExternalStorageMounted()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			result = true;
		}
		return result;
	}
	private String getSoundTypeName(int type)
	{
		int typeNameId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; the shown callers pass nothing
			// else.
			throw new IllegalArgumentException("Invalid type: " + 
				String.valueOf(type));
		}
		return getString(typeNameId);
	}

	private void requestSetSound(int type, int trackIndex)
	{
		// The pending request is stored first so the permission prompt's result can find the track
		// index.
		permissionRequestType = type;
		permissionRequestIndex = trackIndex;
		// Check if storage permission is needed
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) 
		{
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
            	String message = 
            		getString(R.string.file_save_permission_request);
            	showConfirmDialog(message, 
            		new DialogInterface.OnClickListener()
            	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio113624.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionRequestIndex = -1;
							break;
						}
					}            		
            	},
            	new DialogInterface.OnCancelListener()
            {
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						permissionRequestType = -1;
						permissionRequestIndex = -1;
					}            		
            });
            } 
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
		}
		else
		{
			// We have permission, request setting the sound now
			switch (type)
			{
			case SET_RINGTONE_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
	        permissionRequestType = -1;
			permissionRequestIndex = -1;
		}
	}

	private ServiceConnection audioConnection = 
		new ServiceConnection() 
    {
		// The service instance comes from the binder's serviceReference; the UI is updated and a
		// paused player of this list starts the blinker.
		@Override    
		public void onServiceConnected(ComponentName className, IBinder service) 
		{    
			audioService = 
					(AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				AudioService.PlayerState audioState = audioService.getPlayerState();
				if (audioState == AudioService.PlayerState.Paused)
				{
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist != null) && 
					(audioPlaylist.getCount() != 0))
				{
					// A non-empty equal list in the service is adopted as this screen's list, so
					// both share one current index; a missing or empty service list is replaced by
					// this one, and an unequal non-empty list is left alone.
					if (playlist.isEqual(audioPlaylist) == true)
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setStopAfterCurrent(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setStopAfterCurrent(false);
				}
				// Same autoplay rule as refreshList: stopped, or paused on a different list; an
				// explicit track index wins over autoPlayPending and clears both.
				boolean canAutoPlay = (audioService.isStopped()) ||
					((audioService.isPaused()) && (playlist.isEqual(audioService.getPlaylist()) == false));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending == true)
				{
					// Start playing this list
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override    
		public void onServiceDisconnected(ComponentName componentName) 
		{    
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
    };

    private ServiceConnection cacheConnection = 
		new ServiceConnection() 
    {
		@Override    
		public void onServiceConnected(ComponentName className, IBinder service) 
		{    
			// Once connected, the cache service is told its current file and asked to load this
			// screen's cache file.
			audioCacheService = 
					(AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Make sure the cache is loaded
			audioCacheService.requestLoad("Radio113624_cache.dat");
		}
		
		@Override    
		public void onServiceDisconnected(ComponentName componentName) 
		{    
			audioCacheBound = false;
			trackInfoDialogHolder = null;
		}
    };

	/**
	 * Reads the position each second and reposts itself while the service is playing, on the seek
	 * bar when it exists and on the time view otherwise; it stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() 
    {
	    @Override
	    public void run() 
	    {
			if (audioService != null)
			{
	    		TextView timeCurrent = null;
	    		if (seekBar != null)
				{
	    			int position =
	    				audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String textPos =
							TimeFormatter.format(position);
						setTimeText(textPos);
					}
					else
					{
						// A position of -1 is passed to the seek bar as is and the time shows
						// "0:00".
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 
							1000);					
				}
	    		else
	    		{
	    			timeCurrent = timeCurrentView;
	    			int position =
		    			audioService.getPosition();
					if (position != -1)
					{
						String textPos =
							TimeFormatter.format(position);
						setTimeText(textPos);
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrent.postDelayed(progressUpdater, 
							1000);
	    		} 
			}
	    }
    };
    
	/**
	 * The time view is looked up lazily, and a layout without it makes the call a no-op.
	 */
	private void setTimeText(String text) 
    {
		if (timeCurrentView == null)
			timeCurrentView = 
				(TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
    }
	
}
