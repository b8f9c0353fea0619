/*
 * Runs a radio station screen. It builds or loads a playlist, shows it in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state in the play, pause, title and time
 * views. The playlist arrives in one of two ways: built straight from resource arrays when it is
 * not expandable, or through Radio113649_PlaylistManager, which loads, expands and saves it in the
 * background and answers with local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into UI updates, but only while the service holds
 * a list equal to this screen's. onStart binds the service and registers the three receivers, and
 * onStop unbinds and unregisters them. Context menu entries lead to track info dialogs, sharing,
 * and setting a track as a system sound once the needed permissions are granted.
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
 * The activity is the listener for its own control buttons and for playlist row clicks and row
 * context menus. refreshList passes it three times to the PlaylistAdapter it creates.
 */
public class Radio113649 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of the screen. isParentReachable asks it whether the
     * parent screen can be reached, passing the fixed key "material".
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();

    /**
     * A value of -1 means not yet set. onCreate fills it once from AppUtils.getAppColor, and both
     * share actions pass it to AppUtils.getAppName to build the fallback "listening to" text when
     * no track text is available.
     */
    int stationId = -1;

    /**
     * Each tick of blinkRunnable flips this flag. The value before the flip decides whether the
     * time view is shown or hidden, so the time alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * These are fixed switches. They decide which entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on, and shareEnabled also decides whether the options menu
     * keeps its share item. As set, sharing is on and the ringtone, notification and alarm entries
     * are off.
     */
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;

    /**
     * hasNewHtml compares a stream's data source with this value, and a stream whose source equals
     * it gets empty info instead of a network lookup. It is written to and read from the saved
     * instance state, so it survives recreation.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connection and onStop or disconnection. bindRequested marks a
     * bind already issued, so onStart and playTrackAt do not issue a second bindService while one
     * is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's current list. It is replaced as a whole when the manager delivers a new one.
     * onServiceConnected may make it the very object the service holds, so mode changes written to
     * it then reach the service's list too.
     */
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1.
     * It is consumed once, by refreshList or onServiceConnected, whichever finds both a list and a
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh start that did not come from a notification. It asks for track 0 to be
     * played once both playlist and service exist, and is cleared after the first check.
     */
    private boolean autoPlayOnStart;

    /**
     * Contents of the track info dialog. setTrackInfo fills them and onPrepareDialog reads them.
     * They are kept in the saved state so a recreated dialog shows the same text and scroll
     * position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * starts the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a list that the manager must expand. It decides
     * whether the list is loaded through the manager, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Starting colors, used until applyThemeColors replaces them with colors from the toolbar
     * theme or swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * A single Toast reused by showToast. Each message replaces the text of this same object
     * rather than creating a new toast.
     */
    private Toast toast = null;
    /**
     * These view references are looked up with findViewById on first use. onStop and playTrackAt
     * set some of them back to null, which forces a fresh lookup on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation, and it is
     * compared with the no-track string to decide whether a stop or a now-playing update clears
     * the title.
     */
    private String statusText;

    /**
     * Set when cacheServiceConnection connects. cachedFileExists and the cache context menu groups
     * use it, and when it is null they fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdHelper cacheHelper;
    /**
     * onStop cancels this background sync task and drops the reference.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * The item whose info is being fetched and the task fetching it. Lookup callbacks show results
     * only while pendingTrackItem is still that same item, so a cancelled or replaced lookup is
     * ignored. The item is saved in the bundle, and onCreate uses its presence to load the
     * playlist with no age allowance.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;

    /**
     * Created with the activity on the main thread. Runnables posted to it from lookup callbacks
     * therefore run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Request code and track index remembered while a rationale dialog, the system permission
     * dialog or the write settings screen is open. The value -1 means nothing is pending, and
     * every path that ends a request resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    private static final int TRACK_INDEX_NOT_SET = -1;

    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Keys of the saved instance state bundle. onSaveInstanceState writes them and onCreate reads
     * them back.
     */
    private static final String GETTING_TRACK_ITEM = "GettingTrackInfo";

    private static final String STATUS_TEXT_STRING = "StatusText";
    private static final String NEED_REFRESH_ACTION_BOOL = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_BOOL = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_BOOL = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_BOOL = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_STR = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STR = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STR = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STR = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STR = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_INT = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML_STRING = "LastBad7Html";

    /**
     * Storage permission request codes. They are passed through handleStoragePermission to
     * requestPermissions and matched again in onRequestPermissionsResult, and the code also picks
     * the sound type: 1 is ringtone, 2 is notification, 3 is alarm.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the write settings screen opened by handleWriteSettingsPermission.
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_SYSTEM_ALERT_WINDOW = 50;

    // Fixed feature switches of this screen; their results are not used further
    private static boolean isDownloadEnabled() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Falls back to OFF when there is no playlist or the playlist has no repeat mode, so callers
     * never receive null.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Receives the audio service's local broadcasts, registered in onStart for five actions. Each
     * action is ignored unless the service's playlist equals this screen's, so playback started
     * from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the state extra to hold the exact name of a PlayerState
                // constant.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // A new track is starting. The title comes from the service, the buttons
                    // switch to pause only if this list is the one playing, and the progress is
                    // zeroed before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // On stop, progress returns to 0:00, play is shown and any blinking ends with
                    // the time left visible.
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no-track string, which
                        // stays visible. For example, statusText "Listening to X" is cleared to
                        // "", while statusText equal to no_track, or null, is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isDownloadEnabled();
                        isLiveRadio();
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time blink until a later state
                    // calls stopBlinking.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After every state change the rows are redrawn, so each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when missing, sets the seek bar and is formatted by
                // TimeFormatter for the time text. Without a seek bar only the text changes.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isLiveRadio();
                    final int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String title = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // While the service is stopped and the title was something other than
                    // no-track, the new text is replaced by "", keeping the title cleared the same
                    // way the Stopped case clears it.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.GarvaZa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or an expansion takes the manager's last
     * playlist, carries over the current repeat and shuffle modes, hands the list to the service
     * and redraws the rows. A failed load leads to an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist. A service that holds no playlist counts as true.
                boolean isAudioServicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isEqual(playlist)));
                // Every load overwrites the loaded list's repeat and shuffle modes with the
                // current list's repeat mode (OFF without one) and the value from
                // getCurrentShuffleMode, so modes stored with the file are not kept.
                Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getCurrentShuffleMode();
                // The manager hands over its result through a static slot, not through the intent
                // extras.
                Playlist newPlaylist = Radio113649_PlaylistManager
                        .getLastPlaylist();
                // A null result leaves the screen's list, rows and service untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // The field already holds the new list here, so the identity check inside
                    // syncServicePlaylist compares the service's list with the new list, not the
                    // previous one.
                    syncServicePlaylist(playlist);
                    // Puts the new list into the adapter, restores the scroll position and may
                    // start a pending auto-play.
                    refreshList();
                    // Writes the list straight back through the manager, so the file holds the
                    // modes just set.
                    savePlaylistToFile();

                    // When the service held the previous list or none, it is given the new list
                    // and the player type value 3 that this screen always sets.
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadEnabled();
                    isLiveRadio();
                    updatePlaybackUi();
                    // Restores the blinking time display when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }

            } else if ("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is expanded from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                createPlaylist();

            } else if ("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as a load, except for saving: createPlaylist asked the manager to
                // save after expanding, so no save is sent from here.
                boolean isAudioServicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isEqual(playlist)));
                Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio113649_PlaylistManager
                        .getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Stops the spinner that createPlaylist started, whether or not a list came back.
                hideRefreshMenu();

            } else if ("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.GarvaZa.Radio113649.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. Other statuses leave it as it is, and a
                // missing status extra is ignored.
                String statusName = intent
                        .getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list nothing happens. onServiceConnected hands the list over
        // later.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPl = audioService.getPlaylist();
            // A service with no playlist simply receives the new one, with the index and player
            // state the manager delivered.
            if (currentPl != null) {
                Playlist.getDefaultShuffleMode();
                // Index recovery runs only when the service's list is not the field itself. That
                // same list leaves the new playlist's current index as the manager delivered
                // it.
                if (currentPl != playlist) {
                    // An unequal list means the service is playing something else. The method
                    // returns without giving the service the new list.
                    if (!currentPl.isEqual(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only while it still points at the item
                    // the service is playing. Otherwise the playing item is searched for in the
                    // new list, first as the same item and then by data source. Example: index 4
                    // holds another item, the search finds the playing item at 2, and the new
                    // index is 2; no match gives -1.
                    int nowPlayingIndex = currentPl.getCurrentTrackIndex();
                    if (nowPlayingIndex == -1
                            || !AudioItem.areSame(currentPl.getItem(nowPlayingIndex),
                            audioService.getCurrentMedia())) {
                        AudioItem nowPlayingItem = audioService.getCurrentMedia();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfDataSource(nowPlayingItem.dataSource);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index as delivered.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentTrackIndex(nowPlayingIndex);
                    }
                }
                // Copies the service's player state into the list so its rows can show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the request first, so that the dialog and permission callbacks can find the track.
     * When permission is already granted, the sound is set at once and the pair is cleared.
     * Otherwise the system permission dialog is requested, either directly or after a rationale
     * dialog.
     */
    private void handleStoragePermission(int code, int track) {
        pendingPermissionCode = code;
        pendingPermissionTrack = track;

        // If storage permission isn't granted, ask for it
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // With no rationale to show, the system dialog is requested directly, which is the
            // case both on a first request and after the user chose not to be asked again. The
            // answer reaches onRequestPermissionsResult with code as the request code.
            if (!showDialog) {
                // Ask Android to display its own permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            } else {
                // Explain why we need the permission
                DialogInterface.OnClickListener dialogOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode still holds the code stored at the
                                        // start, so the answer comes back under the right request
                                        // code.
                                        ActivityCompat.requestPermissions(Radio113649.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button, ends the request.
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener dialogOnCancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        dialogOnClickListener, dialogOnCancelListener);
                // Both branches return with the pair still set, because onRequestPermissionsResult
                // needs the track and clears the pair afterwards.
                return;
            }
            return;
        }

        // If we get here, permission is granted, otherwise we returned
        // in the above logic
        switch (code) {
            // Only codes 1 to 3 set a sound. Any other code simply clears the pending pair below.
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager service to load the saved list file. onCreate passes 0 when track info is
     * showing or a lookup was pending, and otherwise 86400000 ms, which is 24 hours; onRestart
     * also passes 24 hours. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.GarvaZa.Radio113649.PlaylistManager.action.LOAD", null, this,
                Radio113649_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113649_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private static String getEventName() {
        return "Radio".toLowerCase()
                + "_event";
    }

    /**
     * The save intent carries only the file name. The list reaches the manager through its static
     * last-playlist slot, so the slot must be filled before the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.GarvaZa.Radio113649.PlaylistManager.action.SAVE", null, Radio113649.this,
                Radio113649_PlaylistManager.class);
        saveIntent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.FILENAME",
                        "Radio113649_playlist.json");
        Radio113649_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113649_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for a non-null source that differs from lastBadHtml. A null source never counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * False without a bound cache service or with a null or empty file name. Otherwise it checks
     * for a file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request, then explains the need in a dialog. OK opens the system screen that
     * controls writing settings for this package; its result arrives in onActivityResult under
     * REQUEST_SYSTEM_ALERT_WINDOW, which goes on to the storage check. Cancel or dismissal clears
     * the pair.
     */
    private void handleWriteSettingsPermission(int code, int track) {
        pendingPermissionCode = code;
        pendingPermissionTrack = track;

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * On connect, it takes the cache service from the binder's reference, marks it bound and asks
     * it to load this screen's cache file. On disconnect, it clears the bound flag and the helper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113649_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
            isCacheEnabled();
        }
    };

    /**
     * Below Android 6.0 (API 23) this always returns true. From 6.0 on, Settings.System.canWrite
     * must allow this app to write system settings.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }

        if (toast == null) {
            final int duration = Toast.LENGTH_SHORT;
            toast = Toast.makeText(this, "", duration);
        }
        if (toast != null) {
            toast.setText(str);
            toast.show();
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's content color". If that theme cannot be
     * resolved, primaryColor keeps its previous value. Because -1 is also opaque white, white
     * cannot be passed as an explicit color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's accent color,
        // derived from primaryColor, when the theme resolves. Only primaryColor is applied to the
        // views below.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // Each view is looked up fresh and may be missing, because the controls come from an
        // inflated stub.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a stream, and for
     * ringtones a phone with cellular service. Each failure shows its own long toast. Example: an
     * out-of-range position leaves item null and shows the "could not get selected item" message.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageReady()) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                final int toastDuration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, toastDuration).show();
                return;
            }
            if (item != null) {
                // The check uses the item's track type. A live stream cannot be set as a sound,
                // and the toast names the sound type.
                if (item.trackType.isStream()) {
                    final int toastDuration = Toast.LENGTH_LONG;
                    String soundTypeName = getSoundTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName),
                            toastDuration).show();
                } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                    final int toastDuration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            toastDuration).show();
                }

                else {
                    // The service receives the item, the list's folder and the RingtoneManager
                    // type. Its replies arrive at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                final int toastDuration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, toastDuration)
                        .show();
            }
        } else {
            final int toastDuration = Toast.LENGTH_LONG;
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), toastDuration).show();
        }
    }

    /**
     * The same click listener serves both OK and Cancel, and tells them apart by the which
     * argument. Back or outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message,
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

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state always holds the
     * latest title.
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

    /**
     * A request to show the playing state is honored only when the service holds this list;
     * otherwise play is shown. Play and pause are always shown opposite each other.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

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

    /**
     * Takes the screen list's mode first, then the service's playback mode, then SEQUENTIAL. A
     * list whose mode is null returns null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Polls the service position once per second, reposting itself only while the service is
     * playing, so a pause or stop ends the loop. A position of -1 shows 0:00. Without a seek bar,
     * only the time text is updated.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // When there is no valid position, the seek bar receives -1 and the text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted on the seek bar's view. onStop and updatePlaybackUi remove it
                    // through the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    isLiveRadio();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The wrapped runnable only flips the time view's visibility. BlinkTimer decides how often it
     * runs.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Leaves the time view visible, so a stop during the hidden phase does not leave the time
     * hidden. Without a time view, the timer is not stopped.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged. The foreground color
        // always goes to applyThemeColors, where -1 means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Once bound, the UI catches up with the service, then the two lists are reconciled. An equal,
     * non-empty service list replaces the screen's list, so both share one object. An empty or
     * missing service list is replaced by the screen's list. Finally any pending auto-play runs
     * once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isLiveRadio();
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Reconciliation needs both a list and a service. Without a list, refreshList handles
            // auto-play once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not equal to this one is left alone, and the
                // service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isEqual(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(isCacheEnabled());
                }
                isCacheEnabled();

                boolean sameList = playlist.isEqual(audioService.getPlaylist());
                // Auto-play may take over only a stopped service, or one paused on another list. A
                // service paused on this list keeps its place. Unlike refreshList, a preparing
                // service does not qualify here.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // A specific track takes priority over play-on-start. Both requests are dropped
                // once checked, even when playback was not allowed.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Plays the first track when the screen was opened fresh and not from a
                // notification.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Sets the list's index first, so the service receives a list already pointing at the track.
     * It then starts the play action with that index. Nothing plays if the adapter returns no item
     * at that position or the service is not connected yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Even when nothing is played, the index stays moved to the requested position.
            playlist.setCurrentTrackIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter
                    .getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // from the service, because that method sets the title only while this view is null.
            trackTitleView = null;
            // If not bound yet, it binds with the same play intent. onServiceConnected then
            // updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service holds this list. While media is loaded, it shows the current
     * position and restarts the once-a-second polling if playing; without media the time reads
     * 0:00. The buttons then follow the service's isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPlayingMedia()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Removing before posting keeps only one polling loop running, however often this
                // method is called.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Compares the lists with Playlist.isEqual, not by identity. It returns true even when the
     * service is stopped, as long as its list equals this one, and false without a service or a
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playlist2 = audioService.getPlaylist();
            return playlist.isEqual(playlist2);
        }
        return false;
    }

    /**
     * Stores the first fully visible row, plus the list's player state and current index, in this
     * activity's private preferences. commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, for example a row taller than the screen, row 0 is
            // stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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
     * Scrolls to the stored row, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int DEFAULT_INDEX = 0;
            final String SAVED_LIST_INDEX = "listIndex";
            int index = prefs.getInt(SAVED_LIST_INDEX, DEFAULT_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Does nothing before onCreate has found the RecyclerView. The first call creates the adapter
     * with this activity as row click and context menu listener; later calls swap the list into
     * the existing adapter.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio113649);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both a list and a bound service. Otherwise the requests wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Auto-play is tried both here and in onServiceConnected, so it happens whichever of
            // playlist and service arrives last. The requested track plays only if the service is
            // stopped or preparing, or is paused on another playlist. The request is dropped either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isEqual(servicePlaylist);
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // Clears the track request. The line after this chain clears autoPlayOnStart as
                // well.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isEqual(servicePlaylist);
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the method returns with both flags unchanged.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The app-wide preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to expand the list from the four resource arrays and to save it once
     * expanded, then starts the refresh spinner. The spinner stops when PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void createPlaylist() {
        Intent intent = new Intent(
                "com.GarvaZa.Radio113649.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113649_PlaylistManager.class);

        // The seed list carries only folder, type, modes and id. It is placed in the manager's
        // last-playlist slot before the service starts, because the intent carries only resource
        // ids and the file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113649/" + "radio_playlist_27";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio113649_PlaylistManager.setLastPlaylist(newPlaylist);

        intent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio113649_track_files);
        intent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio113649_track_titles);
        intent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio113649_track_descriptions);
        intent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio113649_track_types);
        intent
                .putExtra(
                        "com.GarvaZa.PlaylistManager.extra.FILENAME",
                        "Radio113649_playlist.json");
        // With this flag the manager saves after expanding, which is why the EXPANDED handler
        // sends no save of its own.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * If the menu item exists, it puts the progress view in the item. Otherwise it remembers the
     * request, so that onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and to the screen list, then stores its name under
     * REPEAT_MODE using a synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike repeat mode, the service is not told directly. The mode is written into the service's
     * list object, which may be the same object as the screen list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor
                        .putString("PLAYLIST_MODE",
                                newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A stream adds " " and its
     * data source after that. Without a title, the data source alone is used, or "" when the
     * source is also empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are joined with ", " inside one pair of parentheses, in the order
                // album, artist, year. No parentheses are added when all three are empty.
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackName = title;
                if (audioItem.isStream()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.dataSource;
                }
            } else {
                // An item without a title is named by its data source.
                String link = audioItem.dataSource;
                if (link != null && link.length() > 0) {
                    trackName = audioItem.dataSource;
                }
            }
        }
        String statusText = getString(R.string.listening_to, trackName);
        return statusText;
    }

    /**
     * A missing TelephonyManager counts as having service. Otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasCellularService = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasCellularService;
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * current playback, on a background thread. It returns whether any record changed, so
     * onPostExecute can redraw the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio113649 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Default is that there are no changes
            boolean changesMade = false;
            // Nothing can be checked without a list or a bound cache service, so it returns false.
            Playlist playlist = activity.playlist;

            if (playlist == null || activity.audioCacheService == null) {
                return changesMade;
            }
            // The first NetworkUtils flag must be true for a cached file to stay cached. The
            // second allows queued file tracks to be preloaded.
            boolean wifiOnlyMode = NetworkUtils.isNetworkAvailable();
            boolean autoDownloadOn = NetworkUtils.isDownloadEnabled();
            if (activity.audioService != null) {
                boolean sameList = activity.playlist.isEqual(activity.audioService.getPlaylist());
                // When the service holds another list, no item in this one can be current, so an
                // empty item is compared instead.
                AudioItem currentItem = (sameList ?
                        activity.audioService.getCurrentMedia()
                        : AudioItem.empty());
                int size = activity.playlist.getCount();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.dataSource;
                        boolean itemIsCurrent = item.isSameItem(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A cached record stays cached only when the first flag is set and its
                            // file exists. Otherwise it is marked uncached.
                            if (cacheItem.cached) {
                                if (!(wifiOnlyMode && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOnlyMode && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            if (autoDownloadOn && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isFile() && !item.trackType.isStream()) {
                                    activity.audioCacheService.preload(item.dataSource);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !itemIsCurrent)) {
                                // A PLAYING or STREAMING mark on an item that is not the current
                                // one of this list is set back to STOPPED.
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused. A stopped service leaves its record as it is.
                        if (sameList && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changesMade = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only the cached and downloaded checks run. The continue
                // statements skip records that need no change, so changesMade is set only when a
                // record changed.
                int size = activity.playlist.getCount();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.dataSource;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (wifiOnlyMode && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiOnlyMode && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            return changesMade;

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task leaves the views untouched.
            if (isCancelled()) {
                return;
            }
            boolean changesMade = result;
            if (changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the controls and restores saved state, then picks how the playlist arrives. An
     * expandable list is loaded or expanded through the manager. Any other list is built directly
     * from resources. If the manager is already busy, the result is awaited through the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113649_activity_title);

        // The radio controls layout is inflated into the stub. setInflatedId(-1) lets the inflated
        // root keep the id given in its own layout.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.radio_controls);
            stubControls.setInflatedId(-1);
            View controlsView = stubControls.inflate();
            if (controlsView == null) {
                stubControls.setVisibility(View.GONE);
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

        // The list is assumed to exist. Later code such as playTrackAt and the receivers uses
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1.
        if (stationId == -1) {
            stationId = AppUtils.getAppColor(this);
        }

        boolean isRecreating;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BOOL);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_STRING);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_ITEM);
            // A lookup that was pending when the screen was destroyed counts as recreating, which
            // makes the playlist load with no age allowance below.
            isRecreating = (pendingTrackItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STR);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STR);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STR);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STR);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STR);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_INT, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_STRING);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_BOOL);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BOOL);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BOOL);
        } else {
            isRecreating = false;
        }

        Intent intent = getIntent();

        boolean fromNotificationPlayback = false;
        if (intent != null) {
            // The intent's auto-play index is honored only on a fresh start. After recreation it
            // is ignored.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",
                    TRACK_INDEX_NOT_SET) : TRACK_INDEX_NOT_SET;
            fromNotificationPlayback = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without the fromNotification extra gives true, while a launch
        // from a notification or any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null && fromNotificationPlayback == false);
        // While the manager is busy, no new load is started, so that a second load or expansion
        // does not overlap it.
        boolean isPlaylisLoadingOrExpanding = Radio113649_PlaylistManager
                .isLoadingOrExpanding(this);
        if (isPlaylisLoadingOrExpanding == false) {
            playlistExpandable = (Playlist.isExpandable(this,
                    R.array.Radio113649_track_types, R.array.Radio113649_track_files));
            // Expandable lists offer the refresh action. A saved list is loaded with a 24-hour
            // allowance, or 0 when track info is showing or a lookup was pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = 86400000L;
                if (showingTrackInfo || isRecreating) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // The list is built straight from the four resource arrays and shown at once, with
                // no manager round trip. Neither a playlist nor a service exists yet, so
                // getCurrentShuffleMode returns SEQUENTIAL here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder((this));
                builder.folder = "Radio113649/" + "radio_playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this,
                        R.array.Radio113649_track_files,
                        R.array.Radio113649_track_titles, R.array.Radio113649_track_descriptions,
                        R.array.Radio113649_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed now. After recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this,
                        R.array.Radio113649_track_types,
                        R.array.Radio113649_track_files));
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner only for an expansion in progress, not for a plain load.
            if (Radio113649_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        // Stores the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme's content color until the toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * These are managed dialogs. The track info dialog is built around trackInfoView and filled in
     * onPrepareDialog each time it is shown. The progress dialog is indeterminate, and cancelling
     * it drops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);

                builder = new AlertDialog.Builder(this);
                alert = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as showing.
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
                dialog = alert;
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling ends the task and clears the item, so any late result fails
                        // the identity check in the callbacks. removeDialog discards the dialog,
                        // so the next request builds a fresh one. Without a running task, nothing
                        // is done.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * When sharing is on, the share item is always shown in the toolbar with a share icon. The
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean keepDefaultMenuItems = false;
        if (!shareEnabled) {
            menu.removeItem(R.id.share);

        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int iconId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconId);
                }
            }
        }
        // The refresh item is remembered so showRefreshMenu can put the spinner in it, and a
        // spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, keepDefaultMenuItems);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels a running lookup and drops the service reference. Unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked as not handled go on to the superclass, which also receives every unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            // Saves the scroll position, then expands the list again from resources.
            case R.id.refresh:
                saveListPosition();
                createPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                break;

            // The text comes from the service's now-playing title while media is loaded, and from
            // the list's current item otherwise. When neither gives text, the app name is used.
            // Example: a stream titled "Jazz" shares listening_to("Jazz") followed by " " and the
            // stream address.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.isPlayingMedia()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem ai = audioService.getCurrentMedia();
                    // A stream's address is appended even when the title was the no-track string,
                    // in which case the address alone is shared.
                    if (ai != null && ai.isStream()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += ai.dataSource;
                    }
                } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    statusText = buildListeningText(currentTrack);
                }
                // Only an empty result falls back to the app name.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(share);
                break;

            // The mode is set, but the item is still passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;

            // Without a list the mode is not set, and the item goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Only shows the no-current-track message.
            case R.id.goto_current_track:
                final int toastDuration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.no_current_track, toastDuration).show();
                break;

            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list if it is expandable and the manager is idle, cancels the cache sync, unbinds,
     * unregisters the receivers, stops polling, forgets cached views and stops the spinner.
     * Unbinding clears bindRequested too, so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio113649_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed binding is released. A bind still pending keeps bindRequested set.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * A null view is ignored, and clicks on unknown ids do nothing.
     */
    @Override
    public void onClick(View viewClicked) {
        if (viewClicked == null) {
            return;
        }
        int id = viewClicked.getId();
        String eventName;
        String screenName;
        switch (id) {
            // Play hands the service this list and plays the list's current index with player type
            // 3. With no list, index 0 is used. A list index of -1 is passed on unchanged.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentTrackIndex();
                    }
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();

                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service holds this list, the service moves to the previous track. Otherwise
            // only the list's own index moves and the rows are redrawn; nothing starts playing.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final int toastDuration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist, toastDuration).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final int toastDuration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist, toastDuration).show();
                    }
                }
                break;

            // SEQUENTIAL becomes SHUFFLE. Any other value, null included, becomes SEQUENTIAL. Each
            // change shows a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A
            // missing list or mode counts as OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id to select the action and the row position as its item id, which
     * onContextItemSelected reads back. The groups are 6 for info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. An invalid position, or no list, adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            int groupId = 6;
            int itemId = position;
            int order = 0;
            int titleResId = R.string.audio_context_menu_track_info;
            menu.add(groupId, itemId, order, titleResId);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone with cellular service.
        if (ringtoneEnabled && hasCellularService()) {
            int groupId = 1;
            int itemId = position;
            int order = 0;
            int titleResId = R.string.audio_context_menu_ringtone;
            menu.add(groupId, itemId, order, titleResId);
        }
        if (notificationEnabled) {
            int groupId = 2;
            int itemId = position;
            int order = 0;
            int titleResId = R.string.audio_context_menu_notification_sound;
            menu.add(groupId, itemId, order, titleResId);
        }
        if (alarmEnabled) {
            int groupId = 3;
            int itemId = position;
            int order = 0;
            int titleResId = R.string.audio_context_menu_alarm_sound;
            menu.add(groupId, itemId, order, titleResId);
        }
        if (shareTrackEnabled) {
            int groupId = 4;
            int itemId = position;
            int order = 0;
            int titleResId = R.string.audio_context_menu_share;
            menu.add(groupId, itemId, order, titleResId);
        }
    }

    /**
     * The item id is the row position, and -1 goes to the superclass. The group id selects the
     * action, and unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        String eventName, screenName;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                // Sound groups act only while their switch is on. If the app may write system
                // settings, the storage check follows at once. Otherwise the write settings dialog
                // comes first, and onActivityResult continues with the same code and track.
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    } else {
                        handleWriteSettingsPermission(
                                REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        handleWriteSettingsPermission(
                                REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                    } else {
                        handleWriteSettingsPermission(
                                REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                    }
                }
                break;

            // Shares the text built for the chosen row, not for the track currently playing.
            case 4:
                if (shareTrackEnabled) {
                    Intent share = null;
                    String statusText = "";
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null) {
                            statusText = buildListeningText(currentTrack);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            final int toastDuration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    toastDuration).show();
                        }
                    } else {
                        final int toastDuration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist, toastDuration).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Stores the item and shows the progress dialog. onPrepareDialog then starts the
            // lookup for that item.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Applies only to file tracks that are not streams. It builds a play intent for the
            // row, wraps it in a PendingIntent and passes it to the cache service's download call.
            // When the cache service is not bound, it sends it with a DOWNLOAD action instead.
            case 11:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null && pi.isFile() && !pi.trackType.isStream()) {
                        int downloadId = RequestCodes.next();
                        String title = pi.title;
                        Intent intent = new Intent(
                                "com.GarvaZa.audio.action.PLAY",
                                null,
                                Radio113649.this, AudioService.class);
                        intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.GarvaZa.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113649_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio113649_PlaylistManager
                                .createLoadIntent(Radio113649.this,
                                        "Radio113649_playlist.json");
                        // The play intent carries a second PendingIntent that loads this screen's
                        // playlist file through the manager. Both request codes come from
                        // RequestCodes.next.
                        PendingIntent uiIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", uiIntent);

                        int requestCode = downloadId;
                        int flags = 0;
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, flags);
                        if (pendingIntent != null) {
                            boolean autoPlay = true;
                            if (audioCacheService != null) {
                                audioCacheService.download(pi.dataSource, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI",
                                        pi.dataSource);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", autoPlay);
                                downloadIntent.putExtra(
                                        "com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            eventName = getEventName();
                            screenName = getActivityTitleForAnalytics();
                        } else {
                            final int toastDuration = Toast.LENGTH_LONG;
                            Toast.makeText(Radio113649.this,
                                    R.string.error_unable_to_start_audio_service, toastDuration)
                                    .show();
                        }
                    }
                }
                break;

            // Preloads the file through the bound cache service. Otherwise it sends a DOWNLOAD
            // action with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null && pi.isFile() && !pi.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.preload(pi.dataSource);

                        } else {
                            Intent intent = new Intent(
                                    "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", pi.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null) {
                        audioCacheService.cancelDownload(pi.dataSource);
                    }
                }
                break;

            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrackAt(index);
                eventName = getEventName();
                screenName = getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }
                break;

            // For the current track of the playing list, the player is reset and the item's cache
            // size is set to 0. Any other row has only its size reset, which needs the cache
            // service. The rows are redrawn after either change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCacheIndexChanged = false;
                    if (playlist.isEqual(audioService.getPlaylist())
                            && playlist.isCurrentTrack(index)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(index), 0);
                        }
                        isCacheIndexChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(index), 0);
                        isCacheIndexChanged = true;
                    }
                    if (isCacheIndexChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service, or with a DELETE
            // action when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null) {
                        String trackUrl = pi.dataSource;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackUrl);

                        } else {
                            Intent intent = new Intent(
                                    "com.GarvaZa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", trackUrl);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Returning from the write settings screen with permission now granted and a request pending
     * continues with the storage check. If permission is still missing, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A denied or empty result sets nothing. Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // setAsSound reads the pending track before the reset at the end of this
                    // method.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, so a later callback cannot reuse an old track.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status starts a new expansion, a SAVED status
     * reloads the file with the 24-hour allowance, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio113649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                createPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle values restored by onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML_STRING, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BOOL, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_INT, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STR, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STR, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STR, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STR, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STR, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_BOOL, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_BOOL, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BOOL, playlistExpandable);
        outState.putString(STATUS_TEXT_STRING, statusText);
    }

    /**
     * Binds with a START action unless already bound or a bind is pending. It registers each
     * receiver only when none is registered, then refreshes the UI, which does nothing until the
     * service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The connection result arrives later in
        // onServiceConnected.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent startIntent = new Intent("com.GarvaZa.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Only local broadcasts within this app reach these receivers, through the
        // LocalBroadcastManager.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction("com.GarvaZa.Radio113649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a restart with the service still connected this shows the current state at once. On a
        // first start it returns early, because audioService is still null.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so it is ready for
     * restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;

    }

    /**
     * Fills the track info dialog each time it is shown. Each of artist, album, year, stream
     * details and description has a heading, a line and a text view, which are shown together when
     * the value is non-empty and hidden together when it is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the no-title string.
                        String trackTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        }
                        titleTextView.setText(trackTitle);
                    }

                    View headingTextView = null;
                    View lineTextView = null;
                    TextView infoTextView = null;
                    String artist = trackInfoArtist;

                    headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    lineTextView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // setTrackInfo always sets artist, album and year to "", so these sections are
                    // hidden for every track it describes.
                    if (artist != null && artist.length() > 0) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(artist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    String album = trackInfoAlbum;

                    headingTextView = trackInfoView.findViewById(R.id.album_heading);
                    lineTextView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (album != null && album.length() > 0) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(album);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    String year = trackInfoYear;

                    headingTextView = trackInfoView.findViewById(R.id.year_heading);
                    lineTextView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (year != null && year.length() > 0) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(year);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    String shoutcast = trackInfoShoutcast;

                    headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(shoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                    String description = trackInfoDescription;

                    headingTextView = trackInfoView.findViewById(R.id.description_heading);
                    lineTextView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (description != null && description.length() > 0) {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(description);
                            infoTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown, and only
                            // after the text views are filled.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to run after the new text has been laid out, so the saved
                                // offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                        if (lineTextView != null) {
                            lineTextView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for the pending item. Streams go through StreamInfoTask2, assets
            // through AssetInfoTask, and other sources through StreamInfoTask.
            case GETTING_TRACK_INFO_DIALOG_ID:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A stream whose address differs from lastBadHtml is fetched. An address equal
                    // to it gets empty info at once, without a request.
                    if (item.trackType.isStream()) {
                        final String html = item.dataSource;
                        final boolean isNewHtml = hasNewHtml(html);
                        if (isNewHtml) {
                            pendingTrackItem = item;
                            StreamInfoTask2.DownloadListener listener =
                                    new StreamInfoTask2.DownloadListener() {
                                        @Override
                                        public void onDownloaded(TrackInfo2 trackInfo) {
                                            // Results for an item that is no longer pending,
                                            // because it was cancelled or replaced, are dropped by
                                            // this identity check.
                                            if (pendingTrackItem == item) {
                                                showTrackInfo(item, trackInfo);
                                            }
                                        }

                                        @Override
                                        public void onError(String html, int errorCode) {
                                            // A failed lookup has already handed onDownloaded the
                                            // empty info.
                                        }
                                    };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            pendingInfoTask = streamTask;
                            streamTask.execute(new String[]{item.dataSource});
                        } else {
                            TrackInfo2 trackInfo = TrackInfo2.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    } else {
                        // Assets are opened from the list's folder. Every other non-stream source
                        // is fetched by StreamInfoTask.
                        pendingTrackItem = item;
                        StreamInfoTask.Action listener =
                                new StreamInfoTask.Action() {
                                    @Override
                                    public void onSuccess(TrackInfo2 trackInfo) {
                                        if (pendingTrackItem == item) {
                                            showTrackInfo(item, trackInfo);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        // An error reports null info, which setTrackInfo turns
                                        // into the item's title with empty details.
                                        onSuccess(null);
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingInfoTask = assetTask;
                            String assetPath;
                            try {
                                assetPath = item.dataSource;
                                // The asset path is prefixed with the list's folder, or with the
                                // same fixed folder the builders use when there is no list.
                                // Example: folder "F" and source "a.mp3" give "F/a.mp3". An empty
                                // folder leaves the source unchanged.
                                String basePath = playlist != null ? playlist.folder : "Radio113649/" + "radio_playlist_27";
                                if (basePath != null && !("".equals(basePath))) {
                                    assetPath = basePath + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingInfoTask = streamTask;
                            streamTask.execute(new String[]{item.dataSource});
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog removes itself right after it
                    // is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The lookup is over: no task to cancel and no item waiting for one, so a recreated screen
     * starts no new lookup.
     */
    void disallowOrientationChanges() {
        pendingInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly shown track info starts at its top. */
    void setFavoriteMenuItemVisibility() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing, with the fields as now set. */
    void labelNowPlaying() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Clears the pending lookup at once. It then posts to the main thread to replace the progress
     * dialog with the track info dialog, with fresh fields and the scroll at the top, so the
     * dialog work runs on the main thread whichever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        // Without the handler, the lookup is cleared but no dialog changes.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. Artist, album and year are
     * always set to "", and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String details;
        // Real info is anything that is neither null nor the very instance returned by
        // TrackInfo2.empty(), since the comparison is by identity.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title gives the item title, the line separator twice, then the song
            // title. An empty song title gives the item title alone.
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                    ? (item.title + separator + separator + trackInfo.getSongTitle()) : item.title;
            // A streamStatus other than 0 reads as online, and 0 as offline. Four more lines
            // follow: current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            String status = getString(trackInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            details = status + separator +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            // Without real info, the dialog shows the item title only, and the stream details
            // section stays hidden.
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

}
