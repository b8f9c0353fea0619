/*
 * Runs a radio and playlist screen. It lists tracks, drives playback through a bound AudioService,
 * and shows progress, now-playing text, sharing, ringtone setting and per-track info dialogs. The
 * playlist is built straight from resource arrays, or obtained through
 * Radio113642_PlaylistManager, which loads, expands and saves it in the background and answers
 * with local broadcasts. AudioService reports player state, position and text the same way. On
 * binding, the activity adopts the service's playlist when it equals its own, otherwise it hands
 * its own to the service. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.GarvaZa.AudioService.PlayerState;
import com.GarvaZa.CacheItem.CacheState;
import com.GarvaZa.Playlist.Type;
import com.GarvaZa.Playlist.RepeatMode;
import com.GarvaZa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to PlaylistAdapter, so row taps reach onItemClick and row long-presses reach
 * onCreateItemContextMenu. The control buttons reach onClick through the same instance.
 */
public class Radio113642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Sound kinds passed to setRingtoneFromTrack and on to SetRingtoneService. The context-menu
     * groups 1, 2 and 3 are turned into these values 1, 2 and 4 by explicit switches, so group 3
     * (alarm) becomes type 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Keys for the activity-private preferences written by saveListPosition; of these, only the
     * list index is read back, in restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read in onCreate.
     * They cover the track info dialog, the pending metadata lookup, the refresh spinner and the
     * status line.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentalChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Turns AudioService broadcasts, registered in onStart, into UI updates. Every action is
     * dropped unless the service is currently playing this activity's playlist. Playback started
     * from another screen therefore never changes this screen's buttons, clock or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                @SuppressWarnings("unused") int playerType = intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        isPlayTrackingEnabled();
                        isTimeDisplayEnabled();
                        // refreshPlaybackUi reads the live position from the service and restarts
                        // the one-second progress loop; the buttons are then switched to show
                        // pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // A track that is still preparing already has its now-playing text in
                            // the service, so the title is shown before playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A new track starts from zero, so the seek bar and clock are reset and
                        // the previous track's position is not left on screen.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the "no track"
                        // string, which then stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list is redrawn after every state
                // change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It goes to the seek bar and, formatted by
                // TimeFormatter, to the time view; without a seek bar only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. A non-empty text that
                // arrives while the player is stopped blanks the title instead, unless the title
                // already reads "no track".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GarvaZa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Radio113642_PlaylistManager results. After a load or an expansion it adopts the
     * manager's current playlist. The shuffle mode is carried over from the previous playlist and
     * repeat is forced off. The playlist is then pushed into the service when the service was
     * following this screen, or had no playlist at all.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced. It is true when the
                // service has no playlist yet, or holds one equal to this screen's, so a service
                // busy with another screen's list is left alone.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isEqual(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist at this point, so the user's shuffle
                // choice survives a reload; for example SHUFFLE on the old list stays SHUFFLE on
                // the new one.
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113642_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is redrawn, so the new playlist
                    // already carries the service's current index and player state when the rows
                    // are bound.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded playlist, now carrying its new modes, back through the
                    // manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPlayTrackingEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // The state handlers start the blinker; a player found paused on this playlist
                    // has it stopped again.
                    if (((audioService != null)) && isPlayingThisPlaylist() && (audioService.getPlayerState() == PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // by an expansion.
                expandPlaylist();
            } else if ("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isEqual(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113642_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Unlike a load, an expansion is not saved here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Stops the spinner started by expandPlaylist whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.GarvaZa.Radio113642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the UI, by ending the refresh spinner; other error statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player is doing, off the main thread. The activity field must be set before execute, because
     * doInBackground dereferences it at once. The task returns whether any record changed, so
     * onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113642 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            // Nothing is checked until both a playlist and the cache service exist; the result is
            // then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean wifi = NetworkUtils.isNetworkAvailable();
                boolean allowed = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item only counts when the service is playing this playlist.
                    // Otherwise every row is compared against AudioItem.empty() instead of the
                    // service's media.
                    boolean isPlaylistInService = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistInService) {
                        currentItem = activity.audioService.getCurrentMedia();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.getCount();
                    // The loop tests isCancelled on each pass, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.dataSource;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A record marked cached is cleared when the network check
                                    // fails or its file is missing.
                                    if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    // A finished download that is not yet marked cached is
                                    // confirmed when its file exists and the network check passes.
                                    // Otherwise it is reset to NONE; either way the row changed.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemCached(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only when downloads are allowed and
                                // the item is a file that is not a stream.
                                if (allowed && (cacheState == CacheState.QUEUED)) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.audioCacheService.preload(item.dataSource);
                                    }
                                } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                        && !(isPlaylistInService && isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The service's current item gets its live status: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped player
                            // leaves the record as it is.
                            if (isPlaylistInService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming()
                                            ? CacheState.STREAMING : CacheState.PLAYING);
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled. The continue
                    // statements skip records that need no change, so itemChanged is set only for
                    // real updates.
                    int size = activity.playlist.getCount();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.dataSource;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onPostExecute(Object itemChanged) {
            // Redraws only when the scan was not cancelled and changed something. The cast assumes
            // doInBackground's Boolean result.
            Boolean changed = (Boolean) itemChanged;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Asks the manager to read this screen's saved JSON playlist, passing maxAgeMillis as the
     * allowed age. PlaylistManagerReceiver handles the broadcast that answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.GarvaZa.Radio113642.PlaylistManager.action.LOAD", null, this,
                Radio113642_PlaylistManager.class);
        loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113642_playlist.json");
        loadIntent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * setCurrentPlaylist must come before the request, since the save intent carries only the file
     * name and the manager saves its current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.GarvaZa.Radio113642.PlaylistManager.action.SAVE", null, this,
                Radio113642_PlaylistManager.class);
        saveIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113642_playlist.json");
        Radio113642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist with this screen's folder, modes and id, and makes it the manager's
     * current one. It then asks the manager to fill it from the four resource arrays and save the
     * result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.GarvaZa.Radio113642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113642_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113642/radio_playlist_23";
        builder.type = Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Radio113642_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113642_track_files);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113642_track_titles);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113642_track_descriptions);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113642_track_types);
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113642_playlist.json");
        expandIntent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, then runs any
     * pending auto-play once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call; later calls only give the existing adapter the
        // new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service. If either is missing the flags stay
        // set, and onServiceConnected makes the same attempt when the service binds.
        if ((playlist != null) && (audioService != null)) {
            // A track named in the launch intent wins over plain start-up auto-play. Both start
            // playback only when the service is stopped, or paused on another playlist, and the
            // flags are cleared so it happens once.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistInService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaylistInService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Builds share text for a track: the title, then album, artist and year in parentheses, then
     * the stream address for streams. Without a title, the bare address is used. For example title
     * "Song", album "Live", artist "Band" and no year give "Song (Live, Band)". The result is
     * always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.dataSource;
                }
                nowPlayingText = title;
            } else {
                String url = item.dataSource;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * If the refresh item exists, its action view becomes an indeterminate spinner at once.
     * Otherwise startProgressWhenReady records the request, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean needAnimate = true;
        if (refreshMenuItem != null) {
            needAnimate = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        startProgressWhenReady = needAnimate;
    }

    /**
     * Also clears the deferred request, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A named preferences file, shared by any code that opens the same name. Shuffle and repeat
     * modes are kept here, while the list position uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isEqual to
     * this one. Handlers use it to ignore playback that belongs to other screens.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isThisPlaylist = playlist.isEqual(audioService.getPlaylist());
        }
        return isThisPlaylist;
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases pass without a check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * True when there is no TelephonyManager, or its phone type is anything but PHONE_TYPE_NONE.
     * The ringtone menu entry and the ringtone case of setRingtoneFromTrack both require true.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Fixed switches for this screen: play tracking and caching are off, while time display and
     * now-playing text are on. setStopAfterCurrent(isCacheEnabled()) therefore always passes
     * false.
     */
    private static boolean isPlayTrackingEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service resolves for that name.
     */
    private boolean cacheFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its display string for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int descriptionId = 0;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(descriptionId);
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
     * Brings the clock, title and play/pause buttons in line with the service, but only when it is
     * playing this playlist. The title is fetched from the service only when the cached title view
     * is null, which playTrack and onStop arrange.
     */
    void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isPlayingMedia()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as "0:00"; any other value is formatted by
                // TimeFormatter.
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Removing pending callbacks before posting keeps a single one-second progress
                // chain running, however often this method is called.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Playback of another
     * playlist counts as not playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * Supplies the shuffle mode for new playlists and for the shuffle toggle, from the playlist,
     * else the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getPlaybackMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object. The mode name is saved under PLAYLIST_MODE with a synchronous commit, and a
     * non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Tells the service first, then the local playlist. The mode name is saved under REPEAT_MODE
     * and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Looks the time view up on first use; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists. The text is then still saved by
     * onSaveInstanceState and compared with the "no track" string by the receivers.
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
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row in the activity's own preferences, or 0 when no row is
     * fully visible. The playlist's player state name and current index are saved with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the given track on the service with this playlist. The index is set on the playlist
     * before the playlist is handed over, and the play request carries it as TRACK_INDEX. Clearing
     * trackTitleView makes the next refreshPlaybackUi fetch the title from the service. When the
     * service is not bound yet, the same intent binds it and onServiceConnected brings the UI up
     * to date.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(trackIndex);
        }
        // The item is read through the adapter; with no adapter or no item at that index, nothing
        // is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service once per start and registers the three local receivers unless they
     * are already registered. It then brings the UI in line with what the service did while the
     * screen was hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the player type preference on every start, so a change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress prevents a second bind while playTrack or an earlier start is still
        // waiting for onServiceConnected.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent bindIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 leaves the controls' background as it is. The primary colour is applied
        // to the control icons and texts in both cases.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    /**
     * Answers the storage permission request made by saveMediaWithPermission. The request code is
     * the menu group (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the track
     * index. Both pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen re-syncs an expandable playlist. A status of EXPANDED
        // expands again, SAVED reloads with an 86400000 ms (24 hour) maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio113642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * -1 means no track was requested. Otherwise it holds the index from the AutoPlayTrack launch
     * extra, played once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not started from a notification; it leads to track 0 being played
     * once, if nothing else is playing.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity returns its non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should show once the options menu exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the resource arrays need expansion by the manager. It
     * decides between manager loading and direct building, and whether onStop and onRestart save
     * and reload.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied when dialog 2
     * is prepared.
     */
    int trackInfoScrollY;
    /**
     * The running metadata lookup, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private AdHelper adHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Filled once in onCreate from AppUtils.getAppColor, and passed to AppUtils.getAppName when
     * share text falls back to the app name.
     */
    int appIconId = -1;
    /**
     * -1 when no sound request is pending. Otherwise this holds the menu group, and
     * pendingRequestType holds the track index, across the permission prompts.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle; saved in the instance state and compared with the "no
     * track" string.
     */
    private String statusText;
    /**
     * serviceBound is set on connection and cleared on unbind or disconnect. bindingInProgress
     * covers the gap between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean canShareFromMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Connects the activity to AudioService. The service is taken from the binder's
     * serviceReference, and the playlists of both sides are then reconciled before any pending
     * auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();
            // A service already paused on this playlist has its blinker stopped, so the clock does
            // not blink.
            if ((audioService != null)) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            // When the service holds a non-empty playlist equal to this one, its instance replaces
            // the activity's and goes into the adapter. An empty or missing service playlist is
            // replaced by this screen's.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean hasPlaylist = (servicePlaylist != null) && (servicePlaylist.getCount() != 0);
                if (hasPlaylist) {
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
                // Pending auto-play runs here when the service binds after refreshList. Like
                // refreshList, this plays only when the player is stopped, or paused on another
                // playlist.
                boolean isPlaylistInService = playlist.isEqual(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistInService);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * On connection, sets the cache service's current file and asks it to load this screen's cache
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113642_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            adHelper = null;
            isCacheEnabled();
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each tick flips the time view between visible and invisible, which makes the clock blink.
     * The broadcast handlers start and stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and clock, then posts itself again one second later only while the
     * service reports playing, so the loop ends by itself after a pause or stop. The repost goes
     * through the seek bar when there is one, else through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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

    /**
     * Negative positions are ignored; any other row starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each item's group selects the action in
     * onContextItemSelected, and its item id carries the row index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and isNonPhoneDevice; the notification and
            // alarm entries need only their own flags.
            if (canSetRingtone && isNonPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 when there is no playlist. Previous and next go through the service only when it
     * plays this playlist; otherwise they move the playlist's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    serviceIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                Intent serviceIntent;
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                Intent serviceIntent;
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast each way.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first press gives ONE_TRACK.
                RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices: the group picks the action, and the item id is the row
     * index, with -1 passed to the superclass. Groups 1 to 3 set sounds, 4 shares and 6 opens
     * track info. Groups 11 and 12 download, 13 cancels and 19 deletes a download, 14 and 15 play,
     * 16 pauses, 17 stops and 18 resets.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent cacheIntent;
        switch (groupId) {
            case 1:
                // Setting a sound first needs WRITE_SETTINGS. Without it the user is asked to
                // grant it in the system screen, and the request resumes in onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Downloads a non-stream file and plays it afterwards. A PendingIntent wraps a PLAY
            // request for this track and playlist, together with a PendingIntent that reloads the
            // saved playlist. Both go to the bound cache service, or inside a DOWNLOAD intent when
            // it is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isFile() && !trackItem.trackType.isStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next, so it is
                        // not matched with an earlier one that has the same action and component.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        cacheIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            cacheIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        cacheIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113642_PlaylistManager.createLoadIntent(this, "Radio113642_playlist.json");
                        cacheIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.dataSource, false, true, playIntent);
                            } else {
                                cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", trackItem.dataSource);
                                cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Reached only when PendingIntent.getService returns null; the user is
                            // told the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isFile() && !trackItem.trackType.isStream()) {
                        // Queues a download with no playback, either through the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.preload(trackItem.dataSource);
                        } else {
                            cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", trackItem.dataSource);
                            cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.dataSource);
                        } else {
                            cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", trackItem.dataSource);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.dataSource);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this row is the track the service is currently
                // playing from this playlist.
                if ((audioService != null) && (playlist != null) && playlist.isEqual(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    cacheIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(cacheIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isEqual(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    cacheIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(cacheIntent);
                }
                break;
            // Resets the player when this row is the current one, and sets the item's cached size
            // to 0 whenever the cache service is bound. The list is redrawn only if one of these
            // was done.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean itemChanged = false;
                    if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);
                        }
                        itemChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 4:
                if (canShare) {
                    cacheIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String nowPlaying = getNowPlayingText(shareItem);
                            String appName;
                            // Share text comes from getNowPlayingText for this row; if it came
                            // back empty, the app name is used instead.
                            if (nowPlaying.length() == 0) {
                                appName = AppUtils.getAppName(this, appIconId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            cacheIntent = new Intent(Intent.ACTION_SEND);
                            cacheIntent.setType("text/plain");
                            cacheIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (cacheIntent != null) {
                        startActivity(cacheIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(trackIndex);
                    if (trackInfoItem != null) {
                        // Stores the item and opens dialog 3, the progress dialog whose
                        // preparation starts the metadata lookup.
                        this.trackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so a later restoreListPosition
        // finds them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, line and text) is hidden when its value is null or empty, and
            // shown with the value otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title string, so the dialog
                    // never has a blank title.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known; it restores trackInfoScrollY.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Copying the field into a final local lets the callbacks refer to this item even
            // after the field is cleared.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Streams use StreamInfoTask2 unless their data source equals lastBadHtml, in
                // which case the empty result is shown straight away.
                if (trackInfoItem.trackType.isStream()) {
                    if (hasNewHtml(trackInfoItem.dataSource)) {
                        this.trackInfoItem = trackInfoItem;
                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(trackInfoItem, info);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // onDownloaded has already shown the empty result. A page that
                                // came back records its HTML in lastBadHtml, and a download error
                                // resets it to "".
                                if (errorCode != StreamInfoTask2.ERROR_CONNECTION) {
                                    lastBadHtml = html;
                                } else {
                                    lastBadHtml = "";
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.dataSource});
                    } else {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    // Assets and other files are read with AssetInfoTask or StreamInfoTask. Both
                    // report to the same callback, which shows the result, or closes the progress
                    // dialog with a toast on error.
                    this.trackInfoItem = trackInfoItem;
                    StreamInfoTask.Action callback = new StreamInfoTask.Action() {
                        @Override
                        public final void onSuccess(TrackInfo2 info) {
                            Radio113642.this.showTrackInfo(trackInfoItem, info);
                        }

                        @Override
                        public final void onError() {
                            trackInfoTask = null;
                            Radio113642.this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio113642.this, R.string.metadata_no_html, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = trackInfoItem.dataSource;
                            // Asset paths are relative to the playlist folder; for example "a.mp3"
                            // becomes "Radio113642/radio_playlist_23/a.mp3" when the playlist is
                            // missing.
                            String folder = (playlist != null) ? playlist.folder : "Radio113642/radio_playlist_23";
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio113642.this, R.string.metadata_no_html, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.dataSource});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is closed with an error toast.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio113642.this, R.string.error_no_track_to_get_info_for, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops references to the item and the service
        // before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Then the cache sync is cancelled, the service unbound, the receivers unregistered
     * and the progress loop stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio113642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached title and seek bar references are cleared so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown in the action bar with its icon; otherwise it is removed
        // from the menu.
        if (canShareFromMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items and passes the rest to the superclass. The shuffle items
     * leave handled false, so the superclass also sees them; the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service when it is playing media: its now-playing text,
            // unless that is the "no track" string, plus the address for streams. Otherwise it
            // comes from the playlist's current item, and otherwise from the app name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPlayingMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentMedia();
                    if ((currentItem != null) && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.dataSource;
                    }
                } else if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppUtils.getAppName(this, appIconId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info; its OK button and its cancel both clear showingTrackInfo. Dialog
     * 3 is the progress dialog; cancelling it cancels the lookup and removes the dialog, so the
     * next showDialog(3) creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * True for a non-null source that differs from lastBadHtml, which the StreamInfoTask2 error
     * callback records.
     */
    private boolean hasNewHtml(String testHtml) {
        return (testHtml != null) && !testHtml.equals(lastBadHtml);
    }

    /**
     * volatile so that writes from the lookup callbacks are visible to other threads; saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. Non-null means a lookup is pending; it is saved as a
     * Parcelable and restored in onCreate.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Prepares newPlaylist to take over from the service's playlist. When the service holds a
     * different object, that object must be equal to newPlaylist, or the method returns without
     * touching the service. The playing item is then located in newPlaylist, its index set when
     * valid, the player state copied, and newPlaylist handed to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                // When the service already holds this screen's own object, the index needs no
                // search and only the player state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isEqual(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentTrackIndex();
                    // The service's index is trusted only if its item is the one playing. If index
                    // 3 holds a different track than the current media, the item is searched for,
                    // first by identity and then by data source.
                    if ((servicePlaylistIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentMedia())) {
                        AudioItem servicePlayerItem = audioService.getCurrentMedia();
                        if (servicePlayerItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(servicePlayerItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfDataSource(servicePlayerItem.dataSource);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentTrackIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The lookup has answered, so nothing is left waiting on it: no task to time out or cancel
     * and no item pending.
     */
    void removeTrackInfoTimeoutRunner() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A newly filled track info is shown from its top.
     */
    void updateTrackInfoButton() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup. On the main thread it then closes the progress dialog, fills the
     * trackInfo* fields and opens dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Any info other than TrackInfo2.empty(), compared by reference, adds its song
                    // title under the item title, separated by a blank line. It also adds the
                    // server block, one line each: online or offline from streamStatus, current
                    // and unique listeners, peak, maximum and bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so their sections are hidden
                    // in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.dataSource);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending lookup item, the last bad page, the dialog flag with its live scroll
     * position, and the info strings. The spinner and refresh flags, the expandable flag and the
     * status line are saved as well; all are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null or empty message is ignored, and the shared Toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onAction,
                                   DialogInterface.OnCancelListener onCancel) {
        // The same listener serves OK and Cancel and tells them apart by which; dismissing with
        // back or an outside touch goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the pending request and checks WRITE_EXTERNAL_STORAGE. When it is granted, the sound
     * is set at once and the pending values are cleared. When a rationale is due, the user is
     * asked first and the request is made only on OK. Otherwise the request is made directly, with
     * the group as request code.
     */
    private void saveMediaWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        boolean needPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (!needPermission) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingRequestType, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission
                .WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio113642.this, new String[]{android.Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            };
            showConfirmDialog(message, onPositiveButtonClick, onCancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Explains why WRITE_SETTINGS is needed. OK opens the system write-settings screen for this
     * package with request code 50; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, onPositiveButtonClick, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen (code 50) resumes the pending sound request,
        // but only if the permission is now held and both pending values are set. Without the
        // permission the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    saveMediaWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
        return getString(R.string.Radio113642_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentalChecker.isReachable(this, "material");
    }

    /**
     * Sets up the screen: it inflates the radio controls into the stub, wires the buttons and
     * prepares the list. It then restores dialog and spinner state from the Bundle and decides on
     * auto-play. Finally it obtains the playlist, from the manager when expandable or directly
     * from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113642_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space is left for the
            // controls.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the value as not yet filled.
        if (appIconId == -1) {
            appIconId = AppUtils.getAppColor(this);
        }
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A saved pending item means a lookup was under way, which counts as showing info when
            // choosing the load age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        boolean startedFromNotification = false;
        if (startIntent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation never replays it.
            // Notification launches do not start track 0.
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && (!startedFromNotification);
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. Here only the flags are set, on a fresh launch, and the
        // spinner is shown during an expansion.
        if (!Radio113642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113642_track_types, R.array.Radio113642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                // While track info was showing, a maximum age of 0 is passed instead of 86400000
                // ms (24 hours).
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder idBuilder = new Playlist.PlaylistBuilder(this);
                idBuilder.folder = "Radio113642/radio_playlist_23";
                Playlist.PlaylistBuilder builder = idBuilder.setTracksFromArray(this,
                        R.array.Radio113642_track_files,
                        R.array.Radio113642_track_titles,
                        R.array.Radio113642_track_descriptions,
                        R.array.Radio113642_track_types);
                builder.type = Type.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113642_track_types, R.array.Radio113642_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio113642_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Tints the controls. A primaryColor of -1 resolves the content colour from the toolbar theme;
     * if no theme is found, the field keeps its previous value. secondaryColor is the theme's
     * accent for that colour, or the primary colour without a theme. Icons use SRC_IN, so their
     * shapes stay and take the colour.
     */
    private void applyToolbarColor(int primaryColor) {
        android.content.res.Resources.Theme themeContext;
        int themeResId;
        if (primaryColor == -1) {
            themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeContext = ThemeUtils.resolveTheme(this, themeResId);
                primaryColor = ThemeUtils.getContentColor(themeContext);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeContext = ThemeUtils.resolveTheme(this, themeResId);
            secondaryColor = ThemeUtils.getAccentColor(themeContext, this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage is mounted, the row is valid, the track is not a live
     * stream, and isNonPhoneDevice holds when the type is ringtone. Each failure shows a toast
     * naming the reason. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        AudioItem trackItem;
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (trackItem != null) {
                if (trackItem.trackType.isStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                } else if (!isNonPhoneDevice() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the superclass's delayed-load step.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
