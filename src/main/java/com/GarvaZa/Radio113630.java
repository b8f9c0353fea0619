/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through intents from
 * the play, pause and stop controls, the options menu and a per-track context menu. The playlist
 * is either built straight from resource arrays in onCreate or obtained from
 * Radio113630_PlaylistManager through load, expand and save requests, whose results come back as
 * local broadcasts to PlaylistManagerReceiver, which hands the new list to the audio service
 * through syncServicePlaylist. AudioServiceReceiver updates the title, time label and buttons from
 * service broadcasts, but only while the service is playing this activity's playlist. Receivers
 * and the audio service binding are set up in onStart and released in onStop. Track info lookups
 * run as background tasks shown through a progress dialog and then a details dialog, and setting a
 * track as a ringtone, notification or alarm sound passes through the write-settings and storage
 * permission flows first.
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
 * The activity is the click listener for the play, pause and stop buttons that onCreate wires up,
 * and refreshList passes it to PlaylistAdapter as both the row click listener and the context menu
 * listener. As a result, item taps reach onItemClick and long presses reach
 * onCreateItemContextMenu. onClick also has branches for prev, next, shuffle and repeat ids, which
 * only run if some view with those ids reports to this listener.
 */
public class Radio113630 extends
        AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    // Context Menu Item IDs.
    private static final int
            CM_GROUP_RINGTONE              = 1,
            CM_GROUP_NOTIFICATION_SOUND    = 2,
            CM_GROUP_ALARM_SOUND           = 3,
            CM_GROUP_SHARE                 = 4,
            CM_GROUP_SHOW_TRACK_INFO       = 6,
            CM_GROUP_DOWNLOAD_AND_PLAY     = 11,
            CM_GROUP_DOWNLOAD              = 12,
            CM_GROUP_CANCEL_DOWNLOAD       = 13,
            CM_GROUP_PLAY_TRACK            = 14,
            CM_GROUP_STREAM_TRACK          = 15,
            CM_GROUP_PAUSE_TRACK           = 16,
            CM_GROUP_STOP_TRACK            = 17,
            CM_GROUP_RESET_TRACK           = 18,
            CM_GROUP_DELETE_FILE           = 19;

    // Dialog IDs.
    private static final int TRACK_INFO_DIALOG_ID            = 2,
            GETTING_TRACK_INFO_DIALOG_ID    = 3;

    // Sound types understood by SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE     = 1,
            RINGTONE_TYPE_NOTIFICATION = 2,
            RINGTONE_TYPE_ALARM        = 4;

    /**
     * Player type sent with the bind and play intents and set as the service's playerType.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * This is the request code requestWriteSettings passes to startActivityForResult when it opens
     * the system write-settings screen. onActivityResult compares against it and, if the
     * permission is now granted, carries on with setAsSound using the saved pending group and
     * index. The code travels on a different channel from the permission request codes, which are
     * the context menu group ids 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * This is the shared preferences file that setPlaylistMode and setRepeatMode write the chosen
     * mode names into. It is a separate file from the one getPreferences returns, which
     * saveListPosition and restoreListPosition use for the scroll position.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.GarvaZa.AudioActivity";

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Saves lastBadHtml across recreation. After a restore, a stream whose data source equals it
     * still gets the empty-info dialog straight away, with no new lookup.
     */
    private static final String BUNDLE_LAST_BAD7_HTML   = "LastBad7Html";
    /**
     * Stores pendingItem, the track whose info lookup was running. onCreate treats its presence as
     * a track-info view still pending, just like BUNDLE_SHOWING_TRACK_INFO, and then asks the
     * playlist manager for a load with maximum age 0 instead of a day.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * These six keys carry the text fields of the track info dialog through onSaveInstanceState
     * and onCreate. As a result, a dialog the system restores after rotation can be refilled by
     * onPrepareDialog without a new lookup.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * This key stores the vertical scroll offset of the track info scroll view.
     * onSaveInstanceState writes it only while the dialog is showing, and onCreate reads it with a
     * default of 0.
     */
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keeps progressWhenReady across recreation. If a refresh spinner was requested before the
     * menu existed, onCreateOptionsMenu starts it once the refresh item has been found.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saves whether the playlist comes through the playlist manager. While the manager is busy
     * loading or expanding, a restored activity keeps this value instead of working it out again.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    /**
     * Saves the text last passed to setTrackTitle. onCreate puts it back into the title view
     * before the service is bound, so the label is not blank after rotation.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * When the starting intent sets this flag, onCreate leaves autoPlayPending false. Opening the
     * activity from the playback notification therefore never starts the first track.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * saveListPosition writes this key and the next two into the activity's private preferences.
     * Only the list index is read back, by restoreListPosition, which scrolls the list there.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";

    private static final String EXTRA_PLAYER_STATE = "playerState";

    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * This intent extra names a track index to start once both the service and the playlist are
     * ready. onCreate reads it only when there is no saved state, so recreating the activity after
     * rotation does not restart playback.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    private static final String PLAYLIST_MANAGER_PREFIX     = "Radio113630_";
    private static final String PLAYLIST_ACTION_PREFIX      = "com.GarvaZa.Radio113630.PlaylistManager.";
    private static final String PLAYLIST_EXTRA_PREFIX       = "com.GarvaZa.PlaylistManager.extra.";
    /**
     * The file name works out to the prefix followed by playlist.json. It goes with every load,
     * save and expand request, so all three operations refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME           = PLAYLIST_MANAGER_PREFIX + "playlist.json";

    /**
     * This folder is set on every playlist built here. The asset branch of onPrepareDialog also
     * falls back to it when building an asset path while there is no playlist.
     */
    private static final String PLAYLIST_FOLDER = "Radio113630/radio_playlist_11";

    /**
     * These prefixes build the action names for the three receivers registered in onStart and for
     * the requests sent to the audio cache service. A receiver only gets an action if the sending
     * service uses exactly the same string.
     */
    private static final String BROADCAST_PREFIX     = "com.GarvaZa.broadcast.";
    private static final String RINGTONE_PREFIX      = "com.GarvaZa.SetRingtoneService.";
    private static final String AUDIO_CACHE_ACTION_PREFIX = "com.GarvaZa.AudioCache.action.";

    /**
     * These are the extra keys shared with AudioService and AudioCacheService. They carry the
     * track index, the player type, the source URI and the autoplay flag in play, bind and
     * download intents.
     */
    private static final String EXTRA_TRACK_INDEX = "com.GarvaZa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.GarvaZa.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI    = "com.GarvaZa.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY    = "com.GarvaZa.extra.AUTOPLAY";

    private static boolean sFirstRun = true;

    /**
     * This helper is static, so one instance serves every Radio113630 activity. isParentReachable
     * asks it whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentActivityChecker sNavigationHelper = new AndromoActivity.ParentActivityChecker();

    private int swatchColor;
    private String statusText;
    /**
     * This field is set from the binder in onServiceConnected and cleared only in onDestroy.
     * serviceBound, not a null check on this field, tells whether a binding currently exists.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this background cache reconciliation task and drops the reference, so a
     * finished task never updates an adapter after the activity has stopped.
     */
    private Radio113630.CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * This is the track whose info is being looked up. The context menu sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the lookup. It is cleared when the
     * result is shown, on a lookup error, or when the lookup is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * This field is volatile, so a value written on one thread is seen by the others.
     * differsFromLastBadHtml compares a stream's data source against it to decide whether a stream
     * lookup is started at all.
     */
    volatile String lastBadHtml;
    /**
     * This flag is true when the track resource arrays mark the playlist as expandable. The
     * playlist then comes from Radio113630_PlaylistManager through load and expand requests
     * instead of being built directly in onCreate, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * This flag is true on a fresh launch that did not come from the notification. It asks for
     * track 0 to start once both the playlist and the service exist, and it is cleared after the
     * first attempt, whether or not playback started.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This field is non-null only while the options menu keeps its refresh item.
     * startRefreshAnimation and stopRefreshAnimation swap its action view between the progress
     * layout and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * This flag records that a refresh spinner was requested while no menu item existed yet.
     * onCreateOptionsMenu starts the spinner as soon as the item is found, and
     * startRefreshAnimation clears the flag once it can act directly.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This is the activity's own playlist. onServiceConnected can replace it with the service's
     * instance when the two are equal, so that current track and player state are shared instead
     * of copied.
     */
    private Playlist playlist;
    private AdHelper pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means the app color has not been read yet. onCreate fills it from AppUtils, and
     * it is later passed to getAppName when share text falls back to the app name.
     */
    int colorThemeId = -1;
    /**
     * These two fields hold the context menu group (ringtone, notification or alarm) and the track
     * index that are waiting for a permission answer. The value -1 means nothing is pending.
     * onActivityResult and onRequestPermissionsResult use them to resume the action.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text on screen instead of queuing separate toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the live binding, and bindingInProgress stops onStart from calling
     * bindService again while an earlier bind is still waiting for onServiceConnected. onStop
     * resets both flags, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which context menu entries appear and which selections are carried out.
     * With the values given here, and nothing in this class changing them, only track info and
     * share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * This is the visibility the blink runnable will apply on its next tick. It is flipped after
     * each tick, so the time label alternates between visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, which is the
     * main thread. Runnables posted through it, such as the dialog removals after a lookup,
     * therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * This is the track index requested by the starting intent, and -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 after one attempt in onServiceConnected or
     * refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * The connection brings the service and the activity's playlist into agreement when the
     * binding comes up. It then performs any pending automatic start.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                service)
        {
            // The binder exposes the service through serviceReference. get() may return null, and
            // that is why each later step checks audioService before using it.
            Radio113630.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio113630.this.serviceBound = true;
            isTimeDisplayEnabled();
            // Now that a service is known, the title, the time and the play or pause button are
            // refreshed from its current state. A freshly bound activity therefore shows a track
            // that is already playing.
            Radio113630.this.updatePlaybackUi();
            // Blinking state lives in this activity, not in the service. A new activity that binds
            // to a service already paused on this playlist has to start the blinking itself.
            if (Radio113630.this.audioService != null && Radio113630.this.isPlayingThisPlaylist()
                    && Radio113630.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                Radio113630.this.startBlinking();
            }
            // There are three outcomes here. If the service holds a non-empty list equal to ours,
            // the activity adopts the service's instance. If the service holds nothing or an empty
            // list, it is given ours. If it holds a different non-empty list, it is left alone,
            // because it is playing something else.
            if (Radio113630.this.playlist != null && Radio113630.this.audioService != null)
            {
                Playlist sharedPlaylist = Radio113630.this.audioService.getPlaylist();
                if (sharedPlaylist != null && sharedPlaylist.getCount() != 0)
                {
                    if (Radio113630.this.playlist.isEqual(sharedPlaylist))
                    {
                        // Adopting the service's instance means that later current-index changes
                        // and player state updates are seen by both sides. The adapter is pointed
                        // at the same object just below so that the rows show the service's
                        // current track.
                        Radio113630.this.playlist = sharedPlaylist;
                        Radio113630.this.audioService.playerType = PLAYER_TYPE_RADIO;
                        // isCachingEnabled always returns false, so this call switches off
                        // stop-after-current whenever this activity takes over the service's
                        // playlist.
                        Radio113630.this.audioService.setStopAfterCurrent(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio113630.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                else
                {
                    Radio113630.this.audioService.setPlaylist(Radio113630.this.playlist);
                    Radio113630.this.audioService.playerType = PLAYER_TYPE_RADIO;
                    Radio113630.this.audioService.setStopAfterCurrent(isCachingEnabled());
                }
                isCachingEnabled();
                // canAutoPlay is true when the service is stopped, or when it is paused on some
                // other list. For example, if the service is paused on this same playlist, no
                // autoplay happens, and the paused track stays paused instead of being restarted
                // from track 0.
                boolean canStartPlaylist = Radio113630.this.playlist.isEqual(Radio113630.this.audioService.getPlaylist());
                boolean canAutoPlay = Radio113630.this.audioService.isStopped() || (Radio113630.this.audioService.isPaused() && !canStartPlaylist);
                // An explicit track from the intent wins over the generic first-track autoplay.
                // Both flags are cleared after this single decision, even if playback was not
                // allowed, so a later reconnect never triggers it again.
                if (Radio113630.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        Radio113630.this.playTrack(Radio113630.this.autoPlayTrack);
                    }
                    Radio113630.this.autoPlayTrack = -1;
                    Radio113630.this.autoPlayPending = false;
                    return;
                }
                if (Radio113630.this.autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        Radio113630.this.playTrack(0);
                    }
                    Radio113630.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Android calls this only when the service's process is lost, not after unbindService.
            // Only serviceBound changes here, and the audioService reference is kept.
            Radio113630.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                service)
        {
            // The binder's service reference is stored, the cache file name is set, and then the
            // activity's own cache data file is asked to load, in that order.
            Radio113630.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio113630.this.cacheServiceBound = true;
            Radio113630.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio113630.this.audioCacheService.requestLoad("Radio113630_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // A lost cache service also drops pendingTask, so nothing later acts on work that was
            // tied to the old connection.
            Radio113630.this.cacheServiceBound = false;
            Radio113630.this.pendingTask = null;
            isCachingEnabled();
        }
    };

    // Makes the current time label blink while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies labelVisible and then inverts it, so consecutive ticks show and
            // hide the time label. When there is no label view the tick does nothing and the flag
            // does not change.
            if (Radio113630.this.currentTimeView != null)
            {
                Radio113630.this.currentTimeView.setVisibility(Radio113630.this.labelVisible ? View.VISIBLE : View.INVISIBLE);
                Radio113630.this.labelVisible = !Radio113630.this.labelVisible;
            }
        }
    });
    /**
     * This runnable polls the service position about once a second and shows it in the seek bar
     * (when one exists) and in the time label. It reschedules itself only while the service
     * reports isPlaying, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio113630.this.audioService != null)
            {
                if (Radio113630.this.seekBar != null)
                {
                    int position = Radio113630.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report. The label then
                    // shows 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        Radio113630.this.seekBar.setProgress(position);
                        Radio113630.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio113630.this.seekBar.setProgress(position);
                        Radio113630.this.setTimeText("0:00");
                    }
                    if (Radio113630.this.audioService.isPlaying())
                    {
                        Radio113630.this.seekBar.postDelayed(Radio113630.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = Radio113630.this.audioService.getPosition();
                if (position != -1)
                {
                    Radio113630.this.setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    Radio113630.this.setTimeText("0:00");
                }
                if (Radio113630.this.audioService.isPlaying())
                {
                    // The next tick is posted on the time label, which is the same view that
                    // updatePlaybackUi clears before it posts and that onStop clears. This keeps
                    // at most one polling chain queued through that view.
                    Radio113630.this.currentTimeView.postDelayed(Radio113630.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Fixed feature switches of this activity.
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        // Because this returns false, every setStopAfterCurrent(isCachingEnabled()) call in this
        // class passes false.
        return false;
    }

    /**
     * Returns the playlist's repeat mode, or OFF when there is no playlist or its mode is null.
     * The playlist receivers use it so that a loaded or expanded list keeps whatever repeat mode
     * the old list had.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With the given literal this yields "radio_event". Lowercasing "Radio" gives the same result
     * in any default locale, because the word contains no letters with locale-specific case rules.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113630_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the music_controls ViewStub, the recycler and the ad layout that
        // onCreate looks up. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionButtonColor)
    {
        // A swatch color of -1 means no color was extracted, and the control bar keeps its
        // background. The button color is applied either way, and applyThemeColor falls back to
        // the toolbar theme when it is -1.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            // onCreate inflates the stub with inflated id NO_ID, so the inflated view keeps the id
            // from radio_controls. This lookup therefore finds the controls only if their root
            // layout uses the music_controls id, and otherwise layout is null.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(actionButtonColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes array resource. They
        // are not fixed in code, so up-navigation targets can change without changing this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return Radio113630.sNavigationHelper.isReachable(this, "material");
    }

    /**
     * This override has an empty body with no call to super, so any handling the base activity has
     * for the user leaving through Home is skipped here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /*****************************************************************
     *
     *                    Lifecycle Methods
     *
     *****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager must exist before onStart registers the three receivers. It
        // only delivers broadcasts sent inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113630_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is pointed at radio_controls before it is inflated. Setting the inflated id
            // to NO_ID keeps the id that the inflated layout already has, instead of giving it the
            // stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already known and gets a click listener only
        // if found. A controls layout without one of these buttons therefore just loses that
        // control instead of failing.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The recycler is required, and the later code reaches its adapter without checking the
        // view itself. Fixed size tells RecyclerView that item changes do not resize it, which
        // saves layout passes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.colorThemeId == -1)
        {
            this.colorThemeId = AppUtils.getAppColor(this);
        }
        boolean trackInfoPending;
        // On recreation, trackInfoPending becomes true if the info dialog was showing or a lookup
        // was still running. It then decides which maximum age the playlist load below asks for.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else
        {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // The requested track is honoured only on a fresh start. When there is a saved state
            // it stays -1, so rotating the screen does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;
            fromNotification = startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the playlist manager is idle, the playlist source is decided again. An expandable
        // playlist is requested from the manager with a maximum age of 24×60×60×1000 = 86,400,000
        // ms, one day, or 0 while track info is showing or pending. Any other playlist is built
        // here straight from the resource arrays.
        if (!Radio113630_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113630_track_types,
                    R.array.Radio113630_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu, so the user can
                // ask for a new expansion of an expandable playlist.
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24L * 60 * 60 * 1000 : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;
                // The four arrays are read together, presumably in parallel. Files, titles,
                // descriptions and types describe the tracks that make up the playlist.
                Playlist.PlaylistBuilder trackBuilder = builder.setTracksFromArray(this, R.array.Radio113630_track_files,
                        R.array.Radio113630_track_titles,
                        R.array.Radio113630_track_descriptions,
                        R.array.Radio113630_track_types);
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                // On a new activity the playlist is still null and the service is not bound until
                // onStart, so getPlaylistMode returns SEQUENTIAL at this point.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // refreshList sets up the adapter. Its autoplay part cannot fire yet because
                // audioService is still null, so autoPlayPending stays set for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start only works out whether the list is
            // expandable, and a restored activity keeps its saved flags. The result arrives later
            // as a manager broadcast.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113630_track_types,
                        R.array.Radio113630_track_files);
            }
            if (Radio113630_PlaylistManager.isExpanding(this))
            {
                // During an expansion the spinner is requested now. The menu usually does not
                // exist yet, so startRefreshAnimation records the request in progressWhenReady.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // With -1, the buttons and labels are first tinted from the toolbar theme.
        // onToolbarSwatchReady applies them again with the real action button color once it is
        // known.
        applyThemeColor(-1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        PlaylistStatus status;

        super.onRestart();
        // Coming back from the stopped state, an expandable playlist is brought up to date. If the
        // manager reports EXPANDED, the list is expanded again, and if it reports SAVED, it is
        // reloaded with a one-day maximum age. Any other status leaves it unchanged.
        if (playlistExpandable)
        {
            AdManager.reset();
            status = Radio113630_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    startPlaylistLoad(24L * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This runs on return from the system write-settings screen. If the permission is now
        // granted and an action is pending, setAsSound continues it, and that may still ask for
        // storage permission. Otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                {
                    setAsSound(pendingPermissionRequest, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the context menu group ids that setAsSound passed to
        // requestPermissions. On a grant, the matching sound type is applied to the pending track
        // index.
        switch (requestCode)
        {
            case CM_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CM_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CM_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including denials and request codes
        // handled by super, so a stale index cannot be used by a later request.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /*****************************************************************
     *
     *               Activity State Management Methods
     *
     *****************************************************************/

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is raised while the activity hands over its non-configuration state during a
        // configuration change. onPause lowers it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is saved on every pause, so refreshList can scroll back to
        // it after the playlist is rebuilt or the activity is recreated.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        View scrollView;

        super.onSaveInstanceState(outState);
        // pendingItem is written only when a lookup is running. On restore, a missing key reads as
        // null, which means no lookup is pending.
        if (pendingItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start, so a change made elsewhere in
        // the app takes effect the next time this screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind carries the START action and the radio player type. BIND_AUTO_CREATE creates
        // the service if needed, and onServiceConnected completes the setup asynchronously.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts. Because registration happens only while the field is null, and onStop
            // clears it, a receiver is never registered twice.
            IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "STATE_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "POSITION_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "TRACK_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_PREFIX + "RINGTONE_SET");
            filter.addAction(RINGTONE_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist manager's results arrive here as loaded, not loaded, saved, expanded or
            // error broadcasts. PlaylistManagerReceiver then picks the next step.
            IntentFilter filter = new IntentFilter(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_ACTION_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the audio service reference from an earlier binding is still held, the controls are
        // refreshed at once, without waiting for onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding. This keeps a second save from overlapping one already running.
        if (playlistExpandable)
        {
            if (!Radio113630_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart starts a new binding.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Each receiver is unregistered and nulled, so onStart registers a fresh one and no
        // broadcast reaches a stopped activity.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing trackTitleView makes updatePlaybackUi set the title again on the next start,
        // because it writes the now-playing text only while that view reference is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled, and the pending item and service reference are
        // dropped, so no result is delivered to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*****************************************************************
     *
     *                        Menu Methods
     *
     *****************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is enabled, the item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before the menu existed, it starts now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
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
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;

        boolean result;
        switch (item.getItemId())
        {
            // This entry always shows the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position is saved before expanding, so the list can scroll back to the same
            // row when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat entries need a playlist. Without one, they return false and the item
            // falls through to super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // The share text is built in this order. If the service is playing, "listening to"
            // plus the now-playing text is used, unless that text is the no-track string, followed
            // by the stream URL for streams. Otherwise this playlist's current track is formatted.
            // If the result is still empty, the app name is used. For example, now-playing "Song"
            // on stream URL u gives listening_to("Song") followed by " u".
            case R.id.share:
            {
                String titleText = "";
                if (audioService != null && audioService.isPlayingMedia())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        titleText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentMedia();
                    if (item1 != null && item1.isStream())
                    {
                        if (titleText.length() > 0)
                        {
                            titleText += " ";
                        }
                        titleText += item1.dataSource;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentTrackIndex() != -1)
                    {
                        titleText = formatTrackText(playlist.getCurrentItem());
                    }
                }
                if (titleText.length() == 0)
                {
                    titleText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, colorThemeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", titleText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // The shuffle entries apply the mode but return false, so the final line still passes
            // the item to super.
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                result = false;
                break;
            // Stopping goes through startService with the service's own stop action, so the
            // service handles the stop inside its normal command flow.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /*****************************************************************
     *
     *            Playlist Mode and Repeat Mode Methods
     *
     *****************************************************************/

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode is taken from this playlist first, then from the service's playback mode, and
        // SEQUENTIAL is used only when neither exists. A playlist whose shuffleMode field is null
        // makes this return null.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaybackMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written to this playlist and also to the service's playlist, which may be a
        // different object. The name is then committed synchronously to the preferences. A null
        // mode would fail at mode.name().
        Playlist currentPlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The toast is shown only for a non-empty message. Menu selections pass null and stay
        // silent, while the shuffle indicator passes a text.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service applies the mode through its own setter, and this playlist's field is set
        // directly. As with shuffle, the name is committed to the same preferences file.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /*****************************************************************
     *
     *                    Playlist Loading Methods
     *
     *****************************************************************/

    private void startPlaylistLoad(long ageInMsecs)
    {
        // The request names the playlist file and the maximum age of a saved copy. The manager
        // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver fall
        // back to expandPlaylist.
        Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "action.LOAD", null, this, Radio113630_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS", ageInMsecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "action.SAVE", null, this, Radio113630_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // The playlist itself is passed to the manager through setLoadedPlaylist, and the intent
        // carries only the file name. The playlist must therefore be set before the service
        // handles the SAVE action.
        Radio113630_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // An empty template playlist, with this screen's folder, modes and id, is given to the
        // manager. The intent then sends the four resource array ids to fill it from, and asks for
        // a save once expanding is done.
        Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "action.EXPAND", null, getApplicationContext(), Radio113630_PlaylistManager.class);
        Playlist.PlaylistBuilder refreshedPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        refreshedPlaylistBuilder.folder = PLAYLIST_FOLDER;
        refreshedPlaylistBuilder.type = Playlist.Type.AUTOMATIC;
        refreshedPlaylistBuilder.shuffleMode = getPlaylistMode();
        refreshedPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        refreshedPlaylistBuilder.id = getClass().getName();
        Radio113630_PlaylistManager.setLoadedPlaylist(refreshedPlaylistBuilder.build());
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio113630_track_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio113630_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio113630_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio113630_track_types);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    // Hands the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null)
            {
                Playlist.getDefaultShuffleMode();
                // The service may hold a playlist that neither is the activity's current object
                // nor is the same as the new one. It is then playing another list, and the method
                // returns without touching it.
                if (sharedPlaylist != playlist)
                {
                    if (!sharedPlaylist.isEqual(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only if it still points at the media being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by data source. For example, if the playing track was at
                    // index 3 before and sits at 5 in the new list, newCurrentIndex becomes 5.
                    int newCurrentIndex = sharedPlaylist.getCurrentTrackIndex();
                    if (newCurrentIndex == -1 ||
                            !AudioItem.areSame(sharedPlaylist.getItem(newCurrentIndex), audioService.getCurrentMedia()))
                    {
                        AudioItem currentTrack = audioService.getCurrentMedia();
                        if (currentTrack != null)
                        {
                            newCurrentIndex = newPlaylist.indexOf(currentTrack);
                            if (newCurrentIndex == -1)
                            {
                                newCurrentIndex = newPlaylist.indexOfDataSource(currentTrack.dataSource);
                            }
                        }
                        else
                        {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(newCurrentIndex))
                    {
                        newPlaylist.setCurrentTrackIndex(newCurrentIndex);
                    }
                }
                // The new list takes over the service's player state, even when the service was
                // holding this activity's current object. Rows and controls therefore keep showing
                // paused or playing correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service receives the new list in every case that did not return early, including
            // when it held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // This is measured against the old playlist, before it is replaced. It is true
                // when the service has no list or holds one equal to the old one.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113630_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // A loaded playlist starts with the current repeat mode (OFF when there is no
                    // playlist yet) and the current shuffle mode, whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is written back through the manager straight away,
                    // with its current modes.
                    savePlaylist();
                    // This covers the case where syncServicePlaylist returned early because the
                    // service's copy matched the old list but not the new one. The service is
                    // still moved onto the new list here.
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            }
            else if ((PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved copy could be used, so the playlist is built again from the resource
                // arrays through an expansion.
                expandPlaylist();
            }
            else if ((PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // This handles the expanded result the same way as a load, except that no
                // savePlaylist call is made, because the expand request already asked the manager
                // to save. The spinner stops even when no playlist came back.
                boolean servicePlaylistMatches = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio113630_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
            }
            else if ((PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                // nothing to do here
            }
            else if ((PLAYLIST_ACTION_PREFIX + "broadcast.ERROR").equals(action))
            {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "STATUS");
                if (status != null)
                {
                    // The status extra must exactly match a PlaylistStatus constant name, because
                    // valueOf throws IllegalArgumentException for any other string. Only an
                    // expansion error stops the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error)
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

    private void startRefreshAnimation()
    {
        // With a menu item, its action view becomes the indeterminate progress layout at once.
        // Without one, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private boolean cachedFileExists(String fileName)
    {
        // A file counts as present only when the cache service is bound, the name is non-empty,
        // and a file exists at the path the service maps that name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * This task brings the cache records for each track into line with the files on disk and with
     * what the service is playing. The radio field must be set before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio113630 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null)
            {
                // allowCache comes from network availability, and a cached record is kept only
                // when it is true and the file exists. isWifi comes from the download setting and
                // gates preloading queued tracks.
                boolean allowCache = NetworkUtils.isNetworkAvailable();
                boolean isWifi = NetworkUtils.isDownloadEnabled();
                if (radio.audioService != null)
                {
                    // When the service is on another list, nowPlayingItem is an empty item, so no
                    // track of this list counts as the one now playing.
                    boolean alreadyPlaying = radio.playlist.isEqual(radio.audioService.getPlaylist());
                    AudioItem nowPlayingItem = alreadyPlaying ? radio.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = radio.playlist.getCount();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = radio.playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String itemId = trackItem.dataSource;
                            boolean nowPlayingMatch = trackItem.isSameItem(nowPlayingItem);
                            if (radio.audioCacheService.hasItem(itemId))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
                                // There are two repair cases. A record marked cached whose file is
                                // missing, or seen while allowCache is false, is marked not
                                // cached. A downloaded record that is not yet marked cached
                                // becomes cached if its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(allowCache && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemCached(itemId, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCache && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemCached(itemId, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is taken from the record fetched at the top of this
                                // iteration. The queued and playing checks below are based on that
                                // value.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only non-stream file tracks are preloaded, and only while
                                // downloading is enabled. Streams have no file to cache.
                                if (isWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isFile() && !trackItem.trackType.isStream())
                                    {
                                        radio.audioCacheService.preload(trackItem.dataSource);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!alreadyPlaying || !nowPlayingMatch))
                                {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the current one of this list is reset to STOPPED.
                                    radio.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. In any other state the
                            // record is left as it is.
                            if (alreadyPlaying && nowPlayingMatch)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(itemId, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no playback to mirror, so only the file-existence
                    // repairs run. A record counts as changed only when one of them fires.
                    int count = radio.playlist.getCount();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = radio.playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String itemId = trackItem.dataSource;
                            if (radio.audioCacheService.hasItem(itemId))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
                                if (cacheItem.cached)
                                {
                                    if (allowCache && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemCached(itemId, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (allowCache && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemCached(itemId, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only if something changed and the task was not cancelled,
            // because a cancelled task may belong to a stopped activity.
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once, with this activity as both listener and context menu
        // listener. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio113630));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the row saved by saveListPosition whenever its contents are
        // set.
        restoreListPosition();
        // Autoplay needs both a playlist and a service. If either is missing, the flags stay set
        // so that onServiceConnected can try again.
        if (!(playlist == null || audioService == null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean canStartPlaylist = playlist.isEqual(audioService.getPlaylist());
                // The rule is the same as in onServiceConnected. Playback starts only if the
                // service is stopped, or paused on a different list, so a paused track of this
                // list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !canStartPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (autoPlayPending)
                {
                    boolean canStartPlaylist = playlist.isEqual(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !canStartPlaylist))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no request pending, the method returns here without touching
                    // autoPlayPending.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /*****************************************************************
     *
     *                     User Interface Methods
     *
     *****************************************************************/

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so the track
                    // index in the intent refers to this list. With no playlist the index is 0,
                    // and otherwise it is the current index, which is -1 when none is set.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn, and
                // nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL. SHUFFLE and a null mode
                // therefore both turn shuffle off, and only SEQUENTIAL turns it on.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeat;
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step
                // shows its own toast. A missing playlist or mode counts as OFF, so the first tap
                // gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int viewIndex)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (viewIndex < 0)
        {
            return;
        }
        playTrack(viewIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewIndex)
    {
        // Each entry uses the action as its group id and the track index as its item id.
        // onContextItemSelected reads the index back from getItemId. An invalid index adds no
        // entries at all.
        if (playlist != null && playlist.isValidIndex(viewIndex))
        {
            AudioItem item = playlist.getItem(viewIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_SHOW_TRACK_INFO, viewIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, because a device that is not a phone has no ringtone
            // to replace.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CM_GROUP_RINGTONE, viewIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CM_GROUP_NOTIFICATION_SOUND, viewIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CM_GROUP_ALARM_SOUND, viewIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CM_GROUP_SHARE, viewIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 means the item does not come from this playlist menu, so it is passed
        // to super.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case CM_GROUP_SHOW_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case CM_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    // On API 23 and later, writing system settings needs its own permission first.
                    // setAsSound then checks storage permission.
                    if (canWriteSettings())
                    {
                        setAsSound(CM_GROUP_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(CM_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case CM_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSound(CM_GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(CM_GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CM_GROUP_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSound(CM_GROUP_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(CM_GROUP_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CM_GROUP_SHARE:
                if (shareAllowed)
                {
                    // The share text for one track uses formatTrackText. If there is no playlist
                    // or no item, a toast explains, and no chooser is opened.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String titleText = formatTrackText(audioItem);
                            if (titleText.length() == 0)
                            {
                                titleText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, colorThemeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", titleText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case CM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras count as the same one, and
                        // with flags 0 the existing one keeps its old extras, such as the track
                        // index. A different request code yields a separate PendingIntent.
                        int requestCode = RequestCodes.next();
                        // The play intent names the track index, the player type, the playlist id
                        // and the manager's preferences name, and the title when there is one. A
                        // nested pending intent lets the service ask the manager to load the
                        // playlist file.
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (playlistCopy != null)
                        {
                            playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113630_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio113630_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With a bound cache service the download is started directly with
                                // the play pending intent. Otherwise a DOWNLOAD intent with
                                // autoplay set carries the same pending intent to the service.
                                audioCacheService.download(audioItem.dataSource, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream())
                    {
                        // The same file-only rule as download-and-play applies. Without a bound
                        // cache service, a DOWNLOAD intent with autoplay off is sent, and with
                        // one, preload is called directly.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.preload(audioItem.dataSource);
                        }
                    }
                }
                break;
            case CM_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.dataSource);
                    }
                }
                break;
            case CM_GROUP_PLAY_TRACK:
            case CM_GROUP_STREAM_TRACK:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_GROUP_PAUSE_TRACK:
                // Pausing is only allowed when the service is playing this list and the selected
                // row is its current track. Otherwise the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setStopAfterCurrent(false);
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CM_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setStopAfterCurrent(false);
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CM_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // If the row is the service's current track, the player is reset and the
                    // cached size zeroed. For any other row, only the size is zeroed, and only
                    // when the cache service is bound.
                    if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getDataSource(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_GROUP_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Without a bound cache service the delete is sent as a DELETE intent.
                        // Otherwise the service deletes the cached file directly.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.dataSource);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void playTrack(int trackIndex)
    {
        // The current index is set on this playlist first. The item is then read from the adapter,
        // which after refreshList shows this same playlist. With no adapter item or no service,
        // only the index changes.
        if (playlist != null)
        {
            playlist.setCurrentTrackIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setStopAfterCurrent(false);
            Intent playIntent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Clearing the title view reference makes updatePlaybackUi write the new track's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and the UI update
            // waits for onServiceConnected. Otherwise the UI is updated right away.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Nothing changes unless the service is playing this list, so controls are never updated
        // from another playlist's playback.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isPlayingMedia())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Any queued poll is removed before a new one is posted. Repeated calls therefore
                // leave only one progress chain running.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown, and play hidden, only when playback is running on this list.
        // Playing another playlist shows the play button.
        boolean visible = (playing && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            // The timer is stopped first, and then the label is forced back to visible, so it
            // never stays hidden after a blink.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The view is looked up lazily on first use. A layout without the time label quietly ignores
     * the text.
     */
    private void setTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the title view is missing, so it can still be saved in
        // the bundle and restored by onCreate.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView  != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void applyThemeColor(int buttonColor)
    {
        // -1 means the button color comes from the toolbar theme's content color. If the theme
        // attribute is missing, primaryColor keeps its previous value.
        if (buttonColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                buttonColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = buttonColor;
            }
        }
        else
        {
            primaryColor = buttonColor;
        }
        secondaryColor = primaryColor;
        ImageView imageView;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The accent color is resolved from the same toolbar theme, with primaryColor passed
            // as the fallback.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN replaces the icon's color with the tint and keeps its shape.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView  != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView  != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playlist's player
            // state and current index are saved with the position. playerState must be non-null,
            // because name() is called on it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                // Without a saved value the list scrolls to row 0.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony present. Only PHONE_TYPE_NONE, for
        // example on a device with no radio, counts as no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void clearPendingPermission()
    {
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    // Sets the track as a sound once storage permission is available, asking for it first if needed.
    private void setAsSound(int group, int trackIndex)
    {
        // The group and index are stored first, so that the permission result handlers and the
        // rationale dialog can resume the action after an asynchronous answer.
        pendingPermissionRequest = group;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a dialog explains the request. Its OK button asks for the
            // permission with the pending group as the request code, and any other answer clears
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio113630.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        clearPendingPermission();
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                clearPendingPermission();
                            }
                        });
                return;
            }
            // The group id doubles as the request code, so onRequestPermissionsResult can map the
            // answer back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        switch (group)
        {
            case CM_GROUP_RINGTONE:
                setTrackAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case CM_GROUP_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case CM_GROUP_ALARM_SOUND:
                setTrackAsSound(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // Once the sound type has been applied, the pending action is cleared.
        clearPendingPermission();
    }

    private void requestWriteSettings(int group, int trackIndex)
    {
        pendingPermissionRequest = group;
        pendingPermissionIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // This opens the system screen where the user can let this app's
                                // package modify system settings. The answer comes back through
                                // onActivityResult with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.GarvaZa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                clearPendingPermission();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        clearPendingPermission();
                    }
                });
    }

    private void setTrackAsSound(int trackIndex, int soundType)
    {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for ringtones. Each failure ends in its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.trackType.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && soundType == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type. Its outcome comes back through the RINGTONE_SET or ERROR
                            // broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_PREFIX + "AUDIO_ITEM", audioItem);
                            intent.putExtra(RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(RINGTONE_PREFIX + "RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three sound type constants are allowed. Any other value throws,
                // including inside the error toasts of setTrackAsSound.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    private boolean differsFromLastBadHtml(String link)
    {
        // A null link gives false, so it never counts as different. A link equal to lastBadHtml
        // gives false too, and the stream lookup is then skipped.
        return (link != null && !link.equals(lastBadHtml));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // When the base class triggers a delayed ad load, the ad is loaded into the same content
        // ad layout that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /*****************************************************************
     *
     *                     Track Info Methods
     *
     *****************************************************************/

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // showDialog creates each dialog id only once, so this view is kept in
                // trackInfoView and refilled by onPrepareDialog every time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both lower showingTrackInfo, so a later save does
                                // not restore a dialog the user has already closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next info request builds a new one. All of this happens
                        // only while a task is set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // onPrepareDialog runs on every showing. Each section (artist, album, year,
                // details, description) is shown only when its text is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View heading, line;
                    TextView text;

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll position is restored in a posted runnable, after the
                                // description text has been laid out. Scrolling earlier could be
                                // clamped to the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID:
                if (pendingItem != null)
                {
                    final AudioItem trackItem = pendingItem;
                    // Streams use StreamInfoTask2 unless their source equals lastBadHtml, in which
                    // case an empty result is shown at once. Assets are read through a file
                    // descriptor, and other sources go through StreamInfoTask.
                    if (trackItem.trackType.isStream())
                    {
                        if (differsFromLastBadHtml(trackItem.dataSource))
                        {
                            pendingItem = trackItem;
                            StreamInfoTask2.Action listener = new StreamInfoTask2.Action()
                            {
                                @Override
                                public void onSuccess(final TrackInfo2 info)
                                {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError()
                                {
                                    showTrackInfo(trackItem, TrackInfo2.empty());
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.dataSource});
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = trackItem;
                        StreamInfoTask.Action listener = new StreamInfoTask.Action()
                        {
                            @Override
                            public void onSuccess(final TrackInfo2 info)
                            {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError()
                            {
                                showTrackInfo(trackItem, TrackInfo2.empty());
                            }
                        };
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask localTask = new AssetInfoTask(listener);
                            trackInfoTask = localTask;
                            try
                            {
                                String filename = trackItem.dataSource;
                                // The asset path is "<audioFolder>/<uri>" when the playlist has a
                                // folder, and the plain uri otherwise. Example: folder F and uri
                                // x.mp3 give F/x.mp3. A null playlist uses PLAYLIST_FOLDER.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or
                                // compressed. The catch below then clears the lookup state and
                                // reports the error.
                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    final AudioItem item = trackItem;
                                    // Removing the dialog and showing the toast are posted to the
                                    // UI thread, not done in the middle of onPrepareDialog for the
                                    // same dialog.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            String error = getString(R.string.error_getting_track_info, item.dataSource);
                                            showToast(error);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask httpTask = new StreamInfoTask(listener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{trackItem.dataSource});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example when the dialog is restored after its
                    // lookup had already ended, the progress dialog is dismissed through a posted
                    // removal.
                    if (handler != null)
                    {
                        // Dismiss dialog on UI thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A newly filled track info is shown from its top; onPrepareDialog refills the fields. */
    void refreshTrackInfoUi()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew, so its next showing holds the fields as now set. */
    void saveTrackInfoState()
    {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info)
    {
        // The task and pending item are cleared at once, on whichever thread calls this. The UI
        // work is posted so that it runs on the main thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String details = "";
                    // Without info the title is the track's title. With info, a non-empty song
                    // title is added after two line separators: for example, "Radio A" and "Song
                    // B" give "Radio A", a blank line, then "Song B".
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = trackItem.title;
                    }
                    else
                    {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackItem.title + sep + sep;
                            trackInfoTitle += info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        // A streamStatus of 0 shows the offline text, and any other value shows
                        // online. Then the listener counts, peak, maximum and bitrate follow, each
                        // on its own line.
                        details = getString((info.streamStatus == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        details += sep;
                        details += getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners});
                        details += sep;
                        details += getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners});
                        details += sep;
                        details += getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
                        details += sep;
                        details += getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    trackInfoShoutcast = details;
                    // Artist, album and year are cleared, so values from a previous track never
                    // show up. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is shown scrolled to the top. onPrepareDialog fills it from the
                    // fields just set.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBadHtml(trackItem.dataSource);
                }
            });
        }
    }

    private String formatTrackText(AudioItem trackItem)
    {
        String trackText = "";
        if (trackItem != null)
        {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Artist, album and year are joined inside parentheses after the title, separated
                // by ", ". For example, title T, artist A and year Y with no album give "T (A,
                // Y)". A title with none of the three is left as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasAlbum)
                        {
                            trackTitle  += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            trackTitle  += ", " + trackYear;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackTitle  += trackAlbum;
                            if (hasYear)
                            {
                                trackTitle  += ", " + trackYear;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackTitle  += trackYear;
                            }
                        }
                    }
                    trackTitle  += ")";
                }
                trackText = trackTitle;
                // Streams get their URL added after a space. An item with no title uses its data
                // source instead. The result is always wrapped in the listening_to string, even
                // when it is empty.
                if (trackItem.isStream())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += trackItem.dataSource;
                }
            }
            else
            {
                String location = trackItem.dataSource;
                if (location != null && location.length() > 0)
                {
                    trackText = trackItem.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored. The single Toast is created once with empty text,
        // then given each new message.
        if (message != null  && message.length() > 0)
        {
            if (toast == null)
            {
                int toastDuration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", toastDuration);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone broadcasts are matched here, but neither branch changes any state.
            if ((RINGTONE_PREFIX + "RINGTONE_SET").equals(action))
            {

            }
            else if ((RINGTONE_PREFIX + "ERROR").equals(action))
            {

            }
        }
    }

    /*****************************************************************
     *
     *                    AudioService Tracking Methods
     *
     *****************************************************************/

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) return;
            if ((BROADCAST_PREFIX + "STATE_CHANGED").equals(action))
            {
                // Extract data included in the Intent
                String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a null or unknown state name, so the service must send an
                // exact PlayerState constant name in this extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // While a track prepares, the title is set, the pause button shown, blinking
                    // stopped and progress reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop, unless it is the no-track text, which
                        // stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        // updatePlaybackUi restarts the one-second progress loop, which ends by
                        // itself on the next pause or stop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change, all rows are redrawn so that each row's playback
                // indicator matches the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ((BROADCAST_PREFIX + "POSITION_CHANGED").equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0. The time label is updated whether or
                    // not there is a seek bar.
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ((BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action))
            {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A real title that arrives while the
                // service is stopped is blanked, as long as a real title is already showing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ((BROADCAST_PREFIX + "TRACK_CHANGED").equals(action))
            {

            }
            else if ((BROADCAST_PREFIX + "ERROR").equals(action))
            {
                // An error message from the service replaces the track title, so the user sees it
                // in the control bar.
                String error = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The only call here is to isCachingEnabled, which returns false, so a received
            // broadcast changes nothing.
            isCachingEnabled();
        }
    }
}
