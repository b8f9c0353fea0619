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
 * Passed to PlaylistAdapter as three of its constructor arguments in updateRecycler, so row taps
 * arrive in onItemClick and row long-presses in onCreateItemContextMenu, while the inflated
 * control buttons report to onClick.
 */
public class Radio128583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background color for the music controls bar; set only when onToolbarSwatchReady receives a
     * color other than -1.
     */
    private int toolbarSwatchColor;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track placeholder by the service receiver to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Filled in by audioConnection once binding completes and cleared in onDestroy; until then
     * most play, pause and stop actions silently do nothing because they test this for null.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null only between onStart and onStop; onStart checks them
     * for null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in the context menu fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the started state of the
     * screen.
     */
    private CacheSyncTask cacheTask;
    private AdHelper cacheListener;

    /*
     * Track info
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, read from the dialog's scroll view when state
     * is saved and applied again in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; while true, onCreate loads
     * the playlist with a max age of 0 and the saved state records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getAppColor, and it is also
     * passed to AppUtils.getAppName when building fallback share text.
     */
    int fallbackColor = -1;
    /**
     * These texts fill the track info dialog; onPrepareDialog hides the heading, separator and
     * text of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null while the progress dialog is up, parcelled
     * into the saved state under GettingTrackInfo and read back in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a value written on one thread is seen by others; isNewHtml treats a stream whose
     * dataSource equals this value as already known and skips the network lookup.
     */
    volatile String lastBad7Html;

    /**
     * Set on a fresh launch that did not come from a notification; consumed once by updateRecycler
     * or onServiceConnected to start track 0 if the service is idle.
     */
    private boolean startPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingConfig;

    /*
     * Permission request code values
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes double as permission request codes and as selectors of the RingtoneManager
     * type, so handleStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * -1 in both fields means no request is in flight; the index is kept here because the
     * permission and activity-result callbacks carry only the code, not the playlist row.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /*
     * Dialog codes
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GET_TRACKINFO = 3;

    /*
     * List views, adapters, and associated items
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu applies
     * it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu is built or when the refresh item was removed; the spinner helpers then
     * only record the request.
     */
    private MenuItem refreshItem;
    /**
     * The list shown in the recycler; may be swapped for the service's own instance when the two
     * are equal, so both sides share state.
     */
    private Playlist playlist;

    /*
     * Misc.
     */
    private Toast toast = null;

    /*
     * Status and user interface items
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * ARGB defaults of translucent white used until applyToolbarColors derives colors from the
     * toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /*
     * Settings
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false, so the ringtone, notification and alarm entries are not added
     * to the context menu and their handlers do nothing; sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays; decides whether the
     * playlist goes through the manager's load, expand and save cycle.
     */
    private boolean playlistExpandable;

    /*
     * Animation helpers
     */
    private boolean timeBlinkVisible = false;
    /**
     * Blinks the time display while paused; the receiver starts it on Paused and stops it on other
     * states, then forces the view visible so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it is tied to that thread's looper and the
     * runnables posted by the track info code run there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it reports playing, updating the seek bar and time
     * text; a position of -1 means no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // ProgressBar clamps progress into its range, so -1 leaves the bar at its
                        // start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the polling chain once playback pauses
                    // or stops; updatePlaybackUi starts a new chain later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * List item positioning
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means no
     * requested track.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio128583_activity_title);
    }

    /**
     * Get the event name of this activity to use for analytics.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Determine if external storage is mounted and ready.
     *
     * @return true if external storage is ready; otherwise, false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Enable progress spinner on menu item.
     */
    private void enableRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop progress spinner on menu item.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();

        // Hands the current playlist to the service, then sends the play action with the
        // playlist's current index, or 0 when there is no playlist; player type 3 is set both on
        // the service and in the intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
                playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves the track itself; otherwise only
            // the local playlist cursor moves and the rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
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
            // Toggles between the two shuffle modes and announces the new one in a toast.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first press sets ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE where getPlaybackMode reads it when
     * neither playlist nor service is present.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        /*
         * Set the shuffle mode for the current playlist.
         */
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        /*
         * Save shuffle mode
         */
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        // A null or empty message makes the change silent; the options menu uses this.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist and stores its name under REPEAT_MODE;
     * the playlists built and loaded in this class start with RepeatMode.OFF regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        /*
         * Save repeat mode
         */
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the pending code and row, then asks the user; OK opens the system write-settings page
     * for this package and onActivityResult continues, while Cancel, any other button or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI points the settings screen at this app's own
                                // entry.
                                Uri uri = Uri.parse("package:com.GarvaZa");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the pending code and row, then ensures WRITE_EXTERNAL_STORAGE. Without it the method
     * either shows a rationale dialog or requests it directly and returns, leaving
     * onRequestPermissionsResult to finish; with it the ringtone is set at once and the pending
     * state cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field instead of the parameter because the
                                        // dialog runs later; the field still holds the code stored
                                        // above.
                                        ActivityCompat.requestPermissions(Radio128583.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // Maps the request code to a RingtoneManager type, for example code 2 to
        // TYPE_NOTIFICATION; other codes do nothing.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared so a later onActivityResult or permission result cannot replay this request.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        final int group = item.getGroupId();
        switch (group) {
            // For groups 1 to 3 the system write-settings right is checked first and storage
            // permission second, both carrying the same code and row.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, index);
                    }
                }
                handled = true;
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, index);
                    }
                }
                handled = true;
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, index);
                    }
                }
                handled = true;
                break;
            // Shares a plain-text intent built from the row's title, album, artist and year, or
            // toasts an error when the playlist or row is missing.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = getNowPlayingText(audioItem);
                            // An empty result falls back to the app's name inside the same
                            // listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            // Remembers the row and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for that dialog.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACKINFO);
                    }
                }
                handled = true;
                break;
            // Only non-stream file items qualify. A PLAY intent for this row, with playlist id,
            // manager prefix, title and a nested intent that reloads the playlist JSON, is wrapped
            // in a PendingIntent and given to the cache service so playback can start once the
            // download ends.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        // Separate request codes from RequestCodes.next keep the outer and the
                        // nested PendingIntent from being matched as one.
                        final int requestCode = RequestCodes.next();
                        // This local copy shadows the field for the rest of this case.
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent intent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio128583_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio128583_PlaylistManager.createLoadIntent(this,
                                "Radio128583_playlist.json");
                        intent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent carrying the
                            // source and the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.dataSource, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // Same eligibility as download-and-play but with autoplay off; preload is the
            // bound-service form of the queued download.
            case 12: // Queue download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.preload(audioItem.dataSource);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs a bound cache service; without one this case does nothing but still
            // counts as handled.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.dataSource);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both start the chosen row.
            case 14:
            case 15: // Play
                playTrack(index);
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service holds a playlist equal to this one and the row is its
            // current track, so pausing another row does nothing.
            case 16: { // Pause
                if (audioService != null && playlist != null &&
                        playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    Intent pauseIntent =
                            new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                handled = true;
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null &&
                        playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    Intent stopIntent =
                            new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // If the row is the service's current track the player is reset first; in both
            // branches the cache size is set to 0 when a cache service is bound, and the rows are
            // redrawn only if something changed.
            case 18: { // Remove from cached items
                if (audioService != null && playlist != null) {
                    boolean deleted = false;
                    if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getDataSource(index), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getDataSource(index), 0);
                        deleted = true;
                    }
                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached file for the row, through the bound cache service when present or
            // a DELETE intent otherwise.
            case 19: // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }
                }
                handled = true;
                break;
        }

        // Groups without a case here fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Get the shuffle mode from the playlist, the service, or the saved choice, in that order.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            } else {
                // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
                // constant name.
                shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }
        return shuffleMode;
    }

    /**
     * Null gives false; any other value is new unless it equals lastBad7Html, which also matches
     * when both are null only through the first test.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service turns the name into a full
     * path before the existence check.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * The lookup is over: no task to cancel and no item waiting for one.
     */
    void clearTrackInfoTask() {
        infoTask = null;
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
        removeDialog(DIALOG_TRACKINFO);
    }

    /**
     * Clears the lookup state, then posts the dialog work to the handler. The lookup result is
     * compared with TrackInfo2.empty() by reference; a real result puts the song title under the
     * item title and builds a block of online state, listeners and bitrate, for example "Jazz" and
     * "Blue" become "Jazz", two line separators, then "Blue".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACKINFO);

                    String trackTitle = "";
                    String trackShoutcast = "";

                    if (result != null && result != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;

                        StringBuilder builder = new StringBuilder();
                        // A non-zero streamStatus selects the online text; 0 selects offline.
                        builder.append(getString(result.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate,
                                result.bitrate));
                        trackShoutcast = builder.toString();
                    } else {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackShoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream statistics and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(DIALOG_TRACKINFO);

                    isNewHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * Before API 23 the write-settings right is granted at install time, so it counts as present.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE means no telephony; a missing TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, for example
     * title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". Streams append a
     * space and their dataSource; an item without a title uses its dataSource alone. The result is
     * formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        /*
         * Get the now playing text
         */
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.dataSource;
                }
            } else {
                final String guess = item.dataSource;
                if (guess != null && guess.length() > 0) {
                    nowPlaying = item.dataSource;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Show the message in a short toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Helper method to apply theme-based colors and/or colors taken from the toolbar skin.
     *
     * @param fallbackColor The color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int fallbackColor) {
        /*
         * Get the theme colors.
         */
        if (fallbackColor == -1) {
            // Without a toolbar theme attribute, primaryColor keeps its previous value and
            // fallbackColor stays -1.
            final int defaultThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                fallbackColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, defaultThemeId));
                this.primaryColor = fallbackColor;
            }
        } else {
            this.primaryColor = fallbackColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's accent color
        // when the theme resolves, with primaryColor passed as its default.
        this.secondaryColor = this.primaryColor;

        /*
         * Apply the theme colors.
         */
        final int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId),
                    this.primaryColor);
        }

        ImageView imageView;

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
        // the title and time texts get the same color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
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

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for TYPE_RINGTONE, that the device has telephony; each
     * failure ends with a toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String name = "";
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        name = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                        String folder;
                        final String musicFolder = playlist.folder;
                        // A null folder is passed on as null in the extra.
                        if (musicFolder != null) {
                            folder = musicFolder;
                        } else {
                            folder = null;
                        }
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            name = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers in this class pass only the three RingtoneManager constants handled here; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists; otherwise they go on
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Shows a no-current-track toast whatever the playback state is.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // While the service plays media, uses its now-playing text unless it equals the
            // no_track placeholder, then appends the stream URL for streams. Otherwise uses the
            // local current track, and as a last resort the app name.
            case R.id.share:
                String track = "";
                String nowPlaying = "";

                if (audioService != null && audioService.isPlayingMedia()) {
                    // Get the now playing text
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            track = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    // Get the now playing URL
                    AudioItem currentItem = audioService.getCurrentMedia();
                    if (currentItem != null && currentItem.isStream()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.dataSource;
                    }
                } else if (playlist != null) {
                    final int index = playlist.getCurrentTrackIndex();
                    if (index != -1) {
                        track = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio128583.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service has connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position current for the next
        // restoreListPosition.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        /*
         * Save the playlist unless it is being saved or expanded
         */
        if (playlistExpandable && !Radio128583_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        /*
         * Clean up
         */
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Stops the once-a-second progress polling while the screen is not visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
        // again and refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before the superclass tears the activity down, so its callback
        // does not target a destroyed screen through infoTask.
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

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio128583_activity_title);

        /*
         * Replace the view stub with main controls if applicable.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id defined in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*
         * Initialize UI controls and listeners
         */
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
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (fallbackColor == -1) {
            fallbackColor = AppUtils.getAppColor(this);
        }

        boolean fromNotification = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing dialog or a pending lookup marks the track info as being restored, which
            // later forces a max age of 0 for the playlist load.
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The extra is ignored on recreation so a rotation does not play the requested track
            // again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            if (startIntent.getBooleanExtra("fromNotification", false)) {
                fromNotification = true;
            }
        }

        if (savedInstanceState == null && !fromNotification) {
            startPending = true;
        }

        /*
         * Initialize the menu to show the current status of the playlist,
         * and start playing automatically if not restoring a playlist.
         *
         * If the playlist has already been loaded, the broadcast receiver
         * will take care of starting play of the current track if applicable.
         */
        if (Radio128583_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio128583_track_types,
                        R.array.Radio128583_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio128583_PlaylistManager.isExpanding(this)) {
                enableRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio128583_track_types,
                    R.array.Radio128583_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; while track info is shown or
                // restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo
                        ? 1000L * 60L * 60L * 24L // one day
                        : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved shuffle mode, repeat off and the class name as id, then shown at
                // once.
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio128583/radio_playlist_25";
                final Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this,
                        R.array.Radio128583_track_files,
                        R.array.Radio128583_track_titles,
                        R.array.Radio128583_track_descriptions,
                        R.array.Radio128583_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = shuffleMode;
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecycler();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        /*
         * Set initial colors based on the theme.
         */
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the shuffle and repeat modes, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
    }

    /**
     * The playlist is handed over through the manager's static current playlist, so a later
     * setCurrentPlaylist call before the manager reads it would replace it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio128583.PlaylistManager.action.SAVE", null,
                this, Radio128583_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio128583_playlist.json");
        /*
         * The playlist is handed to the manager directly instead of being put into the Intent.
         */
        Radio128583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver falls back to
     * expanding on the latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.GarvaZa.Radio128583.PlaylistManager.action.LOAD", null,
                this, Radio128583_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio128583_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, current shuffle mode, repeat
     * off and id, and passes the resource array ids to fill it. With SAVE_AFTER_EXPANDING set, the
     * manager stores the result itself; the spinner runs until the expanded or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio128583.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio128583_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio128583/radio_playlist_25";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio128583_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio128583_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio128583_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio128583_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio128583_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio128583_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        enableRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position, then performs the one-time automatic start if the service is connected. A
     * requested track wins over startPending.
     */
    private void updateRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio128583));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playingPlaylist = playlist.isEqual(audioService.getPlaylist());
                        // && binds tighter than ||: start when the service is stopped, or paused
                        // on another playlist; paused on this playlist keeps the user's pause.
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (!startPending) {
                        return;
                    } else {
                        boolean playingPlaylist = playlist.isEqual(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingPlaylist) {
                            playTrack(0);
                        }
                    }
                    startPending = false;
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, looks the row up through the adapter, and if both item
     * and service exist hands over the playlist and sends PLAY with that index. Without an adapter
     * or item nothing is sent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            item = null;
        } else {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setStopAfterCurrent(false);

                Intent intent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                startService(intent);

                // Forgetting the title view makes the next UI refresh write the new now-playing
                // text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Flag 1 is BIND_AUTO_CREATE; an unbound service is bound again with the same
                    // intent so UI updates resume once connected.
                    bindService(intent, audioConnection, 1);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Keep the service's playlist in step with the given playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getDefaultShuffleMode();
                if (serviceList != this.playlist) {
                    if (!serviceList.isEqual(playlist)) {
                        return;
                    }
                    int index = serviceList.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentMedia())) {
                        AudioItem activeItem = audioService.getCurrentMedia();
                        if (activeItem != null) {
                            index = playlist.indexOf(activeItem);
                            if (index == -1) {
                                index = playlist.indexOfDataSource(activeItem.dataSource);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentTrackIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scroll the list to the saved item position.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity and separate from the
        // "com.GarvaZa.AudioActivity" file that holds the shuffle and repeat modes. The
        // default position is 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Utility method to save the list item position and player state.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the
        // list is empty, which is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and current track index are stored next to the
                        // scroll position in the same per-activity file.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Custom dialog setup
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                TextView artistView;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator =
                        trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                TextView albumView;
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                TextView yearView;
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                TextView shoutcastView;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView;
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // Posting delays the scroll until the dialog has laid out its content,
                            // so the saved offset is not lost to a zero-height view.
                            scrollView2.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACKINFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream whose data source is not new skips the network lookup and goes straight
                // to showTrackInfo with the empty result.
                if (item.trackType.isStream()) {
                    if (!isNewHtml(item.dataSource)) {
                        showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        pendingItem = item;
                        Radio128583$15 callback = new Radio128583$15(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.dataSource});
                    }
                } else {
                    pendingItem = item;
                    Radio128583$16 callback = new Radio128583$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filePath = item.dataSource;
                            // The asset path is folder plus "/" plus dataSource, for example
                            // "Radio128583/radio_playlist_25" and "a.mp3" give
                            // "Radio128583/radio_playlist_25/a.mp3"; a null or empty folder uses
                            // dataSource alone.
                            final String musicFolder = playlist != null ? playlist.folder : "Radio128583/radio_playlist_25";
                            if (musicFolder != null && !"".equals(musicFolder)) {
                                filePath = musicFolder + "/" + filePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio128583$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.dataSource});
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared by a cancel, a runnable
                // built from this activity is posted instead of starting a lookup.
                if (handler != null) {
                    handler.post(new Radio128583$18(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with no task running leaves the dialog and pending item
                        // alone.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACKINFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not treated as
                // showing across a later recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Ignores every broadcast unless the service is playing a playlist equal to this one. State
     * changes update buttons, blinking, seek bar and title; position broadcasts update the time;
     * text broadcasts update the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                final int playerType = intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException if the state name is not a PlayerState
                // constant.
                final AudioService.PlayerState
                        state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Rows are redrawn after each state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // the service is stopped is blanked unless the title already shows the
                // placeholder.
                String now_playing =
                        intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                if (now_playing == null || now_playing.length() == 0) {
                    now_playing = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState serviceState = audioService.getPlayerState();
                    if (serviceState == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                now_playing = "";
                            }
                        }
                    }
                }
                setTrackTitle(now_playing);
            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both ringtone result actions are received but have no effect on the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's results: loaded and expanded playlists replace the shown one, a
     * failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one equal to the old local playlist, false when no service is
                // connected.
                boolean trackMatches = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        trackMatches = audioService.getPlaylist().isEqual(playlist);
                    }
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the old playlist's shuffle mode carries
                // over to the loaded one.
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist createdList =
                        Radio128583_PlaylistManager.getCurrentPlaylist();
                if (createdList != null) {
                    playlist = createdList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecycler();

                    // The loaded list is saved straight back through the manager after being
                    // shown.
                    savePlaylist();
                    if (trackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist gets the time display blinking again.
                    if (audioService != null && isPlayingPlaylist()) {
                        final AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except no save here, because the expand request
                // asked the manager to save after expanding; the spinner stops whether or not a
                // playlist arrived.
                boolean trackMatches = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        trackMatches = audioService.getPlaylist().isEqual(playlist);
                    }
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist createdList =
                        Radio128583_PlaylistManager.getCurrentPlaylist();

                if (createdList != null) {
                    playlist = createdList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecycler();

                    if (trackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.GarvaZa.Radio128583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.GarvaZa.Radio128583.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr =
                        intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; of the
                    // statuses, only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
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
     * On connect, takes the service out of the binder, refreshes the controls, restarts blinking
     * if paused on this playlist, then reconciles playlists: a non-empty equal service playlist
     * replaces the local one so both share one object, while an empty or missing one is given the
     * local list. Finally it runs the one-time automatic start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.getCount() != 0) {
                        if (playlist.isEqual(serviceList)) {
                            playlist = serviceList;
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
                    // Here the requested track or track 0 starts only when the service is stopped,
                    // or paused on a different playlist. autoPlayTrack takes precedence over
                    // startPending, and both are cleared so the start happens once.
                    if (autoPlayTrack >= 0) {
                        boolean playingPlaylist = playlist.isEqual(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPending = false;
                        return;
                    } else if (startPending) {
                        boolean playingPlaylist = playlist.isEqual(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingPlaylist) {
                            playTrack(0);
                        }
                        startPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, records the cache service, points it at the shared cache data file and asks it
     * to load this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio128583_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Update the controls based on the current player state.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            final boolean activelyPlaying = isPlayingPlaylist();

            if (activelyPlaying) {
                if (audioService.isPlayingMedia()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setCurrentTimeText(position != -1
                            ? TimeFormatter.format(position)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing first keeps only one polling chain alive when this runs
                            // several times in a row.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Equality is decided by Playlist.isEqual, so a distinct but equal playlist object counts as
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isEqual(audioService.getPlaylist());
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this playlist; otherwise the play button shows
        // and the other is GONE.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    handleStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio128583_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button constant; dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Brings the cache states of the playlist items in line with the player and the stored files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio128583 activity;

        /**
         * For each playlist item known to the cache: a cached flag is cleared when the network
         * check fails or the file is gone; a DOWNLOADED item becomes cached if its file exists,
         * otherwise NONE; QUEUED non-stream files are preloaded when downloads are allowed; stale
         * PLAYING or STREAMING items become STOPPED. The current item then gets STREAMING, PLAYING
         * or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isNetworkAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    changed = false;
                    // The loop checks isCancelled on each pass so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.cacheService.preload(item.dataSource);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache status.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the cached and DOWNLOADED checks run;
                    // no play state is written.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the scan changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
