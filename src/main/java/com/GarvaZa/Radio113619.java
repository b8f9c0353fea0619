/*
 * Runs a radio-style player screen: it lists a playlist in a RecyclerView, binds to AudioService
 * for playback, and turns buttons, options items and per-row context menus into play, pause, stop,
 * next, previous, shuffle and repeat requests. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Radio113619_PlaylistManager, which
 * reports back through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * turns the service's state, position and now-playing broadcasts into button visibility, seek bar
 * progress, a blinking time label while paused, and the track title. Receivers and the service
 * binding exist only between onStart and onStop, and the activity's playlist field is the object
 * handed to the service whenever playback starts. Context menu entries also set tones through
 * SetRingtoneService after write-settings and storage permission round trips, share text, and
 * fetch track details into a managed dialog.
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

public class Radio113619 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker themeChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getAppColor, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Set only in onToolbarSwatchReady when the swatch gives a background other than -1, and then
     * painted onto the music controls row.
     */
    private int toolbarColor;
    private static boolean initialFlag = true;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * These three codes serve both as pendingRequestType values and as the requestPermissions
     * request codes, so onRequestPermissionsResult can map them back to tone types 1, 2 and 4.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_FROM_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_FROM_NOTIFICATION_SOUND = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_FROM_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending tone request.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Together these hold a tone request across dialogs, the settings screen and permission
     * prompts; -1 means nothing is pending, and every ending path (grant, denial, cancel, negative
     * button) resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver reference is non-null only while registered; onStart creates and registers it
     * when null and onStop unregisters and nulls it, so a second onStart cannot register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single Toast is reused so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten in applyThemeColors before any view is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; most methods check it for null
     * because it stays null until the binding completes after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected and false on unbind or disconnect;
     * bindingInProgress stops onStart from issuing a second bindService while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Cache service fields; audioCacheService is filled by cacheServiceConnection, and while it is
     * null the context menu falls back to sending intents to AudioCacheService instead of calling
     * it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AdHelper cacheHelper;

    /**
     * View references are looked up lazily with findViewById; onStop nulls trackTitleView and
     * seekBar so they are found again, and a null trackTitleView also tells updateNowPlaying to
     * refresh the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These flags decide which context menu entries appear and are checked again when one is
     * chosen; with the values set here only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareMenu = true;

    /**
     * blinkVisible flips on each blink tick; uiHandler posts dialog work to the main thread from
     * track info callbacks.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    private boolean configRetained;

    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list, and swapped for the
     * service's own object in onServiceConnected when the two are equal.
     */
    private Playlist playlist;  //the master copy of the playlist

    /**
     * Created in onCreate and used afterwards without null checks, so it must exist in the
     * audio_main layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Chooses the source of the playlist: true means load, expand and save through the playlist
     * manager; false means build it from resource arrays in onCreate. It survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * refreshMenuItem is set only when needRefresh is true; progressRunning remembers a spinner
     * request made before the options menu existed, and onCreateOptionsMenu applies it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefresh;

    /**
     * True while the track info dialog is on screen; it is saved so a recreated activity asks for
     * fresh data and restores the dialog contents.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackInfoItem is the row whose details are being fetched and survives recreation as a
     * Parcelable; trackInfoTask is the running fetch so a cancel can stop it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared in isDifferentFromLastBad: a stream whose data source equals it gets empty
     * info without a network fetch. It is volatile because it is read off the main thread's
     * callbacks as well.
     */
    volatile String lastBadHtml;

    /**
     * pendingAutoPlay is true only on a fresh launch that did not come from a notification;
     * autoPlayTrackIndex comes from the "AutoPlayTrack" extra. Whichever of refreshPlaylistView or
     * onServiceConnected first has both a playlist and the service consumes and clears them.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrackIndex = -1;


    /**
     * Applies playlist manager results: loaded and expanded lists replace the current one and are
     * handed on to the service, a failed load falls back to expanding, and an expand error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service's list
                // against the list shown until now; true when the service has no list or is
                // playing this screen's list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                // Repeat is reset to OFF while shuffle is carried over from the current list, read
                // through getPlaylistMode before the field is overwritten.
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                // The manager passes results through a static holder rather than the intent; a
                // null result leaves the screen unchanged.
                Playlist newPlaylist = Radio113619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // Syncing first copies the service's current index and player state into the
                    // new list, so the rows drawn by refreshPlaylistView already mark the playing
                    // track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is written straight back to file through the manager's
                    // SAVE action.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws title and time, and restarts the blink because a paused state that
                    // started before this load produces no new state broadcast.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; that
                // expansion later arrives here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as the loaded case but without a save here, since expandPlaylist
                // asks the manager to save after expanding; the spinner stops even when no list
                // came back.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                Playlist newPlaylist = Radio113619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
            } else if ("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action necessary
            } else if ("com.GarvaZa.Radio113619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; Enum.valueOf throws IllegalArgumentException
                // on an unknown name, and only ERROR_EXPANDING stops the spinner.
                String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item available the refresh icon is replaced by an indeterminate progress view
     * at once; otherwise progressRunning is set so onCreateOptionsMenu starts it when the menu is
     * built.
     */
    private void startProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            // save state for when option menu gets ready
            progressRunning = true;
        }
    }

    /**
     * Clears the flag in both cases so a later menu creation does not start the spinner again.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Maps tone type codes to their display names: 1 to ringtone, 2 to notification sound, 4 to
     * alarm sound; any other value, such as 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while this screen's playlist is
     * the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback started from another playlist must not move this screen's buttons, seek bar
            // or title, so every action is dropped in that case.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                // The state is sent as an enum name and parsed with valueOf, which throws on a
                // null or unknown name.
                String stateString = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing resets progress to 0 and 0:00 and already shows the pause button,
                    // so the user can cancel a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the time label blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped clears the title unless it currently shows the no_track placeholder,
                    // so the placeholder stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar only if it has been found; the time label is
                // updated either way through TimeFormatter.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows the no_track placeholder. Non-empty text that arrives
                // while the service is stopped is blanked unless the title already shows the
                // placeholder, so a late broadcast cannot bring back a finished track's title.
                String nowPlayingString = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingString == null || nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingString = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingString);
            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * BlinkTimer repeatedly runs the runnable that toggles the time label; nothing happens if the
     * timer is null.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping also forces the label visible, since the last tick may have left it INVISIBLE;
     * nothing is done until the label has been found.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when it was nulled in onStop, then set back to 0 with the
     * time at 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds from that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is simply handed over. When the service holds a
        // different object it is checked for equal content: if unequal the method returns and the
        // service keeps its own list; if equal the current index is found by trusting the
        // service's index when it still points at the current media, else by looking up that media
        // in the new list by item, then by data source, and -1 when nothing is loaded.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isEqual(newPlaylist)) {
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
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own index alone; for
                    // example, media at position 3 in the service list that sits at 5 in the new
                    // list makes 5 current.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrackIndex(index);
                    }
                }
                // The player state is copied whether the service held this very object or an equal
                // one, so rows can show playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Uses content equality through isEqual rather than identity, so a reloaded copy of the same
     * playlist still counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
    }
    /**
     * Exactly one of play and pause is visible once both are found: pause only when playing is
     * true and the service plays this list. Playback of another screen's list therefore shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text as the title followed by the available artist, album and year in
     * parentheses, comma separated. For example title "Song", no artist, album "LP" and year
     * "1999" gives "Song (LP, 1999)". Streams append a space and the data source; without a title
     * the data source alone is used. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = trackTitle + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    trackTitle = details + ")";
                }
                if (item.isStream()) {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.dataSource;
                } else {
                    text = trackTitle;
                }
            } else {
                if (item.dataSource != null && item.dataSource.length() > 0) {
                    text = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request first so permission callbacks can finish it. Without storage permission
     * it either explains and then asks, or asks directly, and the outcome arrives in
     * onRequestPermissionsResult; with permission it starts the tone at once and clears the
     * pending values.
     */
    private void requestStorageAndSetRingtone(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code, so the
                                        // result maps back to the same tone type.
                                        ActivityCompat.requestPermissions(Radio113619.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Converts request codes to tone types: 1 to 1, 2 to 2 and 3 to 4; unknown codes do
        // nothing but still clear the pending values.
        switch (requestType) {
            case EXTERNAL_STORAGE_PERMISSION_FROM_RINGTONE:
                startSetRingtone(trackIndex, 1);
                break;
            case EXTERNAL_STORAGE_PERMISSION_FROM_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, 2);
                break;
            case EXTERNAL_STORAGE_PERMISSION_FROM_ALARM_SOUND:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Always explains before leaving the app; OK opens the write-settings screen for this package
     * and onActivityResult continues with the storage step, while Cancel, the negative button or
     * dismissal drop the request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.GarvaZa"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * One click listener is attached to both buttons and the cancel listener covers dismissal by
     * back or touch outside, so every way out of the dialog reaches a handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order mounted storage, a playlist, a valid index, a non-stream item, and telephony
     * for type 1 ringtones; each failure shows its own toast. Notification and alarm sounds are
     * allowed without telephony. On success the item, its folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current, then reads it from the adapter, which must hold the same list for
     * the index to match. Nothing is sent while audioService is null. Otherwise the list is handed
     * to the service, stop-after-current is cleared and a play intent carries the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if  (adapter != null) {
            selected = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setStopAfterCurrent(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the title view makes the next updateNowPlaying rewrite the title from
                // the service, since it only does so when this reference is null.
                trackTitleView = null;

                // The play intent doubles as the bind intent when not yet bound; once bound the
                // screen refreshes immediately.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Does nothing unless this list is the service's. The title is refreshed only when
     * trackTitleView is null, a position of -1 shows 0:00, and while playing one progress tick is
     * scheduled after 1000 ms; earlier pending ticks are removed first so only one update chain
     * runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPlayingMedia()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int seekPos = audioService.getPosition();
                String timeText;
                if (seekPos != -1) {
                    timeText = TimeFormatter.format(seekPos);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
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
     * Finds the time label on first use; text is dropped while the label is missing.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }
    /**
     * Updates the seek bar and time from the service and reschedules itself every 1000 ms while
     * the service is playing, posting through the seek bar when present or through the time label
     * otherwise; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    String timeString;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeString = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(seekPos);
                        timeString = "0:00";
                    }
                    setTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    String timeString;
                    if (seekPos != -1) {
                        timeString = TimeFormatter.format(seekPos);
                    } else {
                        timeString = "0:00";
                    }
                    setTimeText(timeString);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }

    }

    /**
     * A primary of -1 means resolve the color from the toolbar theme's content color, otherwise
     * the given color is used. The secondary color starts equal to the primary and becomes the
     * theme's accent when the theme resolves. Play, pause and stop are tinted and the title and
     * time text recolored with the primary.
     */
    private void  applyThemeColors(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int popupTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (popupTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, popupTheme), primaryColor);
        }

        ImageView imgButton;
        imgButton = (ImageView) findViewById(R.id.play);
        if (imgButton != null) {
            imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgButton = (ImageView) findViewById(R.id.pause);
        if (imgButton != null) {
            imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
        imgButton = (ImageView) findViewById(R.id.stop);
        if (imgButton != null) {
            imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text is ignored; the shared toast is created once and only its text changes
     * between shows.
     */
    private void setToastText(String text) {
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

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed activity type reported to the analytics hooks of AndromoActivity.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113619_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases the prefix and appends "_event", so it returns "radio_event".
     */
    private static String buildEventName() {
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row click after the adapter lost its item, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes. Nothing is added
     * for an invalid position; the ringtone entry also needs telephony.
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
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
     * An item id of -1 carries no row and goes to the base class. The track info group only stores
     * the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // The tone groups first require write-settings access and then storage permission, each
        // step finishing through its own callback.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(EXTERNAL_STORAGE_PERMISSION_FROM_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_FROM_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(EXTERNAL_STORAGE_PERMISSION_FROM_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_FROM_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(EXTERNAL_STORAGE_PERMISSION_FROM_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_FROM_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                // Shares the built now-playing text, or the app name in the listening_to format
                // when that text is empty; missing lists or items show error toasts instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play for a non-stream file. The play intent carries the index, player
            // type, playlist id, manager action prefix, title, and a pending intent that reloads
            // the playlist file. Fresh request codes from RequestCodes.next keep the pending
            // intents from matching and replacing each other. The download goes through the bound
            // cache service when available, else through a DOWNLOAD intent with autoplay set.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isFile() && !selected.trackType.isStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113619_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113619_PlaylistManager.newLoadIntent(this, "Radio113619_playlist.json");
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.dataSource, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", selected.dataSource);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for non-stream files: preload on the bound cache service or a
            // DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isFile() && !selected.trackType.isStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", selected.dataSource);
                            downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.preload(selected.dataSource);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.dataSource);
                    }
                }
                break;
            // Both groups play the chosen row exactly like a list click.
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service is playing this list and the row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the player is reset and the cached size cleared; for other
            // rows only the size is cleared, which needs the cache service. Rows redraw only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(itemId), 0);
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
            // Deletes the cached file, directly on the bound cache service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.GarvaZa.extra.FROM_URI", selected.dataSource);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.dataSource);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group returns true whether or
                // not it acted.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the pending request resumes only if access is now granted and
        // both pending values are set; otherwise the request is dropped. The base class still sees
        // every result.
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStorageAndSetRingtone(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pendingRequestType sent earlier; only the first grant result is
     * checked. For example code 3 with a grant sets track pendingRequestTrack as an alarm sound.
     * Pending values are cleared on every outcome, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_FROM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, 1);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_FROM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, 2);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_FROM_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding starts here rather than in onCreate, so audioService stays null until
        // onServiceConnected runs after the first onStart.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through the LocalBroadcastManager created in onCreate, so they
        // only hear broadcasts sent inside this app's process.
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
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // A no-op until the service has connected; it refreshes the controls when the activity
        // restarts while already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The current list is saved on leaving unless the manager reports a save or expand already
        // in progress.
        if (playlistExpandable && !Radio113619_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        // Pending progress ticks posted on the time label are removed, and the view references are
        // dropped so the next start re-finds them.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopProgressAction();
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
    public void onPause() {
        // The scroll position and current track are written on every pause, so they survive even
        // if the process is killed while in the background.
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's last status decides the action: EXPANDED expands
        // again, SAVED reloads the saved file when it is at most one day old, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus currentStatus = Radio113619_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.GarvaZa.Radio113619.PlaylistManager.action.LOAD", null, this, Radio113619_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113619_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113619_activity_title);

        // The controls stub is inflated with radio_controls; setting NO_ID keeps the stub's own
        // id, so the views are reached by their ids within the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppColor(this);
        }

        // trackInfoRequested is true when the dialog was showing or a fetch was pending before
        // recreation; it forces a fresh playlist load below.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is honored only on a fresh creation, and launches from a
            // notification never auto-play.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested from file and a fixed one is
        // built from the resource arrays. When it is busy, its result arrives through the receiver
        // once onStart registers it, and the spinner is shown if it is expanding.
        if (!Radio113619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113619_track_types, R.array.Radio113619_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a max age of 0 forces a reload
                // when track info is being restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Built from the four resource arrays under the playlist folder. audioService is
                // still null at this point, so getPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113619/radio_playlist_17";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this, R.array.Radio113619_track_files, R.array.Radio113619_track_titles,
                        R.array.Radio113619_track_descriptions, R.array.Radio113619_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113619_track_types, R.array.Radio113619_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio113619_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a foreground color.
        applyThemeColors(-1);

    }

    /**
     * The list travels through the manager's static holder rather than the intent, so it must be
     * set before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113619.PlaylistManager.action.SAVE", null, this, Radio113619_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113619_playlist.json");
        Radio113619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's holder with an empty list carrying folder, type, shuffle, repeat and id,
     * then passes the resource array ids so the manager can fill and save it; the spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113619_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113619/radio_playlist_17";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113619_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113619_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113619_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113619_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113619_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113619_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAction();
    }

    /**
     * Named preferences file for shuffle and repeat choices, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * saved scroll. Auto-play runs only when the service is stopped, or paused on another list;
     * for example a launch with AutoPlayTrack 4 while paused on this same list plays nothing. The
     * auto-play values are cleared either way.
     */
    private void refreshPlaylistView() {
        Playlist playlistToShow = playlist;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlistToShow,
                    R.layout.audio_list_row_radio113619);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlistToShow);
            }
        }
        restoreListPosition();
        if (playlistToShow != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlistToShow.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isServicePlaylist = playlistToShow.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Takes the shuffle mode from the current list, then from the service, and falls back to
     * SEQUENTIAL; a list whose shuffleMode is null yields null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null; // default value;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaybackMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Updates the activity's list and the service's list, which may be the same object, persists
     * the mode name under PLAYLIST_MODE with a synchronous commit, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist playlistToShow = null;
        if (audioService != null) {
            playlistToShow = audioService.getPlaylist();
        }
        if (playlistToShow != null) {
            playlistToShow.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            setToastText(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service is told first, the list field updated, and the name
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            setToastText(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none visible) stored as 0, plus the player
     * state and current track when a list exists.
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
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls back to the stored row, row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int retval = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(retval);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Keys here must match those read in onCreate; the dialog's scroll offset is read from the
        // live view only while it is showing.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: showDialog creates them here once and onPrepareDialog refills them on every
     * show. OK or cancel on the info dialog clears showingTrackInfo; cancelling the progress
     * dialog stops a running fetch and removes the dialog so the next request creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog each section's heading, divider and text are shown with the value or all
     * hidden when it is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {

                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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

                        // The restore is posted so it runs after the new description text is laid
                        // out, when the scroll range is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // run at the end of the message queue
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch for the pending item: streams use StreamInfoTask2 unless the URL
            // matches lastBadHtml, assets use AssetInfoTask on a descriptor opened from the asset
            // folder, and other items use StreamInfoTask. Success and error callbacks both end in
            // showTrackInfo, errors with empty info.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    if (isDifferentFromLastBad(item.dataSource)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.Action task2Callback = new StreamInfoTask2.Action() {
                            public void onSuccess(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            public void onError() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(task2Callback);
                        trackInfoTask = streamInfoTask2;

                        streamInfoTask2.execute(new String[]{item.dataSource});
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    StreamInfoTask.Action task1Callback = new StreamInfoTask.Action() {
                        public void onSuccess(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                        public void onError() {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(task1Callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetUri = item.dataSource;
                            // The asset path is the playlist folder plus the data source, for
                            // example "Radio113619/radio_playlist_17/a.mp3"; an empty folder
                            // leaves the data source as the full path.
                            String folderName = playlist != null ? playlist.folder
                                    : "Radio113619/radio_playlist_17";
                            if (folderName != null && !"".equals(folderName)) {
                                assetUri = folderName + "/" + assetUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(task1Callback);

                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{item.dataSource});
                    }
                }
            } else {
                // No item to fetch, for example after recreation without a saved item, so the
                // progress dialog is removed on the next loop pass.
                if (uiHandler != null) {
                    // run at the end of the message queue
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false for a null URL as well, so a stream without a data source shows empty info
     * without a fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the dialog changes to the main thread. Empty info
     * gives the plain title and blank status; otherwise the song title follows two line separators
     * and the status lists online or offline, listeners, peak, maximum and bitrate. Artist, album
     * and year are blanked, the description comes from the item, and the scroll resets to 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            // run at the end of the message queue
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.dataSource);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. Refresh is kept
     * only when needRefresh, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean superCreateResult = super.onCreateOptionsMenu(inflater, menu, false);
        return superCreateResult;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE,
     * so devices reporting no phone radio are refused ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll first so the rebuilt list returns to the same row, then
            // re-expands from resources.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                result = true;
                break;
            case R.id.share:
                {
                    // While media plays the text comes from the service, skipping the no_track
                    // placeholder and adding a stream's data source; otherwise it is built from
                    // the list's current item, and the app name is used when both give nothing.
                    String nowPlayingText = "";
                    if (audioService != null && audioService.isPlayingMedia()) {
                        String serviceText = audioService.getNowPlayingText();
                        if (serviceText != null && serviceText.length() > 0 &&
                                !serviceText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, serviceText);
                        }
                        AudioItem audioItem = audioService.getCurrentMedia();
                        if (audioItem != null && audioItem.isStream()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.dataSource;
                        }
                    } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle items leave result false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the item falls through
            // to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }

        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Cancels any running track info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries loading the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the foreground is passed on, where -1 makes
        // applyThemeColors resolve the theme color instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this list to the service and starts at its current index, or 0 without a
            // list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentTrackIndex() : 0;
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {

                // When the service plays this list it moves tracks itself; otherwise only the
                // list's own index moves and the rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, Radio113619.this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // list or null mode as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect the service reference is taken from the binder and the controls refreshed,
     * restarting the blink when paused on this list. An empty service list receives this one; an
     * equal list replaces this one so both sides share the same object and its index; any other
     * list is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                } else {
                    if (playlist.isEqual(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Like refreshPlaylistView, auto-play here plays only when the service is stopped,
                // or paused on another playlist. Clearing the flags keeps the two paths from playing twice.
                boolean isServicePlaylist = playlist.isEqual(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Once bound, the cache service is pointed at its working file and asked to load this
            // screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113619_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; the label is left alone until
     * it has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles cache entries with files on disk and with the service's playback state off the
     * main thread, returning whether any entry changed so onPostExecute can redraw the rows. It
     * reads the activity's fields through its activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113619 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedList = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached entry counts as present only when the network is reported available and
                // the file exists.
                boolean cacheAvailable = NetworkUtils.isNetworkAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    AudioItem currentServiceAudioItem = null;
                    if (isServicePlaylist) {
                        currentServiceAudioItem = activity.audioService.getCurrentMedia();
                    } else {
                        // When the service plays another list an empty item is used so no row
                        // matches the service's current item.
                        currentServiceAudioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.dataSource;
                            boolean audioItemService = audioItem.isSameItem(currentServiceAudioItem);
                            if (activity.audioCacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                                // Entries marked cached without their file are unmarked;
                                // DOWNLOADED entries become cached when the file exists and are
                                // reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemCached(audioItemUri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemCached(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are preloaded only when downloads are enabled and
                                // the item is a non-stream file.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.preload(audioItem.dataSource);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isServicePlaylist || !audioItemService) {
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                        updatedList = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the player, and leaves its state alone when stopped.
                            if (isServicePlaylist && audioItemService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback states are left
                    // untouched.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.dataSource;

                            if (activity.audioCacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemCached(audioItemUri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemCached(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updatedList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed; rows redraw only when something changed
            // and the task was not cancelled.
            Boolean updatedList = (Boolean)result;
            if (!isCancelled() && updatedList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
