/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives playback through a bound
 * AudioService, and mirrors that service's state in the play, pause and stop controls, the time
 * text and the title. onCreate either builds the playlist straight from resource arrays or asks
 * the Radio113625_PlaylistManager service to load or expand a JSON copy. The finished playlist
 * then arrives through the PlaylistManagerReceiver broadcast, which installs it, hands it to the
 * audio service and redraws the list. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both and saves an expandable playlist. Context menu actions lead to
 * ringtone setting behind a write-settings-then-storage permission chain, to sharing, to cache
 * actions and to track info dialogs filled by background lookup tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The adapter reports row taps through onItemClick and asks for row menus through
 * onCreateItemContextMenu; view clicks on the control buttons come back through onClick.
 */
public class Radio113625 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a real background color, and used to paint the
     * music controls strip to match the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives a
     * save and restore; compared against the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection; whenever audioCacheService is null the cache
     * menu actions fall back to starting AudioCacheService with an action intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView; saved while the dialog shows and
     * applied again by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream statistics text built by fillStreamInfo; empty for file tracks so the dialog hides
     * that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null while dialog 3 is up. It is saved as a
     * parcelable so a recreated activity starts the lookup again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A data source for which shouldFetchInfo answers false, so stream info for it is shown
     * without a network lookup; kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager; it decides between
     * loading/expanding and direct building in onCreate, reloads in onRestart and saving in
     * onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever has both the playlist and the service
     * first.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when a configuration-change instance is retained and reset on every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; saved so the
     * dialog content can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * the two are equal, so both then share one current index and player state.
     */
    private Playlist playlist;
    private AdHelper cacheLoader;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppColor; passed to AppUtils.getAppName
     * when a share text comes out empty.
     */
    int appNameResId = -1;
    /**
     * Which ringtone action (1, 2 or 3) and which track wait for a permission answer; -1 means
     * none. Both are reset after every outcome: grant, refusal, cancel or direct success.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick repeated toggles replace the message instead of
     * queueing new ones.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is raised before bindService so onStart does not bind a second time
     * while a connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate the context menu: each entry is added in onCreateItemContextMenu and acted
     * on in onContextItemSelected only while its flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Blink phase read by the timeBlinker runnable; false means the next tick shows the time, true
     * means it hides it.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; dialog changes
     * requested from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh create, -1
     * otherwise; it wins over autoPlayFirstTrack and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService: on connect it refreshes the controls, reconciles the service's
     * playlist with this one and performs a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that carries the service reference; later checks on
            // audioService cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // The UI is refreshed before any playlist swap; updatePlayerUi does nothing unless the
            // service already plays a playlist equal to this one.
            updatePlayerUi();
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // Three cases: the service holds a non-empty equal playlist, so its instance is
            // adopted and given to the adapter; it holds none or an empty one, so this playlist is
            // handed over; or it holds a different non-empty one, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isEqual(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // screen does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isEqual(audioService.getPlaylist());
                // An explicit track wins and also clears the first-track flag, so at most one
                // auto-play happens per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService: on connect it keeps the service and asks it to load this
     * activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before the load request, in that order, so the service knows
            // its working file when the load begins.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the helper on disconnect keeps no object that belonged to the lost
            // connection.
            cacheLoader = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the view's space, so the
            // controls do not shift while the time blinks.
            if (timeText != null) {
                TextView view;
                int visibility;
                if (timeTextVisible) {
                    view = timeText;
                    visibility = 0;
                } else {
                    view = timeText;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing: it shows the position on the seek bar when
     * one exists and in the time text, and reposts itself only while isPlaying holds, so pausing
     * or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio113625.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar the loop keeps running by posting on the time text instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(Radio113625.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whatever parts are non-empty, adds the data source
     * for streams, and falls back to the data source alone when there is no title. The result is
     * always wrapped in the listening_to string, so a null item still yields that string with
     * empty text.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album
                // "B" and year "2001" without artist gives "Song (B, 2001)"; a title alone gives
                // "Song" with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is known to be non-empty here, so a stream always gets "title" plus a
                // space plus its data source.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.dataSource : title;
            } else {
                String uri = item.dataSource;
                if (uri != null && uri.length() > 0) {
                    text = item.dataSource;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain. Once storage writes are allowed it runs setTrackAs at
     * once; otherwise it shows a rationale dialog or requests the permission directly, using the
     * request type as the request code so onRequestPermissionsResult can map the answer back.
     */
    private void checkStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // starts a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one; only
                        // the positive button goes on to the system request, with the stored
                        // request type as its code.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio113625.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog drops the pending request just like the
                    // negative button.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Request types become ringtone types: 1 stays 1, 2 stays 2, and 3 becomes 4, the alarm
        // value in getRingtoneTypeName.
        switch (requestType) {
            case 1:
                setTrackAs(trackIndex, 1);
                break;
            case 2:
                setTrackAs(trackIndex, 2);
                break;
            case 3:
                setTrackAs(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here because no permission round trip follows in this path.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age as an extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.GarvaZa.Radio113625.PlaylistManager.action.LOAD", null, this,
                Radio113625_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113625_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A newly shown track info starts at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for the next showing. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Finishes a stream info lookup. The task fields are cleared at once so cancelling the
     * progress dialog no longer cancels anything; the dialog swap itself is posted to the main
     * thread, where it closes dialog 3, fills the fields and opens dialog 2.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchInfo(item.dataSource);
                }
            });
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist (which may be the same instance)
     * and to preferences under "PLAYLIST_MODE", where getShuffleMode reads it first. commit writes
     * synchronously; the toast appears only for a non-empty message, and the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service, copies it onto the local playlist, stores it
     * under "REPEAT_MODE" and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void fillStreamInfo(AudioItem item, TrackInfo2 metadata) {
        String text;
        // Compared by identity: only the exact instance returned by TrackInfo2.empty() counts
        // as no data. Example: title "Station" with current song "Song" gives "Station", a blank
        // line, then "Song".
        if (metadata != null && metadata != TrackInfo2.empty()) {
            // A non-zero streamStatus selects the online text; the four listener and bitrate lines
            // follow, each on its own line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            text = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        // Artist, album and year are cleared so onPrepareDialog hides those sections for a stream.
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows the pause button only while playing from this activity's playlist, and the play button
     * otherwise; 8 is GONE, so only one of the two takes space. The button views are looked up
     * once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False without a bound cache service or for an empty name; otherwise true when the path given
     * by the cache service exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null source and for the remembered lastBadHtml source, so that stream is shown
     * without a network lookup.
     */
    private boolean shouldFetchInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices that need it: the OK button opens the system
     * write-settings screen for this package with request code 50, and the pending type and index
     * stay set until onActivityResult resumes the chain.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.GarvaZa"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.getDefaultShuffleMode();
                // When the service already holds this same playlist, nothing needs carrying over.
                // Otherwise only a playlist that isSameAs the service's is accepted, and the play
                // position moves with it. For an unrelated playlist the handover is skipped
                // entirely.
                if (current != playlist) {
                    if (!current.isEqual(newPlaylist)) {
                        return;
                    }
                    // Start from the service's current index; if it is unset or no longer points
                    // at the media actually playing, find that media in the new playlist by item
                    // and then by data source. Example: index 3 while the playing item sits at 5
                    // in the new list gives 5.
                    int index = current.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentMedia())) {
                        AudioItem item = audioService.getCurrentMedia();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfDataSource(item.dataSource);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or not valid leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentTrackIndex(index);
                    }
                }
                // Copying the player state lets the adapter and controls show the right state for
                // the new instance.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever both the service and the new playlist exist, including when the
            // service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The toast is created once with empty text and 0 (LENGTH_SHORT) and then only retexted, so a
     * rapid toggle replaces the visible message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the content color of the toolbar theme; when that theme attribute
     * is missing, controlColor keeps its previous value. The color then tints the play, pause and
     * stop icons with SRC_IN and colors the title and time texts.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The secondary color starts as the control color and is replaced by the theme's accent
        // color when a toolbar theme exists.
        secondaryControlColor = controlColor;
        int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-stream
     * track, and a phone for ringtones. Each failure shows a long toast (1) and stops; otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused by name of the target
                    // type.
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                1).show();
    }

    /**
     * The time view is looked up lazily and cached; onStop does not clear it, so the blink and
     * poll code can keep using it.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor first, then, only when the adapter has an item there and the
     * service exists, hands the playlist over and sends a play intent with the track index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi look it up again and fetch the
            // service's now-playing text.
            trackTitleText = null;
            // When the service is not bound yet it is bound with the same intent (1 is
            // BIND_AUTO_CREATE), and onServiceConnected refreshes the UI once the connection
            // completes.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives a save even when no title
     * view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so callers
     * must map menu request type 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty automatic playlist with the saved shuffle mode, publishes it through the
     * manager's static setter, and starts the manager's EXPAND action with the resource arrays to
     * fill it and a request to save the result. The refresh spinner runs until a PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113625.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113625/radio_playlist_6";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113625_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113625_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113625_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113625_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113625_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113625_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The adapter is created on the first call and only given the new playlist after that, so the
     * scroll state and listeners stay the same. The saved list position is then restored and a
     * pending auto-play is tried, under the same rule as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio113625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service the auto-play flags stay set, so onServiceConnected can perform the
        // play later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameAsService = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            // Reached after either auto-play branch, so the first-track flag is also spent when an
            // explicit track was consumed.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", 0);
    }

    /**
     * Order: saved preference, then this playlist's mode, then the service's mode, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (for example an empty
     * list), plus the player state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * Forces the time back to VISIBLE because the blinker may have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeText != null) {
            timeBlinker.stop();
            timeText.setVisibility(0);
        }
    }

    // True when the service is playing from this activity's playlist.
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate user grant; below that it is always
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when there is no TelephonyManager or the phone type is not 0 (PHONE_TYPE_NONE); a
     * device without telephony reports NONE and may not set a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state of external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, a progress view replaces the refresh icon; without it the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Also clears the remembered request, so a later menu creation does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Acts only when the service plays this activity's playlist. It sets the title only when the
     * cached title view is missing, shows the position, restarts the poller by removing any
     * pending copy before posting, and updates the buttons.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isPlayingMedia()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this playlist through the manager's static setter, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113625.PlaylistManager.action.SAVE", null, this,
                Radio113625_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113625_playlist.json");
        Radio113625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id;
     * onContextItemSelected decodes both. The ringtone entry also requires telephony, as
     * setTrackAs does.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is checked directly with canWriteSettings rather than through resultCode, and a grant
     * continues to the storage step with the remembered request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index (0 without a playlist). Prev and next let the service move when it plays this
     * playlist, and otherwise only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // A toggle between SEQUENTIAL and SHUFFLE, based on the saved or current mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF, so the cycle is OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action. Group 6 opens track
     * info; groups 1 to 3 start the ringtone permission chain; 4 shares; 11 to 19 handle
     * download-then-play, preload, cancel, play, pause, stop, reset and delete of cached audio. An
     * unknown group or an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // When writing system settings is already allowed, the chain skips
                        // straight to the storage permission step; otherwise it starts at the
                        // settings screen.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    // A share text of length 0 falls back to the listening_to
                                    // string with the app name.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                                // Two distinct request codes keep the play and load PendingIntents
                                // apart, since PendingIntents that differ only in extras would
                                // otherwise match each other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.GarvaZa.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.GarvaZa.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio113625_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.GarvaZa.extra.TITLE", title);
                                }
                                // The load intent travels with the play intent so the playlist can
                                // be reloaded from its JSON file when the download finishes.
                                Intent loadIntent = Radio113625_PlaylistManager.buildLoadIntent(this,
                                        "Radio113625_playlist.json");
                                playIntent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        // With the cache service bound the download is asked for
                                        // directly; otherwise the same request goes out as a
                                        // DOWNLOAD intent with autoplay set.
                                        audioCacheService.download(audioItem.dataSource, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                        downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isFile() && !audioItem.trackType.isStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                    downloadIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.preload(audioItem.dataSource);
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.dataSource);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only on the track that is current in the service's
                        // playlist, when that playlist equals this one.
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
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // The current track is reset in the player before its cache size is
                            // set to 0; any other track only has its cache size reset, and only
                            // when the cache service is bound.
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
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.GarvaZa.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                    startService(deleteIntent);
                                    break;
                                }
                                audioCacheService.deleteCachedFile(audioItem.dataSource);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6: showing dialog 3 triggers onPrepareDialog, which starts the info lookup
                // for trackInfoItem.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls and list are set up first, saved state is restored, the
     * auto-play intent is read, and only then is the playlist built or requested, so
     * refreshPlaylistView finds the adapter target and the flags already in place.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio113625_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a lookup was pending, and
        // it turns the playlist load below into a fresh one.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is honored only on a fresh create, so rotation does not replay
            // it.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // When the manager is idle: expandable tracks load the saved JSON with a maximum age of
        // 86400000 ms (24 × 60 × 60 × 1000, one day) or 0 while info is being restored; other
        // tracks are built here directly. When the manager is busy, its broadcast will deliver the
        // playlist later.
        if (!Radio113625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio113625_track_types,
                    R.array.Radio113625_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113625/radio_playlist_6";
                Playlist.PlaylistBuilder loaded = builder.setTracksFromArray(this, R.array.Radio113625_track_files,
                        R.array.Radio113625_track_titles,
                        R.array.Radio113625_track_descriptions,
                        R.array.Radio113625_track_types);
                loaded.type = Playlist.Type.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh create during manager work the flags are derived from the resources
            // again, since no bundle supplies them.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio113625_track_types, R.array.Radio113625_track_files);
            }
            if (Radio113625_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyControlColor(-1);
    }

    /**
     * Id 2 builds the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3
     * builds an indeterminate progress dialog, and cancelling it cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Removing the dialog makes the next showDialog(3) create it again
                                // and run onPrepareDialog afresh.
                                removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible, and a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup here keeps its callbacks from opening dialogs on a destroyed activity;
     * unbinding already happened in onStop.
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

    /**
     * Each case reports whether it handled the item, and an unhandled item falls through to the
     * superclass. The shuffle cases report false even after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // While media plays, the text comes from the service: its now-playing text
                    // unless that is no_track, plus the data source for a stream. Otherwise the
                    // current playlist item is used through getShareText.
                    if (audioService != null && audioService.isPlayingMedia()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentMedia();
                        if (current != null && current.isStream()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.dataSource;
                        }
                    } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved on every pause so restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2 each section (heading, rule, text) is shown when its field is non-empty and set to
     * GONE (8) otherwise. For id 3 the lookup starts: streams through StreamInfoTask2, assets
     * through AssetInfoTask and other files through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the description
                        // height is known and the saved offset can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A final local copy lets the callbacks refer to the item after the field is cleared.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    // A source equal to lastBadHtml skips the network and shows the item's own
                    // fields through the empty-info path.
                    if (shouldFetchInfo(item.dataSource)) {
                        this.trackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Action() {
                            @Override
                            public void onSuccess(TrackInfo2 metadata) {
                                showStreamInfo(item, metadata);
                            }

                            @Override
                            public void onError() {
                                showStreamInfo(item, TrackInfo2.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.dataSource});
                        return;
                    }
                    showStreamInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                StreamInfoTask.Action listener = new StreamInfoTask.Action() {
                    @Override
                    public void onSuccess(TrackInfo2 info) {
                        onInfoReady(info.getSongTitle(), "", "", "");
                    }

                    @Override
                    public void onError() {
                        onInfoReady(null, "", "", "");
                    }

                    // Shared end of file lookups: it closes the progress dialog, takes the found
                    // title or the item's title, fills the other fields and opens dialog 2
                    // scrolled to the top.
                    public void onInfoReady(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.dataSource;
                        String folder = playlist != null ? playlist.folder : "Radio113625/radio_playlist_6";
                        // Example: folder "Radio113625/radio_playlist_6" and file "a.mp3" give
                        // "Radio113625/radio_playlist_6/a.mp3"; an empty or null folder leaves the
                        // file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        // The removal is posted rather than done at once because this code runs
                        // while dialog 3 is being prepared.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.dataSource});
                return;
            }
            // No pending item, for example after a restore without one, simply closes the progress
            // dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone request type from checkStoragePermission; grantResults[0]
     * of 0 is PERMISSION_GRANTED. The pending values are cleared afterwards in every case,
     * including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, ads are reset and the manager's status decides the next step:
     * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio113625_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the dialog shows; otherwise the last stored value is
     * kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or binding, then registers the state, ringtone and
     * playlist receivers with the local broadcast manager. Each receiver is created only when its
     * field is null, which onStop ensures, so none is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113625.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection completes this does nothing, and onServiceConnected repeats it.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired. The cached title and seek bar views are dropped so
     * they are looked up again, and the spinner state is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio113625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current strip color, while a foreground of -1 makes
        // applyControlColor fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Takes the manager's results. Loaded and expanded playlists replace this one with repeat
     * forced OFF and the saved shuffle mode; a missing saved playlist triggers an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided against the old playlist before it is replaced: the service is updated
                // only when it exists and holds no playlist or an equal one, so the later
                // audioService dereference is covered.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio113625_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once, while the expanded case below
                    // skips this because the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Paused playback of an equal playlist resumes the time blinking after the
                        // swap.
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isEqual(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio113625_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.GarvaZa.Radio113625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.GarvaZa.Radio113625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // Preparing shows the pause button, the service's now-playing text and a
                    // zeroed time; Stopped resets progress and clears the title unless it already
                    // reads no_track; Playing refreshes everything; Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, showing "0:00".
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; while stopped with a real
                // title shown, the title is blanked instead.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
                return;
            }
            if (!"com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GarvaZa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves it
                // unchanged.
                String stringExtra = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every playlist and service read goes through this reference rather than the enclosing
         * instance.
         */
        Radio113625 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. A cached flag with
         * a missing file, or no usable network, is cleared. DOWNLOADED entries become cached or
         * fall back to NONE. QUEUED file tracks are preloaded when downloads are allowed, and
         * PLAYING or STREAMING entries that are not current become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canUseCache = NetworkUtils.isNetworkAvailable();
                boolean canDownload = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    // When another playlist is active, items are compared against
                    // AudioItem.empty() instead of the service's media.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canUseCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.audioCacheService.preload(item.dataSource);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; a player that is neither playing nor paused leaves it as it
                            // was.
                            if (isActivePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; an entry whose state
                    // already matches the disk skips ahead without marking a change.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.dataSource;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws the list only when the pass finished uncancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
