/*
 * Runs a radio screen. It shows a playlist of audio items in a RecyclerView, binds to AudioService
 * for playback and mirrors the service's state through local broadcasts. It asks
 * Radio113640_PlaylistManager to load, expand or save the playlist, and adopts the result when the
 * manager broadcasts back. onCreate builds or requests the playlist, onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them. The playlist field is
 * shared with the service, and most UI updates run only while isPlaylistActive finds an equal
 * playlist on both sides. Context menu actions cover track info (a progress dialog that launches a
 * background metadata fetch and then a details dialog), downloads through AudioCacheService, and
 * setting a track as a ringtone once write-settings and storage permissions are granted.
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
 * Acts as click listener for the music control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. In the adapter callbacks the row position is
 * used directly as the track index into playlist, so list rows and playlist entries are read in
 * the same order.
 */
public class Radio113640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition can read the first fully visible row and
     * restoreListPosition can scroll back to it; both use this activity's own preferences under
     * the listIndex key.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker instance serves all Radio113640 screens; isParentReachable passes it
     * this activity and the string material.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing. It is saved
     * under StatusText, restored in onCreate, and compared with the no_track string so that a
     * stopped player clears a real title but leaves the placeholder alone.
     */
    private String statusText;
    /**
     * True only for a fresh launch (no saved state) that did not come from a notification;
     * onServiceConnected or refreshList consumes it once and starts track 0 when the service is
     * stopped or paused on another playlist.
     */
    private boolean autoPlayOnStart;  // Auto-start playing on startup
    /**
     * Track requested through the AutoPlayTrack launch extra, or -1 for none; it takes priority
     * over autoPlayOnStart and is reset to -1 after the first attempt, whether or not playback
     * started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean activityRetained;
    /**
     * True when Playlist.isExpandable finds entries in the track arrays that need expanding. The
     * playlist then arrives by broadcast from Radio113640_PlaylistManager instead of being built
     * in onCreate, and onStop and onRestart save or reload it. Saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    /**
     * The refresh action found by the last onCreateOptionsMenu, or null when the menu is not built
     * yet or refresh was removed; the spinner methods touch the action view only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null: startRefreshSpinner leaves
     * it true in that case, and onCreateOptionsMenu starts the spinner once the item exists. Saved
     * as StartProgressWhenActionReady so a rotation during expansion keeps the spinner.
     */
    private boolean refreshSpinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
     * and is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Local broadcasts stay inside this app's process; the three receivers registered in onStart
     * and removed in onStop all go through this one instance.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Ringtones
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the ringtone kind waiting for a permission, using the context menu
     * group numbers 1 ringtone, 2 notification and 3 alarm, and pendingRequestType holds the track
     * index. Both are -1 when nothing is pending. They carry one request across the confirm
     * dialog, the permission prompt and the write-settings screen.
     */
    private int pendingRequestType = -1;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info
    private View trackInfoView;
    /**
     * -1 until onCreate asks AppUtils.getAppColor; it is also passed to AppUtils.getAppName when
     * share text falls back to the app name.
     */
    int themeRes = -1;
    /**
     * Vibrant toolbar swatch, used in onToolbarSwatchReady to paint the music control bar
     * background.
     */
    private int toolbarColor;
    /**
     * The starting value is overwritten by applyThemeColors, which onCreate calls before the
     * screen shows; the result tints the play, pause and stop buttons and the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The trackInfo strings and scroll offset hold exactly what onPrepareDialog shows in the track
     * info dialog. onSaveInstanceState writes them and onCreate reads them back, so a dialog
     * rebuilt after rotation shows the same content at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;           // Item whose track info is being fetched
    /**
     * The metadata fetch currently running, set in onPrepareDialog. onDestroy and cancelling the
     * progress dialog cancel it, and the fetch callbacks and showTrackInfo clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value recorded by the last failed fetch callback. isNewHtml compares a stream's data source
     * with it, and on a match onPrepareDialog skips the network fetch and opens the dialog without
     * server details. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;                 // Track info dialog is showing

    // Audio service
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart; the service calls in this class set
     * playerType 3 on the service directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;        // Streams audio content from a service
    /**
     * Non-null exactly while registered, which lets onStart skip a second registration after a
     * stop that did not unregister.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false so a bind is not repeated, and onStop clears both after
     * unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * audioCacheService and cacheBound are set by cacheConnection. While audioCacheService is
     * null, download, delete and preload requests go to AudioCacheService as startService intents
     * instead of direct calls.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper cacheSession;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate context menu entries: onCreateItemContextMenu adds an entry only when its
     * flag is set and onContextItemSelected checks it again, so with these starting values only
     * share appears beside track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinkTimer tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * One Toast reused by showToast, so repeated mode toggles replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    // UI events
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each tick flips currentTimeView between visible and invisible. The Paused broadcast starts
     * it so the time blinks; Preparing, Playing and Stopped stop it and force the view visible
     * again so the time does not stay hidden after blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setTimeText, so ticks before the first time
            // update change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second. A position of -1 means none and shows 0:00. The runnable
     * reposts itself only while isPlaying is true, so the chain ends by itself after a pause or
     * stop, and updateNowPlayingUi starts a new one when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, the same position value also drives the bar, -1 included.
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    }
                    else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar in this branch and on currentTimeView in the
                        // other; the removeCallbacks calls in onStop and updateNowPlayingUi target
                        // currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls, list and theme, restores saved dialog and menu state, decides auto-play
     * from the launch intent, then either builds the playlist at once or leaves it to the manager
     * service. audioService is still null here, so any playback waits for the bind started in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113640_activity_title);

        // Initialize play and pause buttons
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub swapped for radio_controls; setInflatedId(NO_ID) keeps the
        // inflated root's own id, and a null result hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not set yet and wired only when found, so a layout
        // that lacks one button, for example stop, still works with the others.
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

        // Set up playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so audio_main must contain the
        // recycler id; setHasFixedSize tells RecyclerView that adapter changes do not alter the
        // list's own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeRes == -1) {
            themeRes = AppUtils.getAppColor(this);
        }

        // Becomes true when saved state shows the track info dialog or a fetch in progress; it
        // later changes the playlist load's maximum age from one day to 0.
        boolean possiblyShowingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            possiblyShowingDialog = showingTrackInfo;
            // These keys match the ones written in onSaveInstanceState, including the LastBad7Html
            // spelling; renaming one side alone silently drops the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                possiblyShowingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the offset only while the dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved text is pushed to the view; otherwise the layout's default title stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See whether we need to handle an auto-start request
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start; after rotation the saved state
            // exists and -1 is used, so recreation does not restart playback.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from the playback notification, fromNotification is true and
        // autoPlayOnStart false, so connecting to the service leaves whatever is playing
        // untouched.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Set up the playlist
        if (!Radio113640_PlaylistManager.isLoadingOrExpanding(this)) {
            // See whether any playlist files need expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113640_track_types, R.array.Radio113640_track_files);
            // Expansion needed: the refresh action is shown and the playlist is requested from the
            // saved file through the manager, which answers by broadcast.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist file, if there is one
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // Passes a one-day MAX_AGE_MILLISECS with the load request, or 0 when a dialog is
                // being restored; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
                // and the receiver handles the latter by calling expandPlaylist.
                if (showingTrackInfo || possiblyShowingDialog) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else {
                // Tracks that need no expansion become a playlist directly from the four parallel
                // resource arrays; folder, type, modes and id match the builder in expandPlaylist,
                // and the id is this class's name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113640/radio_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.setTracksFromArray(this, R.array.Radio113640_track_files, R.array.Radio113640_track_titles, R.array.Radio113640_track_descriptions, R.array.Radio113640_track_types);
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Attaches the adapter now; the service is not bound this early, so refreshList
                // skips its auto-play block and onServiceConnected handles it later.
                refreshList();
            }
        }
        else {
            // This branch runs when the manager already reports a load or expansion, whose
            // broadcast will deliver the playlist. Expandability is recomputed only on a fresh
            // start; after recreation the restored PlaylistIsExpandable value stands.
            if (savedInstanceState == null) {
                // See whether any playlist files need expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113640_track_types, R.array.Radio113640_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Radio113640_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume buttons control music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this into the same layout.
        AdManager.loadAd(this, view);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize other theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which must hold the recycler, the music_controls stub, the ad
        // layout and the control views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Stores the text in statusText even when the view is missing, so it still reaches saved
     * state; the view is looked up again after onStop or playTrack set trackTitleView to null.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Caches currentTimeView on first use; progressUpdater, blinkTimer and the broadcast handlers
     * rely on this lookup having happened.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Builds the argument of the listening_to string. With no title the data source alone is used.
     * With a title, any present artist, album and year are added in parentheses, comma separated.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). A null item gives
     * an empty argument, but the formatted result still contains the template text.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = audioItem.dataSource;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.dataSource;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                s = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                String s2 = s;
                // Example for a stream: Song (A, 1999) becomes Song (A, 1999) followed by a space
                // and the stream's data source.
                if (audioItem.isStream()) {
                    s2 = s;
                    if (s.length() > 0) {
                        s2 = s + " ";
                    }
                    s2 = s2 + audioItem.dataSource;
                }
                s = s2;
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does not call super, so any parent handling of the leave hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        super.onPause();

        // Stores the visible row plus the playlist's player state and current track on each pause,
        // so restoreListPosition can return to the same row.
        saveListPosition();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is running; after restore its presence marks that the progress
        // dialog may come back.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        // -1 means no vibrant swatch, so the control bar keeps its background; the dark swatch
        // still goes to applyThemeColors, where -1 again means taking the color from the toolbar
        // theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Tint the music controls background
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    /**
     * Runs on each start: reads the player type, binds the audio service when neither bound nor
     * binding, registers the three local receivers and refreshes the now playing area.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Choose player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // START action with player type 3; BIND_AUTO_CREATE creates the service if it is not
            // running, and audioService is set only later in onServiceConnected.
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration is skipped while a receiver already exists; onStop unregisters and nulls
        // each one, so the next onStart registers again.
        if (audioServiceReceiver == null) {
            // Service broadcasts covered: state, now playing text, position, track change and
            // error, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GarvaZa.Radio113640.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service connection arrives, since audioService is null until then
        // on a first start.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only for expandable playlists and only when the manager is not already saving or
        // expanding; an expansion started by expandPlaylist saves by itself through
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Radio113640_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling interrupts the background pass, whose loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            // Both flags are cleared after unbinding so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Ends the one-second progress chain posted on currentTimeView.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Prevent leaks
        trackTitleView = null;
        // Both views are looked up again on demand; a null trackTitleView also makes
        // updateNowPlayingUi refresh the title from the service on the next start.
        seekBar = null;

        // Clears refreshSpinnerActive as well, so a pending spinner request does not outlive the
        // stop.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the service reference; unbinding already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Bridges the bind into this screen: stores the service, refreshes the now playing UI,
     * reconciles this screen's playlist with the service's and then runs a pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connected
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference may yield null, so the later uses in this callback check
            // audioService first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the now playing display
            updateNowPlayingUi();

            // A service already paused on this playlist starts the blinking time at once.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // The service already has a playlist (e.g. it was started by an Intent) - make our playlist match the service.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // Example: the service was started with no tracks, so it receives this screen's
                // playlist with stop-after-current turned off.
                if (playlist2 == null || playlist2.getCount() == 0) {
                    // Couldn't get a playlist from the service, so set up the service using our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }
                else {
                    // Service has a playlist - see if it's the same as ours
                    if (playlist.isEqual(playlist2)) {
                        // Equal content but a different object: the screen adopts the service's
                        // object, so both share one current index and player state, and the
                        // adapter is pointed at it.
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist2);
                        }
                    }
                }

                // Handle a pending auto-play request
                boolean sameAudioService = playlist.isEqual(audioService.getPlaylist());
                // Example: a stopped service gives true; paused on this same playlist gives false,
                // so returning to the screen does not restart a paused track; paused on another
                // playlist gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAudioService);
                // A specific track wins over plain auto-start, and both flags are cleared after
                // one attempt even when canAutoPlay is false.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service gets its current file name and a load request for this
     * screen's cache file; a disconnect also drops cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connected
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113640_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Show progress on the refresh action
    private void startRefreshSpinner() {
        // Example: called from onCreate before the menu exists, refreshMenuItem is null, so the
        // flag stays true and onCreateOptionsMenu starts the spinner later; with the item present
        // the spinner is shown and the flag cleared.
        refreshSpinnerActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinnerActive = false;
        }
    }

    private void stopRefreshSpinner() {
        // A null action view restores the normal refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerActive = false;
    }

    // === Audio Playlists and Playlist Items ===

    private void refreshList() {
        // Initialize or re-create adapter
        if (recyclerView == null) {
            // Called before layout inflated?
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113640));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after each refresh, including one triggered by a
        // playlist broadcast.
        restoreListPosition();

        // If there's a playlist, continue
        if (playlist != null && audioService != null) {
            // Reached only with both a playlist and a bound service; otherwise autoPlayTrackIndex
            // and autoPlayOnStart stay set for onServiceConnected.
            boolean sameAudioService = false;
            if (autoPlayTrackIndex >= 0) {
                sameAudioService = playlist.isEqual(audioService.getPlaylist());
                // Same rule as canAutoPlay in onServiceConnected: start only when the service is
                // stopped or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudioService)) {
                    // Auto-start the specified track from the beginning
                    playTrack(autoPlayTrackIndex);
                }
                // The index is cleared even when playback was not started, so a later refresh
                // cannot replay it.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                sameAudioService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudioService)) {
                    // Auto-start the playlist from the beginning
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    // The user clicked on an audio item, so mark it as current and start streaming
    @Override
    public void onItemClick(int position) {
        // RecyclerView reports -1 when a row has no adapter position, for example during a layout
        // change.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Log analytics event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the playlist position given to menu.add in onCreateItemContextMenu, and
     * the group id picks the action; id -1 and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            // No item selected
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        // The track index becomes the request type and travels through the permission flow in
        // pendingRequestType.
        int requestType = id;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1, 2 and 3 share one flow: the write-settings screen first when needed, then
            // storage permission, then applyAsRingtone with the group number as the ringtone kind.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenApply(groupId, requestType);
                    }
                    else {
                        requestWriteSettingsThenApply(groupId, requestType);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenApply(groupId, requestType);
                    }
                    else {
                        requestWriteSettingsThenApply(groupId, requestType);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenApply(groupId, requestType);
                    }
                    else {
                        requestWriteSettingsThenApply(groupId, requestType);
                    }
                }
                break;
            // Share text is the listening_to text that describeNowPlaying builds for the selected
            // row.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String url = describeNowPlaying(audioItem);
                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, AppUtils.getAppName(this, themeRes));
                            }
                            // Share URL via intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                        }
                        else {
                            // Should never get here from context menu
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

            // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
            // pendingTrackInfoItem and launches the matching task.
            case 6:
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Download then play, for non-stream file items only. The download request carries a
            // PendingIntent to the service's PLAY action for this track index, playlist id and
            // manager prefix.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next();
                        // PendingIntents whose intents differ only in extras and share a code are
                        // treated as one, so a reused code could replace another track's auto-play
                        // request.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113640_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.GarvaZa.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent wraps the manager's load intent for the playlist
                        // file and travels inside the play intent under PLAYLIST_LOAD_INTENT.
                        Intent intentLoad = Radio113640_PlaylistManager.createLoadIntent(this, "Radio113640_playlist.json");
                        autoPlayIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentLoad, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                // Auto-play track after download
                                this.audioCacheService.download(audioItem.dataSource, false, true, autoPlayPendingIntent);
                            }
                            else {
                                // Can request download but have to manually start it as auto-play
                                Intent intentDownload = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                intentDownload.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                intentDownload.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intentDownload);
                            }

                            // Log analytics event
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: without a connected cache service an intent with AUTOPLAY false is
            // sent, otherwise preload is called.
            case 12:
                // Download without auto-play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.preload(audioItem.dataSource);
                        }
                    }
                }
                break;

            // Needs a connected cache service; without one the cancel request is dropped.
            case 13:
                // Cancel download request
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.dataSource);
                    }
                }
                break;

            // Both play groups start the chosen track through playTrack.
            case 14:
            case 15:
                // Play
                playTrack(id);

                // Log analytics event
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current track; otherwise nothing happens.
            case 16:
                // Pause
                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        isCurrent = playlist.isEqual(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentTrack(id)) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        isCurrent = playlist.isEqual(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentTrack(id)) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Example: the row is the current track of the service's playlist, so the player is
            // reset and, with a cache service, the item's size is set to 0; for any other row only
            // the size is reset, and only with a connected cache service. The list redraws when
            // either happened.
            case 18:
                // Stop and cancel download
                if (audioService != null && playlist != null) {
                    boolean streaming = playlist.isEqual(audioService.getPlaylist());
                    if (streaming && playlist.isCurrentTrack(id)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(id), 0);
                        }

                    }
                    else {
                        streaming = false;
                    }
                    if (!streaming && audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(id), 0);
                        streaming = true;
                    }
                    if (streaming) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the cache service directly when connected, else as a DELETE intent.
            case 19:
                // Delete offline audio file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Sets the current index, then, when the adapter yields an item and the service is present,
     * hands the playlist to the service and sends PLAY with that index. Without a service only the
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so trackIndex must be valid for the adapter's playlist.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);

            // Start streaming audio from a service
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
            // After the PLAY request, trackTitleView is nulled so updateNowPlayingUi fetches the
            // new now playing text rather than keeping the old title.
            startService(intent);

            // Our track info may now be stale
            trackTitleView = null;

            // If the connection is not up yet, the same play intent is also bound with
            // BIND_AUTO_CREATE so onServiceConnected can refresh the UI once it arrives.
            if (!serviceBound) {
                // Wait for service to finish initializing and then switch to this track
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE; the file holds the PLAYLIST_MODE and REPEAT_MODE entries.
        return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE preference, then the current playlist's mode, then
     * the service's playback mode, then SEQUENTIAL. A saved name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            // Use whatever mode as already loaded or initialized
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaybackMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when unset, and scrolls there.
     */
    private void restoreListPosition() {
        // Restore previous window position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Example: when no row is fully visible the position is -1 and 0 is stored. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) { pos = 0; }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Player state is stored by enum name together with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the menu: share pinned or removed, refresh kept only when refreshNeeded, and a
     * spinner request left pending by startRefreshSpinner resumed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            // Present share action
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove Share action
            menu.removeItem(R.id.share);
        }

        // Reset on each build so the spinner methods never act on an item from an older menu.
        refreshMenuItem = null;
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        }
        else {
            // Prevent presence of refresh action menu item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced: the manager's saved status picks re-expansion
        // or a reload of a saved file up to a day old; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();

            // Reload or re-expand the playlist depending on its status
            PlaylistStatus playlistStatus = Radio113640_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * handled false lets the parent also see the item; repeat items need a playlist, and shuffle
     * items fall through after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (itemId) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first because the expanded playlist replaces the list and
            // refreshList restores the position.
            case R.id.refresh:
                // Save current position since we're reloading the list
                saveListPosition();

                // Expand playlist
                expandPlaylist();

                // Log analytics event
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they report unhandled and go to the
            // parent.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat all songs
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // One-time playback (i.e. stop at end of playlist)
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat current song only (i.e. loop)
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            // Example: a service playing a stream with now playing text Song gives the
            // listening_to text for Song, a space and the stream URL. Without media playing, the
            // playlist's current item is described; with nothing at all, the app name is used.
            case R.id.share:
                // Share currently playing item
                String url = "";
                if (audioService != null && audioService.isPlayingMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is left out of shared text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentMedia();
                    if (audioItem != null && audioItem.isStream()) {
                        if (url.length() > 0) {
                           url = url + " ";
                        }
                        url = url + audioItem.dataSource;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    url = describeNowPlaying(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppUtils.getAppName(this, themeRes));
                }

                // Share URL via intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                // Shuffle mode
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Shuffle changes are applied here but reported unhandled, so
                // super.onOptionsItemSelected also runs.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // Sequential mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a playlist shell with this screen's folder, type, modes and id, hands it to the
     * manager through a static setter, and asks the manager service to fill it from the track
     * resource arrays and save it to Radio113640_playlist.json. The receiver's PLAYLIST_EXPANDED
     * and ERROR branches stop the spinner started here.
     */
    private void expandPlaylist() {
        // Expand playlist m3u and pls files
        Intent intentExpand = new Intent("com.GarvaZa.Radio113640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113640_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113640/radio_playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The shell is set before startService, the same order savePlaylist uses.
        Radio113640_PlaylistManager.setCurrentPlaylist(builder.build());
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113640_track_files);
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113640_track_titles);
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113640_track_descriptions);
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113640_track_types);
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113640_playlist.json");
        intentExpand.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);

        startRefreshSpinner();
    }

    /**
     * The manager reports back with PLAYLIST_LOADED, handled by adopting the playlist, or
     * PLAYLIST_NOT_LOADED, handled by expanding.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.GarvaZa.Radio113640.PlaylistManager.action.LOAD", null, this, Radio113640_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113640_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Writes the mode into this screen's playlist and the service's, which may be the same object,
     * and persists it under PLAYLIST_MODE so getShuffleMode returns it first next time; the
     * message is toasted only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }

        // Save shuffle mode preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly, and
     * REPEAT_MODE is written as well; loaded and expanded playlists are set back to OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save repeat mode preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes to the manager through the static setter before the SAVE intent, the same
     * handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113640.PlaylistManager.action.SAVE", null, this, Radio113640_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113640_playlist.json");
        Radio113640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only while this screen's playlist is the one the service holds. Sets the title after it
     * was cleared, the time from the service position, restarts the one-second poll when playing,
     * and picks the play or pause button.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isPlayingMedia()) {
                // Set display elements
                if (trackTitleView == null) {
                    // Runs only when trackTitleView is null, which after onStop or playTrack
                    // forces a fresh read of the now playing text.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single polling chain even when this runs several
                        // times while playing.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause when playing and this playlist is
     * active, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (!playing || !isPlaylistActive()) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compared with isEqual rather than identity, so an equal copy held by the service still
     * counts as active.
     */
    private boolean isPlaylistActive() {
        boolean isActive = audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
        return isActive;
    }

    private static String getEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dispatches by view id; the branches that send a service command need audioService.
     */
    @Override
    public void onClick(View view) {
        // Handle clicks on music control buttons
        if (view != null) {
            int id = view.getId();
            // Plays from the playlist's current index with player type 3; with no playlist the
            // index is 0.
            if (id == R.id.play) {
                // Handle click on Play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentTrackIndex();
                    }
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Log analytics event
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Handle click on Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Handle click on Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Skip to previous track
                if (isPlaylistActive()) {
                    // Send Previous command to the service
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // When the service is not on this playlist, only the local current index moves
                    // and the list redraws; the service is not told.
                    if (playlist != null) {
                        playlist.previous();
                        // Refresh list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Skip to next track
                if (isPlaylistActive()) {
                    // Send Next command to the service
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Refresh list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle, so each tap switches to the
                // other of the two and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggle between shuffle and sequential playback mode
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle between sequential, single and repeat-all playback mode
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF; without a playlist it
                    // starts from OFF.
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
    }

    /**
     * Empty messages are ignored; the single Toast is created lazily with empty text and then
     * updated.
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
     * -1 means deriving the primary color from the toolbar theme's content color; any other value
     * is used as is. Example: onCreate passes -1, while onToolbarSwatchReady passes the dark
     * vibrant swatch.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            // Extract primary color from Toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means none was found, so the previous primaryColor stays.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            primaryColor = vibrantColor;
        }

        // The accent starts equal to the primary color and is replaced by the toolbar theme's
        // accent, with primaryColor passed in, when that theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // SRC_IN replaces each icon's colors with primaryColor while keeping its shape.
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

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a stream is fetched.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Each entry uses the row position as its item id and an action group: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, matching the cases in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Populate context menu
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add additional context menu items per user preferences
                if (ringtoneAllowed && hasTelephony()) {
                    // Ringtone also needs telephony, which hasTelephony assumes when no
                    // TelephonyManager is available.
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
    }

    // === Ringtones ===

    private void requestStorageThenApply(int requestCode, final int requestType) {
        // Records the request first so the asynchronous paths (the dialog, the permission result
        // and the settings screen) can finish it. With permission already granted, the ringtone is
        // applied at once and the pending values are reset.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        boolean readwriteGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!readwriteGranted) {
            // Need to ask for the permission
            // See if we should explain permission request
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android says a rationale is due, the explanation dialog comes first and OK
            // triggers the actual request.
            if (shouldShowRequestPermissionRationale) {
                // Explain permission request in dialog; application waits for dialog to be closed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as it stands when OK is tapped, so the
                                // result maps back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio113640.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else {
                // The request code is the group number, which onRequestPermissionsResult turns
                // back into a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Already allowed permission (install or earlier request); apply the requested ringtone
            switch (requestCode) {
                case 1:
                    applyAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Finishes a storage request: codes 1, 2 and 3 map to ringtone, notification and alarm, and
     * the pending track is applied only when the first result is a grant. An empty result array,
     * as delivered for an interrupted request, applies nothing. The pending values are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Handle completion of prior WRITE_EXTERNAL_STORAGE permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Handle completion of prior WRITE_EXTERNAL_STORAGE permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Handle completion of prior WRITE_EXTERNAL_STORAGE permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsThenApply. After
     * returning, canWriteSettings is checked again and resultCode is not consulted; if allowed,
     * the storage step follows with the saved request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // Handled response from permission request to modify system settings
            if (canWriteSettings()) {
                // Permission request allowed, continue processing
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageThenApply(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                // Permission request cancelled by user; don't process
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which; dismissing with back or
     * an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Explains the need first; OK opens the system screen for modifying settings, whose result
     * returns to onActivityResult with code 50. Cancel, the neutral case and dismissal clear the
     * pending request.
     */
    private void requestWriteSettingsThenApply(final int requestCode, final int requestType) {
        // Ask using dialog, then launch activity to modify settings
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app directly.
                        requestIntent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Checks only for the MEDIA_MOUNTED state of primary external storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Guards in order: storage mounted, playlist present, valid index, item not a stream, and for
     * ringtones a telephony-capable device; each failure shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void applyAsRingtone(final int trackIndex, final int type) {
        String ringtoneType;
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                        audioItem = null;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        audioItem = null;
                    }
                    if (audioItem != null) {
                        // Apply audio item as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    // Should never get here from context menu
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; other types throw IllegalArgumentException,
     * and callers in this class pass only the three listed.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String ringtoneType = getString(typeNameId);
        return ringtoneType;
    }

    /**
     * Reports telephony when no TelephonyManager exists or its phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hand a newly loaded playlist to the service, keeping the current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Keeps the service's current track when a reloaded playlist replaces it. Example: the
        // service plays an item at index 2 of its playlist and the new list holds it at 5; the
        // item is found by object or else by data source, and index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                // When the service already holds this same playlist object, the index is not
                // copied, but the player state below still is.
                if (servicePlaylist != playlist) {
                    // Copy playing item to new playlist, if possible
                    if (!servicePlaylist.isEqual(newPlaylist)) {
                        // When the service holds a different object that is not equal to the new
                        // playlist, the method returns here without handing the new playlist over.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentTrackIndex();
                    // The service's own index is used only when it points at the media actually
                    // playing; otherwise the search runs, and with no playing media the index is
                    // -1, which isValidIndex rejects.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentMedia())) {
                        AudioItem audioItem = audioService.getCurrentMedia();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                // Can't locate by object, so locate by path
                                currentIndex = newPlaylist.indexOfDataSource(audioItem.dataSource);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // Found match; set new current track
                        newPlaylist.setCurrentTrackIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the index was not.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // playerType 3 is set with the playlist, as at the other setPlaylist calls in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both result actions from SetRingtoneService are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            }
            else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Adopts playlists that the manager loads or expands. PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * replace the playlist, reset repeat to OFF, restore the shuffle preference, pass it to the
     * service and refresh the list; PLAYLIST_NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist2 = null;
                // Computed before the field is replaced, so it compares the service with the old
                // playlist: true when the service has none or holds the one this screen showed.
                boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                // Set current playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist2 = Radio113640_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    // A loaded playlist is written back to file at once; the expanded branch skips
                    // this because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playNewPlaylist) {
                        // Switch queued playlist to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load playlist
                expandPlaylist();
            }
            else if ("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist2 = null;
                // The same comparison against the old playlist as in the loaded branch.
                boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));

                // Set current playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =  getShuffleMode();
                playlist2 = Radio113640_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();

                    if (playNewPlaylist) {
                        // Switch queued playlist to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.GarvaZa.Radio113640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist written to file
            }
            else if ("com.GarvaZa.Radio113640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // General error from Playlist Manager
                String eMsg = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner. A name outside the enum makes valueOf throw.
                if (eMsg != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(eMsg);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Unable to expand playlist
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes, but only while this screen's playlist is the
     * service's; broadcasts arriving while another playlist is active are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // Updates only apply when this playlist is active
                return;
            }
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String eMsg = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                // STATE carries a PlayerState constant name, converted with valueOf.
                AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(eMsg);
                switch (audioState) {
                    // Preparing shows the new title, switches to the pause button as a busy state,
                    // stops the blink and zeroes the time and seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Display busy indicator
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear any previous time displayed
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the now playing area, which also restarts the progress
                    // poll, and ends any blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time shown but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped looks up the seek bar if needed, zeroes it and the time, and
                        // clears a real title while leaving the no_track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update playlist item to indicate state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the whole list so rows can show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // Update current playback position
                if (seekBar != null) {
                    // POSITION_CHANGED carries SEEK_POSITION, defaulting to 0 when absent.
                    int point = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(point);
                    setTimeText(TimeFormatter.format(point));
                }
                else {
                    int point = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(point));
                }
            }
            else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title
                String trackTitle = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A real title arriving while the
                // service is stopped is blanked, unless the title already shows the placeholder or
                // nothing was set yet.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // Update track title to indicate error
                String statusText = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                // This local statusText shadows the field; setTrackTitle still updates the field
                // with the error text.
                if (statusText != null) {
                    setTrackTitle(statusText);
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
     * Background pass over the playlist that checks each cache record against the file on disk
     * and, when the service plays this playlist, marks the now playing item. It reads everything
     * through its activity field, which must be set before execute. The result is a Boolean
     * telling onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio113640 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Without a network, cacheAllowed is false and no file counts as verified, so
                // cached records are reset.
                boolean cacheAllowed = NetworkUtils.isNetworkAvailable();
                // wifiAllowed gates starting queued downloads below.
                boolean wifiAllowed = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    // When this playlist is not the active one, items are compared with
                    // AudioItem.empty() instead of the service's media.
                    AudioItem nowPlayingItem = isActive ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int playlistSize = activity.playlist.getCount();
                    String path;
                    int i = 0;

                    // isCancelled is tested before each item, so onStop's cancel ends the walk
                    // between items.
                    while (i < playlistSize && !isCancelled()) {
                        boolean nowPlaying = false;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.dataSource;
                            nowPlaying = audioItem.isSameItem(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // Example: a record marked cached whose file is gone from
                                // getFilePath is unmarked and changed is set; a DOWNLOADED record
                                // is marked cached when its file exists and reset to NONE when
                                // not, and both outcomes count as a change.
                                if (cacheItem.cached) {
                                    boolean verified = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File exists
                                        verified = true;
                                    }
                                    if (!verified) {
                                        // Reset user request to download the file
                                        activity.audioCacheService.setItemCached(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File exists
                                        verified = true;
                                    }
                                    if (verified) {
                                        activity.audioCacheService.setItemCached(path, true);
                                    }
                                    else {
                                        // Reset item to NONE since we don't have a cache file for it
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED non-stream file is preloaded only when download is
                                // enabled; PLAYING or STREAMING records that are not the active
                                // now playing item go back to STOPPED.
                                if (wifiAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start download
                                    if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.preload(audioItem.dataSource);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActive || !nowPlaying)) {
                                    // Reset item to STOPPED since we're not streaming it
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The now playing item's record follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isActive && nowPlaying) {
                                // Set cache state of now playing item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else {
                    // Without a service only the cached and DOWNLOADED checks run; playback states
                    // are left as they are.
                    int playlistSize = activity.playlist.getCount();
                    String path;
                    int i = 0;

                    while (i < playlistSize && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.dataSource;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                boolean verified;
                                if (cacheItem.cached) {
                                    verified = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File exists
                                        verified = true;
                                    }
                                    if (!verified) {
                                        activity.audioCacheService.setItemCached(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    verified = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File exists
                                        verified = true;
                                    }
                                    if (verified) {
                                        activity.audioCacheService.setItemCached(path, true);
                                    }
                                    else {
                                        // Reset to NONE since we don't have a downloaded track
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped after a cancel or when nothing changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives up the audio focus while the track info dialog is being made ready.
     */
    void abandonAudioFocus() {
        // Both focus methods look up the AudioManager on each call and do nothing when it is
        // unavailable.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Takes the music stream's audio focus again, just before the track info dialog opens.
     */
    void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * The track info dialog's button reads OK. Until the dialog has been shown it has no button,
     * and its builder sets the same text.
     */
    void setTrackInfoButtonText() {
        // android.R.id.button1 is the positive button of the dialog window that holds
        // trackInfoView.
        if (trackInfoView != null) {
            View button = trackInfoView.getRootView().findViewById(android.R.id.button1);
            if (button instanceof TextView) {
                ((TextView) button).setText(android.R.string.ok);
            }
        }
    }

    /**
     * Called when a fetch ends, directly or through the handler. It clears the fetch markers at
     * once, then, on the UI thread through handler, closes the progress dialog, fills the
     * trackInfo fields and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                // The platform line separator joins the title, song title and server detail lines.
                String descriptionSeparator = System.getProperty("line.separator");
                removeDialog(DIALOG_PROGRESS);
                String description = "";
                // Server details are used only for a real result, not for TrackInfo2.empty(). The
                // description is one line each for status, current/unique listeners, peak, max and
                // bitrate, joined by the platform line separator.
                if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                    trackInfoTitle = audioItem.title;
                    if (trackInfo2.getSongTitle().length() > 0) {
                        // Example: title Station and song title Tune give Station, a blank line,
                        // then Tune.
                        trackInfoTitle += descriptionSeparator + descriptionSeparator + trackInfo2.getSongTitle();
                    }
                    // streamStatus 0 gives the offline line; any other value gives the online
                    // line.
                    description += getString(trackInfo2.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String text = description + descriptionSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
                    String str2 = text + descriptionSeparator + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
                    String str3 = str2 + descriptionSeparator + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
                    description = str3 + descriptionSeparator + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                }
                // Artist, album and year are cleared, so onPrepareDialog hides those sections; the
                // description comes from the playlist item.
                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // A new result opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(audioItem.dataSource);
                }
            });
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each once and
     * onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * DIALOG_TRACK_INFO inflates audio_track_info into trackInfoView, which onPrepareDialog and
     * setTrackInfoButtonText use; OK and cancel both clear showingTrackInfo so saved state no
     * longer reports the dialog as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_PROGRESS:
                // DIALOG_PROGRESS is an indeterminate spinner; cancelling it cancels the running
                // fetch, clears the markers and removes the dialog so the next showDialog builds a
                // fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no fetch task set, cancelling only closes the dialog and the
                        // managed instance is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the track info dialog only when showingTrackInfo is set. Artist, album, year,
            // server details and description each show their heading, divider and text when
            // non-empty and hide all three otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View header1 = trackInfoView.findViewById(R.id.artist_heading);
                final View line1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header1 != null) { header1.setVisibility(View.VISIBLE); }
                    if (line1 != null) { line1.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header1 != null) { header1.setVisibility(View.GONE); }
                    if (line1 != null) { line1.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                final View header2 = trackInfoView.findViewById(R.id.album_heading);
                final View line2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header2 != null) { header2.setVisibility(View.VISIBLE); }
                    if (line2 != null) { line2.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header2 != null) { header2.setVisibility(View.GONE); }
                    if (line2 != null) { line2.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                final View header3 = trackInfoView.findViewById(R.id.year_heading);
                final View line3 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header3 != null) { header3.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header3 != null) { header3.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                final View header4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header4 != null) { header4.setVisibility(View.VISIBLE); }
                    if (line4 != null) { line4.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header4 != null) { header4.setVisibility(View.GONE); }
                    if (line4 != null) { line4.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                final View header5 = trackInfoView.findViewById(R.id.description_heading);
                final View line5 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header5 != null) { header5.setVisibility(View.VISIBLE); }
                    if (line5 != null) { line5.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post so it runs after the dialog has
                        // laid out its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (header5 != null) { header5.setVisibility(View.GONE); }
                    if (line5 != null) { line5.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem.trackType.isStream()) {
                    // Live stream
                    if (isNewHtml(audioItem.dataSource)) {
                        // Reached only for a data source different from lastBadHtml; an equal one
                        // skips the fetch and opens the dialog without server details.
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {

                            @Override
                            public void onDownloaded(final TrackInfo2 trackInfo2) {
                                // Unlike onError, this leaves trackInfoTask and
                                // pendingTrackInfoItem set. showTrackInfo clears both once it
                                // runs.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, trackInfo2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(final String html, int error) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Radio113640.this, getString(R.string.metadata_error, audioItem.dataSource), Toast.LENGTH_LONG).show();
                                            lastBadHtml = html;
                                        }
                                    });
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the dialog or onDestroy can cancel
                        // it.
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(callback);
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(audioItem.dataSource);
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                }
                else {
                    // Track stored as file or asset
                    pendingTrackInfoItem = audioItem;
                    // For files and assets, success goes through onFinish, which closes the
                    // progress dialog and shows the metadata_no_service message instead of opening
                    // the track info dialog; failure shows metadata_error.
                    StreamInfoTask.Action callback = new StreamInfoTask.Action() {

                        @Override
                        public void onSuccess(TrackInfo2 streamInfo) {
                            onFinish(null, streamInfo);
                        }

                        @Override
                        public void onError() {
                            onFail(null, null);
                        }

                        public void onFinish(final String html, TrackInfo2 streamInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio113640.this, getString(R.string.metadata_no_service, audioItem.dataSource), Toast.LENGTH_LONG).show();
                                        lastBadHtml = html;
                                    }
                                });
                            }
                        }

                        public void onFail(final String html, String errorMessage) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio113640.this, getString(R.string.metadata_error, audioItem.dataSource), Toast.LENGTH_LONG).show();
                                        lastBadHtml = html;
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileLocation = audioItem.dataSource;
                            // Assets are opened relative to the playlist folder. Example: folder
                            // Radio113640/radio_playlist_0 and data source a.mp3 give
                            // Radio113640/radio_playlist_0/a.mp3; an empty folder leaves the data
                            // source as is.
                            String audioFolder = playlist != null ? playlist.folder : "Radio113640/radio_playlist_0";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileLocation = audioFolder + '/' + fileLocation;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, handled below with the same error toast.
                            task.execute(getAssets().openFd(fileLocation));
                        }
                        catch(IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio113640.this, getString(R.string.metadata_error, audioItem.dataSource), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }
                    }
                    else {
                        // Other files are probed by StreamInfoTask using their data source.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.dataSource);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the dialog is removed and a
                // generic metadata error is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio113640.this, getString(R.string.error_getting_stream_metadata), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reloads the ad into the same contentAdLayout when a delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, view);
    }

}
