/*
 * Shows a radio station's track list in a RecyclerView and drives playback by sending action
 * intents to AudioService, to which it also binds so it can read player state directly. When the
 * track arrays are not expandable, onCreate builds the playlist from resource arrays. Otherwise it
 * asks Radio162624_PlaylistManager to load or expand the list, and the manager's broadcasts
 * install the result, pass it to the service and redraw the rows. Binding and three local
 * broadcast receivers are set up in onStart and released in onStop, and AudioServiceReceiver keeps
 * the title, elapsed time and play/pause buttons in step with the service. Row context menus lead
 * to track info dialogs filled by background tasks, to sharing, and to ringtone, notification or
 * alarm requests that pass through permission prompts.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Radio activity: lists the station's tracks and controls the AudioService, the playlist
 * manager and the audio cache service.
 */
@SuppressWarnings("ResourceAsColor")
public class Radio162624 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {
  private static boolean startupFlag = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
  /**
   * -1 means not yet set; onCreate fills it from AppUtils.getAppColor, and the share actions later
   * pass it to AppUtils.getAppName for their fallback text.
   */
  int stationId = -1;
  /**
   * Request code (1, 2 or 3) of a ringtone action that waits on a permission dialog or the
   * write-settings screen; -1 when nothing waits.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name, this holds the playlist row position chosen in the context menu, which
   * onRequestPermissionsResult and onActivityResult pass back as the position argument; -1 when
   * nothing waits.
   */
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so a new message replaces the one on screen
   * instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Last text given to setTrackTitle; it is saved in the bundle, restored in onCreate, and
   * compared with the no_track string before the title is cleared.
   */
  private String statusText;
  /**
   * Tint for the play, pause and stop icons and for the title and time text; this initial value
   * holds until applyToolbarTint runs at the end of onCreate.
   */
  private int primaryColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * Derived from the toolbar theme's accent color in applyToolbarTint, with primaryColor as the
   * fallback argument.
   */
  private int secondaryColor = 0xdfffffff;
  /**
   * Set once the connection callback delivers the service; onStop unbinds only while this is true.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested, so onStart does not bind a second time before the connection
   * arrives; cleared together with serviceBound in onStop.
   */
  private boolean serviceBinding = false;
  /**
   * Ringtone, notification and alarm entries start off; each flag gates both adding the menu entry
   * and acting on its selection.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Gates the per-row share entry; showShareMenu separately controls the toolbar share action.
   */
  private boolean shareEnabled = true;
  private boolean showShareMenu = true;
  @Nullable
  private AudioService audioService;
  @Nullable
  private AudioServiceReceiver audioServiceReceiver;
  @Nullable
  private SetRingtoneReceiver ringtoneReceiver;
  @Nullable
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcast manager, so the three receivers only hear broadcasts sent inside this process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Dropped when the cache service disconnects.
   */
  private AdHelper cacheInfo;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Visibility flag flipped on each progressAnimator tick, which makes the elapsed time blink
   * while paused.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that builds the activity, so task callbacks post their dialog work here
   * to reach the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; whichever of
   * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Called on the main thread when the bind from onStart or playTrackAt completes; reconciles the
   * activity's playlist with the service's and performs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The later null checks on audioService cover the case where the binder's reference yields
      // nothing.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      // Runs first so the controls reflect the service before the playlists are reconciled.
      syncPlaybackUi();
      // A paused service on this playlist restarts the blinking time display, as the Paused
      // broadcast would.
      if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (progressAnimator != null) {
          progressAnimator.start();
        }
      }
      // Reconciliation: if the service already holds a non-empty list equal to ours, the service's
      // object is adopted so both sides share one current track and state; if the service holds
      // nothing, ours is handed over. A different non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.getCount() != 0) {
          boolean sameList = playlist.isEqual(serviceList);
          if (sameList) {
            playlist = serviceList;
            // Same player type value that this activity sends in every PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setStopAfterCurrent(false);
        }
        // Autoplay may only start from a stopped service, or from a paused one holding another
        // playlist; playback in progress and a pause on this same list are never interrupted.
        // Example: service paused on an equal list gives false, so the pause is kept.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()));
        // An explicit track from the launch intent wins over playing track 0; both flags are
        // cleared whether or not playback started, so autoplay is attempted at most once per
        // launch.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * On connect, points the cache service at its working file and asks it to load this station's
   * own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio162624_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheInfo = null;
    }
  };
  /**
   * Ticks toggle the elapsed-time view between visible and invisible; it is started on Paused and
   * stopped, with the view forced visible, on Stopped, Preparing and Playing.
   */
  private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the service position once per second while it is playing, rescheduling itself on the
   * seek bar when one exists and on the time view otherwise; a position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }
          // Rescheduling stops as soon as the service is no longer playing, so a paused or stopped
          // player ends the loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int progress = audioService.getPosition();
          if (progress != -1) {
            setTimeText(TimeFormatter.format(progress));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // onStop removes callbacks only from the time view, so this is the branch it stops.
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  @Nullable
  private Playlist playlist;
  @Nullable
  private SeekBar seekBar;
  @Nullable
  private TextView timeCurrentView;
  @Nullable
  private TextView trackTitleView;
  @Nullable
  private ImageButton playButton;
  @Nullable
  private ImageButton pauseButton;
  @Nullable
  private ImageButton stopButton;
  /**
   * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text; saved in the bundle and applied after the dialog is laid
   * out.
   */
  int trackInfoScrollY;
  /**
   * The track info fields feed dialog 2 and are saved and restored through the bundle, so the
   * dialog can be rebuilt with the same content after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; set before showDialog(3), saved under "GettingTrackInfo" and
   * cleared when the lookup ends or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml treats a stream URL equal to this value as not worth querying, so its info dialog
   * shows empty stream data; persisted as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Decided by Playlist.isExpandable from the track type and file arrays; when true the playlist
   * goes through the playlist manager, is saved in onStop and is reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh start not opened from a notification; asks for track 0 to be played once a
   * service and playlist are both present.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity hands over a retained instance and cleared on every onPause.
   */
  private boolean retainedInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh action, kept only while needRefreshAction is true; startProgress swaps its action
   * view for a spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a spinner was requested before the options menu existed, so onCreateOptionsMenu
   * can start it then.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh action; true for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while dialog 2 is meant to be shown; cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)"; a stream then appends a space and its dataSource. With no title, the
   * dataSource alone is used; a null item leaves the text empty. The result is always wrapped in
   * the listening_to format.
   */
  private String buildNowPlayingText(@Nullable AudioItem audioItem) {
    String result = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean isArtistValid = artist != null && artist.length() > 0;
        boolean isAlbumValid = album != null && album.length() > 0;
        boolean isYearValid = year != null && year.length() > 0;
        // The parentheses are added only when at least one of artist, album or year is non-empty;
        // otherwise the title stands alone.
        if (isArtistValid || isAlbumValid || isYearValid) {
          result = title + " (";
          if (isArtistValid) {
            result += artist;
            if (isAlbumValid) {
              result += ", " + album;
            }
            if (isYearValid) {
              result += ", " + year;
            }
          } else if (isAlbumValid) {
            result += album;
            if (isYearValid) {
              result += ", " + year;
            }
          } else if (isYearValid) {
            result += year;
          }
          result += ")";
        } else {
          result = title;
        }

        // Stream entries carry their source address so the recipient can tune in.
        if (audioItem.isStream()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += audioItem.dataSource;
        }
      } else {
        // Without a title the item's dataSource is the only identifying text.
        String fullPath = audioItem.dataSource;
        if (fullPath != null && fullPath.length() > 0) {
          result = audioItem.dataSource;
        }
      }
    }

    // Wrapping happens even when the text is still empty.
    result = getString(R.string.listening_to, result);

    return result;
  }

  /**
   * A row click plays that row. Negative positions, such as -1 from a row that is no longer bound,
   * are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    String screenName = getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id carries the row position and its group id the action (6 info, 1 ringtone,
   * 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Setting a ringtone is offered only when the device reports telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio162624_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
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

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
   * was granted, the waiting ringtone request continues to the storage permission step; otherwise
   * it is dropped. Every result then reaches the superclass as well.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport buttons and the shuffle and repeat indicators; playback commands go to
   * AudioService as started-service intents carrying an action from the bound instance.
   */
  @Override
  public void onClick(@Nullable View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // Play hands the activity's playlist to the service and starts it at the playlist's current
    // track, or track 0 when there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentTrackIndex();
        }
        playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        String screenName = getActivityTitleForAnalytics();

      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent playIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
        startService(playIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent playIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
        startService(playIntent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist it moves the track itself. Otherwise only the local
      // cursor moves and the rows are redrawn so the highlighted row follows. isPlaybackActive
      // also guarantees audioService is non-null for the service branch.
      if (isPlaybackActive()) {
        Intent playIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
        startService(playIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlaybackActive()) {
        Intent playIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
        startService(playIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The current mode comes from the playlist, or from getPlayMode when no playlist exists yet;
      // the toggle flips between sequential and shuffle.
      if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the cycle starts as
      // if it were OFF, so the next mode is ONE_TRACK.
      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
      }
    }
  }

  /**
   * Decodes the row position from the item id and the action from the group id; an id of -1
   * belongs to no row and goes straight to the superclass. Each handled group returns true whether
   * or not it found a usable item.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then starts
      // the actual lookup.
      case 6: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      // When the app may already write system settings, the flow continues straight to the storage
      // permission; otherwise the user is first sent to the settings screen, whose result arrives
      // in onActivityResult with code 50.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      }
      // Shares the selected row's text; a missing item or playlist shows an error toast and
      // nothing is started.
      case 4: {
        Intent shareIntent = null;
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
              String nowPlayingText = buildNowPlayingText(item1);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
          }
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        return true;
      }
      // Groups 11 to 19 are cache and playback actions that use the same position-in-item-id
      // scheme. This one downloads a file track and plays it afterwards by attaching a
      // PendingIntent that targets AudioService with this playlist's id and a playlist-manager
      // load intent.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
            // Separate request codes keep the two PendingIntents and those from earlier selections
            // distinct, since PendingIntent.getService with flags 0 returns an existing matching
            // intent with its old extras when the request code and intent match.
            int queuedRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent autoPlayIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
            autoPlayIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
            autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio162624_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              autoPlayIntent.putExtra("com.GarvaZa.extra.TITLE", title);
            }
            Intent loadIntent = Radio162624_PlaylistManager.createLoadIntent(this, "Radio162624_playlist.json");
            autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playIntent = PendingIntent.getService(this, queuedRequestCode, autoPlayIntent, 0);
            if (playIntent != null) {
              // A bound cache service takes the call directly; otherwise the same request is sent
              // as a DOWNLOAD intent that starts the service.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.dataSource, false, true, playIntent);
              } else {
                Intent startIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                startIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                startIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playIntent);
                startService(startIntent);
              }
              getEventName();
              String screenName = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      }
      // Downloads the file without autoplay, directly or through a DOWNLOAD intent with AUTOPLAY
      // false.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.preload(audioItem.dataSource);
            } else {
              Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
              downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      }
      // Cancelling needs the bound cache service; without it the selection does nothing.
      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.dataSource);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrackAt(position);
        getEventName();
        String screenName = getActivityTitleForAnalytics();
        return true;
      }
      // Pauses only when the row is the current track of the very playlist the service holds.
      case 16: {
        boolean refresh = false;
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isEqual(servicePlaylist)) {
            refresh = playlist.isCurrentTrack(position);
          }
          if (refresh) {
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent playIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
            startService(playIntent);
          }
        }
        return true;
      }
      // Stops only under the same condition as the pause entry.
      case 17: {
        boolean refresh = false;
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isEqual(servicePlaylist)) {
            refresh = playlist.isCurrentTrack(position);
          }
          if (refresh) {
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent playIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            startService(playIntent);
          }
        }
        return true;
      }
      // For the current track of the service's playlist this resets the player and zeroes the
      // cached size; for any other row only the cached size is zeroed, and only when the cache
      // service is bound. The rows are redrawn whenever something changed.
      case 18: {
        boolean refresh = false;
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isEqual(servicePlaylist)) {
            refresh = playlist.isCurrentTrack(position);
          }
          if (refresh) {
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            audioService.resetPlayer();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getDataSource(position), 0);
            }
            refresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getDataSource(position), 0);
              refresh = true;
            }
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // Deletes the cached copy, directly or through a DELETE intent that starts the cache
      // service.
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.dataSource);
            } else {
              Intent deleteIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
              startService(deleteIntent);
            }
          }
        }
        return true;
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Order matters: the controls stub must be inflated before the play, pause and stop buttons can
   * be found, and the playlist decisions read the restored bundle and launch extras.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio162624_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // Passing -1 keeps the stub's id off the inflated layout, which retains its own ids.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled only on the first create of this instance.
    if (stationId == -1) {
      stationId = AppUtils.getAppColor(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the track info dialog state, the pending lookup, the title text and the
    // refresh-spinner flags saved by onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Reading the autoplay extra only when there is no saved state keeps a rotation from
      // restarting playback.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A launch from a notification returns to running playback, so it never asks for track 0.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the playlist manager is idle, an expandable list is loaded from its saved file and a
    // plain one is built right here from resource arrays. When it is busy, its broadcast will
    // deliver the list later.
    if (!Radio162624_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio162624_track_types, R.array.Radio162624_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Max age is 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms) while a track info
        // lookup or dialog is being restored.
        long maxAgeMillisecs = gettingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillisecs);
      } else {
        // Create playlist:
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio162624/radio_playlist_3";
        builder = builder.setTracksFromArray(this,
          R.array.Radio162624_track_files,
          R.array.Radio162624_track_titles,
          R.array.Radio162624_track_descriptions,
          R.array.Radio162624_track_types);
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass()
          .getName();
        playlist = builder.build();

        // Installs the adapter at once and may start autoplay if the service is already bound.
        refreshList();
      }
    } else {
      // Expandability is recomputed only on a fresh start; after recreation the restored flags
      // stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio162624_track_types, R.array.Radio162624_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio162624_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize ads:
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTint to take the text color from the toolbar theme.
    applyToolbarTint(-1);
  }

  /**
   * Managed dialogs: 3 is the indeterminate progress shown during a lookup and 2 shows the track
   * info. onPrepareDialog runs on every showDialog, so the content and the lookup live there
   * rather than here.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress cancels the lookup and removes the dialog, so the next
        // showDialog(3) builds and prepares it afresh.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Inflates the menu, pins the share action when enabled, and keeps the refresh action only for
   * expandable playlists, starting its spinner if one was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // Show share action:
    if (showShareMenu) {
      MenuItem item;

      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Shuffle entries fall through with handled false, so the superclass also sees them; repeat
   * entries count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh: {
        // The scroll position is stored before the playlist is rebuilt from resources, so
        // refreshList can scroll back to it.
        saveListPosition();

        loadDefaultPlaylist();

        getEventName();
        String screenName = getActivityTitleForAnalytics();

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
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
      case R.id.goto_current_track: {
        gotoCurrentTrack();
        handled = true;
        break;
      }
      // Prefers the service's now-playing text while it plays media, skipping the no_track
      // placeholder; streams add their address. Without playback the current playlist item is
      // described, and if the text is still empty the app name fills the message.
      case R.id.share: {
        String nowPlayingText = "";

        if (audioService != null && audioService.isPlayingMedia()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem playingAudioItem = audioService.getCurrentMedia();
          if (playingAudioItem != null && playingAudioItem.isStream()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += playingAudioItem.dataSource;
          }
        } else {
          if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent playIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
          startService(playIntent);
        }
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }


  /**
   * Saving the scroll position on each pause lets refreshList return the list to it later.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();

    retainedInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields, each section's heading, rule and text hidden
   * when its value is empty. Dialog 3 starts the lookup for pendingItem: streams go to
   * StreamInfoTask2, assets to AssetInfoTask and other files to StreamInfoTask, each result
   * landing in dialog 2.
   */
  @Override
  protected void onPrepareDialog(int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      default: {
        break;
      }
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // Scrolling is posted because the ScrollView has no laid-out content yet while the
              // dialog is being prepared.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the saved scroll position once the dialog is laid out:
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // The final local ties the callbacks to this item even if pendingItem is cleared or
        // replaced before they run.
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.trackType.isStream()) {
            // A stream URL equal to lastBadHtml skips the network query and shows empty stream
            // data at once.
            if (isNewHtml(audioItem.dataSource)) {
              pendingItem = audioItem;
              StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                @Override
                public void onDownloaded(final TrackInfo2 result) {
                  showTrackInfo(audioItem, result);
                }

                @Override
                public void onError(String html, int errorCode) {
                }
              });
              trackInfoTask = task;
              task.execute(new String[]{audioItem.dataSource});
            } else {
              showTrackInfo(audioItem, TrackInfo2.empty());
            }
          } else {
            pendingItem = audioItem;
            // The callback may be called off the UI thread, so it clears the task state and posts
            // all dialog work to the handler.
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo result) {
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);

                      // A null result means nothing could be read. A failed lookup falls back to
                      // the item's own fields.
                      if (result == null) {
                        trackInfoTitle = audioItem.title;
                        trackInfoAlbum = audioItem.album;
                        trackInfoArtist = audioItem.artist;
                        trackInfoYear = audioItem.year;
                      } else {
                        trackInfoTitle = result.title;
                        trackInfoAlbum = result.album;
                        trackInfoArtist = result.artist;
                        trackInfoYear = result.year;
                      }
                      // File tracks have no stream statistics, so that section stays hidden.
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;

                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String uri = audioItem.dataSource;
                String folder = playlist != null ? playlist.folder : "Radio162624/radio_playlist_3";
                // Example: folder "Radio162624/radio_playlist_3" and uri "a.mp3" open
                // "Radio162624/radio_playlist_3/a.mp3"; an empty or null folder opens the uri
                // alone.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                // A missing asset still leads to the info dialog, built from the item's own fields
                // through showTrackInfo.
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                  });
                }
              }
            } else {
              StreamInfoTask task2 = new StreamInfoTask(callback);
              trackInfoTask = task2;
              task2.execute(new String[]{audioItem.dataSource});
            }
          }
        } else {
          // With no pending item, as after a restore that carried none, the progress dialog is
          // removed on the next loop.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the storage permission requests made for ringtone, notification and alarm; a
   * grant sets the sound for the remembered row position. The pending pair is cleared after every
   * result, including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Expandable playlists are refreshed on return: an EXPANDED status re-expands from resources and
   * a SAVED status reloads the file with a one-day max age; any other status leaves the list as it
   * is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus playlistStatus = Radio162624_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        loadDefaultPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

  /**
   * Marks that the activity is being recreated with a retained instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores: the pending lookup, the dialog content and its scroll offset,
   * the refresh flags, expandability and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save vertical position of track info when dialog is showing, so we can
    // restore later:
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds to AudioService and registers the service, ringtone and
   * playlist-manager receivers, each only when it is not already in place so repeated starts do
   * not double them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed; the START action and player type travel
      // with the binding intent.
      bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter statusIntentFilter = new IntentFilter(
        "com.GarvaZa.broadcast.STATE_CHANGED");
      statusIntentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      statusIntentFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
      statusIntentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
      statusIntentFilter.addAction("com.GarvaZa.broadcast.ERROR");
      statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter statusIntentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
      statusIntentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
      statusIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter statusIntentFilter = new IntentFilter("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_LOADED");
      statusIntentFilter.addAction("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      statusIntentFilter.addAction("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_SAVED");
      statusIntentFilter.addAction("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      statusIntentFilter.addAction("com.GarvaZa.Radio162624.PlaylistManager.broadcast.ERROR");
      statusIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
      }
    }

    // On a first start the service is not connected yet, so this does nothing and the connection
    // callback syncs instead.
    syncPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, because
   * loadDefaultPlaylist asks it to save after expanding. Then it releases the task, binding,
   * receivers and position updates that onStart and playback set up.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      boolean saveAfterExpanding = Radio162624_PlaylistManager.isSavingOrExpanding(this);
      if (!saveAfterExpanding) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // The updater is posted on the time view, so removing it there stops the per-second polling.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    // Clearing these makes the next syncPlaybackUi set the title afresh and the next Stopped
    // broadcast look up the seek bar again.
    trackTitleView = null;
    seekBar = null;

    // Clears the refresh spinner and any spinner request waiting for the menu.
    stopProgress();
  }

  /**
   * -1 means no swatch color was found, so only the text tint is applied and the controls keep
   * their background.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      // Use the selected toolbar color:
      toolbarColor = backgroundColor;

      // Adjust the color of the music controls:
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTint(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * -1 takes the content color of the toolbar theme; if the theme attribute does not resolve,
   * primaryColor keeps its earlier value. The secondary color is the theme's accent, falling back
   * to the primary one, and the play, pause and stop icons and the title and time texts are tinted
   * with the primary color.
   */
  private void applyToolbarTint(int toolbarLightColor) {
    if (toolbarLightColor == -1) {
      // No swatch color given, so use the text color of the toolbar theme:
      int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        toolbarLightColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, resId));
        primaryColor = toolbarLightColor;
      }
    } else {
      primaryColor = toolbarLightColor;
    }
    secondaryColor = primaryColor;

    int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, resId), primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void gotoCurrentTrack() {
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  }

  /**
   * Returns false for a null URL or one equal to lastBadHtml, true for any other URL.
   */
  private boolean isNewHtml(String currentUrl) {
    boolean found = false;
    if (currentUrl != null) {
      found = !currentUrl.equals(lastBadHtml);
    }
    return found;
  }

  /**
   * Playback belongs to this screen only when the service's playlist equals the activity's; both
   * must exist.
   */
  private boolean isPlaybackActive() {
    return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
  }

  /**
   * Asks the manager to load the saved playlist file if it is younger than the given age; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
   * loadDefaultPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent launchIntent = new Intent("com.GarvaZa.Radio162624.PlaylistManager.action.LOAD", null, this, Radio162624_PlaylistManager.class);
    launchIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162624_playlist.json");
    launchIntent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(launchIntent);
  }

  /**
   * The playlist is built with no tracks and parked in the manager; the EXPAND request carries the
   * resource array ids for the manager to fill it from, and asks it to save afterwards.
   * PLAYLIST_EXPANDED or an expanding error stops the spinner started here.
   */
  private void loadDefaultPlaylist() {
    // Expand playlist into audio items, using expander
    // service:
    Intent expandIntent = new Intent("com.GarvaZa.Radio162624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162624_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio162624/radio_playlist_3";
    builder.type = Playlist.Type.AUTOMATIC;
    builder.shuffleMode = getPlayMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass()
      .getName();
    Playlist workingPlaylist = builder.build();

    Radio162624_PlaylistManager.setCurrentPlaylist(workingPlaylist);

    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162624_track_files);
    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162624_track_titles);
    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162624_track_descriptions);
    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162624_track_types);
    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162624_playlist.json");
    expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startProgress();
  }

  /**
   * Shared preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
   * preferences that hold the list position.
   */
  @Nullable
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.GarvaZa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * @return The shuffle mode for new playlists; currently always sequential, so the
   * fallbacks below are never reached
   */
  private Playlist.ShuffleMode getPlayMode() {
    Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (playMode == null) {
      if (playlist != null) {
        playMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playMode = audioService.getPlaybackMode();
      } else {
        playMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playMode;
  }

  /**
   * Creates the adapter on first use and swaps playlists afterwards, then restores the scroll
   * position. With a bound service it also runs any pending autoplay under the same rule as the
   * connection callback; without one, autoplay waits for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162624));
    } else {
      // Update it with the songs from the new playlist:
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isEqual(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameList = playlist.isEqual(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
      } else {
        // Neither autoplay flag is set, so autoPlayPending keeps its value.
        return;
      }
      autoPlayPending = false;

    }
  }

  /**
   * Remembers the request, then checks storage permission. If it is already granted the sound is
   * set at once; otherwise the system prompt, or first an explanation dialog, is shown, and
   * onRequestPermissionsResult finishes the job.
   */
  private void requestRingtonePermission(int requestCode, int adapterPosition) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = adapterPosition;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The explanation dialog answers later, so the request code is read back from the
                // field rather than the parameter.
                ActivityCompat.requestPermissions(Radio162624.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
              }
              default:
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        // Both buttons reach onClickListener; dismissing the dialog another way reaches
        // onCancelListener, which drops the pending request.
        showPermissionDialog(message, onClickListener, onCancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      switch (requestCode) {
        case 1: {
          setRingtone(adapterPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(adapterPosition, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the user to open the write-settings screen for this package; the screen's result comes
   * back to onActivityResult with request code 50, where the remembered request resumes or is
   * dropped.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.GarvaZa"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showPermissionDialog(message, onClickListener, onCancelListener);
  }

  private void restoreListPosition() {
    // Read list position from preferences:
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // With no saved value the list starts at row 0.
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      // Position the list:
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * The playlist is placed in the manager before the SAVE intent starts it, so the manager has the
   * list to write.
   */
  private void savePlaylist() {
    Intent launchIntent = new Intent("com.GarvaZa.Radio162624.PlaylistManager.action.SAVE", null, this, Radio162624_PlaylistManager.class);
    launchIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162624_playlist.json");
    Radio162624_PlaylistManager.setCurrentPlaylist(playlist);
    startService(launchIntent);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * player state and current track; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Get current list position:
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // Save position to preferences:
      if (index == -1) {
        // Nothing is visible, so use the first item?
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The activity's playlist and the service's playlist can be different objects, so both get the
   * mode. The mode is also stored as PLAYLIST_MODE in the com.GarvaZa.AudioActivity
   * preferences.
   */
  private void setPlayMode(@NonNull Playlist.ShuffleMode mode, @Nullable String toastString) {
    // Apply to the playlist:
    if (playlist != null) {
      // The activity's and the service's playlist may be separate objects, so each gets the mode.
      playlist.shuffleMode = mode;
    }
    // Apply to the audio service:
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // Save the new mode to the preferences:
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * The service takes the mode through its setter and the activity's playlist through its field;
   * the mode is then stored as REPEAT_MODE. Menu selections pass null and show no toast.
   */
  private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String toastString) {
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

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Checks in order that external storage is mounted, that a playlist and a valid row exist, that
   * the row is not a live stream, and for ringtones that the device has telephony. Only then does
   * SetRingtoneService get the item, the playlist folder and the sound type.
   */
  private void setRingtone(int position, int ringtoneType) {
    boolean canWriteToExternalStorage = isExternalStorageMounted();
    if (canWriteToExternalStorage) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.trackType.isStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
              .show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * The lookup is over: no task to cancel and no item waiting for one.
   */
  void clearTrackInfoTask() {
    trackInfoTask = null;
    pendingItem = null;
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
   * Fills dialog 2 for a stream. A non-empty song title goes under the station title after two
   * line separators, and the description lists online status, current and unique listeners, peak,
   * maximum and bitrate. The shared TrackInfo2.empty() instance, compared by identity, or null
   * yields just the item's title.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog goes first so the info dialog replaces it.
          removeDialog(3);

          String description;
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
              audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() :
              audioItem.title;

            description = getString(trackInfo.streamStatus != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineSeparator;
            description += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
              lineSeparator;
            description += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
              lineSeparator;
            description += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
              lineSeparator;
            description += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            description = "";
          }
          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.dataSource);
        }
      });
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button id.
   */
  private void showPermissionDialog(@NonNull String message,
                                    @NonNull DialogInterface.OnClickListener onClickListener,
                                    @NonNull DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(@Nullable String string) {
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  /**
   * Moves the playlist cursor first, then plays only if the adapter has an item at that index and
   * the service is bound. Clearing the title view makes the following sync write the new track's
   * title; if the binding was lost, the play intent is also used to bind again.
   */
  private void playTrackAt(int i) {
    if (playlist != null) {
      playlist.setCurrentTrackIndex(i);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(i);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setStopAfterCurrent(false);

      Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", i);

      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * The view is looked up lazily because onStop forgets it.
   */
  private void setTimeText(String string) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(string);
    }
  }

  /**
   * statusText is kept even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String string) {
    statusText = string;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(string);
    }
  }

  /**
   * Yields "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Only the alarm, notification and ringtone types have names; any other value throws
   * IllegalArgumentException.
   */
  @NonNull
  private String ringtoneTypeName(int ringtoneType) {
    String result = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM: {
        result = getString(R.string.alarm_sound);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        result = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        result = getString(R.string.ringtone);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    }
    return result;
  }

  /**
   * With a refresh item present the spinner shows at once; otherwise the request is remembered for
   * onCreateOptionsMenu.
   */
  private void startProgress() {
    boolean startProgressNow = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressNow = false;
    }
    startProgressWhenReady = startProgressNow;
  }

  private void stopProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Before Android M (API 23) there is no separate write-settings grant, so the answer is always
   * true there.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE means
   * no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Hands a new playlist to the audio service, keeping the service's current track selected
   * when the service already plays the same playlist.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    // When the service already holds this very playlist object, no matching is needed. When it
    // holds another object with different content, the service is left untouched and the method
    // returns. Otherwise the service's current media is located in the new list before it is
    // handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.getDefaultShuffleMode();
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isEqual(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentTrackIndex();
          // The service's index is trusted only if it still points at the media the service is
          // playing; otherwise the new list is searched by item, then by dataSource.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentMedia())) {
            AudioItem currentAudioItem = audioService.getCurrentMedia();
            if (currentAudioItem != null) {
              trackIndex = newPlaylist.indexOf(currentAudioItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfDataSource(currentAudioItem.dataSource);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentTrackIndex(trackIndex);
          }
        }
        // The new list takes the service's player state so the rows show the right playback
        // status.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Syncs the playback UI with the AudioService state
   */
  private void syncPlaybackUi() {
    // Does nothing unless the service plays this playlist. The title is written only when the
    // title view reference is null, as after onStop or playTrackAt, so broadcast updates are not
    // overwritten on each sync.
    if (audioService != null && isPlaybackActive()) {
      if (audioService.isPlayingMedia()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            // Removing first keeps a second polling loop from starting when this runs repeatedly.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Shows exactly one of play and pause; pause appears only while the service is playing this
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlaybackActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.GarvaZa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Syncs the playback controls with the state, position and now playing text
   * broadcast by the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored while the service plays another playlist, so this screen does not
      // show that list's progress.
      if (!isPlaybackActive()) {
        return;
      }
      if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.GarvaZa.extra.STATE");
        intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; Enum.valueOf throws for a missing or
        // unknown name.
        final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

        switch (playerState) {
          default: {
            break;
          }
          // Resets the seek bar, time and buttons, stops the blinking, and clears the title unless
          // it already shows the no_track placeholder.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressAnimator != null && timeCurrentView != null) {
              progressAnimator.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Shows the pause button before sound starts, so play cannot be pressed twice while the
          // player prepares.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressAnimator != null && timeCurrentView != null) {
              progressAnimator.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Playing: {
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (progressAnimator != null && timeCurrentView != null) {
              progressAnimator.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // A paused player makes the elapsed time blink.
          case Paused: {
            updatePlayPauseButtons(false);
            if (progressAnimator != null) {
              progressAnimator.start();
            }
            break;
          }
        }
        // Every state change redraws the rows so their playback indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing SEEK_POSITION extra counts as 0, shown as 0:00.
        int position = 0;
        if (seekBar != null) {
          position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track placeholder. While the service is stopped, any other
        // text is blanked unless the title already shows no_track.
        String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
            (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
        // The error message takes the title's place.
        String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Installs playlists that the manager finished loading or expanding; a failed load falls back to
   * expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap: true when the service holds no list or one equal to the
        // activity's old list, which also means audioService is non-null where it is used below.
        boolean isPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isEqual(playlist)) {
            isPlaying = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayMode();
        Playlist currentPlaylist = Radio162624_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          // The manager's list replaces the activity's with repeat OFF and the default shuffle
          // mode; it is reconciled with the service, shown, and saved back through the manager.
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();

          if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (progressAnimator != null) {
              progressAnimator.start();
            }
          }
        }
      } else if ("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the list is rebuilt from the resource arrays.
        loadDefaultPlaylist();
      } else if ("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isEqual(playlist)) {
            isPlaying = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayMode();
        // Unlike the load branch, nothing is saved here, since the expand request already asked
        // the manager to save; the spinner stops even when no playlist arrived.
        Playlist expandedPlaylist = Radio162624_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopProgress();
      } else if ("com.GarvaZa.Radio162624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.GarvaZa.Radio162624.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus; only an expanding error changes anything,
        // by stopping the spinner.
        String errorString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
        if (errorString != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorString);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopProgress();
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

  // Syncs the cache states of the playlist's items in the background
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground and onPostExecute read the activity's
     * playlist, services and list through it.
     */
    Radio162624 activity;

    /**
     * Returns a Boolean telling onPostExecute whether any row's cache state changed. Each entry
     * the cache knows is checked against its file: a cached entry whose file is gone is marked
     * uncached, and a downloaded but uncached entry becomes cached if the file exists, otherwise
     * NONE. The loop stops early once cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean refreshList = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        int size = activity.playlist.getCount();
        boolean isWifiConnected = NetworkUtils.isNetworkAvailable();
        boolean isAutoCacheEnabled = NetworkUtils.isDownloadEnabled();
        if (activity.audioService == null) {
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.dataSource;

              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                File file;
                if (cacheItem.cached) {
                  file = null;
                  // The file is looked up only when NetworkUtils.isNetworkAvailable returned true;
                  // otherwise file stays null, so a cached entry is marked uncached and a
                  // downloaded one reset to NONE.
                  if (isWifiConnected && activity.audioCacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                      file = new File(filename);
                    }
                  }

                  if (file == null || !file.exists()) {
                    activity.audioCacheService.setItemCached(from, false);
                    refreshList = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    file = null;
                    if (isWifiConnected && activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                        file = new File(filename);
                      }
                    }

                    if (file != null && file.exists()) {
                      activity.audioCacheService.setItemCached(from, true);
                    } else {
                      activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                    }
                    refreshList = true;
                  }
                }
              }
            }
          }
        } else {
          boolean isSamePlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
          // For another playlist the empty item stands in for the current media, so no row counts
          // as current.
          AudioItem trackItem = isSamePlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();

          AudioCacheService toggleService = null;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String from = audioItem.dataSource;
              boolean isCurrentTrack = audioItem.isSameItem(trackItem);

              if (activity.audioCacheService.hasItem(from)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                File file;
                if (cacheItem.cached) {
                  file = null;
                  if (isWifiConnected && activity.audioCacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                      file = new File(filename);
                    }
                  }

                  if (file == null || !file.exists()) {
                    activity.audioCacheService.setItemCached(from, false);
                    refreshList = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    file = null;
                    if (isWifiConnected && activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                        file = new File(filename);
                      }
                    }

                    if (file != null && file.exists()) {
                      activity.audioCacheService.setItemCached(from, true);
                    } else {
                      activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                    }
                    refreshList = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto caching on, queued file tracks are preloaded; a row still marked
                // PLAYING or STREAMING that is no longer the current track becomes STOPPED.
                if (isAutoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                    // Cache this item also:
                    activity.audioCacheService.preload(audioItem.dataSource);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                  refreshList = true;
                }
              }

              // The current row takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped service leaves the row as it is.
              if (isSamePlaylist) {
                if (isCurrentTrack) {
                  CacheItem.CacheState newState;
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      toggleService = activity.audioCacheService;
                      newState = CacheItem.CacheState.STREAMING;
                    } else {
                      toggleService = activity.audioCacheService;
                      newState = CacheItem.CacheState.PLAYING;
                    }
                  } else if (activity.audioService.isPaused()) {
                    // Paused:
                    toggleService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PAUSED;
                  } else {
                    continue;
                  }
                  toggleService.setItemStatus(from, newState);
                  refreshList = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService backupService = activity.audioCacheService;
      }

      return refreshList;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the rows only when the background pass changed something and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean updateRingtoneStates = (Boolean) result;

      if (!isCancelled() && updateRingtoneStates) {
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
