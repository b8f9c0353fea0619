/*
 * Drives a playlist screen for radio streams and audio tracks: a RecyclerView of rows, play, pause
 * and stop buttons, a now-playing title and an elapsed-time view, all kept in step with a bound
 * AudioService. The playlist is either built at once from resource arrays, or loaded and expanded
 * in the background by Radio113626_PlaylistManager, which hands the result back through its static
 * loaded-playlist slot plus a local broadcast that PlaylistManagerReceiver handles. Playback
 * changes flow back from the service as local broadcasts to AudioServiceReceiver. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service-dependent calls only work between the two. Track info, permissions and autoplay are
 * multi-step flows that keep their state in fields, and onSaveInstanceState and onCreate carry
 * that state across recreation.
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
 * The activity is its own click listener for the control buttons, and its own row-tap and
 * long-press listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu all
 * receive events from views created here.
 */
public class Radio113626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the row position, so each action needs a group value of its own, distinct also from
     * the literal groups 11 to 19 handled there.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress
     * dialog's prepare step is what starts a track info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes passed both to requestPermissions and to setMediaWithPermission;
     * onRequestPermissionsResult maps each back to a RingtoneManager type, so the three values
     * must stay distinct.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell this result from the storage permission codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean firstRun = true;

    /**
     * One static checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * The media action (one of the PERMISSION_REQUEST codes) and the playlist row still waiting on
     * a permission step. -1 means nothing is pending, and every path that ends the flow, whether
     * granted, denied or cancelled, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private Playlist playlist;

    /**
     * Replaced in onStart with the value from PodcastPreferences, so STREAM only holds until the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * These start values are kept only if applyThemeColor gets -1 and no toolbar theme resolves;
     * otherwise it overwrites both colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true once onServiceConnected ran. bindRequested stops onStart from issuing a
     * second bindService while a connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Gates for the long-press actions, checked both when the menu is built and again when an item
     * is chosen. With the initial values shown, the menu offers track info and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareOption = true;

    /**
     * Last text put on the track title. It is saved in the instance state so a recreated activity
     * shows the same title before the service reconnects, and it is compared with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * One toast is reused, so quick repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;

    private AdHelper audioCacheHelper;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved as a parcel, and
     * after recreation onPrepareDialog finds it again and restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Data source of the last stream whose status fetch gave no info. hasChangedHtml compares
     * against it so the same stream is not fetched again, and it is written from a task callback,
     * saved, and restored in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads or builds the list, whether the refresh action is shown, and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;

    /**
     * One-shot autoplay requests. Whichever of onServiceConnected or refreshList first sees both a
     * playlist and a service consumes them, so playback starts at most once per launch.
     */
    private boolean autoPlayOnLoad;
    private int autoPlayTrack = -1;

    /**
     * Set when the activity is retaining state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh spinner can be asked for before the options menu exists. startProgressWhenReady
     * remembers that request, and onCreateOptionsMenu starts the spinner once refreshMenuItem is
     * found; needRefreshAction decides whether that item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private int lastRotation = -1;

    /**
     * Content of the track info dialog. Fetch callbacks fill these fields, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation; trackInfoScrollY is
     * the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True while the info dialog is meant to be up. onPrepareDialog only fills the views when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppColor. It is then passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int sourceId = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( final ComponentName className, final IBinder service ) {
            // The service is read from the binder's serviceReference and can still be null, which
            // is why every use below checks audioService first.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before any playlist syncing, so a service that is already
            // playing our list shows its title, time and buttons at once.
            updateNowPlayingUi();

            if ( audioService != null ) {
                // A service paused on our list makes the elapsed time blink as the pause cue, as
                // if a Paused broadcast had just arrived.
                if ( isPlaylistPlaying() && ( audioService.getPlayerState() == AudioService.PlayerState.Paused ) ) {
                    if ( blinkHelper != null ) blinkHelper.start();
                }

                if ( ( playlist != null ) && ( audioService != null ) ) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds a non-empty list equal to ours, the activity adopts the
                    // service's instance so both share one current index and player state. If the
                    // service has no list or an empty one, ours is pushed to it. A non-empty
                    // different list is left alone, so the service keeps playing it.
                    if ( ( servicePlaylist != null ) && ( servicePlaylist.getCount() != 0 ) ) {
                        if ( playlist.isEqual( servicePlaylist ) ) {
                            playlist = servicePlaylist;
                            // Each point in this class that hands a playlist to the service sets
                            // the same player type value 3, and clears stop-after-current where
                            // the list is handed over for play.
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent( false );
                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                        }
                    }
                    else {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent( false );
                    }

                    // An explicit track from the launch intent wins over plain autoplay. Both are
                    // cleared so a later rebind does not start playback a second time.
                    // Autoplay never interrupts. It runs only when the service is stopped, or
                    // paused on a different list.
                    final boolean canAutoPlay = audioService.isStopped() ||
                        ( audioService.isPaused() && !playlist.isEqual( servicePlaylist ) );
                    // autoPlayTrack is only read from the launch intent on a fresh start. It is
                    // consumed here even when canAutoPlay is false, so a refused autoplay is not
                    // retried later by refreshList.
                    if ( autoPlayTrack >= 0 ) {
                        if ( canAutoPlay ) playTrack( autoPlayTrack );
                        autoPlayTrack = -1;
                        autoPlayOnLoad = false;
                    }
                    else if ( autoPlayOnLoad ) {
                        if ( canAutoPlay ) playTrack( 0 );
                        autoPlayOnLoad = false;
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( final ComponentName className, final IBinder service ) {
            final ServiceBinder binder = (ServiceBinder)service;
            // The cache service comes from the same ServiceBinder pattern as the audio service.
            cacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            // Right after binding, the cache service is told which file is current and asked to
            // load this screen's own cache data file.
            cacheService.setCurrentFile( "audio_cache.dat" );
            cacheService.requestLoad( "Radio113626_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            // Drops the helper and clears the flag; cacheService itself keeps its reference.
            cacheBound = false;
            audioCacheHelper = null;
        }
    };

    private boolean blinkState = false;

    /**
     * The runnable handed to BlinkTimer flips the elapsed-time view between visible and invisible
     * on each run, which makes the paused blink. Callers that stop the timer set the view VISIBLE
     * afterwards, because it may have stopped on the hidden phase.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if ( timeCurrentView != null ) {
                    if ( blinkState ) {
                        timeCurrentView.setVisibility( View.VISIBLE );
                    }
                    else {
                        timeCurrentView.setVisibility( View.INVISIBLE );
                    }

                    // The flag is toggled after it is applied, so runs alternate. Starting from
                    // false, the first run hides the time, the second shows it, and so on.
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Self-rescheduling ticker. It redraws the position and re-posts itself every 1000 ms only
     * while the service reports playing, so it ends by itself on pause or stop. updateNowPlayingUi
     * removes it before posting, and onStop removes it, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    final int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when no position is known. The time then reads 0:00
                    // and the seek bar is handed -1, which ProgressBar clamps to its minimum.
                    if ( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    }
                    else {
                        seekBar.setProgress( currentPosition );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) seekBar.postDelayed( this, 1000 );
                }
                else {
                    // Without a seek bar the ticker posts on timeCurrentView, which
                    // setCurrentTimeText has just looked up.
                    final int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 ) {
                        setCurrentTimeText( TimeFormatter.format( currentPosition ) );
                    }
                    else {
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) timeCurrentView.postDelayed( this, 1000 );
                }
            }
        }
    };


    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {

        // Coming back from the system write-settings screen, the grant is read from
        // canWriteSettings rather than from resultCode. If it is granted, the remembered action
        // moves on to the storage permission step in setMediaWithPermission.
        if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST ) {
            if ( canWriteSettings( ) ) {
                if ( ( pendingRequestCode != -1 ) && ( pendingPosition != -1 ) ) {
                    setMediaWithPermission( pendingRequestCode, pendingPosition );
                }
            }
            else {
                // Write access was not given, so the pending action is dropped.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( final View view ) {

        if ( view != null ) {
            final int viewId = view.getId();

            // Play pushes the whole list to the service, then sends the service's own play action
            // with the list's current index, or 0 when there is no list. The intent targets the
            // service's class, so it reaches the same service that is bound.
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(
                        audioService.getActionPlay(),
                        null,
                        Radio113626.this,
                        audioService.getClass()
                    );

                    playIntent.putExtra(
                        "com.GarvaZa.extra.TRACK_INDEX",
                        ( playlist != null ) ? playlist.getCurrentTrackIndex() : 0
                    );
                    playIntent.putExtra( "com.GarvaZa.extra.PLAYER_TYPE", 3 );
                    startService( playIntent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    final Intent pauseIntent = new Intent(
                        audioService.getActionPause(),
                        null,
                        Radio113626.this,
                        audioService.getClass()
                    );
                    startService( pauseIntent );
                }
            }
            else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    final Intent stopIntent = new Intent(
                        audioService.getActionStop(),
                        null,
                        Radio113626.this,
                        audioService.getClass()
                    );
                    startService( stopIntent );
                }
            }
            else if ( viewId == R.id.prev ) {
                if ( isPlaylistPlaying() ) {
                    // If service is already playing our playlist we send an intent to change tracks
                    final Intent previousIntent = new Intent(
                        audioService.getActionPrevious(),
                        null,
                        Radio113626.this,
                        audioService.getClass()
                    );
                    startService( previousIntent );
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    // If service is already playing our playlist we send an intent to change tracks
                    final Intent nextIntent = new Intent( audioService.getActionNext(), null, Radio113626.this, audioService.getClass() );
                    startService( nextIntent );
                }
                else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle ) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; only SEQUENTIAL
                // switches on shuffle.
                if ( getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat ) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
                // playlist or no mode set, the mode counts as OFF, so the first tap picks
                // ONE_TRACK, and setRepeatMode still updates the service and the stored
                // preference.
                final Playlist.RepeatMode currentMode = ( ( playlist != null ) && ( playlist.repeatMode != null ) ) ?
                    playlist.repeatMode :
                    Playlist.RepeatMode.OFF;
                switch ( currentMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position set in onCreateItemContextMenu, and the group id picks
     * the action. An id of -1 and any group not listed fall through to super, which also supplies
     * the return value in those cases.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {

        boolean success = true;

        final int position = item.getItemId();
        if ( position != -1 ) {

            switch ( item.getGroupId() ) {

                // Only remembers the item and shows the progress dialog; onPrepareDialog of that
                // dialog starts the actual fetch.
                case MENU_GROUP_TRACK_INFO:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            pendingTrackInfoItem = audioItem;
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                    break;

                // Setting a sound needs two grants in a row. With write-settings access the flow
                // goes straight to the storage permission step; without it, the user is first sent
                // to the system screen, and onActivityResult resumes the flow. Both paths store
                // the code and position in the pending fields.
                case MENU_GROUP_SET_RINGTONE:
                    if ( ringtoneAllowed ) {
                        if ( canWriteSettings( ) ) {
                            setMediaWithPermission( PERMISSION_REQUEST_SET_RINGTONE, position );
                        }
                        else {
                            requestWriteSettings( PERMISSION_REQUEST_SET_RINGTONE, position );
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if ( notificationAllowed ) {
                        if ( canWriteSettings( ) ) {
                            setMediaWithPermission( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position );
                        }
                        else {
                            requestWriteSettings( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position );
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if ( alarmAllowed ) {
                        if ( canWriteSettings( ) ) {
                            setMediaWithPermission( PERMISSION_REQUEST_SET_ALARM_SOUND, position );
                        }
                        else {
                            requestWriteSettings( PERMISSION_REQUEST_SET_ALARM_SOUND, position );
                        }
                    }
                    break;

                // Sharing a row sends plain text built by buildListeningText to any app that
                // accepts ACTION_SEND. A missing item or playlist gives a toast instead.
                case MENU_GROUP_SHARE:
                    if ( shareAllowed ) {
                        final Intent shareIntent;

                        if ( playlist != null ) {
                            final AudioItem audioItem = playlist.getItem( position );
                            if ( audioItem != null ) {
                                String text = buildListeningText( audioItem );
                                if ( text.length() == 0 ) {
                                    text = getString( R.string.listening_to, AppUtils.getAppName( this, sourceId ) );
                                }
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else {
                                shareIntent = null;
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            shareIntent = null;
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null ) startActivity( shareIntent );
                    }
                    break;

                // Groups 14 and 15 both play the long-pressed row through playTrack.
                case 14:
                case 15:
                    playTrack( position );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service holds a list equal to ours and the row is
                // its current track; for any other row this group does nothing.
                case 16:
                    if ( ( audioService != null ) &&
                        ( playlist != null ) &&
                        playlist.isEqual( audioService.getPlaylist() ) &&
                        playlist.isCurrentTrack( position )
                    ) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent( false );
                        final Intent pauseIntent = new Intent(
                            audioService.getActionPause(),
                            null,
                            Radio113626.this,
                            audioService.getClass()
                        );
                        startService( pauseIntent );
                    }
                    break;

                // Same guard as group 16, but sends the service's stop action.
                case 17:
                    if ( ( audioService != null ) &&
                        ( playlist != null ) &&
                        playlist.isEqual( audioService.getPlaylist() ) &&
                        playlist.isCurrentTrack( position )
                    ) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent( false );
                        final Intent stopIntent = new Intent(
                            audioService.getActionStop(),
                            null,
                            Radio113626.this,
                            audioService.getClass()
                        );
                        startService( stopIntent );
                    }
                    break;

                // Clears the recorded cache size for the row. If the row is the current track of
                // our list in the service, the player is reset first. The list redraws only when
                // something changed; for example, row 3 that is not current, with the cache bound,
                // gets size 0 and the rows redraw, while with no cache service nothing happens.
                case 18:
                    if ( ( audioService != null ) && ( playlist != null ) ) {
                        boolean changed = false;
                        if ( playlist.isEqual( audioService.getPlaylist() ) && playlist.isCurrentTrack( position ) ) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent( false );
                            audioService.resetPlayer();
                            if ( cacheService != null ) {
                                cacheService.setItemSize( playlist.getDataSource( position ), 0 );
                            }
                            changed = true;
                        }
                        else if ( cacheService != null ) {
                            cacheService.setItemSize( playlist.getDataSource( position ), 0 );
                            changed = true;
                        }
                        if ( changed ) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Download then play. Only file tracks that are not streams qualify. A play intent
                // for this row is wrapped in a PendingIntent that the cache side can fire once the
                // download is done.
                case 11:
                {
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( ( audioItem != null ) && audioItem.isFile() && !audioItem.trackType.isStream() ) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). With flags 0, getService returns an existing
                            // matching PendingIntent with its old extras, so reusing a code could
                            // fire a stale track index.
                            final int uniqueId = RequestCodes.next();

                            final Playlist itemPlaylist = playlist;
                            final String itemTitle = audioItem.title;
                            final Intent playIntent = new Intent( "com.GarvaZa.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.GarvaZa.extra.TRACK_INDEX", position );
                            playIntent.putExtra( "com.GarvaZa.extra.PLAYER_TYPE", 3 );
                            if ( itemPlaylist != null ) {
                                playIntent.putExtra( "com.GarvaZa.extra.PLAYLIST_ID", itemPlaylist.id );
                            }
                            playIntent.putExtra( "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113626_PlaylistManager.getActionPrefix() );
                            if ( ( itemTitle != null ) && !itemTitle.isEmpty() ) {
                                playIntent.putExtra( "com.GarvaZa.extra.TITLE", itemTitle );
                            }

                            // The play intent also carries a PendingIntent that loads this
                            // screen's saved playlist JSON, along with the manager's action prefix
                            // and the playlist id.
                            final Intent loadIntent = Radio113626_PlaylistManager.createLoadIntent(
                                this,
                                "Radio113626_playlist.json"
                            );
                            playIntent.putExtra(
                                "com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0
                                )
                            );

                            final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                uniqueId,
                                playIntent,
                                0
                            );
                            if ( pendingPlayIntent != null ) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent with the autoplay extras
                                // starts the cache service.
                                if ( cacheService != null ) {
                                    cacheService.download( audioItem.dataSource, false, true, pendingPlayIntent );
                                }
                                else {
                                    final Intent intent = new Intent(
                                        "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    intent.putExtra( "com.GarvaZa.extra.FROM_URI", audioItem.dataSource );
                                    intent.putExtra( "com.GarvaZa.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.GarvaZa.extra.AUTOPLAY_INTENT", pendingPlayIntent );
                                    startService( intent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;

                // Same eligibility as group 11, but only preloads; the fallback intent sets
                // AUTOPLAY to false and carries no play intent.
                case 12:
                {
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( ( audioItem != null ) && audioItem.isFile() && !audioItem.trackType.isStream() ) {
                            if ( cacheService != null ) {
                                cacheService.preload( audioItem.dataSource );
                            }
                            else {
                                final Intent intent = new Intent(
                                    "com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra( "com.GarvaZa.extra.FROM_URI", audioItem.dataSource );
                                intent.putExtra( "com.GarvaZa.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; there is no intent fallback here, so
                // it does nothing while unbound.
                case 13:
                {
                    if ( playlist != null ) {
                        if ( cacheService != null ) {
                            final AudioItem audioItem = playlist.getItem( position );
                            if ( audioItem != null ) {
                                cacheService.cancelDownload( audioItem.dataSource );
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cached file, directly when bound or through a DELETE intent to
                // the cache service otherwise.
                case 19:
                {
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            if ( cacheService != null ) {
                                cacheService.deleteCachedFile( audioItem.dataSource );
                            }
                            else {
                                final Intent intent = new Intent(
                                    "com.GarvaZa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra( "com.GarvaZa.extra.FROM_URI", audioItem.dataSource );
                                startService( intent );
                            }
                        }
                    }
                }
                break;

                default:
                    success = super.onContextItemSelected( item );
                    break;
            }
        }
        else {
            success = super.onContextItemSelected( item );
        }

        return success;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio113626_activity_title );

        // The radio control layout is inflated into the stub. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking the stub's id.
        final ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            final View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Buttons are looked up only if not yet found, then wired to onClick; missing buttons are
        // tolerated.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        if ( stopButton == null ) {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( sourceId == -1 ) sourceId = AppUtils.getAppColor( this );

        boolean restoringTrackInfo;
        // A restored pending item means a fetch was under way, so it also counts as restoring
        // track info. That later keeps the saved playlist from expiring during load.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null ) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // Puts the saved title back before the service reconnects.
            if ( statusText != null ) setTrackTitle( statusText );
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            restoringTrackInfo = false;
        }

        boolean launchedFromNotification = false;

        final Intent intent = getIntent();
        if ( intent != null ) {
            // The launch extras only count on a fresh start. For example, after a rotation
            // savedInstanceState is non-null, so autoPlayTrack stays -1 and autoPlayOnLoad is
            // false, and nothing replays; a launch from the notification also suppresses autoplay
            // of track 0.
            autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            launchedFromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayOnLoad = ( ( savedInstanceState == null ) && !launchedFromNotification );

        // If the playlist manager is not already loading, the screen picks a source. Expandable
        // arrays go through the manager, loading the saved JSON with a maximum age of 1000 × 60 ×
        // 60 × 24 = 86,400,000 ms (one day), and the refresh action is shown. Otherwise the list
        // is built here at once from the four resource arrays.
        if ( !Radio113626_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio113626_track_types,
                R.array.Radio113626_track_files
            );

            if ( playlistExpandable ) {
                needRefreshAction = true;

                long maxAge = 1000 * 60 * 60 * 24;
                // Don't expire the playlist while track info is shown or being fetched.
                if ( showingTrackInfo || restoringTrackInfo ) maxAge = 0;

                startPlaylistLoad( maxAge );
            }
            else {
                // The built list keeps its asset folder, repeat starts OFF, and shuffle comes from
                // getPlayMode. On a first create playlist is still null there, so shuffle comes
                // from the service's mode or defaults to SEQUENTIAL. The id is this class's name.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
                playlistBuilder.folder = "Radio113626/radio_playlist_7";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.setTracksFromArray(
                    this,
                    R.array.Radio113626_track_files,
                    R.array.Radio113626_track_titles,
                    R.array.Radio113626_track_descriptions,
                    R.array.Radio113626_track_types
                );
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                // Attaches the adapter and may consume the autoplay requests if the service is
                // already bound.
                refreshList();
            }
        }
        else {
            // A load is already running, so none is started. The expandable flag is recomputed
            // only on a fresh start, since a restore brings it back from the bundle, and the
            // spinner is shown if the manager is currently expanding.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio113626_track_types,
                    R.array.Radio113626_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if ( Radio113626_PlaylistManager.isExpanding( this ) ) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadAd( this, contentAdLayout );

        final Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor( -1 );
    }

    @Override
    protected Dialog onCreateDialog( final int id ) {

        final Dialog dialog;

        switch ( id ) {

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog cancels a running fetch, clears the pending item
                // so a later save does not restart it, and removes the dialog so the next
                // showDialog builds it anew.
                final ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( final DialogInterface dialog ) {
                            if ( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        }
                    }
                );
            }
            break;

            case DIALOG_TRACK_INFO:
                // A new trackInfoView is inflated each time this dialog is created, and
                // onPrepareDialog fills that instance. OK and back both clear showingTrackInfo so
                // the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int which ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( final DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        // Share is forced into the toolbar with its icon; otherwise the item is removed from the
        // inflated menu.
        if ( showShareOption ) {
            MenuItem v2MenuItem = menu.findItem( R.id.share );
            if ( v2MenuItem != null ) {
                v2MenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( v2MenuItem != null ) {
                    v2MenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    v2MenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }
        // Refresh is kept only for expandable playlists. A spinner requested before the menu
        // existed is started now that refreshMenuItem is set.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadAd( this, contentAdLayout );
    }

    @Override
    public void onDestroy() {
        // onSaveInstanceState has already run by the time onDestroy is called, so clearing the
        // pending item here does not lose it from the saved state.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {

        // Each case sets success. The shuffle items leave it false, so super also sees them; the
        // repeat items report true only when a playlist exists. The result is success or whatever
        // super returns.
        boolean success = false;

        switch ( item.getItemId() ) {
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                success = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    success = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding because the list is replaced when
                // the expanded playlist arrives, and refreshList restores it from that save.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                success = true;
                break;

            case R.id.share:
                String text = "";
                // While the service plays media, the text is the now-playing text (unless it is
                // the no_track placeholder) followed by the stream URL for streams. For example,
                // now-playing text A on a stream gives the listening_to text for A, a space, then
                // the URL. Otherwise the local current item is described, and an empty result
                // falls back to the app name.
                if ( ( audioService != null ) && audioService.isPlayingMedia() ) {
                    final String artist = audioService.getNowPlayingText();
                    if ( ( artist != null ) && ( artist.length() > 0 ) && !artist.equals( getString( R.string.no_track ) ) ) {
                        text = getString( R.string.listening_to, artist );
                    }

                    final AudioItem audioItem = audioService.getCurrentMedia();
                    if ( ( audioItem != null ) && audioItem.isStream() ) {
                        if ( text.length() > 0 ) text += " ";
                        text += audioItem.dataSource;
                    }
                }
                else if ( playlist != null && playlist.getCurrentTrackIndex() != -1 ) {
                    text = buildListeningText( playlist.getCurrentItem() );
                }

                if ( text.length() == 0 ) {
                    text = getString( R.string.listening_to, AppUtils.getAppName( this, sourceId ) );
                }

                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( shareIntent );

                success = true;
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent(
                        audioService.getActionStop(),
                        null,
                        Radio113626.this,
                        audioService.getClass()
                    );
                    startService( intent );
                }
                success = true;
                break;
        }

        return success || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row, player state and current track are stored here, and
        // refreshList reads the row back later.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog ) {

        super.onPrepareDialog( id, dialog );

        switch ( id ) {

            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog is meant to be showing. Each field
                // section, made of heading, divider line and text, is shown only when its text is
                // non-empty and hidden as a whole otherwise.
                if ( showingTrackInfo ) {
                    if ( trackInfoView == null ) break;

                    TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null ) {
                        String trackTitle = "";
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                            trackTitle = trackInfoTitle;
                        }
                        else {
                            trackTitle = getString( R.string.track_has_no_title );
                        }
                        titleTextView.setText( trackTitle );
                    }

                    View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistTextView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility( View.VISIBLE );
                        if ( artistLineView != null ) artistLineView.setVisibility( View.VISIBLE );
                        if ( artistTextView != null ) {
                            artistTextView.setText( trackInfoArtist );
                            artistTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility( View.GONE );
                        if ( artistLineView != null ) artistLineView.setVisibility( View.GONE );
                        if ( artistTextView != null ) artistTextView.setVisibility( View.GONE );
                    }

                    View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                    View albumLineView = trackInfoView.findViewById( R.id.album_line );
                    TextView albumTextView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility( View.VISIBLE );
                        if ( albumLineView != null ) albumLineView.setVisibility( View.VISIBLE );
                        if ( albumTextView != null ) {
                            albumTextView.setText( trackInfoAlbum );
                            albumTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility( View.GONE );
                        if ( albumLineView != null ) albumLineView.setVisibility( View.GONE );
                        if ( albumTextView != null ) albumTextView.setVisibility( View.GONE );
                    }

                    View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                    View yearLineView = trackInfoView.findViewById( R.id.year_line );
                    TextView yearTextView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility( View.VISIBLE );
                        if ( yearLineView != null ) yearLineView.setVisibility( View.VISIBLE );
                        if ( yearTextView != null ) {
                            yearTextView.setText( trackInfoYear );
                            yearTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility( View.GONE );
                        if ( yearLineView != null ) yearLineView.setVisibility( View.GONE );
                        if ( yearTextView != null ) yearTextView.setVisibility( View.GONE );
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility( View.VISIBLE );
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility( View.VISIBLE );
                        if ( shoutcastTextView != null ) {
                            shoutcastTextView.setText( trackInfoShoutcast );
                            shoutcastTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility( View.GONE );
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility( View.GONE );
                        if ( shoutcastTextView != null ) shoutcastTextView.setVisibility( View.GONE );
                    }

                    View descHeadingView = trackInfoView.findViewById( R.id.description_heading );
                    View descLineView = trackInfoView.findViewById( R.id.description_line );
                    TextView descTextView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                        if ( descHeadingView != null ) descHeadingView.setVisibility( View.VISIBLE );
                        if ( descLineView != null ) descLineView.setVisibility( View.VISIBLE );
                        if ( descTextView != null ) {
                            descTextView.setText( trackInfoDescription );
                            descTextView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after layout; ScrollView clamps
                            // scrollTo to its child's size, which is still zero before layout.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        if ( descHeadingView != null ) descHeadingView.setVisibility( View.GONE );
                        if ( descLineView != null ) descLineView.setVisibility( View.GONE );
                        if ( descTextView != null ) descTextView.setVisibility( View.GONE );
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // With no pending item (for example, restored without one), the progress dialog is
                // removed in a posted runnable, after the current showDialog call has finished.
                final AudioItem audioItem = pendingTrackInfoItem;
                if ( audioItem == null ) {
                    if ( handler != null ) handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    } );
                    break;
                }

                // Streams fetch their status page unless this same source failed last time, in
                // which case the dialog opens at once with empty info. Errors are routed to
                // onSuccess(null), which records the source as failing.
                if ( audioItem.trackType.isStream() ) {
                    if ( hasChangedHtml( audioItem.dataSource ) ) {
                        pendingTrackInfoItem = audioItem;
                        final StreamInfoTask2.Action callback = new StreamInfoTask2.Action() {
                            @Override
                            public void onSuccess( final TrackInfo2 info ) {
                                // Remember a stream whose status page gave no info.
                                if ( info == null ) lastBadHtml = audioItem.dataSource;
                                showTrackInfoDialog( audioItem, info );
                            }

                            @Override
                            public void onError() {
                                onSuccess( null );
                            }
                        };
                        final StreamInfoTask2 streamTask = new StreamInfoTask2( callback );
                        trackInfoTask = streamTask;
                        streamTask.execute( new String[] { audioItem.dataSource } );
                    }
                    else {
                        showTrackInfoDialog( audioItem, TrackInfo2.empty() );
                    }
                    break;
                }

                // Non-stream tracks read their tag metadata. onTrackInfo clears the fetch state
                // and posts to the handler, which swaps the progress dialog for the info dialog;
                // the description falls back to the item's own description when the fetched one is
                // empty.
                pendingTrackInfoItem = audioItem;
                final StreamInfoTask.Action callback = new StreamInfoTask.Action() {
                    @Override
                    public void onSuccess( final TrackInfo2 info ) {
                        onTrackInfo( info.artist, info.album, info.year, null );
                    }

                    @Override
                    public void onError() {
                        onTrackInfo( null, null, null, null );
                    }

                    public void onTrackInfo( final String artist, final String album, final String year, final String description ) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if ( handler != null ) {
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ( ( description != null ) && ( description.length() > 0 ) ) ?
                                            description :
                                            audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( DIALOG_TRACK_INFO );
                                    }
                                }
                            );
                        }
                    }
                };

                if ( audioItem.isAsset() ) {
                    final AssetInfoTask assetTask = new AssetInfoTask( callback );
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths are prefixed with the playlist folder. For example, folder
                        // Radio113626/radio_playlist_7 and data source a.mp3 give
                        // Radio113626/radio_playlist_7/a.mp3; a null or empty folder leaves the
                        // bare data source.
                        String path = audioItem.dataSource;
                        final String dataSource = ( playlist != null ) ? playlist.folder : "Radio113626/radio_playlist_7";
                        if ( ( dataSource != null ) && !"".equals( dataSource ) ) {
                            path = dataSource + "/" + path;
                        }
                        assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                    }
                    catch ( IOException ex ) {
                        // The asset could not be opened, so the fetch state is cleared and the
                        // progress dialog removed, leaving no info dialog.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if ( handler != null ) {
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    final StreamInfoTask streamTask = new StreamInfoTask( callback );
                    trackInfoTask = streamTask;
                    streamTask.execute( new String[] { audioItem.dataSource } );
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( final Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
    ) {
        // Each granted code starts the matching sound type for the remembered row. A denial or an
        // empty result array does nothing, and the pending pair is cleared after any result,
        // including codes passed on to super.
        switch ( requestCode ) {

            case PERMISSION_REQUEST_SET_RINGTONE:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                    startSetRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. If the manager reports EXPANDED the list
        // is expanded again, and if it reports SAVED the saved file is reloaded with the same
        // one-day maximum age as in onCreate.
        if ( playlistExpandable ) {
            AdManager.reset();

            final PlaylistStatus playlistStatus = Radio113626_PlaylistManager.readStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
                startPlaylistLoad( 1000 * 60 * 60 * 24 );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );

        // The pending item is stored only when a fetch is running. onCreate reads a missing key as
        // null, so no fetch is restarted.
        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read live only while the dialog shows. Otherwise no value is
        // written, and onCreate falls back to 0.
        if ( showingTrackInfo && ( trackInfoView != null ) ) {
            final View trackInfoScrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( trackInfoScrollView != null ) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is re-read on every start, so a change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType( this );

        // Binding happens once per start cycle. bindRequested covers the gap until
        // onServiceConnected sets serviceBound.
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            final Intent startIntent = new Intent( "com.GarvaZa.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "com.GarvaZa.extra.PLAYER_TYPE", 3 );
            bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Receivers are registered with the local broadcast manager only if not already present;
        // onStop unregisters and nulls each, so a start after a stop registers fresh ones.
        if ( audioReceiver == null ) {
            final IntentFilter audioFilter = new IntentFilter( "com.GarvaZa.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.GarvaZa.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.GarvaZa.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.GarvaZa.broadcast.ERROR" );
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                localBroadcastManager.registerReceiver( audioReceiver, audioFilter );
            }
        }

        if ( ringtoneReceiver == null ) {
            final IntentFilter ringtoneFilter = new IntentFilter( "com.GarvaZa.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.GarvaZa.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
            }
        }

        if ( playlistReceiver == null ) {
            final IntentFilter playlistFilter = new IntentFilter( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, playlistFilter );
            }
        }

        // Shows the service's state right away if it is already bound, without waiting for a
        // broadcast.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable list is written back on every stop, unless a save by the manager is
        // already under way.
        if ( playlistExpandable && !Radio113626_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbinding happens only after a completed connection; the flags are reset so the next
        // onStart binds again.
        if ( serviceBound ) {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The ticker is posted on timeCurrentView, so removing it there stops the once-a-second
        // updates while hidden.
        if ( timeCurrentView != null ) {
            timeCurrentView.removeCallbacks( progressUpdater );
        }

        // Forgetting the cached views makes the next setTrackTitle look the title up again. It
        // also makes updateNowPlayingUi, which only sets the title while trackTitleView is null,
        // refresh the title on return.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady( final int swatchPrimaryColor, final int textColor ) {
        // -1 means no swatch color; the control bar background is then left alone and only the
        // text color is applied.
        if ( swatchPrimaryColor != -1 ) {
            toolbarColor = swatchPrimaryColor;
            final LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
            if ( musicControls != null ) musicControls.setBackgroundColor( toolbarColor );
        }
        applyThemeColor( textColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. The header
     * uses the item's title when the item exists, and the ringtone entry also requires a
     * telephony-capable device.
     */
    @Override
    public void onCreateItemContextMenu( final ContextMenu contextMenu, final int position ) {
        if ( playlist != null ) {
            if ( playlist.isValidIndex( position ) ) {
                final AudioItem item = playlist.getItem( position );
                if ( item != null ) {
                    contextMenu.setHeaderTitle( item.title );
                    contextMenu.add( MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
                }
                else {
                    contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneAllowed && isPhoneDevice() ) {
                    contextMenu.add( MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
                }
                if ( notificationAllowed ) {
                    contextMenu.add( MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
                }
                if ( alarmAllowed ) {
                    contextMenu.add( MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
                }
                if ( shareAllowed ) {
                    contextMenu.add( MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    @Override
    public void onItemClick( final int position ) {
        // Negative positions are ignored.
        if ( position < 0 ) return;
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio113626_activity_title );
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings( ) {
        // Before Android M apps need no runtime grant to write system settings, so this returns
        // true there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * The storage permission step. The pending pair is stored first. If already granted, the sound
     * is set at once and the pair cleared; if a rationale is due, a confirm dialog asks before
     * requesting; otherwise the request goes out directly. The outcome arrives in
     * onRequestPermissionsResult.
     */
    private void setMediaWithPermission( final int requestCode, final int position ) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        if ( ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED ) {

            int type;
            switch ( requestCode ) {
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone( position, type );
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone( position, type );
                    break;

                case PERMISSION_REQUEST_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone( position, type );
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
        else if ( ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) ) {
            showConfirmDialog(
                getString( R.string.file_save_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, since the dialog's listener
                                // has no access to the method's requestCode parameter.
                                ActivityCompat.requestPermissions(
                                    Radio113626.this,
                                    new String[ ] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( final DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
            );
        }
        else {
            ActivityCompat.requestPermissions(
                this,
                new String[ ] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode
            );
        }
    }

    /**
     * Stores the pending pair, then asks the user to confirm before opening the system
     * write-settings screen for this package. Its result comes back through onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettings( final int requestCode, final int position ) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( final DialogInterface dialog, final int which ) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                            intent.setData( Uri.parse( "package:com.GarvaZa" ) );
                            startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( final DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * With -1 the primary color comes from the toolbar theme's content color; otherwise the passed
     * color is used. The accent is derived from the primary through the theme, and the primary
     * tints the play, pause and stop icons, the title and the time.
     */
    private void applyThemeColor( int argbColor ) {
        if ( argbColor == -1 ) {
            final int themeResId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
            if ( themeResId != 0 ) {
                argbColor = ThemeUtils.getContentColor( ThemeUtils.resolveTheme( this, themeResId ) );
                primaryColor = argbColor;
            }
        }
        else {
            primaryColor = argbColor;
        }

        accentColor = primaryColor;
        final int themeResId = ThemeUtils.getThemeResourceId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            accentColor = ThemeUtils.getAccentColor( ThemeUtils.resolveTheme( this, themeResId ), primaryColor );
        }

        final ImageView playView = (ImageView)findViewById( R.id.play );
        if ( playView != null ) playView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        final ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if ( pauseView != null ) pauseView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        final TextView trackTitleTextView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleTextView != null ) trackTitleTextView.setTextColor( primaryColor );
        final TextView timeCurrentTextView = (TextView)findViewById( R.id.time_current );
        if ( timeCurrentTextView != null ) timeCurrentTextView.setTextColor( primaryColor );
        final ImageView stopView = (ImageView)findViewById( R.id.stop );
        if ( stopView != null ) stopView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    }

    /**
     * Builds the listening_to text. A titled item gives the title plus any of artist, album and
     * year in brackets; for example, title Song, artist A and year 1999 give "Song (A, 1999)".
     * Streams then get a space and their URL. An untitled item uses only its data source, and a
     * null item formats the empty string.
     */
    private String buildListeningText( final AudioItem audioItem ) {
        String details = "";
        if ( audioItem != null ) {
            if ( audioItem.title != null && audioItem.title.length() > 0 ) {
                final String name = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
                boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
                boolean hasYear = ( year != null ) && ( year.length() > 0 );
                if ( hasArtist || hasAlbum || hasYear ) {
                    details = name + " (";
                    if ( hasArtist ) {
                        details += artist;
                        if ( hasAlbum ) details += ", " + album;
                        if ( hasYear ) details += ", " + year;
                    }
                    else if ( hasAlbum ) {
                        details += album;
                        if ( hasYear ) details += ", " + year;
                    }
                    else if ( hasYear ) {
                        details += year;
                    }
                    details = details + ")";
                }
                else {
                    details = name;
                }

                if ( audioItem.isStream() ) {
                    if ( details.length() > 0 ) details += " ";
                    details += audioItem.dataSource;
                }
            }
            else {
                final String url = audioItem.dataSource;
                if ( ( url != null ) && ( url.length() > 0 ) ) {
                    details = audioItem.dataSource;
                }
            }
        }
        return getString( R.string.listening_to, details );
    }

    private void startSetRingtone( final int position, final int type ) {
        // Checks in order: storage mounted, a playlist exists, the row is valid, the track is not
        // a live stream, and a ringtone needs a phone. Each failed check shows its own toast;
        // success hands the item, folder and type to SetRingtoneService.
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex( position ) ) {
                    item = playlist.getItem( position );
                }
                if ( item != null ) {
                    if ( item.trackType.isStream() ) {
                        Toast.makeText(
                            this, 
                            getString( R.string.unable_to_set_live_stream, getTypeLabel( type ) ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        if ( isPhoneDevice() || ( type != RingtoneManager.TYPE_RINGTONE ) ) {
                            final Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                            );
                            intent.putExtra( "com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( intent );
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( 
                this, 
                getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type ) ),
                Toast.LENGTH_LONG 
            ).show();
        }
    }

    private void playTrack( final int trackIndex ) {
        // The local cursor moves even when the service is not bound, so a later Play starts from
        // this row.
        if ( playlist != null ) playlist.setCurrentTrackIndex( trackIndex );

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. Without an adapter item or a service, nothing is
        // sent.
        final AudioItem audioItem = ( adapter != null ) ? ( (AudioItem)adapter.getItem( trackIndex ) ) : null;
        if ( ( audioItem != null ) && ( audioService != null ) ) {

            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setStopAfterCurrent( false );

            final Intent startIntent = new Intent( audioService.getActionPlay(), null, Radio113626.this, audioService.getClass() );
            startIntent.putExtra( "com.GarvaZa.extra.TRACK_INDEX", trackIndex );
            startService( startIntent );

            // The title is refreshed from the service on the next UI update, since
            // updateNowPlayingUi only sets it while this view is null.
            trackTitleView = null;  // Force refresh of track title with next update.

            // If not bound, the play intent itself is used to bind, and onServiceConnected then
            // updates the UI; when already bound, the UI updates now.
            if ( !serviceBound ) {
                bindRequested = true;
                bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The list goes to the manager through its static slot, and the SAVE intent then writes it to
     * this screen's JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent( "com.GarvaZa.Radio113626.PlaylistManager.action.SAVE", null, this, Radio113626_PlaylistManager.class );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113626_playlist.json" );
        Radio113626_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the list into it, then restores
     * the saved scroll row.
     */
    private void refreshList() {
        if ( recyclerView == null ) return;

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter == null ) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio113626
                )
            );
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( playlistAdapter != null ) playlistAdapter.setPlaylist( playlist );
        }

        restoreListPosition();

        // Same autoplay rules as onServiceConnected. When neither request is pending it returns
        // early, and without a bound service the requests stay for onServiceConnected.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isService = playlist.isEqual( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isService ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if ( autoPlayOnLoad ) {
                boolean isService = playlist.isEqual( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isService ) ) {
                    playTrack( 0 );
                }
            }
            else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; back-cancel goes to the
     * separate cancel listener.
     */
    private void showConfirmDialog( 
        final String title, 
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder( this )
            .setMessage( title )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private boolean hasChangedHtml( final String url ) {
        // True for any non-null URL other than the last failing stream. For example, after stream
        // X gave no info, X returns false while stream Y returns true; null returns false.
        return ( url != null ) && !url.equals( lastBadHtml );
    }

    /**
     * Seeds the manager with an empty playlist that carries folder, type, modes and id, then sends
     * the four array ids, the file name and the save-after-expanding flag. It shows the spinner
     * until an EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent( 
            "com.GarvaZa.Radio113626.PlaylistManager.action.EXPAND", 
            null, 
            getApplicationContext(), 
            Radio113626_PlaylistManager.class 
        );

        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
        playlistBuilder.folder = "Radio113626/radio_playlist_7";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio113626_PlaylistManager.setLoadedPlaylist( playlistBuilder.build() );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113626_track_files );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113626_track_titles );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113626_track_descriptions );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113626_track_types );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113626_playlist.json" );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        startRefreshProgress();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences( "com.GarvaZa.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getPlaybackMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The mode is applied to both the local and the service lists, since they can be separate
     * instances, and then stored under PLAYLIST_MODE with a synchronous commit. A null message, as
     * from the options menu, shows no toast.
     */
    private void setPlaylistMode( final Playlist.ShuffleMode mode, final String msg ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(
                    "PLAYLIST_MODE", 
                    mode.name()
                );
                editor.commit();
            }
        }

        if ( ( msg != null ) && ( msg.length() > 0 ) ) {
            showToast( msg );
        }
    }

    /**
     * Like setPlaylistMode, but the service gets the mode through its own setter and the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, final String msg ) {
        if ( audioService != null ) audioService.setRepeatMode( mode );

        if ( playlist != null ) playlist.repeatMode = mode;

        final SharedPreferences preferences = getAudioPreferences();
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(
                    "REPEAT_MODE", 
                    mode.name()
                );
                editor.commit();
            }
        }

        if ( ( msg != null ) && ( msg.length() > 0 ) ) {
            showToast( msg );
        }
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition; with nothing saved the
        // list scrolls to row 0.
        final SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if ( preferences != null ) {
            final int index = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null ) layoutManager.scrollToPosition( index );
        }
    }

    private void saveListPosition() {
        if ( layoutManager != null ) {
            // -1 (no fully visible row) is stored as 0. Player state and current track are written
            // only when a playlist exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisibleItem == -1 ) firstVisibleItem = 0;
            final SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null ) {
                final SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstVisibleItem );
                    if ( playlist != null ) {
                        editor.putString(
                            "playerState", 
                            playlist.playerState.name()
                        );
                        editor.putInt( "currentTrack", playlist.getCurrentTrackIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a list equal to ours, whether it is playing, paused or
        // stopped.
        return ( audioService != null ) && ( playlist != null ) && playlist.isEqual( audioService.getPlaylist() );
    }

    /**
     * The manager drops a saved list older than the given age; onCreate passes 0 while track info
     * is in play and one day otherwise.
     */
    private void startPlaylistLoad( final long maxAllowableIntervalMillis ) {
        final Intent intent = new Intent( 
            "com.GarvaZa.Radio113626.PlaylistManager.action.LOAD", 
            null, 
            this, 
            Radio113626_PlaylistManager.class 
        );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113626_playlist.json" );
        intent.putExtra( "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowableIntervalMillis );
        startService( intent );
    }

    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // Without a TelephonyManager the device still counts as a phone; only PHONE_TYPE_NONE
        // rules it out.
        return ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView( refreshMenuItem, (View)null );
        }
        startProgressWhenReady = false;
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel( final int type ) {
        int labelId;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( labelId );
    }

    private void setTrackTitle( final String trackText ) {
        // statusText is stored even when the view is missing, so the text survives into the saved
        // state.
        statusText = trackText;
        if ( trackTitleView == null ) trackTitleView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleView != null ) {
            trackTitleView.setText( trackText );
        }
    }

    private void setCurrentTimeText( final String timeText ) {
        if ( timeCurrentView == null ) timeCurrentView = (TextView)findViewById( R.id.time_current );
        if ( timeCurrentView != null ) timeCurrentView.setText( timeText );
    }

    private void updateNowPlayingUi() {
        // Only acts while the service holds our list. The title is set only while trackTitleView
        // is null, the time shows the position or 0:00, and the ticker is removed before it is
        // posted so only one chain runs.
        if ( audioService != null && isPlaylistPlaying() ) {
            if ( audioService.isPlayingMedia() ) {
                if ( trackTitleView == null ) setTrackTitle( audioService.getNowPlayingText() );
                int position = audioService.getPosition();
                setCurrentTimeText( ( position != -1 ) ? TimeFormatter.format( position ) : "0:00" );
                if ( audioService.isPlaying() && ( timeCurrentView != null ) ) {
                    timeCurrentView.removeCallbacks( progressUpdater );
                    timeCurrentView.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                }
            }
            else {
                setCurrentTimeText( "0:00" );
            }
            updatePlayControls( audioService.isPlaying() );
        }
    }

    private void updatePlayControls( final boolean playing ) {
        // The pause button shows only when playing and the service holds our list. For example,
        // playing another list gives play visible and pause gone.
        final boolean showPause = playing && isPlaylistPlaying();

        if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void showToast( final String text ) {
        if ( ( text != null ) && ( text.length() > 0 ) ) {
            // The toast is created once with empty text and then re-texted on each call.
            if ( statusToast == null ) statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( statusToast != null ) {
                statusToast.setText( text );
                statusToast.show();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track if it is the same list.
    private void applyPlaylistState( final Playlist newPlaylist ) {
        if ( ( audioService != null ) && ( newPlaylist != null ) ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.getDefaultShuffleMode();
                // The index carry-over runs only when the service's list is not the activity's
                // current playlist. Otherwise only the player state is copied below.
                if ( servicePlaylist != playlist ) {
                    // A different list in the service means nothing is carried over and the
                    // service keeps its own list.
                    if ( !servicePlaylist.isEqual( newPlaylist ) ) {
                        return;
                    }
                    // The service's index is kept while it still points at the current media.
                    // Otherwise the current media is searched in the new list by item and then by
                    // data source. For example, a track moved from row 2 to row 5 is found at 5;
                    // an invalid result such as -1 leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if ( ( index == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentMedia() ) ) {
                        final AudioItem currentItem = audioService.getCurrentMedia();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfDataSource( currentItem.dataSource );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentTrackIndex( index );
                    }
                }
                // The new list takes the service's player state before being handed to the
                // service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * The fetch is over: no task to cancel and no item waiting for one.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Newly filled track info is shown from its top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is made anew for the next showing.
     */
    void prepareTrackInfoDialog() {
        removeDialog( DIALOG_TRACK_INFO );
    }

    /**
     * Clears the fetch state, then posts to the UI thread to replace the progress dialog with the
     * info dialog.
     */
    void showTrackInfoDialog( final AudioItem audioItem, final TrackInfo2 data ) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if ( handler != null ) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                        String trackInfoMsg;
                        // Info counts only when it is non-null and not the same object as
                        // TrackInfo2.empty(). A song title is then appended after a blank line;
                        // for example, "Radio One", a blank line, then "Tune". The status lines
                        // follow with online or offline, listeners and bitrate.
                        if ( ( ( data != null ) && ( data != TrackInfo2.empty() ) ) ) {
                            final String crlf = System.getProperty( "line.separator" );
                            trackInfoTitle = ( data.getSongTitle().length() > 0 ) ?
                                ( audioItem.title + crlf + crlf + data.getSongTitle() ) :
                                audioItem.title;
                            trackInfoMsg = getString(
                                ( data.streamStatus != 0 ) ? 
                                    R.string.metadata_status_online : 
                                    R.string.metadata_status_offline
                            ) +
                                crlf +
                                getString( 
                                    R.string.metadata_current_listeners, 
                                    data.currentListeners, 
                                    data.uniqueListeners
                                ) +
                                crlf +
                                getString( 
                                    R.string.metadata_peak_listeners, 
                                    data.peakListeners
                                ) +
                                crlf +
                                getString( 
                                    R.string.metadata_max_listeners, 
                                    data.maxListeners
                                ) +
                                crlf +
                                getString( R.string.metadata_bitrate, data.bitrate );
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                            trackInfoMsg = "";
                        }
                        trackInfoShoutcast = trackInfoMsg;
                        // Artist, album and year are emptied so onPrepareDialog hides those
                        // sections for streams.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog( DIALOG_TRACK_INFO );

                        hasChangedHtml( audioItem.dataSource );
                    }
                }
            );
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service holds a list equal to ours, so another
            // screen's playback does not change this UI.
            if ( !isPlaylistPlaying() ) return;

            if ( "com.GarvaZa.broadcast.STATE_CHANGED".equals( intentAction ) ) {
                final String state = intent.getStringExtra( "com.GarvaZa.extra.STATE" );
                intent.getIntExtra( "com.GarvaZa.extra.PLAYER_TYPE", 0 );
                switch ( AudioService.PlayerState.valueOf( state ) ) {
                    // Stopped resets the seek bar and time, shows play, ends the blink with the
                    // time visible, and blanks the title unless it already reads the no_track
                    // text.
                    case Stopped:
                        if ( seekBar == null ) seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayControls( false );
                        if ( ( blinkHelper != null ) && ( timeCurrentView != null ) ) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;

                    // Preparing shows the pause button before audio starts and resets progress to
                    // 0:00.
                    case Preparing:
                        if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayControls( true );
                        if ( ( blinkHelper != null ) && ( timeCurrentView != null ) ) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayControls( true );
                        if ( ( blinkHelper != null ) && ( timeCurrentView != null ) ) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        break;

                    // Paused shows play and starts the blink cue on the time.
                    case Paused:
                        updatePlayControls( false );
                        if ( blinkHelper != null ) blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so a row's state indicators follow the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else if ( "com.GarvaZa.broadcast.POSITION_CHANGED".equals( intentAction ) ) {
                if ( seekBar != null ) {
                    final int seekPosition = intent.getIntExtra( "com.GarvaZa.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
                else {
                    final int seekPosition = intent.getIntExtra( "com.GarvaZa.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) ) {
                // Empty text becomes the no_track string. Non-empty text while stopped becomes
                // blank when the title is not already no_track, so a stopped player shows no stale
                // title.
                String artist = intent.getStringExtra( "com.GarvaZa.extra.NOW_PLAYING_TEXT" );
                if ( ( artist == null ) || ( artist.length() == 0 ) ) {
                    artist = getString( R.string.no_track );
                }
                else if ( ( audioService != null ) && ( audioService.getPlayerState() == AudioService.PlayerState.Stopped ) && ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) {
                    artist = "";
                }
                setTrackTitle( artist );
            }
            else if ( "com.GarvaZa.broadcast.TRACK_CHANGED".equals( intentAction ) ) {

            }
            else if ( "com.GarvaZa.broadcast.ERROR".equals( intentAction ) ) {
                // Errors appear in the title line; a broadcast without a message is ignored.
                final String errorMessage = intent.getStringExtra( "com.GarvaZa.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) setTrackTitle( errorMessage );
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
        }

    }

    /**
     * Registered in onStart for the two ringtone service actions; neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String intentAction = intent.getAction();
            if ( "com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals( intentAction ) ) {

            }
            else if ( "com.GarvaZa.SetRingtoneService.ERROR".equals( intentAction ) ) {

            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String intentAction = intent.getAction();
            // serviceHasCurrentPlaylist is computed before playlist is replaced, so it compares
            // against the old list. It is true when the service has no list or one equal to ours.
            // getPlayMode also still reads the old list here, so the user's shuffle mode survives
            // the reload while repeat is reset to OFF.
            if ( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentAction ) ) {
                boolean serviceHasCurrentPlaylist = true;
                if ( ( audioService == null ) ||
                    ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isEqual( playlist ) )
                ) {
                    serviceHasCurrentPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayMode();

                final Playlist loadedPlaylist = Radio113626_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null ) {

                    // The loaded list is matched with the service, shown, and saved back; it is
                    // handed to the service only if the service held the old list. The blink
                    // restarts when the service is paused on it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState( playlist );
                    refreshList();

                    savePlaylist();

                    if ( serviceHasCurrentPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if ( ( audioService != null ) && isPlaylistPlaying() && ( audioService.getPlayerState() == AudioService.PlayerState.Paused ) ) {
                        if ( blinkHelper != null ) blinkHelper.start();
                    }
                }
            }
            else if ( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( intentAction ) ) {
                // No saved list was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentAction ) ) {
                // Same as the loaded case, but there is no savePlaylist call here, since the
                // expand request carried SAVE_AFTER_EXPANDING. The spinner stops even when no list
                // came back.
                boolean serviceHasCurrentPlaylist = true;
                if ( ( audioService == null ) ||
                    ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isEqual( playlist ) )
                ) {
                    serviceHasCurrentPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayMode();

                final Playlist loadedPlaylist = Radio113626_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState( playlist );
                    refreshList();

                    if ( serviceHasCurrentPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( intentAction ) ) {

            }
            else if ( "com.GarvaZa.Radio113626.PlaylistManager.broadcast.ERROR".equals( intentAction ) ) {
                final String status = intent.getStringExtra( "com.GarvaZa.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    // Only ERROR_EXPANDING has a handler, which stops the spinner; other statuses
                    // are ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player, returning whether any record changed so onPostExecute can redraw. owner must be set
     * before execute, since doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio113626 owner;

        @Override
        protected final Boolean doInBackground( final Void... params ) {
            boolean changed = false;

            if ( ( owner.playlist != null ) && ( owner.cacheService != null ) ) {
                // Files only count as present when NetworkUtils.isNetworkAvailable() returns true;
                // otherwise every cached record fails the check below.
                final boolean haveCacheDir = NetworkUtils.isNetworkAvailable();
                final boolean autoDownload = NetworkUtils.isDownloadEnabled();

                if ( owner.audioService != null ) {
                    final boolean isPlaylistPlaying = owner.playlist.isEqual( owner.audioService.getPlaylist() );
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(), so no row counts as current.
                    final AudioItem cachePlayingItem = isPlaylistPlaying ? owner.audioService.getCurrentMedia() : AudioItem.empty();
                    final int trackCount = owner.playlist.getCount();
                    for ( int i = 0; ( i < trackCount ) && !isCancelled(); ++i ) {
                        final AudioItem tracksItem = owner.playlist.getItem( i );
                        if ( tracksItem == null ) continue;

                        final String trackFileName = tracksItem.dataSource;
                        final boolean currentTrackItem = tracksItem.isSameItem( cachePlayingItem );

                        if ( owner.cacheService.hasItem( trackFileName ) ) {
                            final CacheItem cacheItem = owner.cacheService.getItem( trackFileName );
                            // A record marked cached whose file is gone becomes uncached. A
                            // DOWNLOADED record becomes cached if its file exists and drops to
                            // NONE if not; both count as a change.
                            if ( cacheItem.cached ) {
                                boolean isCached = haveCacheDir &&
                                    ( owner.cacheService != null ) &&
                                    ( cacheItem.fileName != null ) &&
                                    ( cacheItem.fileName.length() > 0 ) &&
                                    ( new File( owner.cacheService.getFilePath( cacheItem.fileName ) ) ).exists();
                                if ( !isCached ) {
                                    owner.cacheService.setItemCached( trackFileName, false );
                                    changed = true;
                                }
                            }
                            else {
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if ( cacheState == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean isCached = haveCacheDir &&
                                        ( owner.cacheService != null ) &&
                                        ( cacheItem.fileName != null ) &&
                                        ( cacheItem.fileName.length() > 0 ) &&
                                        ( new File( owner.cacheService.getFilePath( cacheItem.fileName ) ) ).exists();
                                    if ( isCached ) {
                                        owner.cacheService.setItemCached( trackFileName, true );
                                    }
                                    else {
                                        owner.cacheService.setItemStatus( 
                                            trackFileName, 
                                            CacheItem.CacheState.NONE 
                                        );
                                    }
                                    changed = true;
                                }
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED rows are preloaded when auto-download is on. PLAYING or
                            // STREAMING rows that are not the current track of our list become
                            // STOPPED.
                            if ( autoDownload && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                if ( tracksItem.isFile() && !tracksItem.trackType.isStream() ) {
                                    owner.cacheService.preload( tracksItem.dataSource );
                                }
                            }
                            else if ( ( cacheState == CacheItem.CacheState.PLAYING ) ||
                                ( cacheState == CacheItem.CacheState.STREAMING )
                            ) {
                                if ( !isPlaylistPlaying || !currentTrackItem ) {
                                    owner.cacheService.setItemStatus( 
                                        trackFileName, 
                                        CacheItem.CacheState.STOPPED 
                                    );
                                    changed = true;
                                }
                            }
                        }

                        // The current row of our list takes STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves it as it is.
                        if ( isPlaylistPlaying && currentTrackItem ) {
                            if ( owner.audioService.isPlaying() ) {
                                if ( owner.audioService.isStreaming() ) {
                                    owner.cacheService.setItemStatus( 
                                        trackFileName, 
                                        CacheItem.CacheState.STREAMING 
                                    );
                                }
                                else {
                                    owner.cacheService.setItemStatus( 
                                        trackFileName, 
                                        CacheItem.CacheState.PLAYING 
                                    );
                                }
                                changed = true;
                            }
                            else if ( owner.audioService.isPaused() ) {
                                owner.cacheService.setItemStatus( 
                                    trackFileName, 
                                    CacheItem.CacheState.PAUSED 
                                );
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, since no row can be current.
                    final int trackCount = owner.playlist.getCount();
                    for ( int i = 0; ( i < trackCount ) && !isCancelled(); ++i ) {
                        final AudioItem tracksItem = owner.playlist.getItem( i );
                        if ( tracksItem == null ) continue;

                        final String trackFileName = tracksItem.dataSource;

                        if ( owner.cacheService.hasItem( trackFileName ) ) {
                            final CacheItem cacheItem = owner.cacheService.getItem( trackFileName );
                            if ( cacheItem.cached ) {
                                final boolean isCached = haveCacheDir &&
                                    ( owner.cacheService != null ) &&
                                    ( cacheItem.fileName != null ) &&
                                    ( cacheItem.fileName.length() > 0 ) &&
                                    ( new File( owner.cacheService.getFilePath( cacheItem.fileName ) ) ).exists();
                                if ( !isCached ) {
                                    owner.cacheService.setItemCached( trackFileName, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                final boolean isCached = haveCacheDir &&
                                    ( owner.cacheService != null ) &&
                                    ( cacheItem.fileName != null ) &&
                                    ( cacheItem.fileName.length() > 0 ) &&
                                    ( new File( owner.cacheService.getFilePath( cacheItem.fileName ) ) ).exists();
                                if ( isCached ) {
                                    owner.cacheService.setItemCached( trackFileName, true );
                                }
                                else {
                                    owner.cacheService.setItemStatus( 
                                        trackFileName, 
                                        CacheItem.CacheState.NONE 
                                    );
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( owner.playlist != null ) {
                if ( owner.cacheService != null ) {
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final void onPostExecute( final Boolean result ) {
            // Rows redraw only for a finished pass that changed a record.
            if ( !isCancelled() && result ) {
                if ( owner.recyclerView != null ) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
