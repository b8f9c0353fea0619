/*
 * An activity that lists the tracks of one radio playlist, plays them through a bound AudioService
 * and keeps a now-playing strip (title, elapsed time, play, pause and stop buttons) in step with
 * local broadcasts from that service. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio113629_PlaylistManager, which hands results back through its static current playlist and a
 * broadcast. onCreate picks the path, onStart binds the audio service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them. Because binding is asynchronous,
 * service-dependent steps check audioService for null first. Context-menu choices lead into track
 * info dialogs, ringtone setting with permission round trips, sharing and cache actions.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with plain list positions, and those positions later come back as menu
 * item ids.
 */
public class Radio113629 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /* Activity instance attributes */

    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppUtils.getAppColor, and the
     * share actions pass it to AppUtils.getAppName when building fallback share text.
     */
    int themeId = -1;

    /**
     * All three broadcast receivers are registered with this manager in onStart and unregistered
     * from it in onStop, so events reach the activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found. It is saved
     * in the instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the toolbar swatch's primary color and used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so serviceBound, not this field, tells whether the connection is
     * live.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives; bindRequested stops onStart and
     * playTrackAt from binding a second time while a bind is pending. onStop clears both after
     * unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or updateList first sees both a playlist and a service uses it and clears
     * it, so the first track starts at most once.
     */
    private boolean startPlayback;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once it has the item. Saved in the instance state so a recreated activity
     * keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item; true for expandable playlists, whose URIs the
     * refresh action re-expands.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed from the menu or the menu is not built yet; the
     * spinner helpers then only record or clear startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Both hold -1 when no ringtone action is waiting. pendingRequestCode is 1, 2 or 3 (ringtone,
     * notification or alarm), while pendingRingtoneType holds the list position of the chosen
     * track, which onRequestPermissionsResult passes as the first argument of setAsRingtone.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state so a recreated activity does not replay it; -1 means none. It takes priority
     * over startPlayback.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist's URIs must be expanded by the playlist manager; it decides between the
     * manager path and the resource-array path, and onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it. It is
     * saved, and on recreation a true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied after
     * the description is laid out; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and filled on every onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Track whose details are being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and it is parcelled into the saved state so a
     * fetch interrupted by recreation counts as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Dropped when the cache service disconnects.
     */
    private AdHelper pendingInfo;
    /**
     * These strings fill the sections of the track info dialog; a null or empty value hides that
     * section's heading, rule line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup; cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created on first use by showToast and reused, so a new message replaces the old text instead
     * of stacking another toast.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColor during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Data source text that isNewHtml compares against; a stream whose dataSource equals it skips
     * the network lookup and shows empty info. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True once the instance has been retained across a configuration change, false again after
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * in this class only sharing is switched on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the toolbar share action: when true the item stays and always shows as an action,
     * otherwise it is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Looked up only by the Stopped state handler and set back to null in onStop; the progress
     * code writes to it only when it is non-null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Which visibility the next blink tick applies; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; track info
     * results and dialog removals go through it, and removePendingRunnables empties it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Adopts the service's playlist or gives it ours, then runs any pending autoplay; this is the
     * second of the two places, with updateList, where the launch autoplay can happen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service, so the result may be null; every
            // step below checks audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Called before the null check because updateNowPlayingUi does its own check and does
            // nothing until the service plays this playlist.
            updateNowPlayingUi();

            if (audioService != null)
            {
                // When reconnecting to a paused session of this playlist, blinking of the elapsed
                // time resumes so the pause stays visible.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Autoplay and playlist hand-over need both a playlist and a service; for an
            // expandable playlist still loading, the manager's broadcast later does the hand-over
            // through syncWithServicePlaylist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply gets this activity's playlist, with the player
                // type set to 3 and stop-after-current switched off.
                if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }
                else
                {
                    // When the service already holds a matching playlist, its instance replaces
                    // ours and is given to the adapter, so the current index and player state
                    // shown in the list are the ones playback uses.
                    Playlist bestPlaylist = servicePlaylist;

                    if (playlist.matches(bestPlaylist))
                    {
                        playlist = bestPlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(bestPlaylist);
                    }
                }

                // Worked cases: service stopped gives true; paused on a different playlist gives
                // true; paused on this playlist gives false, so a resume isn't overridden; playing
                // anything gives false, so a running stream is never cut off by opening the
                // screen.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // autoPlayTrack wins over startPlayback; both are cleared even when canAutoPlay is
                // false, so the launch request is never retried later.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told which file to use and asked to load this screen's
     * own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get
            // AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The same binder shape as the audio service; the cast assumes the bound binder is a
            // ServiceBinder holding an AudioCacheService.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113629_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingInfo = null;
        }
    };

    // Toggles the visibility of the current time text.

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible is applied first and then flipped, so each tick alternates between
            // shown and hidden. The Paused handler starts the timer; Preparing, Playing and
            // Stopped stop it and force the time back to VISIBLE so it never stays hidden.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* Activity overrides */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the controls stub is inflated before the buttons are looked up, the
        // saved state is read before autoplay flags are computed, and the playlist path is chosen
        // last because it may start playback.
        super.onCreate(savedInstanceState);

        // Taken before the receivers are created in onStart, which relies on it being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113629_activity_title);

        // The controls layout is swapped into the stub; setInflatedId(-1) leaves the inflated root
        // with its own id. If inflation returns nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubContent;
            stubContent = stub.inflate();
            if (stubContent == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is fetched only if still unset and wired to this activity's onClick, which
        // tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize RecyclerView.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not resize the list view, so layout passes can skip remeasuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 check keeps an already chosen color.
        if (themeId == -1)
        {
            themeId = AppUtils.getAppColor(this);
        }

        // Becomes true when a track info fetch was in progress at save time; it forces the
        // playlist load below to use a max age of 0.
        boolean pending = false;

        // Restores the track info dialog state, the status title, the spinner flags and the
        // expandability so a rotation shows the same screen without refetching.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                pending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Writing the title back through setTrackTitle also stores it in statusText again, so
            // the next save still has it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // Autoplay is read only on a fresh creation; after a rotation the extra is still on
            // the intent but is ignored, otherwise the track would restart on every rotation.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Worked cases: fresh launch from the launcher gives true; fresh launch with
        // fromNotification true gives false, since playback is already under way; any recreation
        // gives false.
        startPlayback = ((savedInstanceState == null) && !launchedFromNotification);

        // When the manager is not already loading or expanding, this activity starts the work
        // itself; otherwise it waits for the manager's broadcast and only restores the spinner.
        if (!Radio113629_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113629_track_types, R.array.Radio113629_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes 0 instead of one day (86,400,000 ms) as the max age when the info dialog
                // is open or a fetch was pending.
                long maxAge = (showingTrackInfo || pending) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays and shown at once, so no manager broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113629/radio_playlist_10";
                Playlist.PlaylistBuilder trackBuilder = builder.setTracksFromArray(this, R.array.Radio113629_track_files,
                        R.array.Radio113629_track_titles,
                        R.array.Radio113629_track_descriptions,
                        R.array.Radio113629_track_types);
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id that the service and manager match
                // against.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        }
        else
        {
            // A busy manager on a fresh creation still needs expandability worked out; on
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113629_track_types, R.array.Radio113629_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner when an expansion started earlier is still running.
            if (Radio113629_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation once, at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to take the color from the toolbar theme; the swatch callback
        // may later repaint with a real color.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class decides when ads load late; the content ad slot is refilled each time.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means the swatch had no primary color, in which case the controls bar keeps its
        // background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null)
                topLayout.setBackgroundColor(toolbarColor);
        }

        // The accent from the swatch becomes the player color; a -1 accent falls back to the
        // toolbar theme inside applyThemeColor.
        applyThemeColor(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with the share icon; with it
        // off the item is removed so it never shows in the overflow.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping a reference lets the
        // spinner helpers swap its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class still sees the item; only handled cases skip it.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with a no-current-track message; no scrolling happens.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first because the expansion replaces the list and
                // updateList restores the saved index.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.stop:
            {
                // Asks the service to stop by starting it with its stop action; nothing happens
                // while unbound.
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Worked case: a stream titled T playing from URL U gives the listening_to text
                // for T followed by a space and U; a stream with no usable title gives just U.
                // Text equal to no_track is not used as a title.
                String nowPlayingText = "";

                if ((audioService != null) && audioService.isPlayingMedia())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    AudioItem item2 = audioService.getCurrentMedia();

                    if ((item2 != null) && item2.isStream())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";

                        nowPlayingText = nowPlayingText + item2.dataSource;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1))
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());

                // Falls back to listening to the app itself when neither the service nor the
                // playlist yields a track.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            // Shuffle choices go through setShuffleMode with no message, so no toast is shown from
            // the menu.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat choices apply only when a playlist exists; without one the item falls through
            // to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the system write-settings screen in
        // requestWriteSettingsPermission. If the grant was given, the stored ringtone action
        // resumes; otherwise the pending pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    requestRingtoneAction(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The base class saves first; the keys written below are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Only written when a fetch is in progress, so onCreate can tell a pending fetch from
        // none.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is captured only while the info dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause means the list position survives both rotation and leaving the
        // screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being carried across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After coming back to the screen an expandable playlist is refreshed from the manager's
        // stored status: EXPANDED triggers a new expansion, SAVED a reload with a one-day max age,
        // any other status nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio113629_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is reread each time the activity becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the music service.

        if (!serviceBound && !bindRequested)
        {
            // Marked before bindService so a second onStart or playTrackAt before the connection
            // arrives does not bind again.
            bindRequested = true;

            // The START action and player type extra travel with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver.

        if (audioServiceReceiver == null)
        {
            // Receives the service's state, now-playing text, position, track and error
            // broadcasts; the receiver itself drops anything not about this playlist.
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the ringtone service's success and error results.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistReceiver, filter);
        }

        // Has an effect only when the service is still bound from before; a first bind repeats
        // this in onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // If the playlist can be expanded, save the current playlist if needed.

        if (playlistExpandable && !Radio113629_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling with interruption lets the sync loop, which checks isCancelled between items,
        // end early.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.

        if (serviceBound)
        {
            // Flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receiver.

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the once-a-second progress updates posted on the time view.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Dropping the title view reference makes updateNowPlayingUi set the title on the next
        // start, since it writes the title only while the reference is null.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner does not restart by itself after the
        // activity stops.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // first.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // other ids go to the base class.
        switch (dialogId)
        {
            case 2:
            {
                // The view is kept in a field so onPrepareDialog can fill it on each showing and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        // OK and cancel both mark the dialog closed so a rotation does not reopen
                        // it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                // An indeterminate progress dialog; the fetch itself is started from
                // onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a fresh one and starts a new
                        // fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo strings; dialog 3 starts the fetch, so each
        // showing of the progress dialog begins a new lookup.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled when showingTrackInfo is false or the view was never inflated.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section follows the same rule: with a non-empty value the heading, rule
                    // line and text are shown and the text set; otherwise all three are set to
                    // GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);

                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);

                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);

                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View sciHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sciLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView sciTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (sciHeadingView != null)
                            sciHeadingView.setVisibility(View.VISIBLE);

                        if (sciLineView != null)
                            sciLineView.setVisibility(View.VISIBLE);

                        if (sciTextView != null)
                        {
                            sciTextView.setText(trackInfoShoutcast);
                            sciTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sciHeadingView != null)
                            sciHeadingView.setVisibility(View.GONE);

                        if (sciLineView != null)
                            sciLineView.setVisibility(View.GONE);

                        if (sciTextView != null)
                            sciTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The stored scroll is reapplied in a posted runnable so it runs after
                            // the new text has been laid out; a scroll set before layout would be
                            // clamped to zero.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);

                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Show a dialog message while getting the track information.

            case 3:
            {
                // Captured in a final local so the listeners below still see this item after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;

                if (item != null)
                {
                    // Streams query the stream server for status and listener counts, but only
                    // when the source differs from lastBadHtml; a matching or null source goes
                    // straight to empty info.
                    if (item.trackType.isStream())
                    {
                        // For streams, try to get the title and other information.

                        if (isNewHtml(item.dataSource))
                        {
                            // Kept pending while the task runs so a rotation saves it and a new
                            // fetch follows.
                            pendingTrackItem = item;
                            StreamInfoTask2.Action listener = new StreamInfoTask2.Action()
                            {
                                @Override
                                public void onSuccess(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };

                            // Both success and error reach showTrackInfo, which moves the dialog
                            // work onto the handler; errors show the item with no stream
                            // statistics.
                            StreamInfoTask2 track = new StreamInfoTask2(listener);
                            trackInfoTask = track;
                            track.execute(new String[] {item.dataSource});
                        }
                        else
                        {
                            // Shows the dialog right away with only the item's own title and
                            // description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Non-stream tracks read their tags, either from a bundled asset or from
                        // their data source, and fill the dialog fields directly in the listener.
                        pendingTrackItem = item;
                        StreamInfoTask.Action listener = new StreamInfoTask.Action()
                        {
                            @Override
                            public void onSuccess(TrackInfo2 trackInfo)
                            {
                                final AudioItem audioItem = item;
                                // The progress dialog is removed before the info dialog is shown.
                                removeDialog(3);

                                String separator = System.getProperty("line.separator");

                                // The item title comes first; tag data, when any, is added below
                                // it.
                                trackInfoTitle = audioItem.title;

                                String info = "";

                                // With tags, the song title is appended on a new line and artist,
                                // album and year come from the tags. Without tags, the item's own
                                // album, artist and year are joined into info, which is stored as
                                // the album text and also appended to the description, while
                                // artist and year are left empty.
                                if (trackInfo.tagCount > 0)
                                {
                                    trackInfoTitle += separator + trackInfo.getSongTitle();
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                else
                                {
                                    if ((audioItem.album != null) && (audioItem.album.length() > 0))
                                        info += separator + audioItem.album;

                                    if ((audioItem.artist != null) && (audioItem.artist.length() > 0))
                                        info += separator + audioItem.artist;

                                    // Worked case: album A, artist B, year Y gives info =
                                    // separator + A + separator + B + " Y"; the year follows the
                                    // artist on the same line.
                                    if ((audioItem.year != null) && (audioItem.year.length() > 0))
                                        info += " " + audioItem.year;

                                    trackInfoArtist = "";
                                    trackInfoAlbum = info;
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";

                                String description = "";

                                if ((audioItem.description != null) && (audioItem.description.length() != 0))
                                    description = audioItem.description;

                                if (info.length() > 0)
                                {
                                    if (description.length() > 0)
                                        description += separator;

                                    description += info;
                                }

                                trackInfoDescription = description;
                                // Same clearing as prepareTrackInfo: no task or pending item is
                                // left and the dialog opens at its top.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            @Override
                            public void onError()
                            {
                                // A failed read is shown like a file with no tags.
                                onSuccess(TrackInfo2.empty());
                            }
                        };

                        // Bundled assets are opened by path and read by AssetInfoTask; any other
                        // file goes to StreamInfoTask with its data source.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String uriString = item.dataSource;
                                // Falls back to this screen's fixed asset folder when there is no
                                // playlist.
                                String folderString = (playlist != null) ? playlist.folder : "Radio113629/radio_playlist_10";

                                // Worked case: folder Radio113629/radio_playlist_10 and data
                                // source a.mp3 give Radio113629/radio_playlist_10/a.mp3; a null or
                                // empty folder leaves the data source unchanged.
                                if ((folderString != null) && !"".equals(folderString))
                                    uriString = folderString + "/" + uriString;

                                // openFd raises IOException for a missing asset or one it cannot
                                // open by descriptor, which lands in the catch below.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uriString);
                                assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // The removal is posted instead of run here because this code runs
                                // inside showDialog's prepare step; posting lets that call finish
                                // first.
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.dataSource});
                        }
                    }
                }
                else
                {
                    // With no item to look up the progress dialog is simply closed, again through
                    // a post.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }

                break;
            }
        }
    }

    /* Private methods */

    // Get the text for "Now playing/listening to" for the specified track.

    private String getNowPlayingText(AudioItem item)
    {
        // Always returns the listening_to text; an item with no title and no data source yields it
        // with an empty track name.
        String trackName = "";

        if (item != null)
        {
            // A title is needed for the parenthesized form; without one the data source alone is
            // used.
            if ((item.title != null) && (item.title.length() > 0))
            {
                // If track has an album, artist and/or year, put them in parentheses
                // after the track title.

                String albumStr = item.album;
                String artistStr = item.artist;
                String yearStr = item.year;

                boolean hasAlbumInfo = (albumStr != null) && (albumStr.length() > 0);
                boolean hasArtistInfo = (artistStr != null) && (artistStr.length() > 0);
                boolean hasReleaseYear = (yearStr != null) && (yearStr.length() > 0);

                // Worked cases: title T, album A, artist B gives T (A, B); title T, year Y only
                // gives T (Y); artist B and year Y give T (B, Y). The first present field opens
                // the list and later ones are comma-separated.
                if (hasAlbumInfo || hasArtistInfo || hasReleaseYear)
                {
                    trackName = item.title + " (";

                    if (hasAlbumInfo)
                    {
                        trackName += albumStr;

                        if (hasArtistInfo)
                            trackName += ", " + artistStr;

                        if (hasReleaseYear)
                            trackName += ", " + yearStr;
                    }
                    else if (hasArtistInfo)
                    {
                        trackName += artistStr;

                        if (hasReleaseYear)
                            trackName += ", " + yearStr;
                    }
                    else
                        trackName += yearStr;

                    trackName += ")";
                }
                else
                    trackName = item.title;

                // Streams also get their URL after a space, so a shared text carries the address.
                if (item.isStream())
                {
                    if (trackName.length() > 0)
                        trackName += " ";

                    trackName += item.dataSource;
                }
            }
            else if ((item.dataSource != null) && (item.dataSource.length() > 0))
                trackName = item.dataSource;
        }

        // The name is substituted into the listening_to string resource.
        return (getString(R.string.listening_to, trackName));
    }

    // Save the scroll position of the RecyclerView.

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // No fully visible row, for instance an empty list, is stored as index 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Uses this activity's own preferences, separate from the shared getPrefs file;
            // restoreListPosition reads the same listIndex key.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playlist's player state name and current track index are stored
                        // alongside the scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Check if we're playing this playlist.

    private boolean isPlayingThisPlaylist()
    {
        // False while the service is unbound or the playlist is not built; the service receiver
        // ignores every broadcast unless this is true.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    // Update current track title, progress and control buttons.

    private void updateNowPlayingUi()
    {
        // Does nothing unless the service holds a playlist matching this one, so another screen's
        // playback never drives these controls.
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.isPlayingMedia())
                {
                    // The title is written only while the view reference is null, which happens
                    // after onStop, before the first lookup, or after playTrackAt; later changes
                    // arrive by broadcast.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // The service reports -1 when it has no position, shown as 0:00.
                    int trackPosition = audioService.getPosition();
                    setTimeText(trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");

                    // Removing before posting keeps exactly one progress chain alive even when
                    // this method runs several times in a row.
                    if (audioService.isPlaying() && (timeCurrentView != null))
                    {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    setTimeText("0:00");

                // Runs whether or not media is loaded, so a stopped player still shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored even when the view is missing, so the text can be saved and restored.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and kept for the blink timer and progress updates.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /* Other private or protected methods */

    // Start or restart progress animation.

    private void startRefreshAnimation()
    {
        // With a refresh item present its action view becomes the indeterminate progress layout;
        // without one, the request is remembered for onCreateOptionsMenu.
        boolean startProgress = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }

        // False when the spinner could start now, true when it must wait for the menu.
        startProgressWhenReady = startProgress;
    }

    // Stop progress animation.

    private void stopRefreshAnimation()
    {
        // Restores the normal refresh icon and cancels any deferred start.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Polls the service position once a second while it is playing and reposts itself on the seek
     * bar when there is one, else on the time view. The chain ends when the service stops playing
     * and starts again from updateNowPlayingUi.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        seekBar.setProgress(position);
                    else
                        seekBar.setProgress(position);

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    // Reposting only while playing keeps a paused or stopped player from being
                    // polled.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void applyThemeColor(final int playerColor)
    {
        // -1 asks for the toolbar theme's content color; if the theme attribute does not resolve,
        // the previous primaryColor stays.
        if (playerColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else
            primaryColor = playerColor;

        // The accent starts equal to the primary color and is replaced by the theme's accent only
        // when the toolbar theme resolves.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // Play, pause and stop icons and the title and time texts are all tinted with the primary
        // color; SRC_IN keeps each icon's shape and replaces its color.
        ImageView buttonView = (ImageView) findViewById(R.id.play);

        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);

        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null)
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Radio113629_activity_title));
    }

    /**
     * Produces radio_event.
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    // Return the name of a ringtone type.

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        // Maps the three RingtoneManager types to their display names; any other value throws, and
        // the shown callers pass only these three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return (getString(resId));
    }

    // Return the parent classes' names as an array.

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names come from the activity_000_classes string array.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    // Return true if this is a detail activity.

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static, so every instance of this screen shares it.
        return (parentChecker.isReachable(this, "material"));
    }

    // Check if current device has telephony.

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Check whether external storage is available for reading and writing.

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // Show an alert dialog.

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; cancel
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE under a shared name, apart from the per-activity
        // preferences used for the list position.
        return (getSharedPreferences("com.GarvaZa.AudioActivity", 0));
    }

    // Return the playlist's shuffle mode, using the preferences if needed.

    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        // Order of sources: the stored PLAYLIST_MODE name, then the current playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        // Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        if (modeName != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    // Restore the scroll position of the RecyclerView.

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    // Expand the playlist's URIs.

    private void expandPlaylist()
    {
        // Send a message to PlaylistManager to start expanding the playlist's URIs.

        Intent intent = new Intent("com.GarvaZa.Radio113629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113629_PlaylistManager.class);

        // The manager gets a playlist with no tracks that carries only the folder, modes and id;
        // the tracks come from the resource ids in the intent extras, and the result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113629/radio_playlist_10";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template is handed over through the manager's static current playlist before the
        // service starts, so it is in place when the intent is handled.
        Radio113629_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four parallel arrays must be the same ones onCreate uses for the non-expandable
        // path.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113629_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113629_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113629_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113629_track_types);
        // The same file name is used by savePlaylist, loadPlaylist and the download-then-play load
        // intent, so all of them share one stored playlist.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113629_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    // Update the RecyclerView from the playlist.

    private void updateList()
    {
        // Safe to call before the view exists; it simply returns.
        if (recyclerView == null)
            return;

        // The adapter is created once and later only has its playlist swapped, which keeps the
        // same adapter across loads and expansions.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113629));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restored after the adapter has data so the saved index refers to existing rows.
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            boolean samePlaylist;

            // Same rule as canAutoPlay in onServiceConnected: play when the service is stopped, or
            // paused on a different playlist; otherwise leave it. autoPlayTrack is reset to -1
            // either way.
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (!audioService.isStopped())
                {
                    if (audioService.isPaused())
                    {
                        if (!samePlaylist)
                            playTrackAt(autoPlayTrack);
                    }
                }
                else
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (startPlayback)
            {
                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (!audioService.isStopped())
                {
                    if (audioService.isPaused())
                    {
                        if (!samePlaylist)
                            playTrackAt(0);
                    }
                }
                else
                    playTrackAt(0);
            }

            // Cleared whenever both a playlist and a service exist, even when autoPlayTrack was
            // used instead.
            startPlayback = false;
        }
    }

    // Determine whether to show the Play or Pause button.

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while the service plays this playlist; in every other case the play
        // button shows.
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Play the track at the specified index position, making that track the
    // current track, and start playback at the beginning of the track.

    private void playTrackAt(int index)
    {
        // The index becomes the playlist's current track even when no item is found and nothing
        // plays.
        if (playlist != null)
            playlist.setCurrentTrackIndex(index);

        // The item is read through the adapter, so the index is a list row position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        // Without an item or a service nothing is sent.
        if (item != null)
        {
            if (audioService != null)
            {
                // Send a message to AudioService to start playback.

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setStopAfterCurrent(false);

                // The track index extra tells the service which row to start; the service's own
                // action and class are used so it handles the intent itself.
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the view reference makes updateNowPlayingUi set the new title.
                trackTitleView = null;

                // When unbound, the play intent doubles as the bind intent; otherwise the UI is
                // refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlayingUi();
            }
        }
    }

    // Carry the service's current track and state over to the specified playlist
    // and hand it to the service.

    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Used after the manager replaces the playlist: it carries the service's current track and
        // player state into the new list and hands that list to the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.getDefaultShuffleMode();

                // When the service holds a different but matching playlist, the current index is
                // worked out; a non-matching service playlist returns here without handing
                // anything over.
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's own index is kept when its item is the media actually playing.
                    int index = servicePlaylist.getCurrentTrackIndex();

                    // Otherwise the playing item is looked up in the new list, first by indexOf
                    // and then by data source. Worked case: playing URL U at row 4 of the old list
                    // and row 2 of the new one gives index 2; no playing item gives -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia()))
                    {
                        AudioItem playingItem = audioService.getCurrentMedia();

                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);

                            if (index == -1)
                                index = newPlaylist.indexOfDataSource(playingItem.dataSource);
                        }
                        else
                            index = -1;
                    }

                    // An index that is not valid for the new list leaves its current track
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentTrackIndex(index);
                }

                // Copies the service's player state into the new list.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service had no playlist or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Drop the track-info work still posted to the handler.

    void removePendingRunnables()
    {
        // A null token removes every callback and message on the shared handler, including queued
        // showTrackInfo work and posted dialog removals.
        handler.removeCallbacksAndMessages(null);
    }

    // The fetch is over: no task or pending item is left, and the dialog starts at its top.

    void prepareTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    // The track info dialog is built anew at its next showing.

    void clearTrackInfoDialog()
    {
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Cleared before the post so the fetch counts as done at once, even though the dialog
        // appears only when the runnable runs.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog work runs on the handler's thread, whatever thread the listener called
            // from.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Worked case: title T and song title S give T, two separators, then S; an
                    // empty song title gives just T.
                    String trackTitle;
                    String trackInfoString = "";

                    // The check against empty() is by reference, so only that exact object counts
                    // as no metadata.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
                        trackTitle = item.title;
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        // The first call only tests for emptiness; the text is fetched again when
                        // appended.
                        String infoString = trackInfo.getSongTitle();

                        if (infoString.length() > 0)
                            infoString = item.title + separator + separator + trackInfo.getSongTitle();
                        else
                            infoString = item.title;

                        trackTitle = infoString;

                        // A non-zero stream status reads as online. The statistics text then lists
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        String status = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoString = status + separator;
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        infoString = infoString + currentListeners + separator;
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        infoString = infoString + peakListeners + separator;
                        String maximumListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        infoString = infoString + maximumListeners + separator;
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoString = infoString + bitRate;
                    }

                    // Artist, album and year are emptied so their sections hide; the description
                    // comes from the item itself.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.dataSource);
                }
            });
        }
    }

    // Check if HTML text is the same as previous bad HTML text.

    private boolean isNewHtml(String currentHtml)
    {
        // A null source returns false, so such a stream never triggers a lookup.
        return ((currentHtml != null) && !currentHtml.equals(lastBadHtml));
    }

    // Save the playlist.

    private void savePlaylist()
    {
        // PLAYLIST_SAVED is received but ignored, so a save gives no visible sign.
        Intent intent = new Intent("com.GarvaZa.Radio113629.PlaylistManager.action.SAVE", null, this, Radio113629_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113629_playlist.json");

        // The playlist is handed over through the manager's static current playlist before the
        // save request is started.
        Radio113629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Load the playlist.

    private void loadPlaylist(long expiryMaxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent intent = new Intent("com.GarvaZa.Radio113629.PlaylistManager.action.LOAD", null, this, Radio113629_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113629_playlist.json");
        // The max age goes to the manager unchanged; onCreate and onRestart pass one day, or 0
        // while track info is open or pending.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMaxAgeMillis);
        startService(intent);
    }

    // Show a toast with the specified text.

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0))
        {
            // A single toast is kept and its text replaced, so quick repeats do not queue.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Set the playlist's repeat mode.

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // The mode goes to the service, then to the playlist, then to preferences; a missing
        // service or playlist just skips that step.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Stored under REPEAT_MODE with commit, a synchronous write.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Set the playlist's shuffle mode.

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is set on both our playlist and the service's, which may be a different object,
        // so playback and the list agree.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // Skipped when the service is unbound or holds no playlist.
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored so getPlaylistShuffleMode returns it first next time, including on the
                // next launch.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /* Interfaces */

    @Override
    public void onClick(View view)
    {
        // Buttons are told apart by view id; ids not matched here do nothing.
        if (view != null)
        {
            int id = view.getId();

            // The service gets this playlist and starts at its current track, or at 0 when there
            // is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentTrackIndex() : 0);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the list's current track moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Manual advance, the same as prev but forward.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids name the action and item ids carry the track position, which
        // onContextItemSelected reads back with getItemId.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone needs both the flag and telephony; groups 2, 3 and 4 need only their flags.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Request the specified action if the permissions have been granted.

    private void requestRingtoneAction(final int requestCode, final int ringtoneType)
    {
        // The pair is stored first so the permission callbacks can finish the action later.
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, and the second
        // argument is the track position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Check whether WRITE_EXTERNAL_STORAGE permission has been granted, and if not, request
        // it.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a reason should be shown, the user confirms first; OK then
            // requests with the stored code so onRequestPermissionsResult can map the answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code is reused as the permission request
                                // code.
                                ActivityCompat.requestPermissions(Radio113629.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining clears the pending pair so a later grant cannot act on
                                // it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Permission already held: the action runs at once. The stored position is passed as
            // the first argument to setAsRingtone and the type comes from the request code.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending pair is cleared once the action has run.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request permission to write to system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        // Remembers the action, asks for confirmation, and on OK opens the system write-settings
        // screen with request code 50; onActivityResult picks up from there.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The intent data names this app's package so the system page opens for
                        // it.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Check if we can write to system settings.
     */
    private boolean canWriteSettings()
    {

        // From API 23 the write-settings grant must be checked; before that writing is allowed
        // outright.
        if (Build.VERSION.SDK_INT >= 23)

            return Settings.System.canWrite(this);

        else

            return true;
    }

    // Set the specified track as a ringtone.

    private void setAsRingtone(int position, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid position, not a
        // stream, and telephony when the type is ringtone. The first failure shows its own
        // message.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    // Live streams are refused with a message naming the ringtone type.
                    if (item.trackType.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds work
                    // on any device.
                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The item, its folder and the type go to SetRingtoneService, which
                        // reports back with the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes go to the base
        // class.
        switch (requestCode)
        {
            case 1:
            {
                // If the request was cancelled, the array will be empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                // If the request was cancelled, the array will be empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                // If the request was cancelled, the array will be empty.

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after every result, granted or not, so a later grant cannot
        // replay an old choice.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        // The item id is the track position set when the menu was built; the group id picks the
        // action.
        int itemId = item.getItemId();
        Intent intent = null;
        boolean rescanFiles = false;

        // An item id of -1 carries no position, so the base class handles it.
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set sounds: when settings can be written the storage permission is
                // checked next, otherwise the write-settings grant is asked first.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }

                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }

                    break;
                }

                case 4:
                {
                    // Shares the chosen track's listening_to text as plain text, or shows an error
                    // when the playlist or item is missing.
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                }

                case 6:
                {
                    // Needs a playlist; a missing item does nothing.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11:
                {
                    // Download-then-play applies only to file tracks that are not streams.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isFile() && !audioItem.trackType.isStream())
                        {
                            // A play PendingIntent and a playlist load PendingIntent are built,
                            // each with its own request code from RequestCodes, so the system
                            // keeps them as separate PendingIntents.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);

                            // The manager's action prefix goes with the play intent so the service
                            // can address this playlist's manager.
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113629_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.GarvaZa.extra.TITLE", title);

                            // The load intent lets the service reload this playlist from the
                            // shared file before playing.
                            Intent loadIntent = Radio113629_PlaylistManager.createLoadIntent(this, "Radio113629_playlist.json");
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // The play intent is wrapped for later firing once the download
                            // finishes.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same
                                // autoplay intent.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.dataSource, false, true, pendingIntent);
                                else
                                {
                                    intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                    intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isFile() && !audioItem.trackType.isStream())
                        {
                            // Preloads without playback, directly when the cache service is bound,
                            // else through a DOWNLOAD intent with autoplay off.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                audioCacheService.preload(audioItem.dataSource);
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancelling works only through a bound cache service.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.dataSource);
                    }

                    break;
                }

                // Both groups simply play the track.
                case 14:
                case 15:
                {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16:
                {
                    // Pauses only when the position is the current track of the playlist the
                    // service is playing.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 17:
                {
                    // Stop follows the same rule as pause.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 18:
                {
                    // For the track in play the player is reset and its cached size zeroed; for
                    // any other track only the size is zeroed, and only with a bound cache
                    // service. The rows redraw when something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            // Resets the player so the zeroed cache entry is not kept in use.
                            audioService.resetPlayer();

                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getDataSource(itemId), 0);

                            rescanFiles = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Needs the cache service; without it nothing changes and the list is
                            // not redrawn.
                            audioCacheService.setItemSize(playlist.getDataSource(itemId), 0);
                            rescanFiles = true;
                        }

                        if (rescanFiles)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19:
                {
                    // Deletes the cached file, directly when bound, else through a DELETE intent.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }

                    break;
                }

                default:
                {
                    // Unknown groups go to the base class, and so does its result.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
            return super.onContextItemSelected(item);

        // Every group handled above reports the item as consumed, even when a guard skipped the
        // action.
        return true;
    }

    // Synchronize cached items.

    final class CacheSyncTask extends AsyncTask
    {
        Radio113629 activity;

        @Override
        protected void onPostExecute(Object resultObject)
        {
            // The background result is unboxed here; it is false when no cache entry changed.
            Boolean booleanResult = (Boolean) resultObject;

            // The rows redraw only when the task was not cancelled and something changed.
            if (!isCancelled() && booleanResult)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Walks every playlist item and reconciles its cache entry with the files on storage
            // and with what the service is playing, reporting whether any entry changed.
            boolean updated = false;

            // Needs a playlist and a cache service; without the cache service the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean wifiEnabled = NetworkUtils.isNetworkAvailable();
                boolean autoCacheNext = NetworkUtils.isDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Items count as playing only when the service holds a matching playlist;
                    // otherwise the current item is the empty item, which no row matches.
                    boolean synchronizeWithPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = synchronizeWithPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    updated = false;

                    if (count > 0)
                    {
                        // isCancelled is checked before each item, so a cancel from onStop ends
                        // the loop between items.
                        for (int i = 0; (i < count) && !isCancelled(); i++)
                        {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null)
                            {
                                String fileUri = item.dataSource;
                                // Whether this row is the media the service holds now.
                                boolean audioIsPlaying = item.isSameItem(currentAudioItem);

                                if (activity.audioCacheService.hasItem(fileUri))
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

                                    // A cached entry whose file check fails loses its cached flag.
                                    if (cacheItem.cached)
                                    {
                                        // The file check needs network availability, a non-empty
                                        // file name and an existing file at the service's path.
                                        boolean isCachedOnStorage = (wifiEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (!isCachedOnStorage)
                                        {
                                            activity.audioCacheService.setItemCached(fileUri, false);
                                            updated = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A downloaded entry becomes cached when its file passes
                                        // the check, otherwise its state resets to NONE; either
                                        // way the entry counts as changed.
                                        boolean isCachedOnStorage = (wifiEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (isCachedOnStorage)
                                            activity.audioCacheService.setItemCached(fileUri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);

                                        updated = true;
                                    }

                                    // The state is read from the entry fetched before the updates
                                    // above.
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // Queued file tracks are preloaded when download is enabled;
                                    // streams are never preloaded.
                                    if (autoCacheNext && (cacheState == CacheItem.CacheState.QUEUED))
                                    {
                                        if (item.isFile() && !item.trackType.isStream())
                                            activity.audioCacheService.preload(item.dataSource);
                                    }
                                    else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        // A row marked playing or streaming that is not the
                                        // current media is set to STOPPED.
                                        if (!synchronizeWithPlaylist || !audioIsPlaying)
                                        {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }

                                // The current row is set to STREAMING or PLAYING while the service
                                // plays, or to PAUSED while it is paused; a stopped service leaves
                                // it unchanged.
                                if (synchronizeWithPlaylist)
                                {
                                    if (audioIsPlaying)
                                    {
                                        if (activity.audioService.isPlaying())
                                        {
                                            if (activity.audioService.isStreaming())
                                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                            else
                                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);

                                            updated = true;
                                        }
                                        else if (activity.audioService.isPaused())
                                        {
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cached flags and downloaded states
                    // are reconciled; play states are left alone.
                    int count = activity.playlist.getCount();
                    updated = false;

                    if (count > 0)
                    {
                        for (int i = 0; (i < count) && !isCancelled(); i++)
                        {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null)
                            {
                                String fileUri = item.dataSource;

                                if (activity.audioCacheService.hasItem(fileUri))
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

                                    if (cacheItem.cached)
                                    {
                                        boolean isCachedOnStorage = (wifiEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (!isCachedOnStorage)
                                        {
                                            activity.audioCacheService.setItemCached(fileUri, false);
                                            updated = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCachedOnStorage = (wifiEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (isCachedOnStorage)
                                            activity.audioCacheService.setItemCached(fileUri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService == null)
                    updated = false;
            }

            // Boxed for the untyped AsyncTask.
            return (Boolean.valueOf(updated));
        }
    }

    // Broadcast receiver for service events.

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read before the filter but used only in the branches below.
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen only
            // reflects its own list.
            if (!isPlayingThisPlaylist())
                return;

            String trackTitle;
            int trackPosition;

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlayerState constant; valueOf turns it back into the
                // enum.
                String playerStateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(playerStateName))
                {
                    // Preparing sets the title from the service, shows the pause button, stops
                    // blinking and resets the seek bar and time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    // Playing refreshes the strip, which also restarts the progress chain, and
                    // stops blinking.
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    // Stopped resets the seek bar, which is looked up here if needed, and the time
                    // to 0:00, shows play and stops blinking.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Worked case: a title of Song becomes empty, while a title already
                        // showing the no_track text is left as is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    default:
                }
                // The rows redraw after any state change so they show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing.
                trackPosition = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);

                if (seekBar != null)
                {
                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
                else
                    setTimeText(TimeFormatter.format(trackPosition));
            }
            else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track string; while the service is stopped
                // any other text is replaced by an empty title, unless the title already shows
                // no_track.
                trackTitle = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

                if ((trackTitle == null) || (trackTitle.length() == 0))
                    trackTitle = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.GarvaZa.broadcast.ERROR".equals(action))
            {
                // Errors take the title slot; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Loaded and expanded both adopt the manager's playlist; not loaded starts an
            // expansion, and an expansion error stops the spinner.
            String action = intent.getAction();

            if ("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old list; a service with no playlist counts as loaded too.
                boolean playlistLoaded = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.matches(playlist))
                        playlistLoaded = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager passes its result through its static current playlist.
                Playlist savedPlaylist = Radio113629_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    // The loaded list gets repeat OFF and the stored shuffle mode before anything
                    // else sees it.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the currently playing state, if any, to the new playlist.

                    syncWithServicePlaylist(playlist);

                    updateList();
                    // The adopted playlist is written back through the manager right away.
                    savePlaylist();

                    // The service gets the new list only when it had none or a matching one;
                    // otherwise another screen's playback is left alone.
                    if (playlistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the strip and restarts blinking when the service is paused on this
                    // playlist.
                    updateNowPlayingUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the loaded case, without the save or blinking, because the
                // expansion was started with SAVE_AFTER_EXPANDING.
                boolean playlistLoaded = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.matches(playlist))
                        playlistLoaded = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist savedPlaylist = Radio113629_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the currently playing state, if any, to the new playlist.

                    syncWithServicePlaylist(playlist);

                    // The list redraws with the expanded tracks and restores the saved scroll
                    // position.
                    updateList();

                    if (playlistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.GarvaZa.Radio113629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.GarvaZa.Radio113629.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect.
                String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.GarvaZa.SetRingtoneService.ERROR".equals(action);
        }
    }

}
