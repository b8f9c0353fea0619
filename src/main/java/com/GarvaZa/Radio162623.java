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
 * Acts as the click listener for the control buttons and is passed three times to the
 * PlaylistAdapter constructor in refreshTrackList, so row clicks arrive in onItemClick and row
 * menus are built in onCreateItemContextMenu.
 */
public class Radio162623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; these broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null check in onStart
     * keeps a receiver from being registered twice, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * StatusText and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Starts at -1 and is filled from AppUtils.getAppColor in onCreate only while still -1; both
     * share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Toolbar background color reported by onToolbarSwatchReady and painted onto the
     * music_controls bar; a reported -1 leaves it unchanged.
     */
    int swatchColor;
    /**
     * Both colors are replaced in applyThemeColor, which onCreate calls, before the buttons and
     * the title and time views are tinted with textColor.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so each use is
     * guarded by a null check or by isPlaylistActive, which includes one.
     */
    private AudioService audioService;

    /**
     * serviceBound is true while connected; bindRequested blocks a second bindService between the
     * request and the connection callback. onStop clears both after unbinding, while a lost
     * connection clears only serviceBound, so onStart does not bind again while a request is still
     * outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Filled only by cacheConnection; the download, preload and delete menu actions fall back to
     * starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private AdHelper cacheHelper;

    /**
     * Cancelled and dropped in onStop; its loops check isCancelled between items, so a cancelled
     * pass stops early.
     */
    private CacheSyncTask cacheSyncTask;

    /** The View showing the track info. */
    View trackInfoView;

    /**
     * Vertical scroll of the track info dialog; read back from the dialog's scroll view in
     * onSaveInstanceState, restored in onCreate, and applied by a posted scrollTo when the dialog
     * is prepared.
     */
    int trackInfoScrollY;

    /** Title of the track we are getting info for. */
    String trackInfoTitle;

    /** Album title of the current track. */
    String trackInfoAlbum;

    /** Artist of the current track. */
    String trackInfoArtist;

    /** Year of the current track. */
    String trackInfoYear;

    /** Details about the current shoutcast stream. */
    String trackInfoShoutcast;

    /** Description of the current track. */
    String trackInfoDescription;

    /** Item for which we are getting info. */
    AudioItem pendingTrackItem;

    /** Task for loading the info for the current track. */
    TrackInfoTask trackInfoTask;

    /** Last address that had an error. */
    volatile String lastBadHtml;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    /** True if the playlist has items that need expanding. */
    private boolean playlistExpandable;

    /** True if the first track should play once the playlist is ready. */
    private boolean autoPlayOnLoad;

    /** True if we are retaining our state for a configuration change. */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate; several handlers call getAdapter on it without a null check, so it
     * must be set before any receiver, click or service callback can arrive.
     */
    protected RecyclerView recyclerView;

    /**
     * Also read by saveScrollPosition to find the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reused toast for short messages. */
    private Toast toast = null;
    /**
     * refreshInProgress records that a refresh spinner is wanted while the menu item does not
     * exist yet, needRefresh decides whether onCreateOptionsMenu keeps the refresh item, and
     * refreshItem is that item once the menu is built.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * View references filled lazily with findViewById; onStop nulls trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * These flags gate both the entries added to a row's context menu and, checked again, the
     * handling of a selected entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the row menu's share entry, shareOptionAllowed the share item on the
     * toolbar.
     */
    private boolean shareAllowed = true;
    private boolean shareOptionAllowed = true;

    /**
     * Flipped on every blink tick; starting false makes the first tick hide the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created in the constructor, so it posts to the Looper of the thread that builds the
     * activity; showTrackInfo and onPrepareDialog use it to change dialogs after the calling code
     * has returned.
     */
    private final Handler handler;
    /**
     * The instance this screen lists. It can be replaced by the manager's newly loaded or expanded
     * instance or by the service's matching instance, so identity and match checks compare against
     * this field.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. refreshTrackList or onServiceConnected spends it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingTrackIndex and pendingPermissionType carry one ringtone request across the permission
     * dialogs and the settings screen; -1 means none, and every end of the flow resets both
     * together.
     */
    private int pendingTrackIndex = -1;

    // Constants.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * With the id above, these are the managed dialog ids handled by onCreateDialog and
     * onPrepareDialog; REQUEST_WRITE_SETTINGS is the request code for the system write-settings
     * screen, checked in onActivityResult.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // App constants.
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in this activity's own preferences, written by saveScrollPosition; GETTING_TRACK_INFO
     * keys the pending track item in the instance state Bundle.
     */
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String LAST_TRACK = "currentTrack";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Each value is both the menu action's permission type and the request code given to
     * requestPermissions, so onRequestPermissionsResult can map a result back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    private int pendingPermissionType = -1;

    /**
     * One static checker shared by all instances, created in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentActivityChecker();
    }

    public Radio162623() {
        handler = new Handler();
    }

    /**
     * Reacts to the player service's local broadcasts. Every action is dropped unless
     * isPlaylistActive, so a service playing another playlist does not change this screen's title,
     * time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this is for our playlist.
            if (!isPlaylistActive()) {
                return;
            }

            // A state change updates the buttons and time readout for that state, then redraws
            // every row through the adapter.
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of an AudioService.PlayerState constant;
                // valueOf throws for any other string, including null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing resyncs from the service, which also schedules the one-second
                        // progress updater while audio runs.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:
                        // Player is preparing.
                        if (audioService != null) {
                            // A preparing track takes its title from the service and resets the
                            // seek bar and time to zero, since no position exists yet.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Player was paused.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a stop arriving after a restart looks the view
                        // up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Player was stopped or has finished.
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the status unless it is the "no track" text.
                        if (statusText != null) {
                            // Example: a status of "Song A" is blanked to "", while the no_track
                            // text is left on screen.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    default:
                        break;
                }

                // Update the item title.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // Player has changed its playback position.
                if (seekBar != null) {
                    // The position extra drives both the seek bar and the text; TimeFormatter
                    // turns it into the shown time, and 0 is used when the extra is absent.
                    // Without a seek bar only the text changes.
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
                else {
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }
            else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Player has changed the now playing text.
                String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, when the
                // service is stopped and the title is not already no_track, the text is blanked to
                // match the Stopped branch, so a late text update does not bring a title back
                // after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
                // Player has changed the track.
            }
            else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // Player reported an error.
                String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (text != null) {
                    setTrackTitle(text);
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
     * Reconciles each playlist item's record in the bound AudioCacheService with the files on disk
     * and with the player's state, on a background thread; it returns true when any record
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio162623 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing happens without both a playlist and a bound cache service; changed then
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file is kept only while autoCache holds, so with autoCache false every
                // record marked cached is reset; queueItems gates preloading of QUEUED items.
                boolean autoCache = NetworkUtils.isNetworkAvailable();
                boolean queueItems = NetworkUtils.isDownloadEnabled();

                // Use the current playing item in case metadata changed it from what was loaded.
                AudioItem playItem;
                if (activity.audioService != null) {
                    // isPlaying here means the service's playlist matches this one, not that audio
                    // is running. When it does not match, playItem is the empty item, so no row
                    // counts as current.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    playItem = isPlaying ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int size = activity.playlist.getCount();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            boolean isCurrent = item.isSameItem(playItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                // The file is already loaded or is loading.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // User wants it cached.
                                    boolean reset = !(autoCache && isCachedFile(cacheItem.fileName));
                                    // Example: a record marked cached whose file was deleted makes
                                    // isCachedFile false, so reset is true, the cached flag is
                                    // cleared and changed becomes true.
                                    if (reset) {
                                        // File does not exist.
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Not requested to be cached.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED record not marked cached is either adopted
                                        // as cached, when the file exists and autoCache holds, or
                                        // put back to NONE; both outcomes count as a change.
                                        boolean keep = autoCache && isCachedFile(cacheItem.fileName);
                                        if (keep) {
                                            // Keep it downloaded.
                                            activity.audioCacheService.setItemCached(uri, true);
                                        }
                                        else {
                                            // File does not exist. reset.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only non-stream file items in QUEUED state are preloaded, and
                                // only when downloads are enabled.
                                if (queueItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.audioCacheService.preload(item.dataSource);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Player was stopped or the item is no longer current.
                                    if (!isPlaying || !isCurrent) {
                                        // A PLAYING or STREAMING record is marked STOPPED when the
                                        // service no longer holds this playlist or the item is no
                                        // longer its current media.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the current item of a matching service playlist the record
                            // follows the player: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and a stopped player leaves it as it was. This step runs
                            // even when the cache service had no record for the uri.
                            if (isPlaying && isCurrent) {
                                // Service may have restored last playtime and loaded current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service. If we have a playlist, any files are not playing.
                    int size = activity.playlist.getCount();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            if (activity.audioCacheService.hasItem(uri)) {
                                // The file is already loaded or is loading.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // User wants it cached.
                                    boolean reset = !(autoCache && isCachedFile(cacheItem.fileName));
                                    if (reset) {
                                        // File does not exist.
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Not requested to be cached.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = autoCache && isCachedFile(cacheItem.fileName);
                                        if (keep) {
                                            // Keep it downloaded.
                                            activity.audioCacheService.setItemCached(uri, true);
                                        }
                                        else {
                                            // File does not exist. reset.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for the untyped AsyncTask; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            if (!isCancelled()) {
                if (result) {
                    // All rows are redrawn only when something changed and the list still exists.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * True only when the cache service is bound, the name is non-empty and the path the
         * service builds for it exists on disk; for example a record named "a.mp3" is checked at
         * getFilePath("a.mp3").
         */
        private boolean isCachedFile(String filename) {
            return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists();
        }
    }

    /**
     * Receives the playlist manager's results and installs the new Playlist instance it publishes
     * through Radio162623_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reset the array adapter.
                boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from the old instance before the swap and copied onto the new
                // one, so shuffle and repeat choices survive a reload; the repeat OFF that
                // expandPlaylist builds with is overridden by this copy.
                Playlist.RepeatMode repeatMode = getPlaylistRepeat();
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio162623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Copy saved settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Tell the audio service we have a new playlist instance so we don't use a stale one.
                    syncServicePlaylist(playlist);
                    // refreshTrackList rebuilds the list and runs any pending auto-play; the
                    // loaded list is then saved back through the manager.
                    refreshTrackList();
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Title, time and buttons are refreshed now that this playlist may have become
                    // the service's active one.
                    syncPlayerState();

                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            }
            else if ("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Somehow the playlist wasn't loaded.
                expandPlaylist();
            }
            else if ("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reset the array adapter.
                boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeat();
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio162623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Copy saved settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Tell the audio service we have a new playlist instance so we don't use a stale one.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            }
            else if (!"com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GarvaZa.Radio162623.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, because a PLAYLIST_SAVED action fails the
                // first test; an ERROR_EXPANDING status ends the spinner, other statuses are
                // ignored, and valueOf throws for an unknown status name.
                String error = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
     * Runs the storage-permission step of the ringtone flow once write-settings access is settled.
     * The type and index are stored first because the dialog, permission-result and settings
     * callbacks read them from fields. With permission already granted the track is set at once;
     * otherwise the system request uses the type as its request code, after an explanation dialog
     * when the platform says one should be shown.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Only OK requests the permission; Cancel, any other button and
                                // dismissing the dialog all drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio162623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            // Example: REQUEST_NOTIFICATION_PERMISSION with index 4 sets track 4 as
            // TYPE_NOTIFICATION; an unknown type sets nothing but still clears the pending fields.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code equals the permission type stored earlier, and the saved track index is
     * used. An empty grantResults, as when the request is interrupted, counts as a denial. The
     * pending fields are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the system write-settings screen: if access is now granted and a request is
     * pending, the flow continues with the storage step; otherwise the pending request is dropped.
     * Every result, including this one, still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A Playlist with
     * the folder, the current shuffle mode, repeat OFF and this class's name as id is registered
     * as the manager's current list before the service starts, and the arrays travel as resource
     * ids; the last extra asks for a save after expanding.
     */
    private void expandPlaylist() {
        // Load the feeds in a background service.
        Intent intent = new Intent("com.GarvaZa.Radio162623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162623_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio162623/radio_playlist_8";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist savedList = expander.build();
        Radio162623_PlaylistManager.setCurrentPlaylist(savedList);

        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162623_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162623_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162623_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162623_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162623_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner, or its deferred flag when no menu exists yet, marks the running expansion
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshing();
    }

    /**
     * Asks the manager to load the saved playlist file, passing checkAge as the maximum age in
     * milliseconds; the receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     * onCreate and onRestart pass 86400000, one day, and onCreate passes 0 when a track info
     * dialog is showing or pending.
     */
    private void loadPlaylist(long checkAge) {
        // Load the saved playlist in a background service.
        Intent intent = new Intent("com.GarvaZa.Radio162623.PlaylistManager.action.LOAD", null, this, Radio162623_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162623_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", checkAge);
        startService(intent);
    }

    /**
     * The list itself is not in the intent; it is published through setCurrentPlaylist just before
     * the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio162623.PlaylistManager.action.SAVE", null, this, Radio162623_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio162623_playlist.json");
        Radio162623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps the item the fetch was started for, so the result is shown against it even if
     * pendingTrackItem changes. A failed fetch shows it with TrackInfo2.empty().
     */
    class TrackInfoCallback implements StreamInfoTask2.Action, StreamInfoTask.Action {
        AudioItem item;

        public TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onSuccess(final TrackInfo2 arg) {
            showTrackInfo(item, arg);
        }

        @Override
        public void onError() {
            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item, so the dialog is removed
     * once the prepare call has returned.
     */
    public class NoItemRunnable implements Runnable {
        Radio162623 activity;

        public NoItemRunnable(Radio162623 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset file cannot be opened; it removes the progress dialog and shows a long
     * error toast.
     */
    public class ItemErrorRunnable implements Runnable {
        Radio162623 activity;
        AudioItem item;

        public ItemErrorRunnable(Radio162623 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the refresh progress on the refresh item. */
    private void showRefreshing() {
        // With no menu built yet only the flag is set; onCreateOptionsMenu later sees it and puts
        // the spinner on the refresh item.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner if the item exists and always drops the deferred flag, so a finished
     * refresh does not show its spinner later.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Builds share text for one item. A titled item gets any of artist, album and year in
     * parentheses, comma-separated, and a stream appends its data source. Example: title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". An untitled item falls back to
     * its data source and a null item to "", and the result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Append optional attributes.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isStream()) {
                    // Append url for playable items.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.dataSource;
                }
                text = title;
            }
            else {
                if (item.dataSource != null && item.dataSource.length() > 0) {
                    text = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing; null or empty
     * text shows nothing.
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

    /**
     * Brings title, time and buttons in line with the service, but only while bound and
     * isPlaylistActive. A position of -1 shows 0:00. While audio plays, the progress updater is
     * removed from the time view and posted again one second out, so repeated syncs do not stack
     * extra pending updates there.
     */
    private void syncPlayerState() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.isPlayingMedia()) {
                    if (trackTitleView == null) {
                        // Either the track is still preparing or the Activity is freshly created
                        // but the service still had the Player alive.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Show progress every 1 sec.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The text is stored in statusText even when no title view exists, so it is saved with the
     * instance state and can be restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily; without it the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null address new. onPrepareDialog fetches stream info only for a new address and
     * otherwise shows empty info.
     */
    private boolean isNewLastBadHtml(String html) {
        boolean result;

        // We use this to keep track of a single unwanted page
        result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases need no runtime grant for
     * this, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this app's
     * package with REQUEST_WRITE_SETTINGS, whose result lands in onActivityResult. The pending
     * type and index are stored first so that callback can resume the flow, and every other
     * outcome clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GarvaZa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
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
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a stream and, for TYPE_RINGTONE only, that the device is a phone; each failure shows its
     * own long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setTrackAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.trackType.isStream()) {
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Set using ringtone mechanism.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            // Devices without a phone can't take a ringtone.
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Live streams can't be used as sounds.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
            // Storage error. Notify user.
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound kind for messages; only the three RingtoneManager types are accepted, and
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Handle item click.
        if (position < 0) {
            return;
        }

        // Tell the PlayerService to play another track.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 3 with sharing allowed adds
     * group 4 with id 3. Track info is offered only for a non-null item, the ringtone entry only
     * on phones, and an invalid position gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * getItemId is the row position stored when the menu was built; NO_POSITION and unknown groups
     * go to super, and every handled group returns true whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The progress dialog is shown for the chosen item; onPrepareDialog reads
            // pendingTrackItem and starts the fetch.
            case 6:
                // Show the track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // For each sound kind write-settings access comes first; only when it is granted does
            // the storage permission step run, and each step resumes the next through the pending
            // fields.
            case 1:
                // Handle this item as ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case 2:
                // Handle this item as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case 3:
                // Handle this item as alarm.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                    }
                }
                break;

            // Sharing sends plain text built from the item; a missing item or playlist shows an
            // error toast instead of sending.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a non-stream file and replays it afterwards: replayIntent is a PLAY
            // command for AudioService with the row index, playlist id and title, wrapped in a
            // PendingIntent for the cache service, together with a second PendingIntent that
            // reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the system
                        // does not merge it with an earlier one whose intent is equal.
                        final int requestCode = RequestCodes.next();
                        // Local copy of the field, read for the playlist id.
                        Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent replayIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        replayIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
                        replayIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            replayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
                        }
                        replayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio162623_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            replayIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }

                        // Make the playlist reload after downloading.
                        Intent loadIntent = Radio162623_PlaylistManager.createLoadIntent(this, "Radio162623_playlist.json");
                        replayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent shows the unable-to-start error instead of
                        // downloading.
                        PendingIntent resultReceiver = PendingIntent.getService(this, requestCode, replayIntent, 0);
                        if (resultReceiver != null) {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.dataSource, false, true, resultReceiver);
                            }
                            else {
                                Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", resultReceiver);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same file checks as above, but the item is only preloaded, with AUTOPLAY false on
            // the intent fallback.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.preload(audioItem.dataSource);
                        }
                        else {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.dataSource);
                    }
                }
                break;

            // Both groups start the row the same way a plain row click does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the position is
            // valid; the command goes through startService with the service's own action.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean done = playlist.matches(audioService.getPlaylist());
                    done = done && playlist.isValidIndex(position);
                    if (done) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean done = playlist.matches(audioService.getPlaylist());
                    done = done && playlist.isValidIndex(position);
                    if (done) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the item's cached size to 0. When this playlist is active the player is reset
            // too; otherwise only the cache record changes, and only with a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position);
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.dataSource);
                        }
                        else {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a TelephonyManager the device is treated as a phone; otherwise PHONE_TYPE_NONE means
     * it is not one.
     */
    private boolean isPhone() {
        boolean result;

        // Report true if we can't get info.
        result = true;

        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /** The fetch is over: no task to cancel and no item waiting for one. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly shown track info starts at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The task and pending item are cleared at once on the calling thread, and the dialog swap is
     * posted to the handler so it runs after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set the strings used to create the text at runtime.
                    if (result != null && result != TrackInfo2.empty()) {
                        // TrackInfo2.empty() is compared by identity. That instance, like null,
                        // means no stream data, and only the item's own title and description are
                        // shown. Example: item title "Radio" and stream title "Live set" give
                        // "Radio", a blank line, then "Live set".
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // The stream block has five lines: online or offline by streamStatus being
                        // nonzero, current and unique listeners, peak, maximum and bitrate.
                        String sc = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = sc;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so those sections stay hidden;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the info.
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewLastBadHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * Selects the index, then, when the adapter holds an item there and the service is bound,
     * gives the service this playlist and sends a PLAY command with the index. trackTitleView is
     * dropped so the next sync fetches the title again. If the connection is not up yet, the same
     * intent binds the service and onServiceConnected finishes the sync.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * Pause shows only when playing is true and this playlist is active; in every other case play
     * shows. Example: the service playing another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playNotPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playNotPause) {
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
            if (playNotPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void syncServicePlaylist(Playlist playlist) {
        // Sync with the service if it changed.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                // Identity is tested against the field, which both receivers have already set to the
                // new instance. If the service holds some other instance that still matches, the
                // current track is carried over to the new one. If it does not match at all, the
                // method returns without handing the new instance to the service.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it points at the service's current
                    // media. Otherwise that media is looked up in the new list, first as an item
                    // and then by data source; example: the service playing "b.mp3", found at
                    // index 2, selects index 2, while no match leaves the selection as it was.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia())) {
                        // Keep the audio service's current track selected.
                        AudioItem item = audioService.getCurrentMedia();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Try finding by filename.
                                index = playlist.indexOfDataSource(item.dataSource);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentTrackIndex(index);
                    }
                }

                // Keep the state.
                playlist.playerState = audioService.getPlayerState();
            }
            // The new instance is handed over when the service had no playlist or a matching one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Falls back in order: this playlist's mode, then the service's playback mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getPlaybackMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * OFF when there is no playlist or its repeat mode is null.
     */
    private Playlist.RepeatMode getPlaylistRepeat() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index in this activity's preferences; commit writes
     * synchronously. Nothing is written without a layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItem);

                    // Save playing state.
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(LAST_TRACK, playlist.getCurrentTrackIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore the list index.
            int firstVisibleIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file used for the scroll position,
     * holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll and spends any auto-play request. Nothing
     * happens before the RecyclerView exists.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162623));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore position.
        restoreScrollPosition();

        // Start playback.
        if (playlist != null && audioService != null) {
            // An explicit track from the intent wins over autoPlayOnLoad. Example: AutoPlayTrack 2
            // with the service stopped plays track 2, and autoPlayTrack goes back to -1 whether or
            // not it played.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Starts only if the service is stopped, preparing or paused on a different
                // playlist, so a track already playing is not restarted.
                if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || audioService.getPlayerState() == AudioService.PlayerState.Preparing || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play request the method returns here, leaving autoPlayOnLoad
                // false.
                if (!autoPlayOnLoad) {
                    return;
                }
                // Start playback of the first track unless it is already playing.
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || audioService.getPlayerState() == AudioService.PlayerState.Preparing || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            // Spent after either attempt, so a later reload does not start playback again.
            autoPlayOnLoad = false;
        }
    }

    /**
     * Active means the bound service's playlist matches this one by Playlist.matches; many
     * handlers act only when this holds.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The mode is set on both this playlist and the service's instance, since they can be
     * different objects, then stored as PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and this playlist directly; the name is
     * stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio162623_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls bar alone; otherwise it takes that color. The text
     * color always goes to applyThemeColor, where -1 means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
        if (bkgndColor != -1) {
            swatchColor = bkgndColor;
            LinearLayout contentBar = (LinearLayout)findViewById(R.id.music_controls);
            if (contentBar != null) {
                contentBar.setBackgroundColor(swatchColor);
            }
        }

        // Set the play button drawable color.
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the views and restores saved state before choosing how to get the playlist, since the
     * load path reads the restored dialog flags and refreshTrackList needs the RecyclerView.
     * Receivers and the service binding come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio162623_activity_title);

        // Inflate the radio controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; NO_ID keeps the inflated root's
            // own id instead of replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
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

        // Created before the playlist code below, because refreshTrackList returns early without
        // it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppColor(this);
        }

        boolean trackInfoPending;
        // A saved pending item means a track info fetch was interrupted, so it counts as pending
        // for the playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity after
            // rotation does not replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from the notification plays the first track, once
        // playlist and service are both ready.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // through the manager service, and a PLAYLIST_NOT_LOADED reply makes the receiver expand it
        // from resources. A plain playlist is built here synchronously and shown at once. While the
        // manager is busy, no load starts here; its broadcast delivers the list.
        if (!Radio162623_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio162623_track_types, R.array.Radio162623_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved list up to 86400000 ms, one day, old; with track
                // info showing or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Same folder, modes and id as expandPlaylist, but filled synchronously from the
                // four resource arrays.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio162623/radio_playlist_8";
                Playlist.PlaylistBuilder loaded = expander.setTracksFromArray(this, R.array.Radio162623_track_files,
                        R.array.Radio162623_track_titles,
                        R.array.Radio162623_track_descriptions,
                        R.array.Radio162623_track_types);
                loaded.type = Playlist.Type.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // A recreated activity keeps the flag restored from the Bundle; only a fresh start
                // recomputes it.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio162623_track_types, R.array.Radio162623_track_files);
            }
            if (Radio162623_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Play, pause and stop go to the service as intents; prev and next do too while this playlist
     * is active, and otherwise only move the local selection and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 with no playlist.
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getPlaylistRepeat()) {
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

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children; OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and discards the dialog;
                // with no task, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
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
     * Saves the pending item, the last bad address, the dialog texts and flags, and the status
     * text. The scroll offset is read live from the dialog only while it shows; otherwise no
     * offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the fetch task parameter.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save the dialog contents.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The progress case starts a fetch each time the dialog is prepared. Streams use
     * StreamInfoTask2 unless the address equals lastBadHtml, which shows empty info at once.
     * Assets are opened from the playlist folder for AssetInfoTask, and other items use
     * StreamInfoTask. Results reach showTrackInfo through TrackInfoCallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Radio162623.DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    if (item.trackType.isStream()) {
                        if (isNewLastBadHtml(item.dataSource)) {
                            pendingTrackItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback(item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.dataSource});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.dataSource;
                                String assetPath = playlist != null ? playlist.folder : "Radio162623/radio_playlist_8";
                                // Asset path example: folder "music" and url "a.mp3" give
                                // "music/a.mp3", and a null or empty folder uses the url alone.
                                // A null playlist uses the default folder.
                                String assetName = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException exc) {
                                // An unopenable asset clears the fetch state and posts the error
                                // runnable, which removes the progress dialog after this call
                                // returns.
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ItemErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.dataSource});
                        }
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed through a post.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;

            case Radio162623.DIALOG_TRACK_INFO:
                // Fills the info views from the stored strings. Each optional section, artist,
                // album, year, stream status and description, shows its heading, divider and text
                // only when its string is non-empty and is hidden otherwise, so views from an
                // earlier showing do not keep stale sections.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                        titleTextView.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is applied after layout through a post, and only
                            // when the description section shows.
                            if (scrollView != null) {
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds the player service with a START intent unless already bound or requested, registers
     * the three local receivers and syncs the widgets; a new binding syncs again in
     * onServiceConnected once the service arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service if it isn't already.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.GarvaZa.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.GarvaZa.Radio162623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.GarvaZa.Radio162623.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Sync up widgets.
        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds so onStart binds again, unregisters all receivers, stops the updater on the time
     * view, drops view references and clears the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio162623_PlaylistManager.isSaving(this)) {
            // Save the playlist.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    /**
     * Only expandable playlists react: an EXPANDED status re-runs the expansion, a SAVED one
     * reloads the saved list with one day's maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio162623_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The stored row, player state and track index reflect the moment the screen left the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A running fetch is cancelled and the service reference dropped before the base class
     * finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is forced into the action bar when sharing is allowed and removed otherwise.
     * The refresh item is kept only when needRefresh is set; if a refresh started before the menu
     * existed, its spinner is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionAllowed) {
            // Show the share item in the action bar.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh icon.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle items change the mode without a toast but still fall
     * through to super, and repeat items are handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String text = "";
                // While media plays, the text uses the service's now playing text unless it is
                // empty or the no_track string, and a stream appends its address. Otherwise the
                // playlist's current item is described. Empty text falls back to the app name, and
                // the result is sent as plain text.
                if (audioService != null && audioService.isPlayingMedia()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentMedia();
                    if (item1 != null && item1.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.dataSource;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // Do a full playlist expansion.
                saveScrollPosition();
                // The scroll row is saved first, because the expanded list goes through
                // refreshTrackList, which restores it.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Takes the service from the binder and adopts its Playlist instance when that is non-empty
     * and matches, so both share one object; an empty or missing service playlist is replaced by
     * this one. A pending AutoPlayTrack is then played if the service is stopped, preparing, or
     * paused on another playlist; otherwise autoPlayOnLoad plays track 0 under the same test, and
     * both requests are spent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            syncPlayerState();

            if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            // Connect the new service instance to our playlist by identifying it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match is left in place, and this
                // screen keeps its own instance.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // Use the service's instance of the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Replace the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }

                // Check if we were waiting for the service in order to play an item.
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.getPlayerState() == AudioService.PlayerState.Stopped || audioService.getPlayerState() == AudioService.PlayerState.Preparing || (audioService.isPaused() && !matches);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }
                if (autoPlayOnLoad) {
                    // Play the first item.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }
    };

    /**
     * On connect, stores the cache service, sets its current file and requests the load of this
     * screen's cache file; a lost connection clears cacheBound and cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            cacheBound = false;
            cacheHelper = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio162623_cache.dat");
        }
    };

    /**
     * With -1 the color comes from the toolbar theme's content color, and without a toolbar theme
     * textColor keeps its previous value. accentColor then defaults to textColor and is replaced
     * by the theme's accent when a theme exists. The buttons, title and time are tinted with
     * textColor.
     */
    protected void applyThemeColor(int accent) {
        if (accent == -1) {
            // Take the text color from the toolbar theme.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                textColor = accent;
            }
        }
        else {
            textColor = accent;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), textColor);
        }
        applyControlsThemeColor();

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * SRC_IN keeps each icon's shape and replaces its colors with textColor.
     */
    protected void applyControlsThemeColor() {
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Blinks the current time while the player is not playing. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Change visibility of the text view.
            if (currentTimeView != null) {
                // Does nothing until the time view has been looked up.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seekbar progress every interval (1 sec) while the player is playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the service position on the seek bar and as text, 0:00 for -1, and
            // posts itself again one second later only while the service is still playing, so a
            // pause or stop ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    // Restart the updater if still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                    else {
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }

                    // Restart the updater if still playing.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
