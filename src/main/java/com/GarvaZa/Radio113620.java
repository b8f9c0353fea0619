/*
 * Shows a radio playlist screen that lists tracks in a RecyclerView, binds to the audio service
 * and drives playback, sharing, ringtone setting and track-info lookups from the list and its
 * controls. The playlist is built here from resource arrays, or, when those arrays call for it,
 * loaded, expanded and saved by a playlist manager service that reports back through local
 * broadcasts handled by PlaylistManagerReceiver. When the audio service connects, this activity's
 * playlist and the service's are reconciled so both can refer to one object, and
 * AudioServiceReceiver then keeps buttons, title and elapsed time in step with the service's state
 * broadcasts. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them again. Track info takes two steps: showing a progress dialog starts a
 * background lookup in onPrepareDialog, and the lookup's callback replaces it with the info
 * dialog.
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
 * Acts as its own click, item-click and context-menu listener, which is why refreshList passes
 * this activity three times when it creates the PlaylistAdapter. Rows report taps and menu
 * creation through those callbacks, the control buttons through onClick, and most playback
 * commands end up as intents started against the audio service's class.
 */
public class Radio113620
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The same file name goes into the load, save and expand intents, so all three refer to one
     * stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio113620_playlist.json";
    /**
     * Keys in the activity's own preferences: saveListIndex writes all three, while
     * restoreListIndex reads only the list index back to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Request codes for the permission flow. The same values serve as the context-menu groups for
     * ringtone, notification and alarm, so a menu pick passes its group straight through as the
     * request code, and onRequestPermissionsResult switches on them to pick the RingtoneManager
     * type.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Context-menu group ids: the group names the action while the item id carries the list
     * position. onCreateItemContextMenu adds the info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also handles play, download, cancel, stream, cache, pause,
     * stop, free-up-space and delete-download.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = RINGTONE;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = NOTIFICATION;
    private static final int CONTEXT_MENU_GROUP_ALARM = ALARM;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_FREE_UP_SPACE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for managed dialogs: onCreateDialog builds each, onPrepareDialog fills it before every
     * showing, and removeDialog discards it so the next showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker sMenuHelper = new AndromoActivity.ParentActivityChecker();

    private int toolbarColor;
    String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheSyncTask playlistCacheSyncTask;
    private View purchaseView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState reads it from the scroll view
     * while the dialog shows, onPrepareDialog scrolls back to it, and each new result resets it to
     * 0 so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text rows of the track info dialog, filled by applyTrackInfo and carried through recreation
     * in the saved-state bundle; onPrepareDialog hides any row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run. onContextItemSelected sets it before
     * showing the progress dialog, onPrepareDialog reads it to start the task, and a result, a
     * cancel or onDestroy clears it. When non-null at save time it is parcelled, and onCreate then
     * treats the lookup as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * stop it; null once its result has reached showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Data source of the last stream whose lookup reported an error, set by the stream task's
     * onError and saved across recreation. isNewLastBad compares against it, so the same failing
     * stream is not queried again and gets empty info at once.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays call for a playlist built by the manager service; it picks the
     * load/expand path over the static list in onCreate, makes onStop save the list and lets
     * onRestart reload or expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh launch not opened from the notification. Whichever of refreshList or
     * onServiceConnected first runs with both a playlist and a connected service consumes it to
     * start track 0 and then clears it.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner when it is set, and showRefreshAction clears it once the item is
     * available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo posts the info dialog until its OK button or a cancel;
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHelper playlistLoadState;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * -1 means not read yet; onCreate replaces it with the app color, which getAppName later
     * receives.
     */
    int appColor = -1;
	/**
	 * The two pending fields hold a ringtone, notification or alarm request while a rationale
	 * dialog, permission prompt or settings screen stands between the menu pick and the outcome.
	 * -1 in both means nothing is pending; every decline, cancel and result path sets them back to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int contentColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioServiceBinding marks a bindService call in flight so onStart does not bind twice before
     * the connection arrives; audioServiceBound is set in onServiceConnected. onStop clears both
     * after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick: true shows the time, false hides it,
     * and the runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. It takes precedence over autoPlayOnLoad and is reset to -1 after the first
	 * attempt, whether or not playback started.
	 */
	private int autoPlayTrack = -1;

    /**
     * Binding is requested in onStart and in playTrack; this connection is where the activity
     * first gets hold of the service and reconciles playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service out of the reference held by the binder; the null checks that
            // follow cover a reference that yields no service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            audioServiceBound = true;

            // Fills title, time and buttons at once instead of waiting for the next state
            // broadcast.
            updateNowPlaying();

            // Blink the time display while paused

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Sync our playlist with the one working in the music service

            if (playlist != null && audioService != null)
            {
                // Three cases: a non-empty service list equal to ours is adopted so both sides
                // share one object; an empty or missing service list is replaced by ours; a
                // non-empty, different service list, such as another screen's, is left playing
                // untouched.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.getCount() != 0)
                {
                    if (playlist.isEqual(audioServicePlaylist))
                    {
                        // Adopting the service's instance means index and state changes the
                        // service makes show up in this activity and its adapter without any
                        // copying.
                        playlist = audioServicePlaylist;

                        audioService.playerType = 3;

                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    audioService.setStopAfterCurrent(false);
                }

                // Auto-play only when the service is stopped, or paused on a different playlist.
                // Example: paused on this same list gives isStopped false and a false second test,
                // so nothing restarts; paused on another list makes the test true and this list
                // starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist()));

                // A launch-specified track wins over auto-play-on-load. Both flags are cleared
                // even when canAutoPlay was false, so a later reconnect does not try again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    autoPlayOnLoad = false;

                    return;
                }

                if (autoPlayOnLoad)
                {
                    if (canAutoPlay)
                        playTrack(0);

                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag drops here; playTrack checks it and binds again on its next
			// call.
			audioServiceBound = false;
		}
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheServiceBound = true;

            // The cache service is first told which data file to work with and then asked to load
            // the list kept for this screen, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestLoad("Radio113620_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;

            // The load state is dropped along with the connection.
            playlistLoadState = null;
        }
    };

    // Toggles the time display on and off while playback is paused
    BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // blinkVisible is the state to apply now; flipping it afterwards makes successive
                // ticks alternate between shown and hidden.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and time once and re-posts itself one second later only while the service
     * reports playing, so the loop ends by itself on pause or stop. updateNowPlaying removes
     * queued copies before posting, so a resumed track does not run two loops at once.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the time then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        Radio113620.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        Radio113620.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                // Without a seek bar only the time text changes, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();

                if (position != -1)
                    Radio113620.this.setTimeText(TimeFormatter.format(position));
                else
                    Radio113620.this.setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Composes the share text for an item. With a title, whichever of album, artist and year are
     * present follow in parentheses, comma-separated in that order; streams then get their data
     * source appended after a space. Example: title Song, no album, artist A, year 1999 gives Song
     * (A, 1999). Without a title the data source alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis is opened only when at least one of the three parts exists, so a
                // bare title gets no empty brackets.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                text = title;

                if (item.isStream())
                {
                    String spaceChar = "";

                    if (text.length() > 0)
                        spaceChar = " ";

                    text += (spaceChar + item.dataSource);
                }
            }
            else
            {
                // No stream suffix is added in this branch, since the data source already is the
                // whole text.
                String dataSource = item.dataSource;

                if (dataSource != null && dataSource.length() > 0)
                {
                    text = item.dataSource;
                }
            }
        }

        // Whatever was assembled, even an empty string, is formatted into the listening_to
        // resource.
        text = getString(R.string.listening_to, text);

        return text;
    }

	/**
	 * Starts the storage-permission step for setting a track as ringtone, notification or alarm.
	 * Request and track are stored first because the answer arrives later in
	 * onRequestPermissionsResult, keyed by requestCode. Three outcomes: permission held, act at
	 * once; rationale wanted, explain in a dialog whose OK asks the system; otherwise ask the
	 * system directly.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The listener runs later, so it reads the stored request code
                                // rather than the parameter; both hold the same value unless
                                // another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio113620.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining or dismissing clears the pending pair so no later
                                // result acts on this track.
                                pendingRequestCode = -1;

                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;

                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

                return;
            }

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			return;
		}

		// Permission already granted: the request code maps to its RingtoneManager type, and any
		// other code does nothing before the pending pair is cleared.
		switch (requestCode)
		{
			case RINGTONE:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

        pendingRequestCode = -1;

        pendingTrackIndex = -1;
	}

    /**
     * Asks the playlist manager service to read the saved playlist file, with a max age in
     * milliseconds; onCreate passes 24*60*60*1000 = 86,400,000, one day, or 0. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
                "com.GarvaZa.Radio113620.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113620_PlaylistManager.class);

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A newly shown track info starts at its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing. */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called from the lookup callbacks and the asset error path. The task fields are cleared at
     * once, and the dialog switch is posted to the handler, created with this activity on the main
     * thread, so it runs there after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // No matter what, we'll be done with the task
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes first, then the fields
                    // onPrepareDialog reads (text rows, scroll 0, showingTrackInfo) are set before
                    // showDialog triggers it.
                    Radio113620.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    Radio113620.this.isNewLastBad(item.dataSource);
                }
            });
        }
    }

	/**
	 * Applies the mode to this activity's playlist and to the service's, which can be a different
	 * object, then stores its name under PLAYLIST_MODE, the value getPlaybackMode reads first;
	 * commit writes synchronously. A null or empty toast text, as the options menu passes, shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString)
	{
        if (playlist != null)
            playlist.shuffleMode = mode;

        // If already playing, update the service playlist's shuffle mode

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // Save the preference

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * Same pattern as setShuffleMode, except the service takes the mode through its own setter and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		if (audioService != null)
		    audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

        // Save the preference

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

    /**
     * Fills the dialog fields. Artist, album and year are always emptied, so onPrepareDialog hides
     * those rows, and the description comes from the item. Info that is null or the
     * TrackInfo2.empty() object, which the error paths pass, leaves just the item title and no
     * status text.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;

        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            String separator = System.getProperty("line.separator");

            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song, because two separators follow the item title.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any nonzero stream status counts as online. The status text then has five lines:
            // online or offline, current and unique listeners, peak, maximum and bitrate.
            int stringIndex = (trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcast = getString(stringIndex) + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener that switches on the button pressed; back or touching
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows pause only when the service is playing and holds this playlist, play otherwise, so
     * when both buttons exist exactly one is visible. Each button is looked up on first use if
     * onCreate did not find it.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

	    if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cached file for the given name exists on storage
    private boolean isCacheFileAvailable(String fileName)
    {
        // False whenever no cache service is bound, so callers then treat the file as missing.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null source other than the last failed one. Example: after a failure on
     * source S, lastBad7Html is S, so S gives false and its lookup is skipped; a null source also
     * gives false.
     */
    private boolean isNewLastBad(String html)
    {
        return ((html != null) && !html.equals(lastBad7Html));
    }

    /**
     * Used when canWriteSettings is false. The dialog's OK opens the system screen for this app's
     * write-settings access with request code 50, and onActivityResult continues to
     * requestRingtonePermission with the stored pair if access was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        Radio113620.this.startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                    {
                        pendingRequestCode = -1;

                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;

                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Brings the given playlist in line with the one held by the audio service
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Needs both the service and a list; the service then ends up holding newPlaylist in every
        // case except the early return described below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.getDefaultShuffleMode();

                // The service's list is brought over only when it is not the current field
                // itself. If it is also not equal to newPlaylist, the method returns without
                // handing anything to the service.
                if (audioServicePlaylist != playlist)
                {
                    if (!audioServicePlaylist.isEqual(newPlaylist))
                        return;

                    // The service's current index is trusted only when its item is the one the
                    // player holds; otherwise the player's item is looked up in newPlaylist, first
                    // as an item, then by data source. Example: if indexOf misses but the player's
                    // data source sits at index 4, the fallback finds 4.
                    int currentTrackIndex = audioServicePlaylist.getCurrentTrackIndex();

                    // If the audio service has a current track index, check if it is for the same item

                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentMedia()))
                    {
                        // Nope, find the index of the current player's item

                        AudioItem currentPlayerTrack = audioService.getCurrentMedia();

                        if (currentPlayerTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentPlayerTrack);

                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfDataSource(currentPlayerTrack.dataSource);
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, when nothing matched, leaves newPlaylist's current track as
                    // it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentTrackIndex(currentTrackIndex);
                }

                // Copying the player state lets newPlaylist's rows draw the service's playing or
                // paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    /**
     * One toast is reused, so each new message replaces its text instead of stacking toasts; null
     * or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the content color is then taken from the toolbar theme,
     * and if no theme is found contentColor keeps its last value. The accent color comes from the
     * same theme with the content color as fallback. Play, pause and stop icons are tinted and
     * title and time text recolored.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarThemeId));

                contentColor = primaryColor;
		    }
        }
        else
        {
            contentColor = primaryColor;
        }

        accentColor = contentColor;

        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarThemeId), contentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);

        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(contentColor);

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(contentColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * Checks in order, each failure showing a long toast and stopping: storage mounted, playlist
	 * present, valid index with an item, not a stream, and telephony when the type is ringtone.
	 * The write itself is left to SetRingtoneService, which receives the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneOrSound(int itemIndex, int type)
	{
	    if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.trackType.isStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // A device without a phone cannot take a ringtone, but notification and alarm
                    // sounds still go through.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Sets the index on this activity's list, then needs both an adapter item at that index and a
     * connected service; without them only the index changes. The service receives this playlist
     * and a play intent carrying the track index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentTrackIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setStopAfterCurrent(false);

		    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
		    startService(intent);

            // updateNowPlaying writes the title only while this view is null, so clearing it makes
            // the new track's text appear.
            trackTitleView = null;

            // Not bound yet: bind with the same play intent, and onServiceConnected refreshes the
            // display once the service arrives.
            if (!audioServiceBound)
		    {
		    	audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

				return;
		    }

            updateNowPlaying();
        }
    }

	private void setTrackTitle(String title)
	{
		// statusText keeps the shown text for onSaveInstanceState and for the Stopped check in
		// AudioServiceReceiver.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    private String getRingtoneTypeName(int type)
    {
        int id;

        // Every caller here passes one of the three RingtoneManager types; any other value throws.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(id);
    }

    private static String getAnalyticsEventName()
    {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. Before it starts,
     * the manager's last playlist is set to a template with folder, automatic type, shuffle from
     * getPlaybackMode, repeat off and this class name as id. SAVE_AFTER_EXPANDING asks it to write
     * the file too. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.GarvaZa.Radio113620.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio113620_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113620/radio_playlist_19";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio113620_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113620_track_files);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113620_track_titles);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113620_track_descriptions);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113620_track_types);

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then scrolls to
     * the saved row. With a playlist and a connected service it also runs pending auto-play under
     * the same rule as onServiceConnected; without a service the flags stay for the connection to
     * use.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
	    {
    		this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio113620));
	    }
    	else
    	{
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
    	}

    	restoreListIndex();

        if (this.playlist != null && audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean audioServicePlaying = playlist.isEqual(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaying))
                {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                // No pending track and no auto-play: nothing more to do.
                if (!this.autoPlayOnLoad)
                    return;

                boolean audioServicePlaying = playlist.isEqual(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaying))
                {
                    // Always start at the beginning of the list
                    playTrack(0);
                }
            }

            // Auto-play is consumed here whether or not playback started.
            this.autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A preference file shared by name, separate from the activity-only file used for the list
        // index; it holds the shuffle and repeat mode names.
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources in order: stored preference, this playlist, the service, then SEQUENTIAL. valueOf
     * throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode playbackMode = null;

        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null)
            playbackMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (playbackMode == null)
        {
            if (playlist != null)
                playbackMode = playlist.shuffleMode;
            else if (audioService != null)
                playbackMode = audioService.getPlaybackMode();
            else
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    private void restoreListIndex()
    {
        // Restore playlist position index

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Row 0 when nothing was saved.
            int index = preferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // First row fully on screen; NO_POSITION, as for an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt(LIST_INDEX, index);

                    // With a playlist, its player state name and current index are stored next to
                    // the row.
                    if (playlist != null)
                    {
                        preferencesEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        preferencesEditor.putInt(CURRENT_TRACK, playlist.getCurrentTrackIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();

            // Forces the time visible, so stopping during a hidden phase does not leave it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares lists with isEqual, not identity, and says nothing about whether anything is
        // playing.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isEqual(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions are taken as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the options menu
     * exists the item is null, so the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        // Clears the kept request too, so a later menu build does not start the spinner.
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing unless the service holds this playlist. While media is loaded it writes the
     * time and restarts the one-second progress loop after removing queued runs; it always syncs
     * the play/pause buttons.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.isPlayingMedia())
            {
                // The title is written only when the view has not been looked up, which playTrack
                // and onStop force by clearing it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static last-playlist slot before the SAVE intent starts
     * the service; a PLAYLIST_SAVED broadcast may follow.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.GarvaZa.Radio113620.PlaylistManager.action.SAVE",
                null,
                this,
                Radio113620_PlaylistManager.class);

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Radio113620_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

	//
	// ItemClickListener callback
	//

    @Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	//
	// ContextMenuListener callback
	//

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id is the list position so onContextItemSelected can read it back. Only valid
        // positions get entries; a null item still gets a header but no info entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the check in setRingtoneOrSound.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113620_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker.
        boolean isReachable = sMenuHelper.isReachable(this, "material");

        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With access now given and a request pending, the storage-permission step runs for the
        // stored pair; without access the pair is cleared. Every result also goes to super.
        switch (requestCode)
        {
            case 50 :
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;

                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	//
	// OnClickListener callback
	//

    @Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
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
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
	    }
		else if (id == R.id.next)
	    {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
	    }
	    else if (id == R.id.indicator_shuffle)
	    {
	    	if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
	    	{
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    	}
	    	else
	    	{
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    }
	    else if (id == R.id.indicator_repeat)
	    {
	    	// A missing playlist or mode counts as OFF, so the first press selects ONE_TRACK.
	    	Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	    	switch (repeatMode)
	    	{
	    		case ALL_TRACKS:
	    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case OFF:
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		default:
	    			break;
	    	}
	    }
	}

    /**
     * The item id carries the list position, -1 meaning none; the group id picks the action.
     * Handled groups return true, unknown ones go to super.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
            return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Info only records the item and shows the progress dialog; onPrepareDialog starts the
		// lookup for it.
		if (groupId == CONTEXT_MENU_GROUP_INFO)
		{
        	if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
                    pendingTrackInfoItem = audioItem;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
            case CONTEXT_MENU_GROUP_RINGTONE:
			{
				// Each sound type first needs write-settings access and then storage permission;
				// both steps store the request code and position.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(RINGTONE, position);
					else
						requestWriteSettingsPermission(RINGTONE, position);
				}

				break;
			}

			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(NOTIFICATION, position);
					else
						requestWriteSettingsPermission(NOTIFICATION, position);
				}

				break;
			}

			case CONTEXT_MENU_GROUP_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(ALARM, position);
					else
						requestWriteSettingsPermission(ALARM, position);
				}

				break;
			}

			case CONTEXT_MENU_GROUP_SHARE:
			{
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String sharedText = buildNowPlayingText(audioItem);

							if (sharedText.length() == 0)
							{
								String appName = AppUtils.getAppName(this, appColor);

								sharedText = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
						startActivity(intent);
				}

				break;
			}

			case CONTEXT_MENU_GROUP_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Only non-stream file items are downloaded. A play intent with track index,
					// player type, playlist id, the manager's action prefix, title and a pending
					// load intent is wrapped in a PendingIntent that travels with the download
					// request.
					if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream())
					{
						// Separate request codes keep each PendingIntent from matching an existing
						// one with an equal intent, which with flags 0 would be returned with its
						// old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Intent that starts playback once the download has finished
						Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113620_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.GarvaZa.extra.TITLE", title);

						Intent loadIntent = Radio113620_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null)
						{
							// With the cache service bound the download is asked for directly;
							// otherwise it is started by intent with the same source and auto-play
							// extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.dataSource, false, true, autoPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
								intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
								intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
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
			}

	        case CONTEXT_MENU_GROUP_DOWNLOAD:
	        {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream())
					{
						// Download without auto-play: by intent when no cache service is bound,
						// otherwise through preload.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
							intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.preload(audioItem.dataSource);
						}
					}
				}

				break;
	        }

	        case CONTEXT_MENU_GROUP_CANCEL:
	        {
	            // Cancelling needs a bound cache service; without one the pick does nothing.
	            if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.dataSource);
                }

	            break;
	        }

			case CONTEXT_MENU_GROUP_STREAM:
			case CONTEXT_MENU_GROUP_CACHE:
			{
                playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case CONTEXT_MENU_GROUP_PAUSE:
			{
				// Pause and stop act only when the service holds this playlist and the picked row
				// is its current track.
				if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
				{
					audioService.playerType = 3;

					audioService.setStopAfterCurrent(false);

					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}

				break;
			}

			case CONTEXT_MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
				{
					audioService.playerType = 3;

					audioService.setStopAfterCurrent(false);

					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}

				break;
			}

            case CONTEXT_MENU_GROUP_FREE_UP_SPACE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean update = false;

                    // The current track of the playing list first has its player reset, then its
                    // cached size zeroed if a cache service is bound; other rows only get the size
                    // zeroed, and only with a bound cache service. The list is redrawn when
                    // anything changed.
                    if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.playerType = 3;

                        audioService.setStopAfterCurrent(false);

                        audioService.resetPlayer();

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getDataSource(position), 0);

                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getDataSource(position), 0);

                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();

                        if (rva != null)
                            rva.notifyDataSetChanged();
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletion goes by intent when no cache service is bound, otherwise
                        // straight to it.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }
                }

                break;
            }

			default:
			{
	            return super.onContextItemSelected(item);
			}
		}

		return true;
	}

    /**
     * Sets up controls and list, restores saved state, decides auto-play and picks the playlist
     * source; an expandable playlist arrives later through PlaylistManagerReceiver, while a static
     * one is built and shown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113620_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);

            // NO_ID keeps the id the inflated layout declares instead of replacing it.
            controls.setInflatedId(View.NO_ID);

            View controlsView = controls.inflate();

            if (controlsView == null)
            {
                // Hides the stub when inflation yields no view.
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

    	this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

    	// Row changes do not alter the list's own size, so RecyclerView can skip measuring itself
    	// again.
    	this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

	    if (this.appColor == -1)
	        this.appColor = AppUtils.getAppColor(this);

        boolean showingOrGettingTrackInfo;

	    if (savedInstanceState != null)
        {
            // A lookup pending at save time also counts, so the playlist load below then uses a
            // max age of 0.
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                showingOrGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingOrGettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

		if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
            // restart a track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
		else
		{
			fromNotification = false;
		}

        // Auto-play on load only on a fresh launch that did not come from the notification.
        this.autoPlayOnLoad = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent here. A fresh
        // launch recomputes the expandable flag, and the spinner shows while expanding.
        if (!Radio113620_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If the playlist is expandable, load the file - otherwise, use the resource arrays

            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio113620_track_types,
                    R.array.Radio113620_track_files);

            if (this.playlistIsExpandable)
            {
                // Load from disk (it will be expanded later if there is no file, or it is too old)

                this.needRefreshAction = true;

                // One day, 86,400,000 ms, normally; 0 while the track info was showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? (24 * 60 * 60 * 1000) : 0);
            }
            else
            {
                // Static playlist from the resource arrays, display it now

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113620/radio_playlist_19";

                // Static playlist from four parallel resource arrays of files, titles,
                // descriptions and track types.
                Playlist.PlaylistBuilder tracksBuilder = builder.setTracksFromArray(this,
                        R.array.Radio113620_track_files,
                        R.array.Radio113620_track_titles,
                        R.array.Radio113620_track_descriptions,
                        R.array.Radio113620_track_types);

                tracksBuilder.type = Playlist.Type.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();

                this.playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio113620_track_types,
                        R.array.Radio113620_track_files);
            }

            if (Radio113620_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			this.displayRotation = display.getRotation();

        // Theme colors apply now; onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;

    	switch (id)
    	{
            case DIALOG_TRACK_INFO:
            {
                // Kept in purchaseView because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                purchaseView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(purchaseView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so a recreated activity does not
                            // treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));

                pd.setIndeterminate(true);

                // Cancelling while a lookup runs stops it, clears the pending item and removes the
                // dialog, so the next showing builds a new one and starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // If the loader task is running, cancel it and dismiss the dialog

                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            Radio113620.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
    	}

    	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareAction)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);

	        if (shareItem != null)
	        {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
	        }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner request made earlier is carried out
        // now that the item exists.
        if (this.needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                showRefreshAction();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops the lookup and drops the service reference before the base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}

            case R.id.refresh:
			{
				// Saving the scroll row first lets the rebuilt list return to it through
				// refreshList.
				saveListIndex();

                expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";

                // Share text: while media is loaded, the service's now-playing text unless it
                // equals no_track, plus the data source for a stream; otherwise the current item's
                // text from buildNowPlayingText; the app name when both give nothing.
                if (audioService != null && audioService.isPlayingMedia())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentMedia();

                    if (currentItem != null && currentItem.isStream())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.dataSource;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrackIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    String appName = AppUtils.getAppName(this, appColor);

                    shareText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;

                break;
            }

            // Shuffle items leave handled false, so they also reach super.
            case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

			case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));

				handled = true;

                break;
            }

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position and player state are stored each time the screen pauses.
        saveListIndex();

        this.retainingInstance = false;
    }

    /**
     * Runs before every showing. For the info dialog it fills rows from the stored fields; for the
     * progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && (purchaseView != null))
            {
                final TextView titleTextView = (TextView)purchaseView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    String hasTitle;

                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        hasTitle = trackInfoTitle;
                    else
                        hasTitle = getString(R.string.track_has_no_title);

                    titleTextView.setText(hasTitle);
                }

                View artistHeading = purchaseView.findViewById(R.id.artist_heading);
                View artistLine = purchaseView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)purchaseView.findViewById(R.id.artist_text);

                // Each row shows heading, divider and text only for non-empty text and hides all
                // three otherwise; album, year, status and description follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = purchaseView.findViewById(R.id.album_heading);
                View albumLine = purchaseView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)purchaseView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = purchaseView.findViewById(R.id.year_heading);
                View yearLine = purchaseView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)purchaseView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = purchaseView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = purchaseView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)purchaseView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = purchaseView.findViewById(R.id.description_heading);
                View descriptionLine = purchaseView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)purchaseView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the text is laid out, and only when
                        // the description row is shown.
                        final ScrollView sv = (ScrollView)purchaseView.findViewById(R.id.scrollview);

                        if (sv != null)
                        {
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // Streams use StreamInfoTask2 unless this source failed last time, in which case
                // empty info is shown without a request.
                if (item.trackType.isStream())
                {
                    if (isNewLastBad(item.dataSource))
                    {
                        pendingTrackInfoItem = item;

                        StreamInfoTask2.Action action = new StreamInfoTask2.Action()
                        {
                            @Override
                            public void onSuccess(TrackInfo2 trackInfo)
                            {
                                Radio113620.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError()
                            {
                                // Only this stream path records a failure; later tries for the
                                // same source skip the request.
                                lastBad7Html = item.dataSource;

                                Radio113620.this.showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(action);

                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[] { item.dataSource });

                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());

                    return;
                }

                // Non-stream items: assets go to AssetInfoTask with a descriptor opened from the
                // app's assets, others to StreamInfoTask with the data source.
                pendingTrackInfoItem = item;

                StreamInfoTask.Action action = new StreamInfoTask.Action()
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

                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(action);

                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String fileName = item.dataSource;
                        String folder = (playlist != null) ? playlist.folder : "Radio113620/radio_playlist_19";
                        // The asset path is folder/file: with folder Radio113620/radio_playlist_19
                        // and file a.mp3 it becomes Radio113620/radio_playlist_19/a.mp3; a null or
                        // empty folder leaves just the file name.
                        String path = (folder != null && !("".equals(folder))) ? folder + "/" + fileName : fileName;

                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });

                        return;
                    }
                    catch (IOException e)
                    {
                        // Opening the asset failed: clear the task and post empty info, so the
                        // progress dialog still gives way to the info dialog.
                        e.printStackTrace();

                        trackInfoTask = null;

                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                StreamInfoTask streamInfoTask = new StreamInfoTask(action);

                trackInfoTask = streamInfoTask;

                streamInfoTask.execute(new String[] { item.dataSource });

                return;
            }

            // No item to look up: the progress dialog is removed on the handler's next pass.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Radio113620.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
            {
                // Granted: act on the stored track with the matching type; a denial does nothing.
                // The pending pair is cleared after every code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;

        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day max age, and other statuses do nothing.
        if (this.playlistIsExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio113620_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when retaining across a configuration change, cleared again in onPause.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Parcelled only when set; onCreate treats its presence as a lookup in progress.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog while it shows; otherwise no offset is
        // saved and onCreate reads 0.
        if (showingTrackInfo && (this.purchaseView != null))
        {
            View contentView = this.purchaseView.findViewById(R.id.scrollview);

            if (contentView != null)
            {
                this.trackInfoScrollY = contentView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type comes from the stored preference on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

	    // Skipped when already bound or a bind is in flight.
	    if (!audioServiceBound && !audioServiceBinding)
	    {
	    	audioServiceBinding = true;

	    	Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Receivers are registered only when null, and onStop unregisters and nulls them, so each
	    // start registers each receiver once.
	    if (audioServiceReceiver == null)
	    {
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

	    if (this.setRingtoneReceiver == null)
	    {
	        IntentFilter intentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        this.setRingtoneReceiver = new SetRingtoneReceiver();

	        if (this.setRingtoneReceiver != null)
	        	localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
	    }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GarvaZa.Radio113620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

	    // Refreshes from the service if it is already connected; otherwise onServiceConnected does
	    // it.
	    updateNowPlaying();
	}

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Radio113620_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.playlistCacheSyncTask != null)
        {
            this.playlistCacheSyncTask.cancel(true);

            this.playlistCacheSyncTask = null;
        }

        // Unbinds only when bound; both flags clear so onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null)
	    {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);

	        audioServiceReceiver = null;
	    }

	    if (this.setRingtoneReceiver != null)
	    {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

	        setRingtoneReceiver = null;
	    }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            // Stops the progress loop queued on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Force these views to be looked up again
	    this.trackTitleView = null;
	    this.seekBar = null;

        // The spinner hides; the next expand shows it again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
    {
        // -1 means no swatch: the controls keep their background, but colors are still applied,
        // and -1 there makes applyToolbarColors use the theme.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;

            LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (buttonLinearLayout != null)
                buttonLinearLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
	{
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's done and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, because it compares the service's list
                // with the old one; a service without a list also qualifies.
                boolean updateAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isEqual(playlist)));

                // A loaded list starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio113620_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    // A loaded list is written back at once.
                    savePlaylist();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Blink the time display while paused

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded: build the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isEqual(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio113620_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // The expanded list is not saved here; the expand intent already asked the
                    // manager to save after expanding.
                    refreshList();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.GarvaZa.Radio113620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.GarvaZa.Radio113620.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change this one.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.GarvaZa.extra.STATE");

                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        // Preparing counts as playing for the buttons: pause shows, blinking stops
                        // and progress restarts at 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Radio113620.this.setTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    case Playing:
                    {
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }

                    case Paused:
                    {
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                    rva.notifyDataSetChanged();
            }
            else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    Radio113620.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);

                    Radio113620.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text is blanked when the
                // service is already stopped, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Clear the text once the service has stopped
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                Radio113620.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.GarvaZa.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");

                // The error message replaces the title.
                if (errorText != null)
                    Radio113620.this.setTrackTitle(errorText);
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files on disk and the player
    final class PlaylistCacheSyncTask
        extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Owning activity; it must be set before execute, since doInBackground reads its playlist
         * and both services.
         */
        Radio113620 _radio113620;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = _radio113620.playlist;

            boolean anyUpdates = false;

            if (playlist != null && _radio113620.audioCacheService != null)
            {
                // Connectivity and the download setting are read once per run.
                boolean isConnected = NetworkUtils.isNetworkAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadEnabled();

                if (_radio113620.audioService != null)
                {
                    // Whether the player is on this list decides which item counts as current;
                    // when it is not, items are compared against AudioItem.empty(), and the status
                    // branches below also require playingPlaylist.
                    boolean playingPlaylist = _radio113620.playlist.isEqual(_radio113620.audioService.getPlaylist());

                    AudioItem audioServiceItem = (playingPlaylist ? _radio113620.audioService.getCurrentMedia() : AudioItem.empty());

                    int count = _radio113620.playlist.getCount();

                    // The loop stops early on cancel, returning what it found so far;
                    // onPostExecute then ignores it.
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = _radio113620.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemDataSource = item.dataSource;

                            boolean isAudioServiceItem = item.isSameItem(audioServiceItem);

                            if (_radio113620.audioCacheService.hasItem(itemDataSource))
                            {
                                CacheItem cacheItem = _radio113620.audioCacheService.getItem(itemDataSource);

                                if (cacheItem.cached)
                                {
                                    // A cached item loses the flag unless online with its file
                                    // present. Example: offline with the file on disk, isConnected
                                    // is false, so cached becomes false.
                                    if (!(isConnected && _radio113620.isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        _radio113620.audioCacheService.setItemCached(itemDataSource, false);

                                        anyUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but uncached item becomes cached when online
                                    // with its file present, otherwise falls back to NONE;
                                    // anyUpdates is set either way.
                                    if (isConnected && _radio113620.isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        _radio113620.audioCacheService.setItemCached(itemDataSource, true);
                                    }
                                    else
                                    {
                                        _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdates = true;
                                }

                                // Uses the state read before the updates above. Queued file items
                                // preload only with downloads enabled; rows marked playing or
                                // streaming that are not the player's current item go back to
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isFile() && !item.trackType.isStream())
                                    {
                                        _radio113620.audioCacheService.preload(item.dataSource);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isAudioServiceItem))
                                {
                                    _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.STOPPED);

                                    anyUpdates = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; other states leave it as it is.
                            if (playingPlaylist && isAudioServiceItem)
                            {
                                if (_radio113620.audioService.isPlaying())
                                {
                                    if (_radio113620.audioService.isStreaming())
                                    {
                                        _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.PLAYING);
                                    }

                                    anyUpdates = true;
                                }
                                else if (_radio113620.audioService.isPaused())
                                {
                                    _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.PAUSED);

                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cache-flag checks run.
                    int count = _radio113620.playlist.getCount();

                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = _radio113620.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemDataSource = item.dataSource;

                            if (_radio113620.audioCacheService.hasItem(itemDataSource))
                            {
                                CacheItem cacheItem = _radio113620.audioCacheService.getItem(itemDataSource);

                                if (cacheItem.cached)
                                {
                                    if (!(isConnected && _radio113620.isCacheFileAvailable(cacheItem.fileName)))
                                    {
                                        _radio113620.audioCacheService.setItemCached(itemDataSource, false);

                                        anyUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isConnected && _radio113620.isCacheFileAvailable(cacheItem.fileName))
                                    {
                                        _radio113620.audioCacheService.setItemCached(itemDataSource, true);
                                    }
                                    else
                                    {
                                        _radio113620.audioCacheService.setItemStatus(itemDataSource, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (_radio113620.playlist != null)
            {
                AudioCacheService service = _radio113620.audioCacheService;
            }

            return anyUpdates;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean anyUpdates)
        {
            // Redraws only when the run was not cancelled, changed something and the list still
            // exists.
            if (!isCancelled() && anyUpdates && _radio113620.recyclerView != null)
            {
                RecyclerView.Adapter rva = _radio113620.recyclerView.getAdapter();

                if (rva != null)
                    rva.notifyDataSetChanged();
            }
        }
    }
}
