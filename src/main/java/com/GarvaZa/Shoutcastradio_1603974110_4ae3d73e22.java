/*
 * Runs a radio playlist screen. The playlist is either built directly from resource arrays or
 * loaded and expanded by the playlist manager service, and it is shown in a RecyclerView. Playback
 * is driven by sending start intents to the shared AudioService, while a binding gives direct
 * access for reading its state and handing it the playlist. Two local broadcast receivers,
 * registered from onStart to onStop, bring back player state and manager results, and each swaps
 * in lists or updates the controls. The playlist field is the activity's master copy; on
 * connection it may be replaced by the service's equal instance so both share one object.
 * Track-info dialogs come from background lookup tasks whose results are posted to the UI thread,
 * and auto-play fires once, from whichever path first has both a playlist and a service.
 */
package com.GarvaZa;

import android.app.Dialog;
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen's activity. It shows the playlist, drives the shared AudioService through start
 * intents and a binding, and keeps the list, the controls and the playlist manager's saved file in
 * step.
 */
public class Shoutcastradio_1603974110_4ae3d73e22 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker themeChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 marks the color as not yet known. onCreate replaces it with the app color, and the share
     * menu later passes it to AppUtils.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved
     * under "StatusText" and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Both receivers are non-null only between onStart and onStop, so null also means not
     * registered; onStart creates them only when null and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by setToastText and then reused for every shuffle or repeat message.
     */
    private Toast toast = null;

    /**
     * Color applied to the control icons and texts by applyThemeColors. This starting value stays
     * only while no color has been supplied and no toolbar theme attribute was found.
     */
    private int primaryColor = -536870913;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onStop unbinds without clearing it,
     * so after a restart it still refers to the service object from the earlier binding until a
     * new connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindingInProgress turns true whenever a
     * bind is requested and is reset only in onStop when a binding exists.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * These views are looked up lazily and cached. seekBar is looked up only in resetSeekBar, so
     * until a Stopped state or a reset happens it stays null and the clock is updated without
     * moving a bar. onStop clears seekBar and trackTitleView.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Flipped on every blinkTask run, so successive runs alternate between showing and hiding the
     * clock.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread; the track-info callbacks rely on this.
     */
    private final Handler uiHandler = new Handler();

    private Playlist playlist;  //the master copy of the playlist

    /**
     * Set in onCreate and used by the receivers, playTrack and the prev and next buttons.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource track arrays need the playlist manager to expand them. It picks
     * loading over direct building in onCreate, and it controls saving in onStop and reloading in
     * onRestart. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Non-null only when the options menu was built with needRefresh set. The progress spinner is
     * attached to this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a progress start was requested before the menu existed. It is saved under
     * "StartProgressWhenActionReady", so a spinner that was pending across recreation is shown
     * once the new menu is ready.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefresh;

    /**
     * True from the moment showTrackInfo posts the info dialog until OK or cancel closes it. After
     * recreation it makes onCreate ask for a fresh load with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * The content view of the info dialog, created in onCreateDialog and reused by onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for each new result and restored
     * by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the info dialog. showTrackInfo builds them, and they are saved and restored
     * so a recreated dialog shows the same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, cleared when a result arrives or the lookup is
     * cancelled, and saved as a parcelable while pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup currently running, if any. Cancel on the progress dialog and onDestroy both stop
     * it through cancel(true).
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set only on a fresh launch that was not opened from the notification. Cleared after the
     * first auto-play check in refreshPlaylistView or onServiceConnected.
     */
    private boolean pendingAutoPlay;


    /**
     * Listens for the playlist manager's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so results that arrive while stopped are missed. onRestart reads the
     * stored status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This must be worked out before playlist is reassigned below. It compares the
                // service against the old playlist, to decide whether the service was showing this
                // activity's list and so should get the reloaded one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                // getCurrentPlaylist reads the manager's static holder. A null result leaves the
                // current playlist, the list and the service as they were.
                Playlist newPlaylist = Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is always reset to OFF on reload. Shuffle comes from getPlaylistMode,
                    // so any mode set on the old object is not carried over from it.
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED path saves here. The expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    // This second hand-over covers a service whose list matched the old playlist
                    // but not the new one. In that case syncServicePlaylist returned early without
                    // calling setPlaylist, so the reloaded list is given to the service here
                    // instead.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A reload can land on the list the service is paused in. The clock is then
                    // set blinking again, because the redraw did not restore that state.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from the saved file is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();

                // Unlike the LOADED path, the current list is not saved here, because the expand
                // request carries SAVE_AFTER_EXPANDING and the manager writes the file itself.
                Playlist newPlaylist = Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.getCurrentPlaylist();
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
                // The refresh progress started by expandPlaylist ends here, or on ERROR_EXPANDING
                // below. Any other error leaves it running.
                stopProgressAction();
            } else if ("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action necessary
            } else if ("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING needs handling, to end the spinner. Every other status
                    // is ignored here.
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
     * With no menu item yet, progressRunning records the request. onCreateOptionsMenu replays it
     * once the refresh item exists.
     */
    private void startProgressAction() {
        // The refresh item's icon is replaced by an indeterminate progress layout. The flag is
        // cleared because the request has now been applied.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            // save state for when option menu gets ready
            progressRunning = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a stop that comes before the menu exists cancels a
     * deferred start.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            // Setting a null action view brings back the item's normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Carries the audio service's local broadcasts into the controls: player state, playback
     * position, now-playing text and error text. It is registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio service is shared, so its broadcasts are ignored unless it is playing this
            // activity's playlist. Otherwise another playlist's state would show in these
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name an AudioService.PlayerState
                // constant. valueOf throws on null or on any other string.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is starting, so the seek bar and the clock are reset to zero and
                    // the title is taken straight from the service.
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

                    // updateNowPlaying also restarts the once-a-second clock, so progress resumes
                    // after a pause or a preparation.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause is shown by blinking the clock, and the play button is shown in place
                    // of pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // recyclerView is set in onCreate and never cleared, so it is dereferenced without
                // a check. The rows are redrawn so that each row's state indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0 and is shown as the formatted zero
                // time. Without a seek bar, only the clock text changes.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingString = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text shows the no-track string. A non-empty text is
                // blanked while the service is stopped, so a stale title does not come back after
                // a stop.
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
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next text or state broadcast. A
                // missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The timer is created in its field initializer, so this check only matters if that ever
     * changes.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping the timer and making the clock visible both happen only when the clock view is
     * cached. Otherwise nothing is done, and the blink runnable has no view to change either.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is the only place the seek bar is looked up from the layout. After it, progressUpdater
     * and POSITION_CHANGED also move the bar.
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

    // Hands a freshly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This block runs only when the service holds a different copy than this
                // activity's current playlist. The current track position then has to be carried
                // over to the new copy by hand.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isEqual(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is used only when it still points at the item the
                    // service reports as current. Otherwise the item is looked up in the new list,
                    // first by item and then by uri. If there is no current item, the index
                    // becomes -1.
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
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrackIndex(index);
                    }
                }
                // Copying the service's player state lets the list rows show the same play, pause
                // or stop state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The new list is handed over even when the service had no list, so the service always
            // ends up holding this object after the call.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Requires both a service and a playlist. Playlist.isEqual decides whether the service's list
     * counts as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
    }
    /**
     * Exactly one of play and pause is visible at a time. The buttons are looked up again if
     * onStop or recreation left them unset.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist, so playback of
        // another playlist shows play here.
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
     * For example, title "Song", artist "A" and year "1975" give "Song (A, 1975)". URL items get
     * the uri appended after a space. An item with no title falls back to its uri, and no item at
     * all formats the listening_to string with "".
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
                // Details are added only when artist, album or year is present. For example, only
                // album "B" and year "1975" give "Song (B, 1975)", and only year "1975" gives
                // "Song (1975)".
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
                // For stream items the uri follows the title. For example, title "Song" and uri
                // "u" give "Song u", which is then placed into the listening_to string.
                if (item.isStream()) {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.dataSource;
                } else {
                    text = trackTitle;
                }
            } else {
                // An item with an empty title and an empty uri leaves the text empty, so only the
                // listening_to string with "" is returned.
                if (item.dataSource != null && item.dataSource.length() > 0) {
                    text = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Plays the row at trackIndex. The whole playlist is handed to the service, and a play intent
     * carrying TRACK_INDEX is sent. Row clicks and both auto-play paths call it.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The current index is set before the playlist is handed to the service, so the
            // service starts from the chosen track.
            playlist.setCurrentTrackIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if  (adapter != null) {
            selected = (AudioItem) adapter.getItem(trackIndex);
        }
        // If the adapter has no item at trackIndex, or there is no service, nothing is played and
        // the index set above stays in place.
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The service's stop-after-current setting is cleared before each new play request
                // made from the list.
                audioService.setStopAfterCurrent(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes the next updateNowPlaying call reload the title.
                // That method only sets the title when trackTitleView is null.
                trackTitleView = null;

                // If no service is bound yet, the play intent is also used to bind.
                // onServiceConnected then refreshes the display, so updateNowPlaying is only
                // called directly when already bound.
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
     * Refreshes the title, clock and buttons from the service. It does nothing unless the service
     * is set and playing this playlist, so another playlist's playback never changes these
     * controls.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPlayingMedia()) {
                // The title is only reloaded after trackTitleView was cleared, by playTrack or
                // onStop. Broadcasts keep it current the rest of the time.
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int seekPos = audioService.getPosition();
                String timeText;
                // A seek position of -1 means the service has none, so the clock shows 0:00.
                if (seekPos != -1) {
                    timeText = TimeFormatter.format(seekPos);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                // The clock updater starts only while the service is actually playing, not while
                // preparing or paused. removeCallbacks keeps repeated calls from stacking several
                // updaters.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the once-a-second clock. progressUpdater posts itself again only
                        // while the service keeps playing.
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
     * The view is looked up lazily. Without a time_current view in the layout the text is dropped.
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
     * This repeats every 1000 ms for as long as audioService.isPlaying() stays true, and stops by
     * simply not posting again. With a seek bar it moves the bar too; without one only the clock
     * text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service nothing runs and nothing is posted again, so the cycle ends.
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
                        // With a seek bar the next run is posted on the bar, and without one on
                        // the clock view. Either way it runs on the UI thread one second later.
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
     * statusText is updated before the view lookup, so the text is still saved with the instance
     * state when the layout has no title view.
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
     * Applies one color to the play, pause and stop icons and to the title and clock texts. A
     * value other than -1 is used as it is; -1 falls back to the toolbar theme.
     */
    private void  applyThemeColors(int primary) {
        // -1 means no color was supplied, so the text color is taken from the toolbar theme. If
        // that attribute is missing, the previous primaryColor is kept.
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = primary;
        }

        ImageView imgButton;
        imgButton = (ImageView) findViewById(R.id.play);
        if (imgButton != null) {
            // SRC_IN keeps each icon's shape and replaces its color with primaryColor.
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
     * A null or empty text shows nothing. A shuffle or repeat change without a message therefore
     * shows no toast.
     */
    private void setToastText(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so quick toggles replace the shown text instead of
            // queueing several toasts.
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for this activity and the
        // "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1, is ignored, so only real rows reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The list position is carried as the menu item id and the action as the group id: 6 for
        // track info and 4 for share. onContextItemSelected decodes them the same way.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id holds the list position set in onCreateItemContextMenu, and the group holds the
        // action.
        int itemId = item.getItemId();
        // An item id of -1 carries no list position, so it goes straight to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // The item is kept in pendingTrackInfoItem because onPrepareDialog reads it
                    // there to start the lookup. The dialog id alone carries no track.
                    pendingTrackInfoItem = selected;
                    // showDialog builds the progress dialog the first time through onCreateDialog,
                    // then calls onPrepareDialog, which reads pendingTrackInfoItem and starts the
                    // lookup.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        if (groupId == 4) {
            Intent shareIntent = null;
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The shared text is built the same way as the now-playing title. For example,
                    // a stream item gives the title with its details followed by the uri.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText(selected));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both flags are checked so that a bind still in progress is not started a second time.
        // serviceBound only becomes true in onServiceConnected.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service when it is not running. The intent carries the
            // START action and player type 3, as the other hand-overs do.
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered once per start and cleared in onStop.
        // localBroadcastManager must already be set, which onCreate does.
        if (audioServiceReceiver == null) {
            // The filters carry CATEGORY_DEFAULT; LocalBroadcastManager matches categories, so
            // broadcasts sent with other categories are not received.
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is usually not yet connected and this does nothing. After a
        // restart audioService still holds the earlier service, so the controls refresh at once.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only for expandable playlists, and only when the manager
        // is not already saving or expanding, so its work is not overlapped.
        if (playlistExpandable && !Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinding resets both flags, so onStart binds again on the next start.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            // The clock updater is dropped while stopped, so it does not keep running without a
            // visible screen.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so the next start looks them up again and reloads the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is taken down on stop, and the deferred flag is cleared too, so an expand
        // that finishes while stopped does not leave the spinner running.
        stopProgressAction();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and current track are saved on every pause. restoreListPosition reads
        // them back on each playlist refresh.
        saveListPosition();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On a return to the screen, an expanded playlist is expanded again and a saved one is
        // reloaded if it is no older than one day (24*60*60*1000 = 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.reset();
            // The manager's stored status is read because this activity's receiver was
            // unregistered while stopped and may have missed the result.
            PlaylistStatus currentStatus = Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Shoutcastradio_1603974110_4ae3d73e22_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before onStart, which registers both receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1603974110_4ae3d73e22_activity_title);

        // The stub is swapped for the radio controls layout before any control is looked up. A
        // failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get their click listener here.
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
        // Later code uses recyclerView without null checks, so the layout must provide
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per activity instance, because the field starts at -1.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppColor(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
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

        // An intent opened from the notification carries fromNotification=true. That blocks
        // auto-play, so reopening the screen does not restart playback.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only happens on a fresh launch that did not come from the notification. After
        // recreation the saved state blocks it.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. The result
        // comes back through PlaylistManagerReceiver.
        if (!Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files arrays. The
            // answer also drives needRefresh and so the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_types, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 24 * 60 * 60 * 1000;
                // When a track-info dialog was showing or being fetched, a max age of 0 is
                // requested instead of one day.
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays. It gets
                // the same name and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is also the prefix used when an asset track's file is opened for
                // track info.
                builder.folder = "Shoutcastradio_1603974110_4ae3d73e22/radio_playlist";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_files, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_titles,
                        R.array.Shoutcastradio_1603974110_4ae3d73e22_track_descriptions, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The direct build gives this playlist RepeatMode.OFF and the sequential shuffle
                // mode, the same as the loaded and expanded paths.
                playlist = resourceBuilder.build();

                // If the service is already connected this may auto-play. Otherwise
                // onServiceConnected does the auto-play check later.
                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistExpandable and needRefresh come from the saved state. They
            // are only computed here on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_types, R.array.Shoutcastradio_1603974110_4ae3d73e22_track_files);
                needRefresh = playlistExpandable;
            }

            // During recreation while the manager is still expanding, the spinner is requested
            // again. It is deferred until the menu exists.
            if (Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The controls are first colored from the toolbar theme, and onToolbarSwatchReady may
        // recolor them later.
        applyThemeColors(-1);

    }

    /**
     * Writes the current playlist to the JSON file through the playlist manager. The resulting
     * PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Shoutcastradio_1603974110_4ae3d73e22_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the service finds it when it runs.
        Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent component, so the request does not refer
        // to this activity instance.
        Intent intent = new Intent("com.GarvaZa.Shoutcastradio_1603974110_4ae3d73e22.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Shoutcastradio_1603974110_4ae3d73e22/radio_playlist";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager is seeded with an empty playlist under the same name and id. The files,
        // titles, descriptions and types resource arrays are sent for it to fill in, and it saves
        // to the same JSON file afterwards.
        Shoutcastradio_1603974110_4ae3d73e22_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1603974110_4ae3d73e22_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1603974110_4ae3d73e22_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1603974110_4ae3d73e22_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1603974110_4ae3d73e22_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Shoutcastradio_1603974110_4ae3d73e22_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startProgressAction();
    }

    /**
     * The shared "com.GarvaZa.AudioActivity" preferences hold the shuffle and repeat choices. They
     * are separate from this activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows the current playlist and then gives auto-play a chance. It is called after every
     * build, load or expand.
     */
    private void refreshPlaylistView() {
        Playlist playlistToShow = playlist;
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and only has its playlist swapped after that, so scroll
        // position and row views are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlistToShow,
                    R.layout.audio_list_row_shoutcastradio_1603974110_4ae3d73e22);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlistToShow);
            }
        }
        // The saved row is restored after every adapter update, so a reload or expand scrolls back
        // to where the list was.
        restoreListPosition();
        // Auto-play waits until both a playlist and a service exist. It plays only when the
        // service is stopped, or paused on another playlist, so current playback is not
        // interrupted. The flag is cleared either way, so it is tried at most once here.
        if (playlistToShow != null && audioService != null && pendingAutoPlay) {
            boolean isServicePlaylist = playlistToShow.isEqual(audioService.getPlaylist());
            // Worked cases: a stopped service plays row 0. A service paused on another playlist
            // also plays row 0. A service paused on this playlist, or playing anything, is left
            // alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A playlist that is built, loaded or expanded starts in sequential order. The shuffle menu
     * items and indicator change it afterwards.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The shuffle mode is set on both the activity's playlist and the service's playlist, which
     * may be separate objects. commit writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Both copies are changed because the activity's list and the service's list may be
        // separate objects, for example right after a reload before the service receives the new
        // one.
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
                // The mode is stored by its enum name, for example "SHUFFLE".
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            setToastText(toastMessage);
        }
    }

    /**
     * Repeat mode goes through the service's setter and also onto the local playlist, and is kept
     * under REPEAT_MODE in the shared audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            // The service's setter is used instead of writing the field, which leaves the service
            // to apply the mode to its own list.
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
     * With no row fully visible the index is -1, which is stored as 0. These values go to this
     * activity's own preferences, not the shared audio ones.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only the first fully visible row is saved. A partly scrolled top row is therefore
            // not what is restored.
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
                        // The player state and current track are stored by enum name and index
                        // next to the list row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing value scrolls to the top, row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row is scrolled to only when the layout manager exists. An index past the
            // end of a shorter reloaded list is passed through as it is.
            int retval = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(retval);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The keys written here are the ones onCreate reads back, so both places must change
        // together.
        super.onSaveInstanceState(savedState);

        // Saved only while a lookup is pending. Its presence after recreation makes onCreate treat
        // the restore as a track-info request.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY only holds
        // the value restored at creation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner that was pending, and the refresh item, are rebuilt the same way
        // after recreation.
        savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Builds each managed dialog once. It runs again for an id only after removeDialog, which is
     * why the lookup paths remove the progress dialog when they finish.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The dialog's content view is kept in trackInfoView, so onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops the dialog from being restored, and
                                // stops a fresh reload from being forced, after recreation.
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
                // The indeterminate spinner stays until showTrackInfo, a failed asset open or the
                // user's cancel removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog builds a fresh one.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs before every showing of a managed dialog. The info dialog is refreshed from
        // the fields each time, and each showing of the progress dialog starts a new lookup.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // showTrackInfo fills in no artist, album or year, so those sections stay hidden.
                // The station and description sections below are shown only when their text is
                // non-empty. Otherwise the heading, the divider line and the text are all hidden.
                int[] unusedSectionIds = {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                        R.id.album_heading, R.id.album_line, R.id.album_text,
                        R.id.year_heading, R.id.year_line, R.id.year_text};
                for (int sectionId : unusedSectionIds) {
                    View sectionView = trackInfoView.findViewById(sectionId);
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // run at the end of the message queue
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posting waits until layout has run, so the scroll offset is
                                    // applied to text that is already measured.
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
            // The item is captured in a final local so the callbacks still have it after
            // pendingTrackInfoItem is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream's figures come from its server's /7.html page. A failed lookup
                // shows the station alone.
                if (item.trackType.isStream()) {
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

                    // The stream task takes the item's uri as its only argument.
                    streamInfoTask2.execute(new String[]{item.dataSource});
                } else {
                    // Non-stream items share one callback for both the asset task and the stream
                    // task. A failure shows the item's own info with empty figures.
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
                            String folderName = playlist != null ? playlist.folder : "Shoutcastradio_1603974110_4ae3d73e22/radio_playlist";
                            // An asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                assetUri = folderName + "/" + assetUri;
                            }

                            // openFd throws an IOException when the asset is missing, or when it
                            // is stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // The removal is posted, so it runs after the current showDialog
                                // call has finished and not in the middle of preparing the same
                                // dialog.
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
                // With no pending item, as when a recreated progress dialog has nothing to fetch,
                // the dialog is removed once the current call finishes.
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
     * The task callbacks may call this off the UI thread, so all dialog and field work is posted
     * to uiHandler. The task and pending item are cleared first, so a cancel that comes afterwards
     * finds no task to stop.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            // run at the end of the message queue
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result leaves the station text empty, so onPrepareDialog hides that
                    // section and shows only the title and description.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song. For example, "Station" and "Tune" give "Station", an
                        // empty line, and "Tune".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        // A non-zero stream status reads as online. The five lines give status,
                        // current and unique listeners, peak, maximum listeners and bitrate, each
                        // separated by the platform line separator.
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // The description always comes from the item, and the scroll offset starts at
                    // the top for every new result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar, with its icon set here and not in the
        // menu resource.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item exists only for expandable playlists. A progress start requested before
        // the menu was built is applied here.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so restoreListPosition returns to the
            // same row after the new list arrives.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                }
                result = true;
                break;
            case R.id.share:
                {
                    String nowPlayingText = "";
                    // The share text comes from the service while it has a track, with the uri
                    // added for URL items. Otherwise it comes from this playlist's current item,
                    // and as a last resort it names the app.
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
                        // With no service track, the playlist's current item is used. For example,
                        // title "Song" with artist "A" gives the listening_to string with "Song
                        // (A)".
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (nowPlayingText.length() == 0) {
                        // If nothing else produced text, the app name is shared inside the
                        // listening_to string.
                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                result = true;
                break;
            // The menu stop sends the same stop request as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle cases leave result false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // The repeat options only take effect when a playlist exists. Otherwise the item
                // falls through to super.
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

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }

        // super is called only for items not handled above, because of the short-circuit.
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its callback cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The reference is dropped before super.onDestroy, so no later callback reaches the
        // service through this activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad in contentAdLayout is requested again after the base class's delayed-load step.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's color unchanged. A foreground of -1 makes
        // applyThemeColors fall back to the toolbar theme's text color.
        if (backgroundColor != -1) {
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every play press, so the service always plays
                    // this activity's list and not one left from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Play starts from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int startIndex = playlist != null ? playlist.getCurrentTrackIndex() : 0;
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);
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

                // When the service is playing this playlist, prev and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, Shoutcastradio_1603974110_4ae3d73e22.this, audioService.getClass());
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
                // The indicators step on from the playlist's own modes: shuffle toggles, and
                // repeat goes off, one track, all tracks and back to off.
                if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // A missing playlist is treated as repeat OFF, so the first press asks for
                // one-track repeat.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder hands over the service through its reference. serviceBound is only set
            // once a connection arrives.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, the title, clock and buttons are refreshed. After a
            // bind started by playTrack, this is what updates the display.
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // The player type value 3 is set on every hand-over to the service, here and
                    // in the other places that call setPlaylist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                } else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance, so both read and change the same object.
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
                // As in refreshPlaylistView, auto-play here checks the player state.
                // Clearing the flag keeps the two paths from playing twice.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService and bindingInProgress keep their values
            // until onStop or onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Each run flips the clock's visibility, which makes it blink while paused. stopBlinking
     * leaves it visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Does nothing until the clock view is cached, so blinking starts only after the clock has
        // been looked up.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
