/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback by binding to
 * AudioService and sending it action intents. Radio113635_PlaylistManager loads, expands and saves
 * the playlist when it receives start intents, and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Playback state comes back through AudioServiceReceiver and a
 * one-second progress runnable. The playlist field and the service's own playlist are kept in step
 * with isEqual checks, and most controls act on the service only when the two match. Context menu
 * entries start a track info lookup, shown through dialogs 3 and 2, or a permission chain that
 * ends in SetRingtoneService.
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
 * The activity is its own click, list-item and item-context-menu listener, so refreshAdapter
 * passes this instance to the adapter three times.
 */
public class Radio113635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * These values fill the track info dialog (id 2). The lookup callbacks and showTrackInfo set
     * them, onPrepareDialog reads them, and they are saved in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running. It is set when the user picks track info from the
     * context menu and cleared when a result arrives. It is saved as a parcelable, so a recreated
     * activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task is kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the data source whose stream info lookup last failed, so isNewHtml skips a new fetch
     * for that source. It is volatile so that a write made in a lookup callback is visible to
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays allow the manager to expand the playlist. It decides whether
     * onStop saves the list and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh create that was not opened from a notification. It is cleared after the
     * first autoplay attempt made once both the playlist and the service exist.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu created
     * refreshMenuItem, so onCreateOptionsMenu can start it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, and it is saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHelper pendingCacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means the app color has not been looked up yet; onCreate fills it from AppUtils.
     */
    int colorIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;


    private View trackInfoView;
    /**
     * The scroll offset of the track info description. It is saved while the dialog shows and
     * reapplied after layout; each new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Request code for the system write-settings screen; onActivityResult handles the return.
     */
    private static final int ACTIVITY_REQUEST_CODE_SHOW_SETTINGS = 50;
    /**
     * Runtime permission request codes, one per sound type. setSoundWithPermission and
     * onRequestPermissionsResult map each one to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * The request code and track index of a sound-setting flow in progress. They are kept across
     * the settings screen and the permission dialogs; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the playback buttons and texts, used until applyToolbarTheme takes a color from the
     * theme or the swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding stays true from bindService
     * until onStop, so onStart does not bind again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean timeVisible = false;

    /**
     * Built on the thread that creates the activity, so runnables posted to it run there. The
     * lookup results use it to work with dialogs.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is -1 when there is none or
     * after it has been tried once.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so all instances share it; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Gets the AudioService instance through ServiceBinder and reconciles the two playlists when
     * the connection is made.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            // The service is read through get(), and the steps below check audioService for null
            // before using it.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, so the title, time and buttons show the service's state
            // before any autoplay changes it.
            updatePlaybackUi();

            // If the service is paused on this list, the elapsed time blinks, the same as for a
            // Paused broadcast.
            if (audioService != null && isPlaylistActive() &&
                    (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty list is given this activity's list. Otherwise
                // the service's list is adopted only when isEqual says it matches, so the adapter
                // and the service share one instance.
                if ((serviceList == null) || (serviceList.getCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }
                else {
                    if (playlist.isEqual(serviceList)) {
                        // Using the service's object means index and state changes made by the
                        // service are seen here as well.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on a different list. For example, a service paused on this
                // same list gives false, so a paused track is not replaced by a restart.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist());
                // A track named in the intent takes precedence over plain autoplay of track 0.
                // Both flags are cleared whether or not playback started, so autoplay is tried at
                // most once per connection.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio113635_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    /**
     * The progress view needs the refresh menu item. If the menu does not exist yet, the request
     * is recorded so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the action view and any deferred request, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the share text as 'title (artist, album, year)' using only the non-empty parts, and
     * adds the data source for streams. With no title the data source stands alone. For example,
     * title Song, artist A, no album and year 1999 give 'Song (A, 1999)'. The result is passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasTitle;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String s;

        s = "";

        if (item != null) {
            s = item.title;
            hasTitle = ((s != null) && (s.length() > 0));

            String artist;
            String album;
            String year;
            String url;

            if (hasTitle) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // The parentheses appear only when at least one of artist, album and year is
                // present. Commas join whichever parts are present, in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // A stream adds its data source after a space, so the shared text includes the
                // source.
                if (item.isStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.dataSource;
                }
            }
            else {
                // Without a title, the data source is used alone, or nothing when it is null or
                // empty.
                s = "";
                url = item.dataSource;

                if ((url != null) && (url.length() > 0)) {
                    s = item.dataSource;
                }
            }
        }

        // A null item leaves s empty, so the format string is filled with an empty value.
        return getString(R.string.listening_to, s);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE, asks for it when missing, and otherwise sets the sound at
     * once. The codes are stored first because the answer arrives later, in
     * onRequestPermissionsResult or a dialog callback, not here.
     */
    private void setSoundWithPermission(int permissionRequest, int baseRequest) {
        String rationale;

        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = baseRequest;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, the request waits for the user
            // to press OK in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed; the positive button asks for it again.
                rationale = getString(R.string.file_save_permission_request);

                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code, which onRequestPermissionsResult
                                    // switches on to choose the sound type.
                                    ActivityCompat.requestPermissions(Radio113635.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, abandons the flow and clears
                                    // the pending pair.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else {

            // The permission is already held, so the request code is mapped to its RingtoneManager
            // type. The pending pair is cleared here because no callback will follow.
            switch (permissionRequest) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                setSoundFromTrack(baseRequest, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setSoundFromTrack(baseRequest, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                setSoundFromTrack(baseRequest, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * For each known code, the sound is set for the stored track index only when the first result
     * is granted; an empty result array does nothing. The pending pair is cleared in every case,
     * including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE_SET_RINGTONE:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            // Unknown codes are passed to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis for
     * it to judge the saved copy. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.GarvaZa.Radio113635.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113635_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113635_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use and replacing
     * its playlist afterwards. It then applies any pending autoplay, once the service is
     * connected.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;
        boolean isCurrent;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio113635);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, whether the adapter is new or reused.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // Uses the same stopped-or-paused-elsewhere rule as onServiceConnected. The track
            // index from the intent is cleared after one attempt.
            if (autoPlayTrack >= 0) {
                isCurrent = playlist.isEqual(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                isCurrent = playlist.isEqual(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }

            // shouldAutoPlay is cleared only inside this branch, so it stays set until both the
            // playlist and the service exist.
            shouldAutoPlay = false;
        }
    }

    /**
     * The shuffle mode comes from the activity's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The private preferences file where setPlayMode and setRepeatMode save PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.GarvaZa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Finds the time view once and caches it; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
         if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in the bundle and
     * the receivers compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Writes the first fully visible row to this activity's preferences, or 0 when no row is fully
     * visible. When a playlist exists, it also writes the player state and the current track.
     */
    private void saveListPosition() {
        int pos;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the saved row, defaulting to 0, and does nothing until the layout manager exists.
     */
    private void restoreScrollPosition() {
        int pos;
        SharedPreferences prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Selects the track, then asks the service to play it: the service is given this playlist, and
     * a start intent with the service's play action and the index is sent. Nothing plays when the
     * service is not connected or the adapter has no item at index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(index);
        }

        // recyclerView must already be set here; onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(index) :
                    null;

        if (audioService != null) {
            if (item != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setStopAfterCurrent(false);

                // The action name comes from the service object, and the intent targets the
                // service's runtime class.
                Intent startIntent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());

                startIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX",
                        index);
                startService(startIntent);

                // Clearing the cached title view makes updatePlaybackUi fetch and show the new
                // now-playing text, because it sets the title only while trackTitleView is null.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist matches this one by isEqual. The
     * receivers, and the next and prev buttons, act on the service only in that case.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) &&
                 playlist != null) &&
                playlist.isEqual(audioService.getPlaylist());
    }

    /**
     * The pause button is shown and play hidden only when state is true and this playlist is
     * active; otherwise it is the reverse. Passing false always shows play.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean isCurrent = false;

        if (state) {
            isCurrent = isPlaylistActive();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only for the active
     * playlist. While playing, it queues one progressUpdater run a second later, first removing
     * any pending run so repeated calls keep a single update chain.
     */
    private void updatePlaybackUi() {
        int pos;

        if (audioService == null) {
            return;
        }

        if (isPlaylistActive()) {
            if (audioService.isPlayingMedia()) {
                // The title is set only when no view is cached; playTrack and onStop arrange this
                // by clearing trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                pos = audioService.getPosition();

                // A position of -1 shows 0:00.
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Points the service at newPlaylist while keeping what is playing. When the service holds a
     * different object that isEqual to newPlaylist, the playing item's index is found in
     * newPlaylist and selected. The service's player state is then copied across, and the service
     * adopts newPlaylist.
     */
    private void moveToPlaylist(Playlist newPlaylist) {
        Playlist current;
        int currentTrack;
        AudioItem item;

        if ((audioService != null) && (newPlaylist != null)) {
            current = audioService.getPlaylist();
            if (current != null) {
                Playlist.getDefaultShuffleMode();

                // Callers set the playlist field to newPlaylist before calling. This test
                // therefore asks whether the service list already is the new one, and in that
                // case only the player state is copied.
                if (current != playlist) {
                    // For a list that differs by isEqual, the method returns before setPlaylist,
                    // so the service keeps its own list.
                    if (!current.isEqual(newPlaylist)) {
                        return;
                    }

                    // Keep the track that is playing selected in the new list
                    currentTrack = current.getCurrentTrackIndex();
                    // The stored index is trusted only if the item at that index is the one the
                    // service is playing. Otherwise the item is searched for, first by item and
                    // then by data source. For example, if the service plays item X stored at 3
                    // but newPlaylist holds X at 5, indexOf gives 5 and 5 is selected.
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(
                            current.getItem(currentTrack),
                            audioService.getCurrentMedia())) {
                        item = audioService.getCurrentMedia();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfDataSource(item.dataSource);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // A result of -1 or an out-of-range index leaves newPlaylist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentTrackIndex(currentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the blink timer, whose runnable toggles the time view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also makes the time view visible, since the timer may stop while the view is
     * hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0 and the time text to 0:00, finding the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles broadcasts from the playlist manager. It is registered in onStart and removed in
     * onStop, so results sent while the activity is stopped do not reach it; onRestart reads the
     * manager's saved status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            PlaylistStatus playlistStatus;

            String action = intent.getAction();

            if ("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list, or holds one equal to the old list, and then the service follows to the
                // new list.
                boolean isCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isEqual(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // The mode is read before the swap, so the new list keeps the old list's shuffle
                // mode, while repeat is reset to OFF.
                Playlist.ShuffleMode play_mode = getPlayMode();

                Playlist loadedPlaylist = Radio113635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = play_mode;

                    // Move the service over to the new playlist
                    moveToPlaylist(playlist);

                    refreshAdapter();
                    // Saves the loaded list back through the manager, which also makes it the
                    // manager's current list.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores the blinking if the service is paused on this list.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so build the playlist instead
                expandPlaylist();
            }
            else if ("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Performs the same hand-over as for a load, but with no save here, because the
                // expansion was requested with SAVE_AFTER_EXPANDING.
                boolean isCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isEqual(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode play_mode = getPlayMode();

                Playlist loadedPlaylist = Radio113635_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = play_mode;

                    // Move the service over to the new playlist
                    moveToPlaylist(playlist);

                    refreshAdapter();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner started by expandPlaylist, even when the manager has no
                // current list.
                stopRefreshAnimation();
            }
            else if ("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.GarvaZa.Radio113635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other string. Only ERROR_EXPANDING has an effect here: it stops the spinner.
                status = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Gives this playlist to the manager as its current list, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.GarvaZa.Radio113635.PlaylistManager.action.SAVE",
                null,
                this,
                Radio113635_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113635_playlist.json");

        Radio113635_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays. A list built from only the folder, type,
     * modes and id becomes the manager's current list, and the intent carries the array resource
     * ids the manager fills it from. The result comes back as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.GarvaZa.Radio113635.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio113635_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113635/radio_playlist_16";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id the non-expandable path in onCreate
        // uses.
        builder.id = getClass().getName();

        Radio113635_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113635_track_files);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113635_track_titles);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113635_track_descriptions);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113635_track_types);
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113635_playlist.json");
        intent.putExtra(
                "com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Returns radio_event: the lower-cased category followed by _event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() +
                "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the controls and the list, restores saved state, then chooses how the playlist is
     * produced. An expandable list is loaded or expanded by the manager; any other list is built
     * straight from the resource arrays. If the manager is already loading, no new request is made
     * and its broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        Intent intent;
        Display display;
        boolean trackInfoPending;
        boolean fromNotification;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113635_activity_title);

        // Inflates the controls layout into the stub. setInflatedId(NO_ID) keeps the inflated
        // root's own id, and the stub is hidden if inflation yields nothing.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that its own size does not change with the adapter
        // content.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppUtils.getAppColor(this);
        }

        // A recreated activity restores the track info dialog state, the status text, the spinner
        // and the refresh flags. A saved trackInfoItem means a lookup was running, so it also
        // counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, never after recreation, so a
            // rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // A fresh start autoplays track 0 unless the intent's fromNotification extra is true.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is not loading, this activity starts the playlist work itself.
        if (!Radio113635_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113635_track_types,
                    R.array.Radio113635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // For a non-expandable playlist, the tracks come straight from the four resource
                // arrays and the list is shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113635/radio_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this,
                        R.array.Radio113635_track_files,
                        R.array.Radio113635_track_titles,
                        R.array.Radio113635_track_descriptions,
                        R.array.Radio113635_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; a recreated activity has already
            // restored them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113635_track_types,
                        R.array.Radio113635_track_files);
            }
            // Resumes the spinner if an expansion is still running.
            if (Radio113635_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Reads the player type preference, binds the audio service once, registers the three local
     * receivers if they are absent, and refreshes the playback UI. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a previous bind is pending or connected. BIND_AUTO_CREATE
        // creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.GarvaZa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE",
                    3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are null after onStop, so each start registers new ones. Registering
        // through LocalBroadcastManager means only broadcasts sent through the same in-process
        // manager arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses any audioService reference kept from an earlier connection; a new connection
        // refreshes the UI again in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cache syncing, unbinds the service, unregisters the
     * receivers, stops progress updates, and drops cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is sent only while the manager's isBusy reports false.
        if (playlistExpandable && !Radio113635_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes later updates find them again, and lets updatePlaybackUi
        // set the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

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
     * Copies AudioService broadcasts into the UI, but only while the service is playing this
     * playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error;
            String playerState;
            String title;
            int position;

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlayerState constant name, since valueOf throws for a
                // missing or unknown name.
                playerState = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(playerState)) {
                // Preparing shows the new title and the pause button, stops blinking, and sets the
                // time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped clears the progress, shows play, and clears the title unless it already
                // shows the no_track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and makes the time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows, so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one is cached, and always to the time
                // text.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Checks storage, playlist, index and track type, then starts SetRingtoneService with the
     * item, its folder and the RingtoneManager type. Each failed check shows a long toast instead.
     */
    private void setSoundFromTrack(int index, int type) {
        AudioItem item;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream cannot become a sound; the toast names the sound type.
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones need telephony; the other sound types are allowed without it.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M) there is no write-settings grant to check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE. For
     * example, a device reporting PHONE_TYPE_NONE gives false, which hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The first step when system settings are not writable. It stores the request pair, explains
     * the reason, and on OK opens the system write-settings screen for this package;
     * onActivityResult continues the chain.
     */
    private void requestWriteSettingsAndSetSound(int permissionRequest, int baseRequest) {
        String rationale;

        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = baseRequest;

        rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens this app's entry on the settings screen.
                            intent.setData(Uri.parse("package:com.GarvaZa"));
                            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SHOW_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * On return from the write-settings screen, if writing is now allowed and a request is
     * pending, the chain continues to the storage permission step; otherwise the pending pair is
     * dropped. Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_REQUEST_CODE_SHOW_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                    (pendingPermissionType != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the control buttons. Play gives this playlist to the service and plays its current
     * track, while pause and stop only send the service's action. Next and prev go through the
     * service when this list is active, and otherwise only move the list's selection.
     */
    @Override
    // Implements View.OnClickListener
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                // Uses the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.next:
            // When the list is not active, the local selection moves and the list redraws, without
            // starting playback.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getActionNext(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.prev:
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getActionPrevious(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Toggles between the two shuffle modes and shows a toast.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
            // missing playlist or mode counts as OFF.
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
            break;

        default:
            break;
        }
    }

    /**
     * Negative indexes such as -1 are ignored; any other tapped row is played.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to this list and to the service's list, which may be different objects,
     * saves it, and shows the message as a toast when one is given.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String msg) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                audioServiceList.shuffleMode = shuffleMode;
            }
        }

        prefs = getAudioPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, while this list's field is set
     * directly; the mode is then saved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        prefs = getAudioPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String header, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(header)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queuing new toasts. Null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio113635.this, "",
                            Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes the content color of the toolbar theme; any other value is used as
     * given. The primary color tints play, pause, stop, the title and the time. secondaryColor
     * starts equal to primary and is replaced by ThemeUtils.getAccentColor when the theme
     * attribute resolves.
     */
    private void applyToolbarTheme(int color) {
        int toolbarTheme;
        Context context;

        context = this;

        if (color == -1) {
            toolbarTheme = ThemeUtils.getThemeResourceId(context, R.attr.toolbar_theme);
            // An id of 0 means the attribute did not resolve, so the previous primary color stays.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(context, toolbarTheme));
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeResourceId(context, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(context, toolbarTheme), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A light color other than -1 paints the controls background. The dark color, or -1 for the
     * theme default, is passed to applyToolbarTheme to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        LinearLayout layout;

        if (lightColor != -1) {
            toolbarColor = lightColor;

            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 is the progress shown while the info is fetched.
     * removeDialog(3) is called in several places so that the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        ProgressDialog progressDialog;

        switch (id) {
        case 2:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            builder = new android.support.v7.app.AlertDialog.Builder(this)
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

        case 3:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and forgets the item; removeDialog
            // discards this dialog instance.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
     * For dialog 2, fills the inflated view from the trackInfo fields. For dialog 3, starts the
     * lookup for trackInfoItem, handling streams, assets and other files differently.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading;
        View line;
        StreamInfoTask streamInfoTask;
        StreamInfoTask2 streamInfoTask2;
        AssetInfoTask assetInfoTask;
        String url;
        String dir;
        String filename;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo &&
                (trackInfoView != null)) {

                // A missing title falls back to the track_has_no_title string.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                                 getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider and text) is shown only when its value
                // is non-empty, so empty fields leave no gap; album, year, listener info and
                // description follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, so it runs after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // For a stream, stream info is fetched unless this source failed last time; in
                // that case empty info is shown at once.
                if (item.trackType.isStream()) {
                    if (isNewHtml(item.dataSource)) {
                        trackInfoItem = item;

                        StreamInfoTask2.Action streamListener = new StreamInfoTask2.Action() {

                            @Override
                            public void onSuccess(TrackInfo2 info) {
                                // A null result, including an error routed through here, records
                                // the source as bad and shows empty info.
                                if (info == null) {
                                    lastBadHtml = item.dataSource;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                                else {
                                    showTrackInfo(item, info);
                                }
                            }

                            @Override
                            public void onError() {
                                onSuccess(null);
                            }
                        };

                        streamInfoTask2 = new StreamInfoTask2(streamListener);
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[]{item.dataSource});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // For other tracks, the listener ends the lookup, closes the progress dialog,
                    // fills the fields and shows dialog 2.
                    trackInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
                            }
                            else {
                                onTrackInfoLoaded(null, "", "", "");
                            }
                        }

                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);

                            // An empty or missing looked-up title falls back to the item's own
                            // title. A null info gives an empty artist, album and year.
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened as folder/dataSource, or as dataSource alone when the
                    // folder is empty. For example, folder Radio113635/radio_playlist_16 and
                    // source a.mp3 give Radio113635/radio_playlist_16/a.mp3.
                    if (item.isAsset()) {
                        assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            url = item.dataSource;
                            dir = (playlist != null) ? playlist.folder : "Radio113635/radio_playlist_16";
                            if ((dir != null) && !"".equals(dir)) {
                                filename = dir + "/" + url;
                            } else {
                                filename = url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio113635.this, R.string.track_file_not_found,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{item.dataSource});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is closed and a toast says so,
                // again after onPrepareDialog returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);

                        Toast.makeText(Radio113635.this, R.string.track_candidate_not_found,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * For a valid position, adds entries that use the position as the item id and the group as the
     * action: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share. Each sound entry
     * depends on its flag, and the ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the list position and the group id picks the action. Handled groups
     * return true, and any other group is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        Intent startIntent;

        if (item.getItemId() != -1) {
            position = item.getItemId();

            switch (item.getGroupId()) {
            case 1:
                // The sound groups first need write-settings access and then storage permission;
                // both steps carry the position as the pending track index.
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSetSound(PERMISSION_REQUEST_CODE_SET_RINGTONE, position);
                    }
                    else {
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE,
                                position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSetSound(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndSetSound(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                    else {
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    AudioItem audioItem;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Falls back to naming the app when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a file track and plays it when the download is done. A PLAY intent for
            // this index is wrapped in a PendingIntent and handed to the cache service, directly
            // when it is bound or through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isFile() && !audioItem.trackType.isStream()) {

                        // Fresh request codes keep these PendingIntents distinct, because the
                        // platform reuses an existing PendingIntent when the request code and
                        // intent match.
                        int requestId = RequestCodes.next();
                        Playlist list = playlist;
                        String startTitle = audioItem.title;

                        startIntent = new Intent("com.GarvaZa.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        startIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX",
                                position);
                        startIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE",
                                3);

                        if (list != null) {
                            startIntent.putExtra(
                                    "com.GarvaZa.extra.PLAYLIST_ID",
                                    list.id);
                        }

                        startIntent.putExtra(
                                "com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113635_PlaylistManager.getActionPrefix());

                        if ((startTitle != null) &&
                            !startTitle.isEmpty()) {
                            startIntent.putExtra(
                                    "com.GarvaZa.extra.TITLE",
                                    startTitle);
                        }

                        // A second PendingIntent, wrapping the manager's load intent for the JSON
                        // file, travels inside the play intent.
                        Intent collectionIntent = Radio113635_PlaylistManager.createLoadIntent(this, "Radio113635_playlist.json");

                        startIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        collectionIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this,
                                requestId,
                                startIntent,
                                0);

                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.download(audioItem.dataSource, false, true, pending);
                            }
                            else {
                                startIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                startIntent.putExtra("com.GarvaZa.extra.FROM_URI",
                                        audioItem.dataSource);
                                startIntent.putExtra("com.GarvaZa.extra.AUTOPLAY",
                                        true);
                                startIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Preloads a file track without autoplay, through the bound service or a DOWNLOAD
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isFile() && !audioItem.trackType.isStream()) {
                        if (cacheService != null) {
                            cacheService.preload(audioItem.dataSource);
                        }
                        else {
                            startIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.GarvaZa.extra.FROM_URI",
                                    audioItem.dataSource);
                            startIntent.putExtra("com.GarvaZa.extra.AUTOPLAY",
                                    false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Cancels a download, but only when the cache service is bound.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.dataSource);
                        }
                    }
                }
                break;

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when this list is the service's list and the position is
            // its current track.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isEqual(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position)) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            startIntent = new Intent(audioService.getActionPause(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isEqual(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position)) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            startIntent = new Intent(audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Resets the player when the position is the current track, and sets the item's cached
            // size to zero when the cache service is bound. The list redraws only if something
            // changed.
            case 18: {
                boolean changed = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isEqual(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(position)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getDataSource(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getDataSource(position), 0);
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
            }

            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            startIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.GarvaZa.extra.FROM_URI",
                                    audioItem.dataSource);
                            startService(startIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.dataSource);
                        }
                    }
                }
                break;

            // Starts a track info lookup: the item is stored and dialog 3 is shown, and preparing
            // that dialog launches the task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;

                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Saves the list position on every pause, so a later create can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the failed source, the dialog texts and the flags; the scroll offset
     * is saved only while the dialog shows. onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View scrollView;

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * True for a non-null source that is not the one that last failed.
     */
    private boolean isNewHtml(String html) {
        return
            (html != null) &&
            !html.equals(lastBadHtml);
    }

    /**
     * On return to the foreground, an expandable list is refreshed according to the manager's
     * saved status. EXPANDED triggers a new expansion, and SAVED triggers a load that accepts a
     * file up to 86400000 ms (24 h) old.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            status = Radio113635_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void resetTrackInfoViews() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A newly shown track info starts at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called by the stream lookup. It clears the lookup state at once, then posts the dialog work
     * to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String shoutcastInfo;
                    String lineSeparator;

                    removeDialog(3);

                    // The result is compared by reference with TrackInfo2.empty(); only a real
                    // result gets the song title and the listener lines.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is added after a blank line. For example, item
                        // Station and song Tune give Station, an empty line, then Tune.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                     item.title;

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled
                        // from a format string.
                        shoutcastInfo =
                            getString(info.streamStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;

                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Streams get no artist, album or year here; the description comes from the
                    // item.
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

    /**
     * Checks the cache entry of every playlist item against the files on disk and the service's
     * playback, then redraws the list if anything changed. activity must be set before execute,
     * and the loop stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio113635 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            CacheItem cacheItem;

            int index;
            int count;
            AudioItem track;
            String url;
            boolean isCurrent;
            boolean isLoaded;
            AudioItem currentTrack;
            boolean cacheOnly;
            boolean autoDownload;
            CacheItem.CacheState currentState;

            if ((activity.playlist == null) ||
                (activity.cacheService == null)) {
                return changed;
            }

            // cacheOnly holds NetworkUtils.isNetworkAvailable(); when it is false, every cached
            // entry is marked uncached below.
            cacheOnly = NetworkUtils.isNetworkAvailable();
            autoDownload = NetworkUtils.isDownloadEnabled();

            // With a service, each item is also compared with the playing one; without a service,
            // only the cached and downloaded checks run.
            if (activity.audioService != null) {
                isLoaded = activity.playlist.isEqual(activity.audioService.getPlaylist());
                // When the service is playing another list, currentTrack is AudioItem.empty(), so
                // isCurrent comes from isSameItem against that value.
                currentTrack = isLoaded ? activity.audioService.getCurrentMedia() :
                        AudioItem.empty();
                count = activity.playlist.getCount();

                for (index = 0; (index < count) && !isCancelled(); ++index) {
                    track = activity.playlist.getItem(index);

                    if (track == null) {
                        continue;
                    }

                    url = track.dataSource;
                    isCurrent = track.isSameItem(currentTrack);

                    if (activity.cacheService.hasItem(url)) {
                        cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.cached) {
                            // A cached entry stays cached only if cacheOnly holds, its file name
                            // is non-empty and the file exists; otherwise it is marked uncached.
                            if (!cacheOnly ||
                                (activity.cacheService == null) ||
                                (cacheItem.fileName == null) ||
                                (cacheItem.fileName.length() == 0) ||
                                !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {

                                activity.cacheService.setItemCached(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A finished download becomes cached when its file is present, and is
                            // reset to NONE otherwise; either way the list has changed.
                            if (cacheOnly &&
                                (activity.cacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {

                                activity.cacheService.setItemCached(url, true);
                            }
                            else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        currentState = cacheItem.state;

                        // Queued file tracks start preloading when downloads are enabled; streams
                        // are never preloaded.
                        if (autoDownload &&
                            (currentState == CacheItem.CacheState.QUEUED)) {
                            if (track.isFile() &&
                                !track.trackType.isStream()) {

                                activity.cacheService.preload(track.dataSource);
                            }
                        }
                        else {
                            // A PLAYING or STREAMING mark on any item other than the service's
                            // current one is changed to STOPPED.
                            if ((currentState == CacheItem.CacheState.PLAYING) ||
                                (currentState == CacheItem.CacheState.STREAMING)) {
                                if (!isLoaded ||
                                    !isCurrent) {

                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // The current item gets STREAMING, PLAYING or PAUSED to match the service.
                    if (isLoaded &&
                        isCurrent) {

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                count = activity.playlist.getCount();

                for (index = 0; (index < count) && !isCancelled(); ++index) {

                    track = activity.playlist.getItem(index);

                    if (track == null) {
                        continue;
                    }

                    url = track.dataSource;

                    if (activity.cacheService.hasItem(url)) {
                        cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.cached) {
                            if (!cacheOnly ||
                                (activity.cacheService == null) ||
                                (cacheItem.fileName == null) ||
                                (cacheItem.fileName.length() == 0) ||
                                !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {

                                activity.cacheService.setItemCached(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheOnly &&
                                (activity.cacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {

                                activity.cacheService.setItemCached(url, true);
                            }
                            else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws only when the task was not cancelled and something changed; result is the
         * Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            boolean changed = (Boolean)result;
            if (!isCancelled() &&
                changed) {

                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the seek bar and the time once a second while the service plays, reposting itself on
     * whichever view it used. It stops once playback stops or onStop removes the callbacks.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113635_activity_title);
    }

    /**
     * The class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean sReady = true;

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips timeVisible, alternating the view between visible and invisible;
            // stopBlinking makes it visible again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Inflates the list menu. Share is pinned to the action bar when enabled, and refresh is kept
     * only when needRefreshAction is set. A refresh animation requested earlier starts once its
     * menu item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater getMenuInflater = this.getMenuInflater();
        getMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unhandled items, and the shuffle items (which leave success
     * false), also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean success = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            success = true;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlayMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlayMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                success = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                success = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                success = true;
            }
            break;

        // Saves the scroll position and re-expands the playlist from the resources, with a
        // spinner.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

            success = true;
            break;

        case R.id.share:
            AudioItem audioItem;
            StringBuilder text;
            String uri;

            text = new StringBuilder();

            // When nothing is playing, shares the playlist's current item through
            // buildNowPlayingText. When media is playing, shares the service's now-playing text
            // unless it is no_track, plus the data source for a stream.
            if ((audioService == null) || !audioService.isPlayingMedia()) {
                if (playlist != null) {
                    int index = playlist.getCurrentTrackIndex();
                    if (index != -1) {
                        audioItem = playlist.getCurrentItem();

                        text.append(buildNowPlayingText(audioItem));
                    }
                }
            } else {
                uri = audioService.getNowPlayingText();

                if ((uri != null) && (uri.length() > 0) &&
                        !uri.equals(getString(R.string.no_track))) {
                    uri = getString(R.string.listening_to, uri);
                    text.append(uri);
                }

                audioItem = audioService.getCurrentMedia();

                if (audioItem != null) {
                    if (audioItem.isStream()) {
                        if (text.length() > 0) {
                            text.append(" ");
                        }

                        text.append(audioItem.dataSource);
                    }
                }
            }

            uri = text.toString();

            // Empty text falls back to naming the app.
            if (uri.length() == 0) {
                uri = getString(R.string.listening_to,
                        AppUtils.getAppName(this, colorIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, uri);

            startActivity(shareIntent);

            success = true;
            break;

        default:
            success = false;
            break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Reloads the content ad after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
