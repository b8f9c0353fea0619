/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService, reached through cacheConnection, tracking each item's cache state. The
 * playlist is either built from resource arrays in onCreate or requested from the
 * Radio128580_PlaylistManager service. That service's broadcasts reach PlaylistManagerReceiver,
 * which installs the playlist, hands it to the audio service and redraws the list. onStart binds
 * the audio service and registers three local receivers, and onStop undoes both. The playlist and
 * the service connection can arrive in either order, so a pending autoplay is tried in both
 * refreshList and onServiceConnected.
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

/**
 * Acts as the click listener for the play, pause and stop buttons, and as PlaylistAdapter's
 * row-click and context-menu listener. The adapter is built in refreshList with this activity
 * passed for all three listener roles.
 */
public class Radio128580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered on the local broadcast manager in onStart for five audio-service actions and
     * unregistered in onStop, so it only updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist isEqual to this activity's.
            // Broadcasts about any other playlist leave this screen's controls untouched.
            if (Radio128580.this.isPlayingThisPlaylist()) {
                // AudioService.PlayerState.valueOf throws for a null or unknown name, so a
                // STATE_CHANGED broadcast has to carry a valid PlayerState name in the STATE
                // extra.
                if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                    intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // A track is starting. The title shows the service's now-playing text, the
                        // pause button replaces play, and the time and seek bar restart from zero.
                        case Preparing:
                            if (Radio128580.this.audioService != null) {
                                Radio128580.this.setTrackTitle(Radio128580.this.audioService.getNowPlayingText());
                            }
                            Radio128580.this.updatePlayButtons(true);
                            // A Paused state may have left the time text hidden in mid-blink, so
                            // stopping the blinker is followed by forcing the view back to VISIBLE
                            // (0).
                            if (!(Radio128580.this.progressBlinker == null || Radio128580.this.currentTimeView == null)) {
                                Radio128580.this.progressBlinker.stop();
                                Radio128580.this.currentTimeView.setVisibility(0);
                            }
                            if (Radio128580.this.seekBar != null) {
                                Radio128580.this.seekBar.setProgress(0);
                            }
                            Radio128580.this.setTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time to 0:00 and shows the play button.
                        // clearTrackTitleAndProgress does not touch the title text.
                        case Stopped:
                            Radio128580.this.clearTrackTitleAndProgress();
                            Radio128580.this.updatePlayButtons(false);
                            if (!(Radio128580.this.progressBlinker == null || Radio128580.this.currentTimeView == null)) {
                                Radio128580.this.progressBlinker.stop();
                                Radio128580.this.currentTimeView.setVisibility(0);
                            }
                            // statusText holds the last text passed to setTrackTitle. If that is
                            // anything other than the no_track string, such as a track name or an
                            // error, it is blanked. An existing no_track text stays.
                            if (Radio128580.this.statusText != null && !Radio128580.this.statusText.equals(Radio128580.this.getString(R.string.no_track))) {
                                Radio128580.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi restarts the one-second progressUpdater loop. That loop
                        // stops reposting itself as soon as the service is no longer playing.
                        case Playing:
                            Radio128580.this.updatePlaybackUi();
                            Radio128580.this.updatePlayButtons(true);
                            if (!(Radio128580.this.progressBlinker == null || Radio128580.this.currentTimeView == null)) {
                                Radio128580.this.progressBlinker.stop();
                                Radio128580.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time text's visibility on each tick until a later state stops it.
                        case Paused:
                            Radio128580.this.updatePlayButtons(false);
                            if (Radio128580.this.progressBlinker != null) {
                                Radio128580.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the adapter can show which
                    // row is current. recyclerView is set in onCreate, before onStart registers
                    // this receiver.
                    RecyclerView.Adapter adapter = Radio128580.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when absent. The same value drives the
                    // seek bar's progress and, through TimeFormatter.format, the time text.
                    int position;
                    if (Radio128580.this.seekBar != null) {
                        position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                        Radio128580.this.seekBar.setProgress(position);
                        Radio128580.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    Radio128580.this.setTimeText(TimeFormatter.format(position));
                } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title;
                    // A null or empty now-playing text is shown as the no_track string.
                    String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        title = Radio128580.this.getString(R.string.no_track);
                    } else {
                        title = text;
                        // While the service is Stopped and the title shows something other than
                        // no_track, new text is suppressed. For example, with statusText "Error"
                        // and text "Station", the title becomes "".
                        if (Radio128580.this.audioService != null && Radio128580.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio128580.this.statusText != null && !Radio128580.this.statusText.equals(Radio128580.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    Radio128580.this.setTrackTitle(title);
                } else if (!"com.GarvaZa.broadcast.TRACK_CHANGED".equals(action) && "com.GarvaZa.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Radio128580.this.setTrackTitle(error);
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
     * Static, so it is shared by every instance of this activity. The static block sets it at
     * class load.
     */
    private static boolean logEnabled;
    private static AndromoActivity.ParentActivityChecker parentChecker;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" in onSaveInstanceState,
     * restored in onCreate, and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Unbinding in
     * onStop leaves it set, so most callers check it for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info layout inflated in onCreateDialog(2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved and restored across recreation and reset
     * to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the dialog-2 texts. onPrepareDialog hides
     * the heading, line and text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running under progress dialog 3. It is parcelled into the
     * saved state, so onCreate treats a recreated activity as still showing track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. Cancelling dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from one thread is seen by reads on others. isNewLastHtml compares a
     * URI against it, and it is saved and restored as "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True when the resource track types call for the playlist manager to expand the list. It
     * decides between loadPlaylist and a direct resource build in onCreate, and gates reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected clears it after one autoplay attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when no refresh is needed.
     * showRefreshAction puts an indeterminate progress view in it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu acts on it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. Manager broadcasts may replace it, and onServiceConnected may swap
     * it for the service's equal playlist object.
     */
    private Playlist playlist;
    private AdHelper pendingCacheRequest;
    /**
     * The seek bar and the three text and button views are looked up lazily and cached. onStop
     * drops trackTitleView and seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet read. onCreate fills it from AppUtils.getAppColor, and it is also passed to
     * AppUtils.getAppName for the share text fallback.
     */
    int defaultColor;
    /**
     * -1 means no sound request is waiting. It holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) across the permission dialogs.
     */
    private int pendingRequestCode;
    /**
     * Despite its name, this holds the list position of the pending item, since
     * requestRingtoneAction and requestWriteSettings store their position argument here. -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode;
    /**
     * Created once by showToast and reused, so each message updates the same Toast.
     */
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding marks a bind
     * already requested, so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the matching context-menu entries and their handlers. The constructor turns
     * on only the two share flags.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Flipped by each blink tick to alternate the time text between visible and hidden.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Task
     * callbacks use it to reach that thread before touching dialogs.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only when
     * there is no saved state, and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the time text while playback is paused. State broadcasts and the service connection
     * start and stop it.
     */
    private BlinkTimer progressBlinker;
    /**
     * Posts itself again every 1000 ms while the service is playing, so the loop ends on its own
     * at pause or stop.
     */
    private Runnable progressUpdater;

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Has to be set before execute, because doInBackground dereferences it at once.
         */
        Radio128580 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;
            // Without a cache service there are no cache states to reconcile, and the task returns
            // false.
            if (playlist != null && this.activity.audioCacheService != null) {
                // A cached file counts as usable only when NetworkUtils.isNetworkAvailable returns
                // true and the file exists. Downloads are queued only if isDownloadEnabled.
                boolean cacheUsable = NetworkUtils.isNetworkAvailable();
                boolean canDownload = NetworkUtils.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingPlaylist = this.activity.playlist.isEqual(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty().
                    // isCurrentTrack then matters only together with isPlayingPlaylist, which is
                    // false.
                    AudioItem current = isPlayingPlaylist ? this.activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = this.activity.playlist.getCount();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.dataSource;
                            boolean isCurrentTrack = item.isSameItem(current);
                            // Items unknown to the cache service skip file reconciliation. They
                            // still reach the playing-state update below.
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                                // A cached flag whose file is gone, or when the network is
                                // unavailable, is cleared. A DOWNLOADED item not yet flagged is
                                // marked cached if its file exists, or reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(audioUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // QUEUED items are preloaded only when downloading is enabled and
                                // the item is a file rather than a stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        this.activity.audioCacheService.preload(item.dataSource);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // continue skips the update and leaves result unchanged.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the cached flags and DOWNLOADED states are
                    // reconciled against the files on disk.
                    int count = this.activity.playlist.getCount();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.dataSource;
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemCached(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(audioUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // True when any cache state was changed, which tells onPostExecute to redraw the list.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task, or one that changed nothing, leaves the
            // list alone.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the five playlist-manager broadcasts and unregistered in onStop.
     * LOADED and EXPANDED replace the playlist, NOT_LOADED triggers an expansion, and ERROR may
     * hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and is cleared when there is no service, or when the service holds a
            // non-null playlist different from this one. A service with no playlist counts as
            // playing this one, and a true value implies audioService is non-null.
            boolean serviceWasPlaying = true;
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio128580.this.audioService == null || Radio128580.this.audioService.getPlaylist() != null && !Radio128580.this.audioService.getPlaylist().isEqual(Radio128580.this.playlist)) {
                    serviceWasPlaying = false;
                }
                // The shuffle mode is read from the old playlist before it is replaced, so the new
                // one keeps it. Repeat is reset to OFF.
                Playlist.RepeatMode originalRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode originalPlaylistMode = Radio128580.this.getPlaylistMode();
                newPlaylist = Radio128580_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio128580.this.playlist = newPlaylist;
                    Radio128580.this.playlist.repeatMode = originalRepeatMode;
                    Radio128580.this.playlist.shuffleMode = originalPlaylistMode;
                    // The service's position is moved to the new playlist before refreshList runs,
                    // since refreshList may autoplay based on the service's playlist. The result
                    // is then written back to the playlist file.
                    Radio128580.this.syncServicePlaylist(Radio128580.this.playlist);
                    Radio128580.this.refreshList();
                    Radio128580.this.savePlaylist();
                    if (serviceWasPlaying) {
                        Radio128580.this.audioService.setPlaylist(Radio128580.this.playlist);
                        Radio128580.this.audioService.playerType = 3;
                    }
                    // updatePlaybackUi does not start the blinker, so a paused service playing
                    // this playlist gets it started here.
                    Radio128580.this.updatePlaybackUi();
                    if (!(Radio128580.this.audioService == null || !Radio128580.this.isPlayingThisPlaylist() || Radio128580.this.audioService.getPlayerState() != AudioService.PlayerState.Paused || Radio128580.this.progressBlinker == null)) {
                        Radio128580.this.progressBlinker.start();
                    }
                }
            } else if ("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is rebuilt from the resource arrays.
                Radio128580.this.expandPlaylist();
            } else if ("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without a save here because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden even when no playlist arrived.
                if (Radio128580.this.audioService == null || Radio128580.this.audioService.getPlaylist() != null && !Radio128580.this.audioService.getPlaylist().isEqual(Radio128580.this.playlist)) {
                    serviceWasPlaying = false;
                }
                Playlist.RepeatMode originalRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode originalPlaylistMode = Radio128580.this.getPlaylistMode();
                newPlaylist = Radio128580_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio128580.this.playlist = newPlaylist;
                    Radio128580.this.playlist.repeatMode = originalRepeatMode;
                    Radio128580.this.playlist.shuffleMode = originalPlaylistMode;
                    Radio128580.this.syncServicePlaylist(Radio128580.this.playlist);
                    Radio128580.this.refreshList();
                    if (serviceWasPlaying) {
                        Radio128580.this.audioService.setPlaylist(Radio128580.this.playlist);
                        Radio128580.this.audioService.playerType = 3;
                    }
                }
                Radio128580.this.hideRefreshAction();
            } else if (!"com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.GarvaZa.Radio128580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored. For ERROR, PlaylistStatus.valueOf throws on an
                // unknown name, and only ERROR_EXPANDING hides the refresh progress.
                String playlistStatus = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (playlistStatus != null) {
                    status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio128580.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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
     * Builds the share text wrapped in the listening_to string. For example, title "Song", artist
     * "A", no album and year "1999" gives "Song (A, 1999)". A stream then adds a space and its
     * URI. With no title, only the URI is used, and a null item leaves the inner text empty.
     */
    private String buildListeningText(AudioItem item) {
        StringBuilder fullTitle = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.dataSource;
                if (url != null && url.length() > 0) {
                    fullTitle.append(item.dataSource);
                }
            } else {
                String author = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = author != null && author.length() > 0;
                boolean hasAlbum;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasDate;
                if (date == null || date.length() <= 0) {
                    hasDate = false;
                } else {
                    hasDate = true;
                }
                if (hasArtist || hasAlbum || hasDate) {
                    fullTitle.append(title);
                    fullTitle.append(" (");
                    if (hasArtist) {
                        fullTitle.append(author);
                        if (hasAlbum) {
                            fullTitle.append(", ");
                            fullTitle.append(album);
                        }
                        if (hasDate) {
                            fullTitle.append(", ");
                            fullTitle.append(date);
                        }
                    } else if (hasAlbum) {
                        fullTitle.append(album);
                        if (hasDate) {
                            fullTitle.append(", ");
                            fullTitle.append(date);
                        }
                    } else if (hasDate) {
                        fullTitle.append(date);
                    }
                    fullTitle.append(")");
                } else {
                    fullTitle.append(title);
                }
                if (item.isStream()) {
                    if (fullTitle.length() > 0) {
                        fullTitle.append(" ");
                    }
                    fullTitle.append(item.dataSource);
                }
            }
        }
        return getString(R.string.listening_to, fullTitle.toString());
    }

    /**
     * The service connections, blinker and progress runnable are built here, so they exist before
     * onCreate and onStart use them.
     */
    public Radio128580() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder. audioService can still be null if
                // serviceReference.get() returns null, which is why the steps below check it.
                Radio128580.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio128580.this.serviceBound = true;
                Radio128580.this.updatePlaybackUi();
                if (Radio128580.this.audioService != null && Radio128580.this.isPlayingThisPlaylist() && Radio128580.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio128580.this.progressBlinker != null) {
                    Radio128580.this.progressBlinker.start();
                }
                // A service with no playlist, or an empty one, is given this playlist. An equal
                // one is adopted, so this screen and the service work on one object. A different
                // playlist is left alone.
                if (Radio128580.this.playlist != null && Radio128580.this.audioService != null) {
                    Playlist newPlaylist = Radio128580.this.audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.getCount() == 0) {
                        Radio128580.this.audioService.setPlaylist(Radio128580.this.playlist);
                        Radio128580.this.audioService.playerType = 3;
                        Radio128580.this.audioService.setStopAfterCurrent(false);
                    } else if (Radio128580.this.playlist.isEqual(newPlaylist)) {
                        Radio128580.this.playlist = newPlaylist;
                        Radio128580.this.audioService.playerType = 3;
                        Radio128580.this.audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio128580.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                    // Autoplay is allowed when the service is stopped, or paused on some other
                    // playlist. For example, paused on this same playlist gives false, so the
                    // user's paused track is not replaced.
                    boolean hasNewPlaylist = Radio128580.this.playlist.isEqual(Radio128580.this.audioService.getPlaylist());
                    boolean canAutoPlay = Radio128580.this.audioService.isStopped() || (Radio128580.this.audioService.isPaused() && !hasNewPlaylist);
                    // autoPlayTrack wins over autoPlayPending. Both are cleared after this single
                    // attempt, whether or not playback started.
                    if (Radio128580.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio128580.this.playTrackAt(Radio128580.this.autoPlayTrack);
                        }
                        Radio128580.this.autoPlayTrack = -1;
                        Radio128580.this.autoPlayPending = false;
                    } else if (Radio128580.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio128580.this.playTrackAt(0);
                        }
                        Radio128580.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                Radio128580.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio128580.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio128580.this.cacheServiceBound = true;
                // Sets the cache service's current file, then asks it to load this activity's own
                // cache file.
                Radio128580.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio128580.this.audioCacheService.requestLoad("Radio128580_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio128580.this.cacheServiceBound = false;
                Radio128580.this.pendingCacheRequest = null;
            }
        };
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio128580.this.currentTimeView != null) {
                    // The visibility passed is VISIBLE (0) when timeBlinkVisible is true and
                    // INVISIBLE (4) otherwise, and the flag is then flipped for the next tick.
                    Radio128580.this.currentTimeView.setVisibility(Radio128580.this.timeBlinkVisible ? 0 : 4);
                    Radio128580.this.timeBlinkVisible = !Radio128580.this.timeBlinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio128580.this.audioService != null) {
                    int position;
                    if (Radio128580.this.seekBar != null) {
                        position = Radio128580.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position. That case shows 0:00
                        // instead of formatting it.
                        if (position != -1) {
                            Radio128580.this.seekBar.setProgress(position);
                            Radio128580.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio128580.this.seekBar.setProgress(position);
                            Radio128580.this.setTimeText("0:00");
                        }
                        if (Radio128580.this.audioService.isPlaying()) {
                            // The runnable is reposted on whichever view is present, the seek bar
                            // if found and the time view otherwise.
                            Radio128580.this.seekBar.postDelayed(Radio128580.this.progressUpdater, 1000);
                        }
                        return;
                    }
                    position = Radio128580.this.audioService.getPosition();
                    if (position != -1) {
                        Radio128580.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio128580.this.setTimeText("0:00");
                    }
                    if (Radio128580.this.audioService.isPlaying()) {
                        Radio128580.this.currentTimeView.postDelayed(Radio128580.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    static {
        // Shared by all instances. isParentReachable asks parentChecker about the "material"
        // parent.
        logEnabled = true;
        parentChecker = new AndromoActivity.ParentActivityChecker();
    }

    private static String eventName() {
        // "Radio".toLowerCase() gives "radio", so this returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load Radio128580_playlist.json, passing maxAgeMillisecs as the
     * age limit. onCreate passes 86400000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.GarvaZa.Radio128580.PlaylistManager.action.LOAD", null, this, Radio128580_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio128580_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Stores a new, empty playlist with this screen's folder, modes and id through
     * setLoadedPlaylist before sending EXPAND. The intent carries the four track-array resource
     * ids and asks for a save after expanding. The refresh progress stays shown until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder;
        Intent playlistIntent = new Intent("com.GarvaZa.Radio128580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio128580_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio128580/radio_playlist_14";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the same id the direct resource build in onCreate gives, so both ways
        // of building produce the same id.
        builder.id = getClass().getName();
        Radio128580_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio128580_track_files);
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio128580_track_titles);
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio128580_track_descriptions);
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio128580_track_types);
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio128580_playlist.json");
        playlistIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as all three listeners. Later
        // calls only hand it the current playlist.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio128580));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll is restored from the "listIndex" preference after each refresh, so a
            // replaced playlist keeps the saved top row.
            restoreListScroll();
            // Repeats the autoplay step of onServiceConnected, for when the playlist arrives after
            // the service is already connected. If neither autoplay request is set, the method
            // returns without clearing anything.
            if (this.playlist != null && this.audioService != null) {
                boolean hasNewPlaylist;
                if (this.autoPlayTrack >= 0) {
                    hasNewPlaylist = this.playlist.isEqual(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !hasNewPlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    hasNewPlaylist = this.playlist.isEqual(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !hasNewPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a playlist
     * that neither is the current one nor isEqual to the new one, the method returns and the
     * service is not changed. Otherwise the service's index is kept while it still points at the
     * playing item. Failing that, the index is looked up by item and then by URI, and an invalid
     * result leaves the new playlist's own index. The player state is copied across in either
     * case.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isEqual(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentTrackIndex();
                    // The service's index is kept only while its item is still the playing media.
                    // If the service says index 3 but the playing item now sits at 5, it is found
                    // again by item and then by data source URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentMedia())) {
                        AudioItem current = this.audioService.getCurrentMedia();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfDataSource(current.dataSource);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrackIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a null or empty name or a missing cache service. Otherwise true only if the
        // file at the cache service's path exists.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resets only the seek bar and the time text to zero, and looks the seek bar up if it is not
     * cached. The title is left as it is.
     */
    private void clearTrackTitleAndProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file that setRepeatMode and setShuffleMode write their REPEAT_MODE
        // and PLAYLIST_MODE keys into.
        return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
    }

    /**
     * The local playlist's mode wins, then the service's playback mode, then SEQUENTIAL. For
     * example, with no playlist yet but a bound service in SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaybackMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as playing this screen's playlist when its playlist isEqual to the
        // local one.
        return this.audioService != null && this.playlist != null && this.playlist.isEqual(this.audioService.getPlaylist());
    }

    private boolean isTelephonyActive() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService("phone");
        // True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE (0).
        // Only ringtones require it.
        return telMgr == null || telMgr.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu calls this method again once the item exists.
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is fetched only when no title
     * view is cached, as after onStop or playTrackAt cleared it.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            int ms;
            if (this.audioService.isPlayingMedia()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                ms = this.audioService.getPosition();
                if (ms != -1) {
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing any queued updater before posting keeps a single one-second loop
                    // running.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button is VISIBLE and play is GONE (8) only when the caller passes true and
        // this playlist is the one playing. Every other case shows play and hides pause.
        int i = 0;
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            ImageButton imageButton = this.pauseButton;
            if (!playing) {
                i = 8;
            }
            imageButton.setVisibility(i);
        }
    }

    /**
     * The index is stored on the playlist even when the service is missing. recyclerView has to be
     * set, as it is from onCreate on.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentTrackIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi fetch the new now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                // When not yet bound, the play intent doubles as the bind intent, and
                // onServiceConnected refreshes the UI once the connection comes up.
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, 1);
            }
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        // The type codes are 1 for ringtone, 2 for notification and 4 for alarm. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a stream, then
     * telephony for type 1 only. Each failure shows a long toast. For example, an alarm sound on a
     * device without telephony still passes, while a ringtone there shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 1).show();
                    } else if (isTelephonyActive() || ringtoneType != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 1).show();
        }
    }

    private void showPermissionDialog(String messageString, DialogInterface.OnClickListener resultListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share resultListener, which tells them apart by the button argument:
        // BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        new AlertDialog.Builder(this).setMessage(messageString).setPositiveButton(android.R.string.ok, resultListener).setNegativeButton(android.R.string.cancel, resultListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending values persist while the settings screen is open. Confirming opens
     * MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult handles.
     * Declining or cancelling clears both values.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case -2:
                        Radio128580.this.pendingRequestCode = -1;
                        Radio128580.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.GarvaZa"));
                        Radio128580.this.startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        Radio128580.this.pendingRequestCode = -1;
                        Radio128580.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio128580.this.pendingRequestCode = -1;
                Radio128580.this.pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOrSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Request codes 1 to 3 are the context-menu groups. With storage permission already granted,
     * it acts at once; otherwise it shows a rationale dialog or asks directly, and
     * onRequestPermissionsResult finishes using the stored pending values.
     */
    private void requestRingtoneAction(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case -2:
                                Radio128580.this.pendingRequestCode = -1;
                                Radio128580.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio128580.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio128580.this.pendingRequestCode);
                                return;
                            default:
                                Radio128580.this.pendingRequestCode = -1;
                                Radio128580.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio128580.this.pendingRequestCode = -1;
                        Radio128580.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, 1);
                    break;
                case 2:
                    setRingtoneOrSound(position, 2);
                    break;
                case 3:
                    setRingtoneOrSound(position, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so this returns true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void applyThemeColor(int foreground) {
        // A foreground of -1 asks for the toolbar theme's content color. If the theme attribute
        // resolves to 0, primaryColor keeps its previous value.
        if (foreground == -1) {
            int attrToolbarColor = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attrToolbarColor != 0) {
                foreground = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, attrToolbarColor));
                this.primaryColor = foreground;
            }
        } else {
            this.primaryColor = foreground;
        }
        // secondaryColor starts as primaryColor and becomes the toolbar theme's accent when that
        // theme exists. Only primaryColor is applied to the views below.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isTelephonyActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the current track, or track 0
                // when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentTrackIndex() : 0);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and Next go through the service when it plays this playlist. Otherwise
                // only the local playlist's cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF. Each press cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
     * with a synchronous commit, and shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageToShow) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    /**
     * The local playlist and the service's playlist can be different objects, so each gets the
     * mode. The name is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageToShow) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageToShow != null && messageToShow.length() > 0) {
            showToast(messageToShow);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. If settings can now be written and a
        // request is pending, it is re-run and may go on to ask for storage permission; otherwise
        // the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    requestRingtoneAction(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int bodyTextColor) {
        // -1 means no swatch color, in which case the controls keep their background.
        // applyThemeColor runs in either case.
        if (titleBackgroundColor != -1) {
            this.toolbarColor = titleBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when an expandable playlist needs it. A progress request
        // that arrived before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void restoreListScroll() {
        // Scrolls to the top row saved under "listIndex" in this activity's own preferences,
        // defaulting to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item id -1 goes to the superclass. onCreateItemContextMenu above adds only groups 1, 2, 3,
     * 4 and 6; the other groups are also handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem item2;
        Intent intent;
        boolean trackState;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access. Without it, requestWriteSettings
            // asks, and onActivityResult continues the request afterwards.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(1, id);
                        break;
                    }
                    requestWriteSettings(1, id);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(2, id);
                        break;
                    }
                    requestWriteSettings(2, id);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(3, id);
                        break;
                    }
                    requestWriteSettings(3, id);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        item2 = this.playlist.getItem(id);
                        if (item2 != null) {
                            String listening = buildListeningText(item2);
                            // An empty listening text falls back to listening_to with the app's
                            // name.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        // The item is kept for onPrepareDialog(3), which starts the lookup behind
                        // the progress dialog.
                        this.pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(id);
                    // Only non-stream files can be downloaded. When the download finishes, the
                    // service is started through the play PendingIntent, which carries the index,
                    // playlist id, manager prefix, title and a load intent for the playlist file.
                    if (item2 != null && item2.isFile() && !item2.trackType.isStream()) {
                        // Every PendingIntent gets a fresh RequestCodes request code. Without it,
                        // PendingIntent.getService with the same code and an equal intent would
                        // return an earlier one instead of a new one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio128580_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio128580_PlaylistManager.createLoadIntent(this, "Radio128580_playlist.json");
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent reaches the service with the same autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.dataSource, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(id);
                    if (item2 != null && item2.isFile() && !item2.trackType.isStream()) {
                        // Download without autoplay: an intent when no cache service is connected,
                        // otherwise a direct preload.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        this.audioCacheService.preload(item2.dataSource);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.dataSource);
                    }
                }
                break;
            // Both groups play the row at the position carried by the item id.
            case 14:
            case 15:
                playTrackAt(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop apply only when the service plays this playlist and the row
                    // is its current track. Any other row is ignored.
                    if (this.playlist.isEqual(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(id)) {
                        trackState = true;
                    } else {
                        trackState = false;
                    }
                    if (trackState) {
                        this.audioService.playerType = 3;
                        this.audioService.setStopAfterCurrent(false);
                        startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isEqual(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(id)) {
                        trackState = true;
                    } else {
                        trackState = false;
                    }
                    if (trackState) {
                        this.audioService.playerType = 3;
                        this.audioService.setStopAfterCurrent(false);
                        startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The player is reset only for the current track of this playlist. In either
                    // branch a connected cache service gets the item's size set to 0, and the rows
                    // are redrawn.
                    if (this.playlist.isEqual(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setStopAfterCurrent(false);
                        this.audioService.resetPlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getDataSource(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getDataSource(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        // Without a connected cache service, deletion goes through a DELETE intent
                        // instead of a direct call.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", item2.dataSource);
                            startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteCachedFile(item2.dataSource);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio128580_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker with the "material" parent name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's base layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks whether a track-info dialog was open or a lookup was pending before recreation.
        // Either one sets loadPlaylist's age limit to 0.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio128580_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is replaced by radio_controls. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own id.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler and its layout manager are set up before any refreshList call, which
        // depends on both.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getAppColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The autoplay extras matter only on a fresh start, so recreation does not replay a
            // track. A launch from a notification also skips the default autoplay of track 0.
            this.autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the playlist. The refresh progress shows only for an expansion.
        if (Radio128580_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio128580_track_types, R.array.Radio128580_track_files);
            }
            if (Radio128580_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio128580_track_types, R.array.Radio128580_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 ms, 24 hours, unless track info was showing or being
                // fetched, when 0 is passed.
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio128580/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this, R.array.Radio128580_track_files, R.array.Radio128580_track_titles, R.array.Radio128580_track_descriptions, R.array.Radio128580_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE (1) and a START intent. The serviceBinding flag blocks a
        // second bind while the first is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startServiceIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, this.serviceConnection, 1);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio128580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio128580.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload here. A stored EXPANDED status re-runs the expansion,
        // and SAVED reloads the file with a 24-hour age limit.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio128580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is still saving or expanding.
        if (this.playlistExpandable && !Radio128580_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Only the audio service is unbound here. audioService keeps its reference until
        // onDestroy.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Removing the queued updater stops the one-second progress loop while the activity is
        // stopped.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        // The current playlist is handed over through setLoadedPlaylist before the SAVE intent
        // names the file.
        Intent intent = new Intent("com.GarvaZa.Radio128580.PlaylistManager.action.SAVE", null, this, Radio128580_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio128580_playlist.json");
        Radio128580_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list's top row and the playlist's state are saved on every pause, so a later
        // restoreListScroll returns to the same row.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newMode;
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String listeningText = "";
                StringBuilder listeningTextBuilder;
                String audioTitle;
                // If the service is not playing media, the share text is built from the playlist's
                // current item. Otherwise it comes from the now-playing text, followed by a
                // stream's URI. A now-playing text equal to no_track is dropped, so only the URI
                // remains.
                if (this.audioService == null || !this.audioService.isPlayingMedia()) {
                    if (this.playlist != null && this.playlist.getCurrentTrackIndex() != -1) {
                        listeningText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    audioTitle = this.audioService.getNowPlayingText();
                    if (audioTitle == null || audioTitle.length() <= 0 || audioTitle.equals(getString(R.string.no_track))) {
                        listeningTextBuilder = new StringBuilder("");
                    } else {
                        listeningTextBuilder = new StringBuilder(getString(R.string.listening_to, audioTitle));
                    }
                    AudioItem currentItem = this.audioService.getCurrentMedia();
                    if (currentItem != null && currentItem.isStream()) {
                        if (listeningTextBuilder.length() > 0) {
                            listeningTextBuilder.append(" ");
                        }
                        listeningTextBuilder.append(currentItem.dataSource);
                    }
                    listeningText = listeningTextBuilder.toString();
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            // The shuffle items leave itemHandled false, so they are also passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                break;
        }
        if (itemHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog. Both closing
            // paths clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio128580.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio128580.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the lookup and removes dialog 3, so it is built fresh next
                // time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio128580.this.trackInfoTask != null) {
                            Radio128580.this.trackInfoTask.cancel(true);
                            Radio128580.this.trackInfoTask = null;
                            Radio128580.this.pendingTrackInfoItem = null;
                            Radio128580.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills every section of dialog 2 from the trackInfo fields, hiding each section whose
        // text is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                CharSequence text;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    textView.setText(text);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                // The saved scroll offset is applied in a posted runnable, after the description
                // is laid out. Only the description section restores scroll, so an empty
                // description leaves the offset unapplied.
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio128580.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // Live streams whose URI passes isNewLastHtml use StreamInfoTask2. Otherwise they get empty
            // info. Assets are opened by path, and every other item uses StreamInfoTask.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    if (isNewLastHtml(item.dataSource)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                Radio128580.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // A failed lookup has already handed onDownloaded the empty info.
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.dataSource});
                        return;
                    }
                    // A stream whose URI fails isNewLastHtml gets empty info straight away,
                    // without a network lookup.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                StreamInfoTask.Action infoListener = new StreamInfoTask.Action() {
                    @Override
                    public void onSuccess(TrackInfo2 info) {
                        Radio128580.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void onError() {
                        Radio128580.this.showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    this.trackInfoTask = task;
                    try {
                        String uri = item.dataSource;
                        // Asset paths are built from the playlist folder, or the default folder
                        // when there is no playlist. For example, folder "f" and URI "a.mp3" open
                        // "f/a.mp3".
                        String rawdir = this.playlist != null ? this.playlist.folder : "Radio128580/radio_playlist_14";
                        String path = rawdir != null && !"".equals(rawdir) ? rawdir + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio128580.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.dataSource});
                return;
            }
            // With no item to look up, dialog 3 is removed in a post rather than during its own
            // preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio128580.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void cancelTrackInfoRequest() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** The track info views show the newly filled fields from their top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing. */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Can be called from task callbacks, so the dialog work is posted to the handler. The lookup
     * state is cleared first, so cancelling dialog 3 afterwards finds no task. item must be
     * non-null because the posted code reads its fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio128580.this.removeDialog(3);
                    Radio128580.this.setTrackInfoFields(item, trackInfo);
                    Radio128580.this.trackInfoScrollY = 0;
                    Radio128580.this.showingTrackInfo = true;
                    Radio128580.this.showDialog(2);
                    Radio128580.this.isNewLastHtml(item.dataSource);
                }
            });
        }
    }

    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
        String trackInfoText;
        // Only an info object other than the TrackInfo2.empty() instance fills the metadata text.
        // For example, item "Radio One" with song "Tune" gives a title of "Radio One", two line
        // separators, then "Tune".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            trackInfoText = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            trackInfoText = "";
        }
        // The metadata text goes into the shoutcast section. Artist, album and year are set to
        // empty so those sections hide, and the description comes from the item.
        this.trackInfoShoutcast = trackInfoText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean isNewLastHtml(String newHtml) {
        // True for a non-null URI that differs from lastBad7Html. A null URI gives false.
        return newHtml != null && !newHtml.equals(this.lastBad7Html);
    }
}
