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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.GarvaZa.CacheItem.CacheState;
import com.GarvaZa.Playlist.AdvanceReason;
import com.GarvaZa.Playlist.Type;
import com.GarvaZa.Playlist.RepeatMode;
import com.GarvaZa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles clicks for its own control buttons and passes itself three times to the
 * PlaylistAdapter constructor in refreshList, so row clicks arrive in onItemClick and row context
 * menus in onCreateItemContextMenu.
 */
public class Radio113631 extends
AndromoActivity implements
View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {

  protected RecyclerView recyclerView;

  /**
   * Preferences file for REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode and
   * setShuffleMode; the list scroll position goes to getPreferences instead, which is a separate
   * per-activity file.
   */
  private static final String PREFS_NAME = "com.GarvaZa.AudioActivity";

  private static boolean isActive = true;
  private static AndromoActivity.ParentActivityChecker parentChecker =
    new AndromoActivity.ParentActivityChecker();
  /**
   * -1 means not yet set; onCreate fills it once from AppUtils.getAppColor, and it is later passed
   * to AppUtils.getAppName when a share text falls back to the app name.
   */
  int defaultAccentColor = -1;

  /**
   * Last text passed to setTitleText; it is saved in onSaveInstanceState and put back on the title
   * in onCreate, and the Stopped and now-playing branches of AudioServiceReceiver compare it with
   * the no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * Set by showRefreshProgress when the refresh menu item does not exist yet, so
   * onCreateOptionsMenu can show the spinner once the item is created; it is kept across
   * recreation in the saved state.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true when the
   * playlist is expandable.
   */
  private boolean refreshNeeded;

  private AdHelper cacheHandle;

  /**
   * The activity's playlist; it may be replaced by the service's own instance in
   * onServiceConnected when the two are equal, or by the manager's loaded or expanded playlist in
   * PlaylistManagerReceiver.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects; onStop only
   * unbinds while this is true.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is requested so a second onStart, or playTrack, does not bind again
   * before onServiceConnected arrives; onStop resets it together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * True only on a first create that did not come from a notification; cleared once refreshList or
   * onServiceConnected has tried to start track 0.
   */
  private boolean playOnConnect;
  /**
   * Track index from the AutoPlayTrack extra, read only on a first create; it takes precedence
   * over playOnConnect and is reset to INVALID_POSITION after one attempt.
   */
  private int autoPlayIndex = AdapterView.INVALID_POSITION;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
    /**
     * onStop cancels a running task here and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; onSaveInstanceState reads it from the scroll view,
   * onCreate restores it, and onPrepareDialog scrolls back to it after layout.
   */
  int trackInfoScrollY;
  /**
   * These strings back dialog 2: showTrackInfo fills them, onSaveInstanceState and onCreate carry
   * them across recreation, and onPrepareDialog hides the section of each one that is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up; while it is non-null, preparing dialog 3 starts a lookup,
   * and it is saved as a parcelable so the lookup restarts after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup task; it is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared whenever a result is shown.
   */
  TrackInfoTask infoTask;
  /**
   * True while dialog 2 is meant to be on screen; showTrackInfo sets it before showDialog(2), and
   * the dialog's OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * Stream URL whose last lookup came back empty; a later request for the same URL shows empty
   * info at once instead of running StreamInfoTask2 again.
   */
  volatile String lastFailedUrl;
  private boolean playlistExpandable;

  /**
   * One Toast is created on first use and reused by showToast, so a new message replaces the text
   * of the current toast.
   */
  private Toast toast = null;

  private TextView timeView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView titleView;

  /**
   * Overwritten in onStart from PodcastPreferences.getPlayerType.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Feature switches: onCreateItemContextMenu adds the ringtone, notification, alarm and share
   * entries only when the matching switch is on, and onContextItemSelected checks the switch again
   * before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Color applied to the play, pause and stop icons and to the title and time text;
   * applyThemeColors replaces it with the color it is given or with the theme's toolbar content
   * color.
   */
  private int swatchColor = -536870913;
  private int toolbarTint = -536870913;
  /**
   * Background set on the controls layout by onToolbarSwatchReady when the swatch color is not -1.
   */
  private int toolbarColor;

  /**
   * Phase of the blink; each run of the blink runnable applies it to timeView and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean configChanging;
  /**
   * Created with the activity on the main thread, so the lookup callbacks post their dialog
   * changes through it to run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick flips timeView between VISIBLE and INVISIBLE; it is started when playback pauses and
   * stopped on Preparing, Playing and Stopped, each of which then forces timeView back to VISIBLE.
   */
  private BlinkTimer blinkRunner =
    new BlinkTimer(new Runnable() {
                     @Override
                     public final void run() {
                       if (timeView != null) {
                         timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                         blinkVisible = !blinkVisible;
                       }
                     }
                   });
  /**
   * Rotation of the default display at onCreate, or -1 when no display was returned.
   */
  private int displayRotation = -1;

  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
        String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Album leads when present, then artist, then year, so each field appears only when it is
        // non-empty and the commas fall only between present fields.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.isStream()) {
          title = ((title.length() > 0) ? title + " " : title) + item.dataSource;
        }
      }
      else {
        title = "";

        if (item.dataSource != null && item.dataSource.length() > 0) {
          title = item.dataSource;
        }
      }

      text = title;
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending sound type and track first, because the permission answer arrives later in
   * onRequestPermissionsResult with only the request code. Without WRITE_EXTERNAL_STORAGE it
   * either explains with a confirm dialog and then requests, or requests at once; the request code
   * is the sound type, 1, 2 or 3. With the permission it maps 1, 2 and 3 to ringtone, notification
   * and alarm and clears the pending values.
   */
  private void setSoundWithPermission(int soundType, int trackIndex) {
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // The request code is the pending sound type, which
                                  // onRequestPermissionsResult maps back to a RingtoneManager
                                  // type.
                                  ActivityCompat.requestPermissions(Radio113631.this,
                                                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                    pendingSoundType);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  // Cancel or any other button drops the pending request so a
                                  // later result cannot act on a stale track.
                                  pendingSoundType = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                              pendingSoundType = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          soundType);
      }
    }
    else {
      // Any sound type other than 1, 2 or 3 does nothing here but still clears the pending values
      // below.
      switch (soundType) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
   * may be in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, and the latter starts expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent =
      new Intent(
        "com.GarvaZa.Radio113631.PlaylistManager.action.LOAD",
        null,
        this,
        Radio113631_PlaylistManager.class);
    intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113631_playlist.json");
    intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /** The lookup is over: no task to cancel and no item waiting for one. */
  void stopTrackInfo() {
    infoTask = null;
    trackInfoItem = null;
  }

  /** A newly filled track info is shown from its top. */
  void setTrackInfo() {
    trackInfoScrollY = 0;
  }

  /** The track info dialog is made anew for the next showing. */
  void startTrackInfo() {
    removeDialog(2);
  }

  /**
   * Clears the lookup state at once, then on the main thread removes progress dialog 3, composes
   * the dialog text and shows dialog 2, whose onPrepareDialog copies the fields into views. A null
   * or empty info gives just the item title; otherwise a non-empty song title is added after a
   * blank line, so "Radio One" with song "Track A" becomes "Radio One", a blank line, then "Track
   * A". Artist, album and year are set empty, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);

            String newLine = System.getProperty("line.separator");
            trackInfoTitle =
              (trackInfo == null || trackInfo == TrackInfo2.empty())
              ? item.title
              : ((trackInfo.getSongTitle().length() > 0)
                 ? (item.title + newLine + newLine + trackInfo.getSongTitle())
                 : item.title);
            String infoText = "";

            // The stats block shows online when streamStatus is non-zero, then current and unique
            // listeners, peak, maximum and bitrate, one per line.
            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
              String status =
                getString(
                  (trackInfo.streamStatus != 0)
                  ? R.string.metadata_status_online
                  : R.string.metadata_status_offline);

              infoText =
                status + newLine +
                getString(
                  R.string.metadata_current_listeners,
                  trackInfo.currentListeners,
                  trackInfo.uniqueListeners) + newLine +
                getString(
                  R.string.metadata_peak_listeners,
                  trackInfo.peakListeners) + newLine +
                getString(
                  R.string.metadata_max_listeners,
                  trackInfo.maxListeners) + newLine +
                getString(
                  R.string.metadata_bitrate,
                  trackInfo.bitrate);
            }

            trackInfoShoutcast = infoText;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            // Must be set before showDialog(2), because onPrepareDialog skips filling the views
            // when it is false.
            showingTrackInfo = true;
            showDialog(2);
            isNewFailedUrl(item.dataSource);
          }
        });
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back or outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(
    String promptText,
    DialogInterface.OnClickListener handler,
    DialogInterface.OnCancelListener cancelHandler) {
    android.support.v7.app.AlertDialog.Builder builder =
      new android.support.v7.app.AlertDialog.Builder(this);
    builder
      .setMessage(promptText)
      .setPositiveButton(android.R.string.ok, handler)
      .setNegativeButton(android.R.string.cancel, handler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  /**
   * The pause button is shown, and play hidden, only when the service is playing and its playlist
   * equals this activity's; in every other case play is shown. Both buttons are looked up lazily
   * on first use.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isActive =
      isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setVisibility(isActive ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isActive) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null URL that differs from the last failed one; null gives false.
   */
  private boolean isNewFailedUrl(String url) {
    return (url != null && !url.equals(lastFailedUrl));
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (!(text == null || text.length() == 0)) {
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
   * A color of -1 asks for the toolbar theme's content color; if the theme attribute is missing
   * swatchColor is left unchanged. toolbarTint is then the theme's accent color with swatchColor
   * as fallback, and swatchColor is applied with SRC_IN to the play, pause and stop icons and as
   * text color to the title and time views.
   */
  private void applyThemeColors(int newSwatchColor) {
    int targetColor = newSwatchColor;

    if (targetColor == -1) {
      int textStyleResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

      if (textStyleResId != 0) {
        targetColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, textStyleResId));
        swatchColor = targetColor;
      }
    }
    else {
      swatchColor = targetColor;
    }

    toolbarTint = swatchColor;

    int textStyleResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

    if (textStyleResId != 0) {
      toolbarTint =
        ThemeUtils.getAccentColor(
          ThemeUtils.resolveTheme(this, textStyleResId),
          swatchColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(swatchColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(swatchColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Request code 50 is the return from the system write-settings screen opened by
   * requestWriteSettingsPermission. If the permission is now held and a request is still pending,
   * the flow continues into the storage permission step; otherwise the pending values are dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: // Manage Settings permission
        if (canWriteSettings()) {
          if (pendingSoundType != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingSoundType, pendingTrackIndex);
          }
        }
        else {
          pendingSoundType = -1;
          pendingTrackIndex = -1;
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

  /**
   * Play hands the playlist to the service and starts it at the playlist's current index, or 0
   * when there is no playlist; pause and stop just send the action. Previous and next go to the
   * service only while it plays this playlist; otherwise they move the local current index and
   * redraw the list. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
   * OFF, each with a toast.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is set on the service before the play intent so the track index in the
          // intent refers to this playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent =
            new Intent(
              audioService.getActionPlay(),
              null,
              this,
              audioService.getClass());
          int trackIndex =
            (playlist != null) ? playlist.getCurrentTrackIndex() : 0;
          intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
          startService(intent);

          analyticsEventName();

          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(
            new Intent(
              audioService.getActionPause(),
              null,
              this,
              audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
            new Intent(
              audioService.getActionStop(),
              null,
              this,
              audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(
            new Intent(
              audioService.getActionPrevious(),
              null,
              this,
              audioService.getClass()));
        }
        else if (playlist != null) {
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
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(
            new Intent(
              audioService.getActionNext(),
              null,
              this,
              audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        switch (getDefaultRepeatMode()) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    analyticsEventName();

    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the track index and its group id is the action onContextItemSelected
   * dispatches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added
   * for a missing playlist or an invalid index, and the ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (!(playlist == null || !playlist.isValidIndex(itemIndex))) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(
          6,
          itemIndex,
          0,
          R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(
          1,
          itemIndex,
          0,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(
          2,
          itemIndex,
          0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(
          3,
          itemIndex,
          0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(
          4,
          itemIndex,
          0,
          R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio113631_activity_title);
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
    // Delegates to the static parentChecker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The item id is the track index set in onCreateItemContextMenu. An id of -1, or an unlisted group, is
   * passed to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();

    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        // Groups 14 and 15 both start playback at the chosen index, as a row click does.
        case 14:
        case 15:
          playTrack(itemIndex);

          analyticsEventName();

          getActivityTitleForAnalytics();
          break;

        case 1:
          // Setting a sound takes two steps: WRITE_SETTINGS first, granted on its own system
          // screen from API 23 on, then the storage permission in setSoundWithPermission.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, itemIndex);
            }
            else {
              requestWriteSettingsPermission(1, itemIndex);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, itemIndex);
            }
            else {
              requestWriteSettingsPermission(2, itemIndex);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, itemIndex);
            }
            else {
              requestWriteSettingsPermission(3, itemIndex);
            }
          }
          break;

        case 4:
          // The text comes from the selected row rather than from what is playing, falling back to
          // the app name when it is empty.
          if (shareEnabled) {
            int notFoundMessage = R.string.error_could_not_get_selected_item;
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(itemIndex);

              if (selectedItem != null) {
                String nowPlayingText = buildNowPlayingText(selectedItem);
                if (nowPlayingText.length() == 0) {
                  String albumName = AppUtils.getAppName(this, defaultAccentColor);
                  nowPlayingText = getString(R.string.listening_to, albumName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, notFoundMessage, Toast.LENGTH_LONG).show();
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

        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing; stop-after-current is turned off first.
        case 16:
          if (audioService == null || playlist == null
              || !(playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex))
          ) {
            break;
          }

          audioService.playerType = 3;
          audioService.setStopAfterCurrent(false);
          startService(
            new Intent(
              audioService.getActionPause(),
              null,
              this,
              audioService.getClass()));

          break;

        case 17:
          if (audioService == null || playlist == null
              || !(playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex))
          ) {
            break;
          }

          audioService.playerType = 3;
          audioService.setStopAfterCurrent(false);
          startService(
            new Intent(
              audioService.getActionStop(),
              null,
              this,
              audioService.getClass()));

          break;

        // Only file tracks that are not streams are preloaded, through the bound cache service
        // when there is one, else by a DOWNLOAD intent with AUTOPLAY false.
        case 12:
          if (playlist == null) {
            break;
          }

          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem == null) {
            break;
          }

          if (selectedItem.isFile() && !selectedItem.trackType.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.preload(selectedItem.dataSource);
            }
            else {
              Intent intent =
                new Intent(
                  "com.GarvaZa.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.GarvaZa.extra.FROM_URI", selectedItem.dataSource);
              intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
              startService(intent);
            }
          }

          break;

        // Downloads a file track and starts it when the download finishes: the play intent
        // carrying track index, playlist id, manager prefix, title and a playlist load intent is
        // wrapped in a PendingIntent and handed to the cache service, directly or through a
        // DOWNLOAD intent with AUTOPLAY true.
        case 11:
          if (playlist == null) {
            break;
          }

          selectedItem = playlist.getItem(itemIndex);
          if (selectedItem == null) {
            break;
          }

          if (selectedItem.isFile() && !selectedItem.trackType.isStream()) {
            // Each PendingIntent gets its own request code from RequestCodes. With flags 0,
            // PendingIntent.getService returns an existing matching PendingIntent, ignoring
            // extras, and would keep that one's old TRACK_INDEX.
            int startServiceRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String text = selectedItem.title;

            Intent intent =
              new Intent(
                "com.GarvaZa.audio.action.PLAY",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", itemIndex);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null) {
              intent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            intent.putExtra(
              "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
              Radio113631_PlaylistManager.getActionPrefix());

            if (!(text == null || text.isEmpty())) {
              intent.putExtra("com.GarvaZa.extra.TITLE", text);
            }

            // The manager's load intent for the playlist file travels inside the play intent as a
            // second PendingIntent under PLAYLIST_LOAD_INTENT.
            Intent playlistLoadIntent =
              Radio113631_PlaylistManager.createLoadIntent(this, "Radio113631_playlist.json");
            PendingIntent startServiceIntent =
              PendingIntent.getService(
                this,
                RequestCodes.next(),
                playlistLoadIntent,
                0);
            intent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", startServiceIntent);

            startServiceIntent =
              PendingIntent.getService(
                this,
                startServiceRequestCode,
                intent,
                0);
            if (startServiceIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(
                  selectedItem.dataSource,
                  false,
                  true,
                  startServiceIntent);
              }
              else {
                intent =
                  new Intent(
                    "com.GarvaZa.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.GarvaZa.extra.FROM_URI", selectedItem.dataSource);
                intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", startServiceIntent);
                startService(intent);
              }

              analyticsEventName();

              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }

          break;

        // Cancelling needs the bound cache service; without it nothing is sent.
        case 13:
          if (playlist == null || audioCacheService == null) {
            break;
          }

          selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.dataSource);
          }

          break;

        // Deletes the cached file through the bound service, or through a DELETE intent when the
        // service is not bound.
        case 19:
          if (playlist == null) {
            break;
          }

          selectedItem = playlist.getItem(itemIndex);
          if (selectedItem == null) {
            break;
          }

          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(selectedItem.dataSource);
          }
          else {
            Intent intent =
              new Intent(
                "com.GarvaZa.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.GarvaZa.extra.FROM_URI", selectedItem.dataSource);
            startService(intent);
          }

          break;

        // For the current track the player is reset first; in both branches the cached size
        // recorded for the URL is set to 0 and the list is redrawn. With no cache service and a
        // track that is not current, nothing changes.
        case 18:
        {
          if (playlist == null || audioService == null) {
            break;
          }

          boolean needListRefresh = false;
          String url;

          if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            audioService.resetPlayer();
            if (audioCacheService != null) {
              url = playlist.getDataSource(itemIndex);
              audioCacheService.setItemSize(url, 0);
            }

            needListRefresh = true;
          }
          else if (audioCacheService != null) {
            url = playlist.getDataSource(itemIndex);
            audioCacheService.setItemSize(url, 0);

            needListRefresh = true;
          }

          if (needListRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }

          break;

        }
        // trackInfoItem must be set before showDialog(3), because preparing dialog 3 starts the
        // lookup from it.
        case 6:
          if (playlist != null) {
            selectedItem = playlist.getItem(itemIndex);

            if (selectedItem != null) {
              trackInfoItem = selectedItem;
              showDialog(3);
            }
          }

          break;

        // Groups not listed here are left to the superclass.
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }
    else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, decides where the
   * playlist comes from, loads an ad and applies theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio113631_activity_title);

    // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the inflated
    // root keeps the id from that layout.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.radio_controls);
      controlStub.setInflatedId(ViewStub.NO_ID);
      View inflatedLayout = controlStub.inflate();

      if (inflatedLayout == null) {
        controlStub.setVisibility(View.GONE);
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

    // Assumes the layout has a recycler view; setHasFixedSize tells RecyclerView that content
    // changes do not resize it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultAccentColor == -1) {
      defaultAccentColor = AppUtils.getAppColor(this);
    }

    // A saved bundle means the activity is being recreated, so the dialog state, title and menu
    // flags come from it.
    boolean isConfigChange;
    boolean isFirstCreate = (savedInstanceState == null);
    isConfigChange = !(isFirstCreate);
    boolean restoringTrackInfo = false;
    if (isConfigChange) {
      showingTrackInfo =
        savedInstanceState.getBoolean("ShowingTrackInfo");
      // A pending lookup item also counts as restoring, so the playlist load below uses a max age
      // of 0.
      restoringTrackInfo = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
        savedInstanceState.getInt(
          "TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTitleText(statusText);
      }

      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean isFromNotification = false;
    Intent incomingIntent = getIntent();

    if (incomingIntent != null) {
      // The autoplay index is read only on a first create so a rotation does not start the track
      // again.
      autoPlayIndex = isFirstCreate ?
        incomingIntent.getIntExtra(
          "AutoPlayTrack",
          AdapterView.INVALID_POSITION) : AdapterView.INVALID_POSITION;
      isFromNotification = incomingIntent.getBooleanExtra("fromNotification", false);
    }

    playOnConnect =
      isFirstCreate && !isFromNotification;

      // When the manager is already loading or expanding, no second load is started; its broadcast
      // will deliver the playlist, and the spinner is shown if it is expanding.
      boolean isLoadingOrExpanding = Radio113631_PlaylistManager.isLoadingOrExpanding(this);
    if (!isLoadingOrExpanding) {
      playlistExpandable =
        Playlist.isExpandable(
          this,
          R.array.Radio113631_track_types,
          R.array.Radio113631_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age is 0 when a track info dialog is being restored, otherwise 86400000 ms, that is
        // 24 hours.
        loadPlaylist(
          (showingTrackInfo || restoringTrackInfo)
          ? 0
          : 86400000L);
      }
      else {
        // A playlist that is not expandable is built here from the four resource arrays, with the
        // same folder, AUTOMATIC type, OFF repeat and class-name id that expandPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113631/radio_playlist_12";
        Playlist.PlaylistBuilder tracksBuilder =
          builder.setTracksFromArray(
            this,
            R.array.Radio113631_track_files,
            R.array.Radio113631_track_titles,
            R.array.Radio113631_track_descriptions,
            R.array.Radio113631_track_types);
        tracksBuilder.type = Type.AUTOMATIC;
        // getShuffleMode runs while playlist is still null here, so it takes the service's mode or
        // SEQUENTIAL.
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = RepeatMode.OFF;
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();

        refreshList();
      }
    }
    else {
      if (isFirstCreate) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio113631_track_types,
          R.array.Radio113631_track_files);
      }

      if (Radio113631_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the theme's toolbar content color.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its text and scroll views. Dialog 3 is an indeterminate progress
   * dialog whose cancel stops the lookup and removes the dialog, so the next showDialog(3) builds
   * it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView =
          inflater.inflate(
            R.layout.audio_track_info,
            null);

        dialog =
          new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
            trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // With no running task, cancelling only closes the dialog and trackInfoItem is left
              // as it was.
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;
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

  /**
   * The share item is pinned to the bar with its icon, or removed when hidden. The refresh item is
   * kept only while refreshNeeded is true, and its reference is stored so showRefreshProgress can
   * put a spinner in it; a spinner requested before the menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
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

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressOnReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return
      super.onCreateOptionsMenu(
        inflater,
        menu,
        false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its callback does not post dialog work after the activity
    // is gone.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * WRITE_SETTINGS is a separate grant only from API 23 (M); below that the answer is true.
   */
  private boolean canWriteSettings() {
    return
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this)
        : true;
  }

  /**
   * Refresh saves the scroll position and starts a full expand. The shuffle items return handled
   * false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();

        analyticsEventName();

        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
        String nowPlayingText = "";

        // While the service is playing, share uses its now-playing text, unless empty or the
        // no_track string, plus the URL for a stream. Otherwise it uses the playlist's current
        // item when one is selected; an empty result falls back to the app name.
        if (audioService != null && audioService.isPlayingMedia()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentMedia();
          if (currentItem != null && currentItem.isStream()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }

            nowPlayingText += currentItem.dataSource;
          }
        }
        else if (playlist != null) {
          if (playlist.getCurrentTrackIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (nowPlayingText.length() == 0) {
          String albumName = AppUtils.getAppName(this, defaultAccentColor);
          nowPlayingText = getString(R.string.listening_to, albumName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(
            new Intent(
              audioService.getActionStop(),
              null,
              this,
              audioService.getClass()));
        }
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The first fully visible row and the play state are saved here so restoreListPosition can
   * scroll back.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  /**
   * Called each time dialog 3 is shown; it starts the lookup for trackInfoItem, and every path
   * ends in showTrackInfo, which removes dialog 3 and shows dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 3:
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          if (item.trackType.isStream()) {
            // A stream whose URL failed last time shows empty info at once.
            if (!isNewFailedUrl(item.dataSource)) {
              showTrackInfo(item, TrackInfo2.empty());
            }
            else {
              trackInfoItem = item;
              StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                @Override
                public final void onDownloaded(final TrackInfo2 trackInfo) {
                  infoTask = null;

                  if (handler != null) {
                    handler.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          // A non-empty result clears the failed URL; an empty one records this
                          // URL so the next request for it skips the lookup.
                          if (trackInfo != TrackInfo2.empty()) {
                            lastFailedUrl = null;
                            showTrackInfo(item, trackInfo);
                          }
                          else {
                            showTrackInfo(item, TrackInfo2.empty());
                            lastFailedUrl = item.dataSource;
                          }
                        }
                      });
                  }
                }

                @Override
                public final void onError(String html, int errorCode) {
                  // A failed lookup has already handed onDownloaded the empty info.
                }
              };

              StreamInfoTask2 task =
                new StreamInfoTask2(listener);
              infoTask = task;
              task.execute(item.dataSource);
            }
          }
          else {
            trackInfoItem = item;

            StreamInfoTask.Action assetListener =
              new StreamInfoTask.Action() {
                @Override
                public final void onError() {
                  // Errors become a null result, which showTrackInfo treats like empty info.
                  onSuccess(null);
                }

                @Override
                public final void onSuccess(final TrackInfo2 trackInfo) {
                  infoTask = null;
                  trackInfoItem = null;

                  if (handler != null)
                    handler.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          showTrackInfo(
                            item,
                            trackInfo);
                        }
                      });
                }
              };

            // Asset tracks are read from the app's assets, under playlist.folder when one is
            // set. For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(assetListener);
              infoTask = task;

              try {
                String filename = item.dataSource;
                // Without a playlist the fixed folder used when building one is used instead.
                String audioFolder = playlist != null ? playlist.folder : "Radio113631/radio_playlist_12";
                if (!(audioFolder == null || "".equals(audioFolder))) {
                  filename = audioFolder + "/" + filename;
                }

                AssetFileDescriptor afd = getAssets().openFd(filename);
                task.execute(afd);
              }
              catch (IOException ex) {
                ex.printStackTrace();

                infoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        showTrackInfo(item, TrackInfo2.empty());
                      }
                    });
                }
              }
            }
            else {
              StreamInfoTask task = new StreamInfoTask(assetListener);
              infoTask = task;
              task.execute(item.dataSource);
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(
              new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                }
              });
          }
        }

        break;

      // Copies the stored fields into the dialog view; every section but the title is hidden with
      // its heading and divider when its value is null or empty, and a missing title shows
      // track_has_no_title.
      case 2: {

        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(
          (trackInfoTitle == null || trackInfoTitle.length() == 0)
          ? ((CharSequence) (getString(R.string.track_has_no_title)))
          : trackInfoTitle);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the text is laid out; before that the saved
            // offset could exceed the content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 come from setSoundWithPermission; a grant sets the matching sound for
   * the pending track. Pending values are cleared in every case, denied, granted or unknown code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads the
   * file with a one-day max age, and other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!playlistExpandable) {
      return;
    }

    AdManager.reset();
    PlaylistStatus playlistStatus = Radio113631_PlaylistManager.readStatus(this);

    if (playlistStatus == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    }
    else if (playlistStatus == PlaylistStatus.SAVED) {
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is saved only while the dialog is showing, and the lookup item only while a
   * lookup is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with a START intent and player type 3, at most once per start, and
   * registers the three local receivers, each only when its field is null; onStop unregisters them
   * and nulls the fields so the next start registers again. updatePlaybackUi does nothing until
   * the service is bound.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent =
        new Intent(
          "com.GarvaZa.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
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

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.GarvaZa.Radio113631.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

      updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync task, unbinds, unregisters the receivers, stops the progress ticker, drops the cached
   * title and seek views so they are looked up again, and hides the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipping the save while the manager is busy keeps it from being handed a second playlist
    // mid-operation.
    if (playlistExpandable && !Radio113631_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    Radio113631.CacheSyncTask syncTask = cacheSyncTask;
    if (syncTask != null) {
      syncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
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

    if (timeView != null) {
      timeView.removeCallbacks(progressRunnable);
    }

    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Returns "radio_event".
   */
  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Hands the manager a fresh empty playlist carrying the folder, mode and id through its static
   * setter, then asks it to fill it from the four resource arrays and save it to the JSON file.
   * The result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the
   * spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent =
      new Intent(
        "com.GarvaZa.Radio113631.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio113631_PlaylistManager.class);

    Playlist.PlaylistBuilder builder =
      new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio113631/radio_playlist_12";
    builder.type = Type.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio113631_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra(
      "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio113631_track_files);
    intent.putExtra(
      "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio113631_track_titles);
    intent.putExtra(
      "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio113631_track_descriptions);
    intent.putExtra(
      "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio113631_track_types);
    intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113631_playlist.json");
    intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the scroll position. Autoplay needs both a playlist and a bound service: autoPlayIndex wins
   * and is consumed; otherwise playOnConnect plays track 0. Playback starts only when the service
   * is stopped, or paused on a different playlist, so a paused session of this playlist is left
   * paused.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio113631));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (!(playlist == null || audioService == null)) {
      if (autoPlayIndex >= 0) {
        boolean samePlaylist = playlist.isEqual(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayIndex);
        }

        autoPlayIndex = AdapterView.INVALID_POSITION;
      }
      else if (playOnConnect) {
        boolean samePlaylist = playlist.isEqual(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      else {
        // With nothing pending, playOnConnect is left as it is.
        return;
      }

        playOnConnect = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Priority is the activity's playlist, then the service's playback mode, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getPlaybackMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * With nothing saved the list scrolls to row 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * When no row is fully visible the position saved is 0; commit writes synchronously before
   * onPause returns.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int firstCompletelyVisibleItemPosition =
      layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
      firstCompletelyVisibleItemPosition = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * True only when the service is bound, a playlist exists and it equals the service's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null
            && playlist.isEqual(audioService.getPlaylist()));
  }

  /**
   * Also true when no TelephonyManager is returned; false only for PHONE_TYPE_NONE.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * A swatch color of -1 leaves the controls background as it was; the text color goes to
   * applyThemeColors, where -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * If the refresh item exists the spinner goes in now; otherwise the request is remembered for
   * onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressOnReady = false;
    }
    else {
      startProgressOnReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressOnReady = false;
  }

  /**
   * Acts only while the service plays this playlist. The title is written only when titleView is
   * null, which is the case after onStop or playTrack clears it. A position of -1 shows 0:00, and
   * while playing the ticker is restarted one second out; removing pending callbacks first keeps
   * only one chain running.
   */
  private void updatePlaybackUi() {
      if (audioService == null || !isPlayingThisPlaylist()) {
          return;
      }

      if (audioService.isPlayingMedia()) {
          if (titleView == null) {
              setTitleText(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
          setTimeText(text);

          // Restart runnable
          if (audioService.isPlaying() && timeView != null) {
              timeView.removeCallbacks(progressRunnable);
              timeView.postDelayed(progressRunnable, 1000);
          }
      } else {
          setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
  }

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }

    if (timeView != null) {
      timeView.setText(text);
    }
  }

  private void setTitleText(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Sets the local current index first, then takes the item from the adapter; without an item or a
   * service nothing is sent. The play intent carries only the track index, and titleView is
   * cleared so updatePlaybackUi writes the new title. If not bound yet, the same intent is used to
   * bind.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentTrackIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    if (item == null) {
      return;
    }

    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setStopAfterCurrent(false);

    Intent intent =
            new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass());
    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
    startService(intent);

    titleView = null;
    if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
        updatePlaybackUi();
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE intent,
   * because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent =
      new Intent(
        "com.GarvaZa.Radio113631.PlaylistManager.action.SAVE",
        null,
        this,
        Radio113631_PlaylistManager.class);
    saveIntent.putExtra(
      "com.GarvaZa.PlaylistManager.extra.FILENAME",
      "Radio113631_playlist.json");
    Radio113631_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Applies the mode to the service and the activity's playlist and saves it; a null or empty
   * topic shows no toast, as for the options menu items.
   */
  private void setRepeatMode(RepeatMode mode, String topic) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (topic != null && topic.length() > 0) {
      showToast(topic);
    }
  }

  /**
   * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;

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

    return getString(resId);
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and a phone radio for ringtones; each failure shows its own toast. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the type, and reports back to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int itemIndex, int type) {

    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }

        if (item != null) {
          if (item.trackType.isStream()) {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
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
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Both the activity's playlist and the service's playlist get the mode, since they may be
   * different objects.
   */
  private void setShuffleMode(ShuffleMode mode, String topic) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist =
      (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (topic != null && topic.length() > 0) {
      showToast(topic);
    }
  }

  /**
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * picks up the pending sound request when the user returns.
   */
  private void requestWriteSettingsPermission(int soundType, int trackIndex) {
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(
      message,
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent =
                new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              Uri uri =
                Uri.parse(
                  "package:com.GarvaZa");
              intent.setData(uri);

              startActivityForResult(
                intent,
                50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingSoundType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingSoundType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * On any broadcast it only calls isCacheEnabled.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
    }
  }

  /**
   * Reconciles the cache service's records with files on disk and with the player's state, on a
   * background thread; it returns a Boolean telling whether anything changed, and onPostExecute
   * then redraws the list. The activity field has to be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio113631 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Without a playlist or a bound cache service nothing is checked.
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        return false;
      }

      boolean updated = false;

      // When isNetworkAvailable is false, every file check below counts as missing.
      boolean updateList = NetworkUtils.isNetworkAvailable();
      boolean updateSize = NetworkUtils.isDownloadEnabled();

      if (activity.audioService != null) {
        boolean isPlayingThisPlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
        // When the service plays another playlist, AudioItem.empty() stands in for the current
        // item.
        AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
        int count = activity.playlist.getCount();

        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String url = item.dataSource;
          boolean isCurrent = item.isSameItem(currentItem);

          if (activity.audioCacheService.hasItem(url)) {
            CacheItem cacheItem = activity.audioCacheService.getItem(url);
            String filePath = cacheItem.fileName;

            // A record marked cached keeps the flag only while its file exists; otherwise the flag
            // is cleared.
            if (cacheItem.cached) {
              boolean isCached =
                      (updateList && isCached(filePath));

              if (!isCached) {
                activity.audioCacheService.setItemCached(url, false);

                updated = true;
              }
            }
            else if (cacheItem.state == CacheState.DOWNLOADED) {
              boolean isCached = (updateList && isCached(filePath));

              if (isCached) {
                activity.audioCacheService.setItemCached(url, true);
              }
              else {
                activity.audioCacheService.setItemStatus(url, CacheState.NONE);
              }

              updated = true;
            }

            CacheState status = cacheItem.state;

            // Queued file tracks are preloaded again when downloads are enabled.
            if (updateSize && status == CacheState.QUEUED) {
              if (item.isFile() && !item.trackType.isStream()) {
                activity.audioCacheService.preload(item.dataSource);
              }
            }
            else if (status == CacheState.PLAYING
                     || status == CacheState.STREAMING
            ) {
              if (!isPlayingThisPlaylist
                  || !isCurrent
              ) {
                activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);

                updated = true;
              }
            }
          }

          // Only the current track of this playlist gets its status from the service: STREAMING or
          // PLAYING while playing, PAUSED while paused.
          if (!isPlayingThisPlaylist || !isCurrent) {

          }
          else if (activity.audioService.isPlaying()) {
            if (activity.audioService.isStreaming()) {
              activity.audioCacheService.setItemStatus(
                url, CacheState.STREAMING);
            }
            else {
              activity.audioCacheService.setItemStatus(
                url, CacheState.PLAYING);
            }

            updated = true;
          }
          else if (activity.audioService.isPaused()) {
            activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);

            updated = true;
          }
        }
      }
      else {
        // Without the audio service only the file checks run.
        int count = activity.playlist.getCount();

        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String url = item.dataSource;

          if (!activity.audioCacheService.hasItem(url)) {
            continue;
          }

          CacheItem cacheItem = activity.audioCacheService.getItem(url);
          String filePath = cacheItem.fileName;

          if (cacheItem.cached) {
            boolean isCached = (updateList && isCached(filePath));

            if (!isCached) {
              activity.audioCacheService.setItemCached(url, false);

              updated = true;
            }
          }
          else if (cacheItem.state == CacheState.DOWNLOADED) {
            boolean isCached = (updateList && isCached(filePath));

            if (isCached) {
              activity.audioCacheService.setItemCached(url, true);
            }
            else {
              activity.audioCacheService.setItemStatus(url, CacheState.NONE);
            }

            updated = true;
          }
        }
      }

      return updated;
    }

    @Override
    protected final void onCancelled() {

    }

    /**
     * False for a missing cache service or an empty file name; otherwise the name is resolved by
     * getFilePath and checked on disk.
     */
    private boolean isCached(String filePath) {
      if (activity.audioCacheService == null
          || filePath == null
          || filePath.length() == 0
      ) {
        return false;
      }

      String fullPath = activity.audioCacheService.getFilePath(filePath);
      File file = new File(fullPath);

      return file.exists();
    }

    /**
     * Nothing is redrawn when the task was cancelled or changed nothing.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      if (isCancelled() || !updated) {
        return;
      }

      if (activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!(isPlayingThisPlaylist())) {
        return;
      }

      if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.GarvaZa.extra.STATE");
        intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlayerState constant; Enum.valueOf throws for
        // null or an unknown name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

        switch (state) {
          default:
            break;

          // Preparing shows pause, stops the blink, and resets seek bar and time to zero.
          case Preparing:
              if (audioService != null) {
                  setTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkRunner != null && timeView != null) {
                  blinkRunner.stop();
                  timeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                  seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;

          case Playing:
              isSeekBarEnabled();
              isTimeDisplayEnabled();
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkRunner != null && timeView != null) {
                  blinkRunner.stop();
                  timeView.setVisibility(View.VISIBLE);
              }
              break;

          // Paused starts the blink so the frozen time flashes.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkRunner != null) {
              blinkRunner.start();
            }
            break;

          // Stopped resets seek bar and time, shows play, stops the blink, and blanks the title
          // unless it already reads no_track.
          case Stopped:
              if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                  seekBar.setProgress(0);
              }
              setTimeText("0:00");

              updatePlayPauseButtons(false);

              if (blinkRunner != null && timeView != null) {
                  blinkRunner.stop();
                  timeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTitleText("");
              }
              break;
        }

        // The list is redrawn after each state change so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
              int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setTimeText(TimeFormatter.format(position));
          } else {
              isTimeDisplayEnabled();
              int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(position));
          }
      } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isTitleDisplayEnabled();
        String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

        if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
        } else if (audioService != null) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
            }
        }
          setTitleText(text);
      }
      else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
          // A null message leaves the title unchanged.
          String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
          if (text != null) {
              setTitleText(text);
          }
      }
    }
  }

  /**
   * Reads the service position once a second while playing and shows it; -1 shows 0:00. It
   * reschedules itself on the seek bar when one is known, else on the time view, and stops as soon
   * as the service is not playing.
   */
  private Runnable progressRunnable =
          new Runnable() {
              @Override
              public final void run() {
                  if (audioService == null) {
                      return;
                  }

                  if (seekBar != null) {
                      int position = audioService.getPosition();

                      if (position != -1) {
                          seekBar.setProgress(position);
                          setTimeText(TimeFormatter.format(position));
                      } else {
                          seekBar.setProgress(position);
                          setTimeText("0:00");
                      }

                      // Restart only if playing
                      if (audioService.isPlaying()) {
                          seekBar.postDelayed(progressRunnable, 1000);
                      }
                  } else {
                      isTimeDisplayEnabled();
                      int position = audioService.getPosition();

                      if (position != -1) {
                          setTimeText(TimeFormatter.format(position));
                      } else {
                          setTimeText("0:00");
                      }

                      // Restart only if playing
                      if (audioService.isPlaying()) {
                          timeView.postDelayed(progressRunnable, 1000);
                      }
                  }
              }
          };

  /**
   * On connect it stores the service, refreshes the UI and resumes the blink for a paused session
   * of this playlist. An empty service gets this playlist; an equal one is adopted, so activity
   * and service share one object. Autoplay then follows the same stop-or-other-playlist rule as
   * refreshList, and both flags are cleared after the attempt.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
        isTimeDisplayEnabled();
        updatePlaybackUi();

        if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
          if (blinkRunner != null) {
              blinkRunner.start();
          }
      }

      if (!(playlist == null || audioService == null)) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist == null || audioPlaylist.getCount() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // isCacheEnabled returns false, so stop-after-current is turned off here.
          audioService.setStopAfterCurrent(isCacheEnabled());
        }
        else {
          if (playlist.isEqual(audioPlaylist)) {
            // Sharing the service's instance lets track changes made by the service show in the
            // list without copying.
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }

        isCacheEnabled();

        // As in refreshList, playback starts only if the service is stopped, or paused on a
        // different playlist.
        boolean canStart = audioService.isStopped()
          || (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()));
        if (autoPlayIndex >= 0) {
          if (canStart) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = AdapterView.INVALID_POSITION;
          playOnConnect = false;
        }
        else if (playOnConnect) {
          if (canStart) {
            playTrack(0);
          }
          playOnConnect = false;
        }
      }
    }

    // Only the bound flag is cleared; the service reference is kept.
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * On connect it stores the cache service, sets its current file and requests the playlist's
   * cache file; disconnect clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder =
        (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile(
        "audio_cache.dat");
      audioCacheService.requestLoad(
        "Radio113631_cache.dat");
      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHandle = null;
      isCacheEnabled();
    }
  };

  /**
   * Both ringtone results are recognised but change nothing here.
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
   * Handles the manager's results: LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
   * falls back to a full expand, SAVED is ignored, and ERROR hides the spinner for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean samePlaylist;
        // True when the service exists and either has no playlist or one equal to the activity's;
        // it is computed before the playlist is replaced.
        samePlaylist =
          !(audioService == null || !(audioService.getPlaylist() == null) && !audioService.getPlaylist().isEqual(playlist));

        // Repeat and shuffle are read before the field is replaced, because both getters read from
        // the current playlist; the loaded playlist then gets the user's current modes.
        RepeatMode repeatMode = getDefaultRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist frozenPlaylist = Radio113631_PlaylistManager.getCurrentPlaylist();

        if (frozenPlaylist != null) {
          playlist = frozenPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();
          // The loaded playlist is saved again so the file carries the modes just applied.
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isSeekBarEnabled();
          isTimeDisplayEnabled();
          updatePlaybackUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkRunner != null) {
              blinkRunner.start();
            }
          }

          isCacheEnabled();
        }
      }
      else if ("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist;
        samePlaylist =
          !(audioService == null
           || !(audioService.getPlaylist() == null)
           && !audioService.getPlaylist().isEqual(playlist));

        RepeatMode repeatMode = getDefaultRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist frozenPlaylist = Radio113631_PlaylistManager.getCurrentPlaylist();

        if (frozenPlaylist != null) {
          playlist = frozenPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isCacheEnabled();
        }

        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshProgress();
      }
      else if ("com.GarvaZa.Radio113631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      else if ("com.GarvaZa.Radio113631.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must name a PlaylistStatus constant; a missing one is ignored, and only
        // ERROR_EXPANDING has an effect.
        String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");

        if (statusString == null) {
          return;
        }

          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

          switch (playlistStatus) {
              case ERROR_EXPANDING:
                  hideRefreshProgress();
                  break;

              default:
                  break;
          }
      }
    }
  }

    /**
     * OFF when there is no playlist or it has no mode.
     */
    private RepeatMode getDefaultRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
    }

  // Hands the new playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      Playlist.getDefaultShuffleMode();

      // Compares with the activity field, not with newPlaylist; the callers pass the field.
      if (servicePlaylist != playlist) {
        if (!servicePlaylist.isEqual(newPlaylist)) {
          // A service playing different content keeps its own playlist.
          return;
        }

        int index = servicePlaylist.getCurrentTrackIndex();

        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia())) {
          AudioItem currentItem = audioService.getCurrentMedia();

          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);

            if (index == -1) {
              index = newPlaylist.indexOfDataSource(currentItem.dataSource);
            }
          }
          else {
            index = -1;
          }
        }

        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentTrackIndex(index);
        }
      }

      newPlaylist.playerState = audioService.getPlayerState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }

  /**
   * These four return constants that the calls above rely on: no seek bar updates, time and title
   * shown, and caching off.
   */
  private static boolean isSeekBarEnabled() {
    return false;
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private static boolean isTitleDisplayEnabled() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }
}
