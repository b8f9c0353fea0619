/*
 * Shows a list of radio tracks with a small play, pause and stop bar, and hands playback to a
 * bound audio service. onCreate either builds the playlist from four string-array resources or,
 * when the list is expandable, asks the playlist manager service to load or expand it. Those
 * results come back as local broadcasts, which swap in the new playlist and line it up with the
 * audio service. onStart binds the service and registers the receivers, and onStop releases them,
 * so the screen reacts to service state only while it is visible. Per-track context menus start
 * track info lookups, sharing, cache downloads and setting a track as a ringtone, notification or
 * alarm sound, with permission prompts where needed.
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
 * The activity is its own click listener for the transport buttons and its own item and context
 * menu listener for the playlist rows, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio113634 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

//-------------------------------------------------------------------------------------------------
// Types and constants.
//-------------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GET_TRACK_INFO is the progress
     * dialog whose onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO shows what the lookup
     * found.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Used as the builder folder of every playlist built here and as the fallback asset folder
     * when an asset track is opened for its info.
     */
    private static final String PLAYLIST_ID = "Radio113634/radio_playlist_15";
    /**
     * File name the playlist manager service saves to and loads from; it goes with every LOAD,
     * SAVE and EXPAND intent and with the reload intent that cache-and-play schedules.
     */
    private static final String PLAYLIST_FILENAME = "Radio113634_playlist.json";

    /**
     * Written to audioService.playerType and put in start and play intents each time this screen
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Intent extra keys shared with the audio, cache and playlist manager services; the receiving
     * services must read the same strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.GarvaZa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.GarvaZa.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.GarvaZa.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.GarvaZa.PlaylistManager.extra.FILENAME";

    /**
     * Context menu group ids. Each added item carries one of these as its group and the row
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int MENU_ITEM_ID_RINGTONE = 1;
    private static final int MENU_ITEM_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ID_ALARM_SOUND = 3;

    private static final int MENU_ITEM_ID_SHARE = 4;
    private static final int MENU_ITEM_ID_TRACK_INFO = 6;
    private static final int MENU_ITEM_ID_CACHE_AND_PLAY = 11;
    private static final int MENU_ITEM_ID_CACHE = 12;
    private static final int MENU_ITEM_ID_STOP_CACHING = 13;
    private static final int MENU_ITEM_ID_PLAY_LIVE_STREAM = 14;
    private static final int MENU_ITEM_ID_PLAY = 15;
    private static final int MENU_ITEM_ID_PAUSE = 16;
    private static final int MENU_ITEM_ID_STOP = 17;
    private static final int MENU_ITEM_ID_STOP_AND_UNCACHE = 18;
    private static final int MENU_ITEM_ID_DELETE_FROM_CACHE = 19;

    /**
     * The first three codes name the sound to set and double as runtime permission request codes
     * for onRequestPermissionsResult; REQUEST_WRITE_SETTING is the startActivityForResult code for
     * the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTING = 50;

    /**
     * Sound types sent to SetRingtoneService. setAsSound and onRequestPermissionsResult map each
     * request code to one of them, and getSoundTypeName throws for any other value.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    private static boolean playbackEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

//-------------------------------------------------------------------------------------------------
// Members.
//-------------------------------------------------------------------------------------------------

    private LocalBroadcastManager localBroadcastManager;

    // Both are -1 unless a request to set a sound is pending.
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds one of the REQUEST_WRITE_SETTINGS_PERMISSION codes and
     * pendingRequestType holds the row position of the track. onActivityResult replays setAsSound
     * with the pair, and onRequestPermissionsResult reads the position from pendingRequestType.
     */
    private int pendingRequestType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 marks it as not yet read; onCreate fills it from AppUtils.getAppColor, and it is passed
     * to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Set from the toolbar swatch and painted behind the music controls; left at 0 when no swatch
     * arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Both start as a mostly opaque white until applyToolbarColor reads the toolbar theme or takes
     * a suggested color; only the icon color is used to tint the controls here.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * The list shown on screen. It can be replaced by the service's own instance when the two are
     * equal, or by a playlist delivered by the playlist manager.
     */
    private Playlist playlist;

    /**
     * Set when the binder connects and cleared only in onDestroy; a disconnect clears serviceBound
     * but keeps this reference, so each use checks it for null itself.
     */
    private AudioService audioService;

    /**
     * serviceBindPending is set before bindService and cleared with serviceBound in onStop, so
     * onStart does not issue a second bind while one is still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * True while the track info dialog should show its content; saved across recreation and
     * cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so lookup callbacks on other threads read the latest value. isNewHtml compares a
     * stream URL with it, and a match skips the network lookup and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * One Toast is reused, so a new message replaces the old text instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * With the values set here, the row context menu offers the track info and share items and
     * leaves out the three sound items.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * True on a fresh launch that did not come from the notification; the first moment a playlist
     * and a connected service both exist consumes it, whether or not playback starts.
     */
    private boolean autoPlayPending;

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed from the menu, which makes the spinner methods
     * no-ops.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on every blinker tick so the time view alternates between visible and invisible.
     */
    private boolean titleVisible = false;

    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly into a playlist.
     */
    private boolean playlistExpandable;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation at creation time, read from the default display.
     */
    private int lastRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running info lookup; it is cancelled from onDestroy and from the progress dialog's
     * cancel listener. The trackInfo strings below are filled by showTrackInfo, saved in
     * onSaveInstanceState and drawn by onPrepareDialog.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. When it survives recreation, onCreate treats the info
     * as pending and passes 0 as the playlist load's maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * The inflated info layout; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;

    /**
     * Row index from the "AutoPlayTrack" intent extra, or -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper playlistLoadTask;

// Audio service and receiver.
//-------------------------------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread when the bind made in onStart or playTrack completes: it grabs
        // the service, refreshes the controls, then merges playlists and consumes any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder only holds a reference to the service; the service object itself is taken
            // from that reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes controls before the playlists are merged; it does nothing unless the
            // service already plays a playlist equal to this one.
            updatePlaybackState();

            // The blinker keeps running in every state except Paused, so a paused service that is
            // already on this playlist must stop it here.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) titleBlinker.stop();
                }
            }

            // Three outcomes: an empty service takes this playlist, an equal service playlist is
            // adopted so both sides share one object, and any other playlist is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setStopAfterCurrent(false);
                }
                else if (playlist.isEqual(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setStopAfterCurrent(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Auto-play may start only on a stopped service, or a paused one on a different
                // playlist. Example: paused on this same list gives false, so a paused track is
                // not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isEqual(audioService.getPlaylist()));
                // An explicit track from the intent beats the generic start at row 0. Both
                // requests are consumed even when canAutoPlay is false, so a later connection will
                // not start playback.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only marks the binding lost; audioService stays set until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

// Audio cache service and receiver.
//-------------------------------------------------------------------------------------------------

    private AudioCacheService audioCacheService;
    /**
     * True between the cache service's connect and disconnect callbacks; the context menu actions
     * fall back to start intents whenever audioCacheService is null.
     */
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once the cache binder connects, the service is pointed at its shared data file and asked
        // to load the cache record file kept for this screen.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113634_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops playlistLoadTask.
            playlistLoadTask = null;
        }
    };

    // Hands the new playlist to the audio service, keeping the current track where possible.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is null. With no service
        // playlist, the new list is handed over without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();

                // The index search runs only when the service's playlist is not the object the
                // activity holds. The service's playlist must then be the same as newPlaylist, or
                // the method returns without touching the service. When it is that object, only
                // the state is copied and the service receives the new playlist as it is.
                if (servicePlaylist != playlist) {
                    if (! servicePlaylist.isEqual(newPlaylist)) return;

                    // Trusts the service's stored index only when the item at that index is the
                    // media it is really playing; otherwise the new list is searched for that
                    // media.
                    int index = servicePlaylist.getCurrentTrackIndex();

                    // Example: the service says index 3, but the media playing is the item found
                    // at 5 in newPlaylist, so index becomes 5. A match by item is tried before a
                    // match by dataSource, and with no current media the index stays -1.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia())) {
                        AudioItem current = audioService.getCurrentMedia();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfDataSource(current.dataSource);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrackIndex(index);
                    }
                }
                // Copies the player state so rows of the new list show the same playing or paused
                // status.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service gets the new list on every path that passes the early checks.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    // Blinks the current time view.
    //---------------------------------------------------------------------------------------------

    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
                                                     // Each tick flips the time view between visible and
                                                     // invisible. The state receiver starts the blinker
                                                     // on Preparing, Playing and Stopped and stops it
                                                     // only on Paused.
                                                     @Override
                                                     public void run() {
                                                         if (currentTimeView != null) {
                                                             currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                                                             titleVisible = !titleVisible;
                                                         }
                                                     }
                                                 }
    );

    /**
     * Reads the service position, updates the seek bar and time text, then posts itself again 1000
     * ms later while the service is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the loop ends here and is not posted again.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The next tick is posted on the seek bar when there is one and on the time view
                // otherwise; onStop removes callbacks only from the time view.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Layouts without a seek bar still get the time text; a position of -1 shows as
                // "0:00".
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

// Android methods
//-------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control layout is inflated before the buttons are looked up, and the
        // playlist is built before any adapter or service work, which waits for the service
        // connection.
        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager, so only broadcasts sent inside this app
        // reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113634_activity_title);

        // Swaps the stub for the radio control layout. With -1 as the inflated id, the inflated
        // root keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            // The stub is hidden only when inflation returns no view.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a fresh instance, so these lookups run on every creation;
        // updatePlayPauseButtons repeats the lookup lazily when a field is still null.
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

        // Fixed size lets the list skip relayout of the RecyclerView itself when rows change; rows
        // are stacked vertically by the linear layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the app color only once per instance.
        if (defaultColor == -1) defaultColor = AppUtils.getAppColor(this);

        // True when the info dialog was visible or a lookup was in flight before recreation.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Restores the track info dialog state and strings saved by onSaveInstanceState under
            // the same keys; a missing scroll offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both redraws the title view and stores the text back into statusText.
            if (statusText != null) setTrackTitle(statusText);

            // Restores the refresh spinner request and menu flags so onCreateOptionsMenu rebuilds
            // the same menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read from the intent only on a fresh start; after recreation autoPlayTrack
        // is -1 so a rotation does not restart playback.
        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // A missing extra also gives -1, meaning no explicit track to play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the notification gives false, so the service keeps whatever
        // it was playing.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the playlist manager is already loading or expanding, no second request is sent;
        // its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (! Radio113634_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113634_track_types,
                    R.array.Radio113634_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // The static path: one playlist item per entry of the files, titles, descriptions
                // and types arrays, in that order.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ID;
                builder = builder.setTracksFromArray(this,
                        R.array.Radio113634_track_files,
                        R.array.Radio113634_track_titles,
                        R.array.Radio113634_track_descriptions,
                        R.array.Radio113634_track_types);
                builder.type = Playlist.Type.AUTOMATIC;
                // On a new instance both playlist and audioService are still null, so
                // getPlaylistMode returns SEQUENTIAL here.
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // Creates the adapter now; since no service is bound yet, auto-play waits for
                // onServiceConnected.
                this.refreshPlaylistView();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the saved values
            // already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Radio113634_track_types,
                                R.array.Radio113634_track_files);
            }
            // The spinner runs only while an expand is under way; a plain load shows none.
            if (Radio113634_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the icon color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Cancels any info lookup and forgets its item so callbacks find nothing pending once the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service was already unbound in onStop; this drops the last reference to it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the options menu from the same flags that are saved and restored across recreation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its own icon; with sharing off it
        // is removed entirely.
        if (shareOptionEnabled) {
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

        // The refresh item exists only for expandable playlists; a spinner requested earlier
        // starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle cases leave retVal false, so those items are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            // This screen has no jump-to-track, so the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            // Saves the scroll position first because refreshPlaylistView restores it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                retVal = true;
                break;

            // Menu calls pass a null message, so setPlaylistMode and setRepeatMode change the mode
            // without a toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes require a playlist and only then report the item as handled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            // Stopping goes through a start intent with the service's own stop action instead of a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                retVal = true;
                break;

            // Builds share text from the first source that yields something: the service's
            // now-playing text, then the current playlist item, then the app name.
            case R.id.share:
                String text = "";

                // Now-playing text is used only when it is non-empty and differs from no_track;
                // for a stream the URL is appended after a space, even when no text came before
                // it.
                if (audioService != null && audioService.isPlayingMedia()) {
                    String audioItemText = audioService.getNowPlayingText();
                    String noTrackText = getString(R.string.no_track);

                    if (audioItemText != null && audioItemText.length() > 0 && ! audioItemText.equals(noTrackText)) {
                        text = getString(R.string.listening_to, audioItemText);
                    }

                    AudioItem item0 = audioService.getCurrentMedia();

                    if (item0 != null && item0.isStream()) {
                        String url = item0.dataSource;

                        if (text.length() > 0) text += " ";

                        text += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrackIndex() != -1){
                    // Falls back to the playlist's current item when the service is not playing
                    // media.
                    AudioItem item0 = playlist.getCurrentItem();
                    text = buildListeningText(item0);
                }

                // An empty text at this point means neither source gave anything, so the app name
                // is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                // A plain-text ACTION_SEND; the system lets the user choose the receiving app.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(share);

                retVal = true;
                break;
        }

        // Unhandled items fall through to the superclass menu handling.
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the stored preference under
     * "REPEAT_MODE" by enum name; commit writes synchronously. A toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Either object may be missing; each is updated only if present.
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Sets the shuffle mode on the local playlist and, separately, on the service's playlist,
     * since the two may be different objects, then stores it under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // A service without a playlist, or no service at all, leaves only the local list changed.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Mode 0 is private; the same file name holds both the repeat and the shuffle preference.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
    }

    /**
     * Replaces the refresh item with an indeterminate progress view when the item exists;
     * otherwise records the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItem view = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.setActionView(view, R.layout.actionbar_indeterminate_progress);

            startWhenReady = false;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use with empty
     * text.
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
     * Puts the plain refresh icon back and drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem view = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.setActionView(view, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * All saved fields are read in onCreate; this only restores the view hierarchy state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state and the menu and title flags that onCreate reads back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending; its presence tells onCreate the info
        // is still wanted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing; otherwise the key is absent
        // and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status triggers a new expand, and a
     * SAVED status reloads the saved file with a maximum age of 86,400,000 ms (24 × 60 × 60 ×
     * 1000).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Static playlists built from resources need no refresh on restart.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio113634_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each step, so
     * broadcasts reach this screen only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when already bound or when a bind is still waiting for its connection.
        if (! serviceBound && ! serviceBindPending) {
            serviceBindPending = true;

            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Null checks keep registration to one receiver of each kind; onStop nulls them so the
        // next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.GarvaZa.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.GarvaZa.Radio113634.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Redraws the controls from the service if a reference to it is still held; a first start
        // leaves them as they are until the connection arrives.
        updatePlaybackState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position, player state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same file from
        // overlapping.
        if (playlistExpandable) {
            if (! Radio113634_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        {
            // The cache task is cancelled so it stops touching the cache service while the screen
            // is stopped.
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Stops the progress loop when it was posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes the next title or seek update look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so the spinner does not come back by itself after a
        // restart.
        stopRefreshAnimation();
    }

    /**
     * Marks the instance as being kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 means none was found, so the control background is left as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int suggestedColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        this.applyToolbarColor(suggestedColor);
    }

    /**
     * A suggested color of -1 means none; the icon color is then taken from the toolbar theme's
     * content color, or kept as it was if the theme does not resolve.
     */
    private void applyToolbarColor(int suggestedColor) {
        if (suggestedColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                android.content.res.Resources.Theme themeContext = ThemeUtils.resolveTheme(this, themeId);
                toolbarIconColor = ThemeUtils.getContentColor(themeContext);
            }
        }
        else {
            toolbarIconColor = suggestedColor;
        }

        // The accent starts as the icon color and is replaced by the theme's accent when the theme
        // resolves.
        toolbarAccentColor = toolbarIconColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            android.content.res.Resources.Theme themeContext = ThemeUtils.resolveTheme(this, themeId);
            toolbarAccentColor = ThemeUtils.getAccentColor(themeContext, toolbarIconColor);
        }

        // Tints the play, pause and stop icons and colors both text views with the icon color;
        // views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(toolbarIconColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(toolbarIconColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

// Track related methods.
//-------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Handles the transport bar and the shuffle and repeat indicators; actions that need the
        // service do nothing when it is not connected.
        if (view != null) {
            int id = view.getId();

            // Play always hands this playlist to the service first, so pressing play takes
            // playback over from any other list. The current track index goes in the intent, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentTrackIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local cursor moves and the rows redraw.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    // With no active service, moving the cursor only changes which row is current;
                    // nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle with a toast naming the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid position; each item carries the row position as its
     * item id for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With a valid index but a null item, the menu gets a generic header and no track info
        // item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item.
                menu.add(MENU_ITEM_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio; hasPhoneRadio treats a device without a
            // TelephonyManager as having one.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(MENU_ITEM_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ITEM_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ITEM_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_ITEM_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id set when the menu was
     * built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // NO_POSITION is -1; such items were not added by this screen's row menu and go to the
        // superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        else {
            // Every handled group falls through to return true, even when its action did nothing.
            switch (item.getGroupId()) {
                case MENU_ITEM_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // On Android M and later, setting a sound first needs write-settings
                        // access; without it the user is asked to grant it, and the pending
                        // position is replayed in onActivityResult.
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_SETTINGS_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_ITEM_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_SETTINGS_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_ITEM_ID_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_SETTINGS_PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_SETTINGS_PERMISSION_ALARM, position);
                        }
                    }
                    break;

                // Sharing a row uses its title, album, artist and year, with a toast when the
                // playlist or item is missing.
                case MENU_ITEM_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                case MENU_ITEM_ID_TRACK_INFO:
                    if (playlist == null) break;
                    AudioItem selected = playlist.getItem(position);
                    if (selected == null) break;
                    pendingTrackItem = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                    break;

                // Only non-stream files are cached. When the cache service is not bound, a
                // DOWNLOAD intent with auto-play off starts it; otherwise it is asked to preload
                // directly.
                case MENU_ITEM_ID_CACHE: {
                    if (playlist == null) break;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) break;
                    if (audioItem.isFile() && ! audioItem.trackType.isStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.preload(audioItem.dataSource);
                        }
                    }

                    break;
                }

                // Downloads a file and has the cache service start playback when done, through a
                // pending play intent that carries the track, the playlist id and a way to reload
                // the playlist.
                case MENU_ITEM_ID_CACHE_AND_PLAY: {
                    if (playlist == null) break;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) break;
                    if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so one made for another track does not replace this one.
                        int id = RequestCodes.next();
                        Playlist pl = playlist;
                        String trackName = audioItem.title;

                        Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                        if (pl != null) {
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113634_PlaylistManager.getPrefix());

                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.GarvaZa.extra.TITLE", trackName);
                        }

                        Intent loadPlaylistIntent = Radio113634_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);

                        // The nested pending intent asks the playlist manager to reload the saved
                        // playlist file, which the service may need to fire before playing.
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));

                        // Flags 0 create the pending intent or reuse one that matches; a null
                        // result means nothing could be created and a toast reports it.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the download
                            // goes through a start intent with auto-play on and the pending play
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.dataSource, false,
                                        true, playPendingIntent);
                            }
                            else {
                                // The application context is used so the intent is not tied to
                                // this activity instance.
                                Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Deletes the cached file directly when the cache service is bound, or by a DELETE
                // start intent when it is not.
                case MENU_ITEM_ID_DELETE_FROM_CACHE: {
                    if (playlist == null) break;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) break;

                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteCachedFile(audioItem.dataSource);
                    }
                    break;
                }

                // Needs both the service and a playlist. When this playlist is playing, the player
                // is reset before the cached size is zeroed; otherwise only the size is zeroed.
                case MENU_ITEM_ID_STOP_AND_UNCACHE: {
                    if (audioService == null || playlist == null) break;

                    boolean addedToList = false;

                    // playlist.getDataSource(position) is read only after isValidIndex has been
                    // checked in this branch.
                    if (playlist.isEqual(audioService.getPlaylist()) &&
                            playlist.isValidIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                        }
                        addedToList = true;
                    }
                    else if (audioCacheService != null) {
                        // This path does not check the index; getDataSource receives the position
                        // as given.
                        audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                        addedToList = true;
                    }

                    // Rows redraw only when one of the two branches changed something.
                    if (addedToList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Cancels only a download of this row's data source; an unbound cache service is
                // not started for it.
                case MENU_ITEM_ID_STOP_CACHING: {
                    if (playlist == null || audioCacheService == null) break;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.dataSource);
                    }
                    break;
                }

                // Both play items start the row through playTrack.
                case MENU_ITEM_ID_PLAY_LIVE_STREAM:
                case MENU_ITEM_ID_PLAY: {
                    playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is playing this playlist and the
                // position is valid; the position itself is not sent.
                case MENU_ITEM_ID_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setStopAfterCurrent(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }

                case MENU_ITEM_ID_STOP: {
                    if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setStopAfterCurrent(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every handled group, including those that returned early from their own
            // checks with break.
            return true;
        }
    }

    /**
     * Overridden with an empty body, so the superclass handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Always returns the listening_to string formatted with the item text; a null item or an item
     * with neither title nor data source still yields the template with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String audioItemText = "";

        if (item != null) {
            String title = item.title;

            // With a title, the non-empty album, artist and year follow in that order inside
            // parentheses, separated by commas.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                audioItemText = title;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    audioItemText += " (";

                    if (haveAlbum) {
                        audioItemText += album;
                        if (haveArtist) {
                            audioItemText += ", " + artist;
                            if (haveYear) {
                                audioItemText += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            audioItemText += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        audioItemText += artist;
                        if (haveYear) {
                            audioItemText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        audioItemText += year;
                    }

                    audioItemText += ")";
                }

                // Streams also get their URL after a space, so the shared text contains the stream
                // link.
                if (item.isStream()) {
                    String url = item.dataSource;

                    if (audioItemText.length() > 0) audioItemText += " ";

                    audioItemText += url;
                }
            }
            else {
                // Without a title, the data source itself is used, and an empty string when that
                // is null.
                audioItemText = item.dataSource;
                if (audioItemText == null || audioItemText.length() == 0) {
                    audioItemText = "";
                }
            }
        }

        return getString(R.string.listening_to, audioItemText);
    }

    /**
     * Stores the request first so the permission callbacks can resume it, then dispatches at once
     * when storage permission is already granted.
     */
    private void setAsSound(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingRequestType = position;

        // Setting a sound needs write access to external storage; without it the flow waits for
        // the permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system wants an explanation, a confirm dialog comes first; cancel, dismiss
            // and the negative button all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is pendingRequestCode, which holds
                                // requestType from above, so onRequestPermissionsResult can tell
                                // which sound was wanted.
                                ActivityCompat.requestPermissions(Radio113634.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = pendingRequestType = -1;
                    }
                });
                return;
            }
            else {
                // Here the request code is requestType itself; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }

        // Maps each request code to its sound type; any other code does nothing.
        switch (requestType) {
            case REQUEST_WRITE_SETTINGS_PERMISSION_RINGTONE:
                setTrackAsSound(position, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_SETTINGS_PERMISSION_NOTIFICATION:
                setTrackAsSound(position, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_SETTINGS_PERMISSION_ALARM:
                setTrackAsSound(position, SOUND_TYPE_ALARM);
                break;
        }
        // Clears the pending pair after a direct dispatch.
        pendingRequestCode = pendingRequestType = -1;
    }

    // Checks that a cached file of the given name exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the path the service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player, on a worker thread, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execution; doInBackground reads the activity's fields through it
         * without a null check.
         */
        Radio113634 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Works only with both a playlist and a cache service. With a service it also syncs
         * playing and paused states; without one it only checks cached files.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files are kept only while wifiConnected is true; queued items are
                // preloaded only while fullyConnected is true.
                boolean wifiConnected = NetworkUtils.isNetworkAvailable();
                boolean fullyConnected = NetworkUtils.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, AudioItem.empty() is used as the
                    // current item in the isSameItem checks.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int size = activity.playlist.getCount();

                    // Checks isCancelled on every item, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;
                        String url = item.dataSource;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        // Items with no cache record skip the record checks but may still get a
                        // playing status below.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // Example: a cached record whose file is missing, or any cached record
                            // while wifiConnected is false, is marked not cached and counts as a
                            // change.
                            if (cacheItem.cached) {
                                if (! (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached when its file is present and
                                // wifiConnected is true; otherwise it is reset to NONE.
                                if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Uses the state read before the updates above; a QUEUED non-stream
                            // file is preloaded only while downloads are enabled.
                            CacheItem.CacheState status = cacheItem.state;
                            if (fullyConnected && status == CacheItem.CacheState.QUEUED) {
                                if (item.isFile() && ! item.trackType.isStream()) {
                                    activity.audioCacheService.preload(item.dataSource);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // current item of the active playlist is set to STOPPED.
                                if (! isActivePlaylist || ! isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item takes STREAMING, PLAYING or PAUSED from the player; a
                        // stopped player leaves its status alone.
                        if (isActivePlaylist && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; continue skips items that need no
                    // change, so they do not set changed.
                    int size = activity.playlist.getCount();

                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;
                        String url = item.dataSource;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A cached record with its file present and wifiConnected true is left
                            // as it is.
                            if (cacheItem.cached) {
                                if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            }
                            else {
                                // Records that are neither cached nor DOWNLOADED are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every record that reached this line was updated above.
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground and redraws the rows only
         * when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;

            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds each managed dialog once; removeDialog forces a rebuild on the next showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                dialog = trackInfoDialog;
                break;
            // An indeterminate progress dialog; its lookup starts in onPrepareDialog each time it
            // is shown.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running lookup and removes the dialog so the next showing
                // builds it fresh; with no lookup running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * DIALOG_TRACK_INFO fills the info view from the saved strings; DIALOG_GET_TRACK_INFO starts
     * the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    // The title is always shown, with track_has_no_title when it is empty.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its string
                    // is non-empty and hidden together otherwise; the same pattern repeats for
                    // album, year, shoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when the description is
                            // shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has been laid out
                                // and has a height to scroll in.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses one lookup by item kind: streams use StreamInfoTask2, assets are read
            // through AssetInfoTask, and other files use StreamInfoTask.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    // Streams fetch status information from their URL; a URL equal to lastBadHtml
                    // skips the request and shows empty info at once.
                    if (item.trackType.isStream()) {
                        String url = item.dataSource;

                        // A null URL also counts as not new and goes the same way.
                        if (! isNewHtml(url)) {
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                        pendingTrackItem = item;

                        // The download listener either shows the result through showTrackInfo or
                        // removes the progress dialog; on error the item stays pending.
                        StreamInfoTask2.DownloadListener completion = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Removal is posted, so it runs after the current prepare step has
                                // finished.
                                pendingTrackItem = item;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Stored so the cancel listener and onDestroy can cancel it.
                        StreamInfoTask2 task = new StreamInfoTask2(completion);
                        trackInfoTask = task;
                        task.execute(item.dataSource);
                    }
                    else {
                        // File items share one completion that shows the info or clears the lookup
                        // and removes the progress dialog.
                        pendingTrackItem = item;
                        StreamInfoTask.Action completion = new StreamInfoTask.Action() {
                            @Override
                            public void onSuccess(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the app's packaged files and read by
                        // AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completion);
                            trackInfoTask = task;
                            try {
                                String path = item.dataSource;
                                // The path gets the playlist's folder in front, or PLAYLIST_ID
                                // without a playlist. Example: folder
                                // "Radio113634/radio_playlist_15" and file "a.mp3" give
                                // "Radio113634/radio_playlist_15/a.mp3".
                                String folder = playlist != null ? playlist.folder : PLAYLIST_ID;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing, or when it
                                // is compressed and cannot be opened as a descriptor.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            }
                            catch (IOException e) {
                                // On failure the lookup is cleared, and a posted step shows the
                                // item's title and removes the progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setTrackTitle(item.title);
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(completion);
                            trackInfoTask = task;
                            task.execute(item.dataSource);
                        }
                    }
                }
                else {
                    // Nothing to look up, as after recreation without a saved item, so the
                    // progress dialog is removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * The lookup is over: no task is left to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog is made anew, so its views are filled from the fields at the next
     * showing.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * May be called from a lookup callback, so the lookup is cleared at once and all dialog and
     * field changes are posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // Without the handler nothing would be shown; it is created with the activity, so this
        // check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;

                    // Compared by reference with TrackInfo2.empty(); that object, or null, means
                    // no information came back.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = info.getSongTitle();

                        // Example: title "Station", song "Song X" and a "\n" line separator give
                        // "Station\n\nSong X".
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Online when streamStatus is non-zero; the five lines are status, current
                        // and unique listeners, peak, maximum and bitrate.
                        String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + separator + current + separator + peak + separator + max + separator + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // The lookup supplies no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * The same listener gets both buttons and tells them apart by whichButton; back or outside
     * touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dlgListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, dlgListener);
        builder.setNegativeButton(android.R.string.cancel, dlgListener);
        builder.setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Checks storage, playlist, a valid index, that the track is not a stream, and, for ringtones,
     * a phone radio; only then does SetRingtoneService do the work.
     */
    private void setTrackAsSound(int position, int soundType) {
        // Without mounted external storage a toast names the sound type that could not be set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type.
                    if (item.trackType.isStream()) {
                        String typeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (! hasPhoneRadio() && soundType == SOUND_TYPE_RINGTONE) {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Sends the item, its playlist folder and the sound type; the outcome
                        // comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request and position, then asks the user to open the system write-settings
     * screen; the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestType, int position) {
        pendingRequestCode = requestType;
        pendingRequestType = position;

        // Cancel, dismiss and the negative button all clear the pending pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = pendingRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this app to modify system
                        // settings.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI takes the user straight to this app's entry.
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTING);
                        break;

                    default:
                        pendingRequestCode = pendingRequestType = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = pendingRequestType = -1;
            }
        });
    }

    /**
     * Resumes a storage permission request started by setAsSound; the row position comes from
     * pendingRequestType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, SOUND_TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_SETTINGS_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_SETTINGS_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome, including request codes handled by the
        // superclass.
        pendingRequestCode = pendingRequestType = -1;
    }

    /**
     * After the write-settings screen, a request that is still pending is replayed through
     * setAsSound, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTING:
                // The result code is not used; canWriteSettings is checked again directly.
                if (canWriteSettings()) {
                    // Both values must be set; -1 in either means nothing is pending.
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setAsSound(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    this.pendingRequestCode = this.pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

// Audio service status receiver.
//-------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Created in onStart and registered only with the local broadcast manager.
         */
        public AudioServiceReceiver() {
            super();
        }

        /**
         * Turns the audio service's state, position, text and error broadcasts into control
         * updates.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays a different playlist, so another
            // screen's playback never changes these controls.
            if (! isPlaylistActive()) return;

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws for a missing or unknown name, so every STATE_CHANGED
                // broadcast must carry a valid state extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);

                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button, starts
                    // the blinker and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing restarts the progress loop through updatePlaybackState and keeps the
                    // time blinking.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused stops the blinker and shows the play button again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;

                    // The seek bar is looked up again here because onStop drops the field.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, a title other than no_track is blanked.
                        if (statusText != null) {
                            String nowPlaying = getString(R.string.no_track);
                            if (! statusText.equals(nowPlaying)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing row's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0 and shows "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track.
                String nowPlaying = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

                // Example: a stopped service whose shown title is some other track's text gets a
                // blank title; a title already showing no_track is replaced with the broadcast
                // text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null) {
                    String nowPlayingTest = getString(R.string.no_track);
                    if (! statusText.equals(nowPlayingTest)) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String text = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

// Set ringtone service receiver.
//-------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the success and error broadcasts of SetRingtoneService; both
         * are received and ignored.
         */
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

// Audio cache service receiver.
//-------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Its onReceive has an empty body; no code here registers it.
         */
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

// Playlist manager service receiver.
//-------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Created in onStart for the playlist manager's broadcasts and unregistered in onStop.
         */
        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Loaded and expanded playlists replace the current one; a failed load falls back to
         * expanding, and an expand error only stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the swap: true when the service has no playlist or holds one
                // equal to the old list, so the service follows this screen's list only in those
                // cases.
                boolean syncWithAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the loaded list keeps the shuffle mode of the list it
                // replaces and always starts with repeat off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113634_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // A null loaded playlist leaves everything unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService may already hand over the list; the later setPlaylist covers
                    // the case where the service had no playlist at all.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back at once.
                    savePlaylist();
                    // This repeats the hand-over for the service-equal case decided above.
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resources are expanded into a new one.
                expandPlaylist();
            }
            else if ("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without a save; the expand intent already
                // asks the manager to save after expanding.
                boolean syncWithAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113634_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.GarvaZa.Radio113634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.GarvaZa.Radio113634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");

                if (message != null) {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------
// Helper methods.
//-------------------------------------------------------------------------------------------------

    private void playTrack(final int position) {
        // Moves the local cursor first, so the chosen row is current even when no service is
        // connected yet.
        if (playlist != null) {
            playlist.setCurrentTrackIndex(position);
        }

        // The item comes from the adapter, so the position must be valid for the adapter's list;
        // without an adapter or service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        // The service gets this playlist and plays the given index, with stop-after-current turned
        // off.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setStopAfterCurrent(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            this.startService(intent);

            // Clearing the view field makes updatePlaybackState set the title from the service
            // again.
            trackTitleView = null;

            // When not bound, binding with the play intent lets onServiceConnected refresh the
            // controls; otherwise they are refreshed now.
            if (! serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * The playlist travels through the manager's static loaded-playlist slot, which must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113634.PlaylistManager.action.SAVE", null, this, Radio113634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager's slot is overwritten with this screen's current playlist.
        Radio113634_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the four resource array ids and an empty playlist with the right folder, id and modes;
     * the manager fills it, saves it and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113634_PlaylistManager.class);

        // The empty playlist built here fixes folder, type, modes and id for the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ID;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio113634_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113634_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113634_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113634_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113634_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner until the EXPANDED or an expand-error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
     * answer is a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.GarvaZa.Radio113634.PlaylistManager.action.LOAD",
                null, this, Radio113634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Callers pass 86,400,000 ms (one day) or 0.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // With no list view there is nothing to refresh, and auto-play is skipped too.
        if (recyclerView == null) return;
        // The first call creates the adapter, with this activity as its click and menu listener;
        // later calls give the existing adapter the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio113634));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved scroll position after each refresh.
        restoreListPosition();
        // Auto-play from this path starts only if the service is stopped, or paused on a
        // different playlist. Requests are consumed whenever a playlist and a service exist, whether or not
        // playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean syncWithAudioService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! syncWithAudioService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // No auto-play request is pending, so nothing is consumed.
                if (! autoPlayPending) return;

                boolean syncWithAudioService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! syncWithAudioService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Looks the view up only while the field is null; the text is dropped if the layout has no
     * such view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even without a view, so the saved state still carries the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only while it is playing this
     * playlist.
     */
    void updatePlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isPlayingMedia()) {
                // The title is refreshed only when the view field was cleared, as after playTrack
                // or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Callbacks are removed before posting so only one progress loop runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Shows pause while playing and play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reported as the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113634_activity_title);
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
     */
    private static String getEventName() {
        return String.format("%s_event", "Radio".toLowerCase());
    }

    /**
     * Shows exactly one of play and pause when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Anything but this playlist playing shows the play button, whatever the caller passed.
        playing = playing && isPlaylistActive();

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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the localized name of a sound type for toasts.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resId =  R.string.alarm_sound;
                break;

            default:
                // Only the three SOUND_TYPE values are accepted.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Scrolls the list to the first row that was completely visible at the last save; with nothing
     * saved it goes to row 0.
     */
    private void restoreListPosition() {
        // getPreferences stores data under this activity's own preferences file, separate from the
        // shared audio preferences.
        SharedPreferences prefs = this.getPreferences(0);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the scroll row, and with a playlist also its player state and current track index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is completely visible, row 0 is saved.
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = this.getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The player state name must not be null here, since name() is called on it
                    // directly.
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
     * True only when a service is connected and its playlist equals this one; most control updates
     * depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean retVal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns the shuffle mode of the local playlist, then of the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode retVal = null;

        // retVal starts as null, so this fallback chain always runs.
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getPlaybackMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * A device without a TelephonyManager counts as having a phone radio; otherwise
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneRadio() {
        boolean retVal = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            retVal = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return retVal;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tells the superclass not to apply its own window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio113634.parentChecker.isReachable(this, "material");
    }

    /**
     * Hands the superclass the layout that contains the list, the control stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
