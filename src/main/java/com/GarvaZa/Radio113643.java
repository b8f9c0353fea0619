/*
 * Shows a radio playlist, plays it through a bound audio service and mirrors the player's state in
 * the on-screen controls. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand it, and PlaylistManagerReceiver takes the
 * result and hands it to the audio service via setCurrentPlaylistFromLoaded. onStart binds the
 * audio service and registers the local receivers, and onStop saves, unbinds and unregisters them.
 * AudioServiceReceiver turns state, position and text broadcasts into title, time and button
 * changes. Context-menu actions go through write-settings and storage permission steps before
 * SetRingtoneService is started, and track info lookups run as async tasks whose callbacks reach
 * showTrackInfo.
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
 * Acting as click listener and as the adapter's item and context-menu listener lets control
 * buttons and list rows report back to this activity, which decides what the audio service and
 * cache service are told to do.
 */
public class Radio113643 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One name is passed to the playlist manager for LOAD, SAVE and EXPAND requests, so all three
     * read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio113643_playlist.json";

    /**
     * The cache service is asked to load this name as soon as its connection comes up.
     */
    private static final String AUDIO_CACHE_FILENAME = "Radio113643_cache.dat";

    /**
     * Managed dialog ids: showDialog with DIALOG_GETTING_TRACK_INFO starts a lookup in
     * onPrepareDialog, and showTrackInfo swaps that progress dialog for DIALOG_TRACK_INFO when the
     * lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it. It is kept
     * apart from the values 1 to 3 that serve as runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; it is saved in the instance state so the title survives
     * recreation, and the receiver compares it with the no_track string before blanking it.
     */
    private String statusText;

    /**
     * Set from the binder when the connection comes up and cleared in onDestroy, but not in
     * onStop, so the reference outlives an unbind; every use checks it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog. It is saved and restored with the instance state and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. setTrackInfo sets all of them, with artist, album and
     * year set to empty, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a lookup that was in
     * progress when the activity was recreated is started again by onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewHtml compares stream URLs against this value, and a stream lookup starts only when the
     * URL differs. It is volatile because task callbacks may run off the main thread, and it is
     * carried through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads from file, onStop saves, and onRestart reloads or expands.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that is not from the notification. Whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and the service consumes it.
     */
    private boolean playFirstTrack;

    /**
     * Set when the framework asks to retain state across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item that hosts the progress spinner. It is null until the options menu is
     * built, and also when that menu drops the refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; it is true when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled. onPrepareDialog
     * only fills the dialog while it is true, and it is saved so the dialog is refilled after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds a matching list, that instance
     * replaces this one so both sides share the same index and state.
     */
    private Playlist playlist;

    private AdHelper pendingCacheLoad;

    /**
     * Views found lazily with findViewById and cached; onStop clears trackTitleView and seekBar,
     * so they are looked up again afterwards.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means unset; onCreate replaces it with AppUtils.getAppColor, and the share actions also
     * pass it to AppUtils.getAppName.
     */
    int defaultToolbarColor = -1;
    /**
     * -1 means no request is pending. Together these keep the ringtone type code (1, 2 or 3) and
     * the list position across the rationale dialog, the settings screen and the permission
     * callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created and reused, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF; applyThemeColors overwrites it once a toolbar theme or title
     * colour is known.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenuAllowed = true;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * for dialog changes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no track to start. It is read from the AutoPlayTrack extra only on a fresh start
     * and has priority over playFirstTrack.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service once bound, then reconciles playlists and decides whether to
     * start a track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or this cast throws. What it yields can still be
            // null, which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Bound is recorded before updatePlaybackState, which reads the service to refresh
            // title, time and buttons.
            serviceBound = true;
            updatePlaybackState();
            // A paused player on this playlist resumes the blinking time label that signals the
            // pause.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, its instance is
                // adopted so the activity and service share one index and state. Otherwise this
                // activity's list is handed to the service.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }
                // A requested track wins over playFirstTrack, and both flags are cleared either
                // way. Playback starts only if the player is stopped or is paused on another list,
                // so reopening the activity does not restart audio already running on this list.
                // Example: service paused on this same list with autoPlayTrack 2 gives no
                // playTrack call, and the flag is still reset to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                    return;
                }
                // Same rule as above, starting at position 0 instead.
                if (playFirstTrack) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and callers check
            // isPlayingCurrentPlaylist rather than serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service from the binder and asks it to load the cache file named by
        // AUDIO_CACHE_FILENAME.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCacheLoad is dropped together with the binding.
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is shown when blinkVisible was true and hidden otherwise, and then the
            // flag flips, so successive ticks alternate; stopBlinking forces it visible again at
            // the end.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself only if
     * isPlaying() is still true, so a pause or stop ends the loop on its own; updatePlaybackState
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the seek bar is given the value as it is.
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
                    return;
                }
                // Without a seek bar only the time label is updated, and the loop is posted on
                // that label instead.
                int position = audioService.getPosition();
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
    };

    /**
     * Yields "radio_event" from a lowercase "Radio" and a suffix.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Item title "Song", artist "Band", empty album and year "1971" give "Song (Band, 1971)". If
     * item.isStream() is true, the URL is appended after a space, and with no title only the URL
     * is used. The result fills the listening_to string, so a null item still yields that text
     * with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With no title and an empty data source the result stays "", so the formatted text holds
        // only the listening_to wording.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order, skipping the missing
                // ones.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // For streams the data source follows the title after one space, so a share target
                // receives the stream address along with the name.
                if (item.isStream()) {
                    result = (title.length() > 0 ? title + " " : title) + item.dataSource;
                } else {
                    result = title;
                }
            } else {
                // No title: the data source is the whole text when it is non-empty.
                String dataUrl = item.dataSource;
                if (dataUrl != null && dataUrl.length() > 0) {
                    result = item.dataSource;
                }
            }
        }
        return getString(com.GarvaZa.R.string.listening_to, result);
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the check returns
     * true; from 23 on, Settings.System.canWrite reports the user's toggle.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A colour of -1 means the caller has none, so the content colour of the toolbar theme is
     * used. When that theme attribute is missing, textColor keeps its previous value. The chosen
     * colour tints play, pause and stop and colours the title and time texts.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, com.GarvaZa.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // The accent starts as the text colour and is refined from the toolbar theme when one is
        // set.
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResourceId(this, com.GarvaZa.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId), textColor);
        }
        ImageView imagePlay = (ImageView) findViewById(com.GarvaZa.R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(com.GarvaZa.R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTitle = (TextView) findViewById(com.GarvaZa.R.id.track_title);
        if (textTitle != null) {
            textTitle.setTextColor(textColor);
        }
        TextView textTime = (TextView) findViewById(com.GarvaZa.R.id.time_current);
        if (textTime != null) {
            textTime.setTextColor(textColor);
        }
        ImageView imageStop = (ImageView) findViewById(com.GarvaZa.R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false. This hides
     * the ringtone menu entry and refuses ringtone requests on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setRingtoneOrSound requires mounted external storage and reports it with a toast otherwise.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the cache service; with no bound service or an empty
     * name the answer is false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Second permission step for ringtone, notification and alarm requests. Without the storage
     * permission it either shows a rationale or requests directly with the type as request code,
     * and onRequestPermissionsResult continues. With the permission granted it runs at once and
     * clears the pending values.
     */
    private void checkStoragePermissionAndSet(int type, int i) {
        pendingPermissionRequest = type;
        pendingPermissionItem = i;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog runs only when the platform says one should be shown; its OK
            // button issues the same request using the stored type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(com.GarvaZa.R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio113643.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            // Cancel, any other button or dismissing the dialog drops the pending
                            // request, so a later grant cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Context-menu type 3 (alarm) maps to sound type 4 while 1 and 2 pass through
            // unchanged, matching the codes getSoundTypeName accepts.
            switch (type) {
                case 1:
                    setRingtoneOrSound(i, 1);
                    break;
                case 2:
                    setRingtoneOrSound(i, 2);
                    break;
                case 3:
                    setRingtoneOrSound(i, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list, passing a maximum age in milliseconds. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.GarvaZa.Radio113643.PlaylistManager.action.LOAD", null, this,
                Radio113643_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The lookup is over: no task to cancel and no item waiting for one.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog is made anew for the next showing.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called from lookup callbacks, so the dialog work is posted to the main-thread handler. The
     * progress dialog is removed first, the fields are filled, and showingTrackInfo is set before
     * showDialog because onPrepareDialog fills the dialog only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by identity and means no metadata. Item title "Station" with
     * song "Track" gives "Station", a blank line, then "Track". The status line reads online when
     * status is non-zero.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;
        if (result != null && result != TrackInfo2.empty()) {
            // The platform line separator puts a blank line between the item title and the
            // stream's song title.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? com.GarvaZa.R.string.metadata_status_online
                    : com.GarvaZa.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.GarvaZa.R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.GarvaZa.R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(com.GarvaZa.R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(com.GarvaZa.R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are reset to empty so values from an earlier item never show;
        // onPrepareDialog hides those empty sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. The cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while the service plays this activity's list. If another list is
     * playing, Play stays visible here. When both buttons are found, exactly one of them is
     * visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.GarvaZa.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.GarvaZa.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First permission step when the app may not write system settings. OK opens the system screen
     * for this package, and onActivityResult re-checks the grant on return before moving on to the
     * storage step.
     */
    private void requestWriteSettingsPermission(final int type, final int i) {
        pendingPermissionRequest = type;
        pendingPermissionItem = i;
        final String rationale = getString(com.GarvaZa.R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry
                        // rather than on a list of apps.
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio113643.this.pendingPermissionRequest = -1;
                        Radio113643.this.pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The current list is placed in the manager's static slot before the SAVE intent is started,
     * and the same file name as for loading is passed.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.GarvaZa.Radio113643.PlaylistManager.action.SAVE", null, this,
                Radio113643_PlaylistManager.class);
        savePlaylist.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio113643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track it is on. If the service
     * holds a different object that matches, the index is taken from it when it still points at
     * the current media, else found in the loaded list by item and then by data source. A service
     * list that does not match leaves the service untouched. With no service list, the loaded list
     * is set directly.
     */
    private void setCurrentPlaylistFromLoaded(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaultShuffleMode();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentTrackIndex();
                    // Example: the service list says index 2 but the current media sits at
                    // position 5 in the loaded list; indexOf returns 5 and that index is set on
                    // the loaded list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentMedia())) {
                        AudioItem item = audioService.getCurrentMedia();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfDataSource(item.dataSource);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's own
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentTrackIndex(index);
                    }
                }
                // The player state is copied so the list's state matches what the service reports.
                loaded.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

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
     * Checks in order: mounted storage, a playlist, a valid item, not a stream, and telephony for
     * ringtones (type 1). Each failure shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setRingtoneOrSound(final int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.GarvaZa.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, com.GarvaZa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, com.GarvaZa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.trackType.isStream()) {
                Toast.makeText(this, getString(com.GarvaZa.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, com.GarvaZa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * True when the service's list matches this activity's list. Most UI updates from the service
     * are gated on this, so another list playing does not change these controls.
     */
    boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Plays list position i. The index is set on the activity's list first and the item is read
     * from the adapter, so i is an adapter position. trackTitleView is cleared so the next
     * updatePlaybackState looks the view up again and writes the new title. If the service is not
     * bound yet, the play intent is also used to bind, and onServiceConnected refreshes the
     * controls.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * The adapter is created on first call and reused afterwards with the new list. The saved
     * scroll position is restored, then the same autoplay rule as onServiceConnected applies: a
     * requested track first, else position 0 on a fresh launch, starting only if the player is
     * stopped or paused on another list. playFirstTrack is cleared after either case.
     */
    private void refreshPlaylistView() {
        int playPosition;
        boolean alreadyPlaying;
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.GarvaZa.R.layout.audio_list_row_radio113643);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    playPosition = autoPlayTrack;
                    alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrack(playPosition);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstTrack) {
                    playPosition = 0;
                    alreadyPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                        playTrack(playPosition);
                    }
                } else {
                    // With neither flag set, both are left as they are, so a later service
                    // connection can still act on them.
                    return;
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Applies the order to this activity's list and to the service's list, which may be the same
     * object, and stores its name under PLAYLIST_MODE, where getPlaybackOrder reads it first.
     * commit writes synchronously, so the next read already sees it.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the list and the REPEAT_MODE preference all get the new mode. A null or empty
     * message shows no toast, which is how the options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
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
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); the permission paths turn menu
     * type 3 into 4 before calling. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case 4:
                res = com.GarvaZa.R.string.alarm_sound;
                break;
            case 1:
                res = com.GarvaZa.R.string.ringtone;
                break;
            case 2:
                res = com.GarvaZa.R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(res);
    }

    /**
     * When the refresh item is not there yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean waitForItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.GarvaZa.R.layout.actionbar_indeterminate_progress);
            waitForItem = false;
        } else {
            waitForItem = true;
        }
        startProgressWhenReady = waitForItem;
    }

    /**
     * Clears the remembered request too, so a rebuilt menu does not show a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to build the list from the resource arrays, save it, and report
     * back with PLAYLIST_EXPANDED or an ERROR status. The builder only carries the list settings
     * (folder, order, repeat, id) into the manager's static slot. The application context is used
     * for the intent, and the refresh spinner runs until the result arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio113643_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder as in onCreate and as the fallback in the asset lookup, so asset paths
        // resolve the same way everywhere.
        builder.folder = "Radio113643/radio_playlist_24";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as playlist id, as it does in onCreate.
        builder.id = getClass().getName();
        Radio113643_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                com.GarvaZa.R.array.Radio113643_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                com.GarvaZa.R.array.Radio113643_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.GarvaZa.R.array.Radio113643_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.GarvaZa.R.array.Radio113643_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.GarvaZa.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.GarvaZa.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the first visible row that saveScrollPosition stored in this activity's own
     * preferences; 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The player state and current index are stored along with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Visibility is forced back on because the blinker may have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.GarvaZa.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Acts only while the service plays this activity's list. The title is written only when
     * trackTitleView is null, which playTrack and onStop arrange. Callbacks are removed before the
     * one-second poll is reposted, so repeated calls keep one loop rather than several. The play
     * and pause buttons follow isPlaying.
     */
    void updatePlaybackState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isPlayingMedia()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Priority: the stored PLAYLIST_MODE preference, then this list's mode, then the service's
     * mode, then SEQUENTIAL. The stored string must be a ShuffleMode constant name, which is what
     * setPlaybackOrder writes.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getPlaybackMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A named preferences file, separate from getPreferences, which holds the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Negative positions are ignored; any other row starts playback through playTrack.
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
     * The group id encodes the action and the item id encodes the row position, and
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.GarvaZa.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.GarvaZa.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.GarvaZa.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.GarvaZa.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.GarvaZa.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.GarvaZa.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Groups 1 to 3 check the
     * write-settings grant first and then storage; group 4 shares; group 6 stores pendingItem and
     * shows the progress dialog, whose onPrepareDialog starts the lookup. Any handled group
     * returns true even when its conditions were not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // The share text comes from buildNowPlayingText. A null item or missing
                        // list gets a toast, and no chooser opens because the intent stays null.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(com.GarvaZa.R.string.listening_to, AppUtils.getAppName(this, defaultToolbarColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, com.GarvaZa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.GarvaZa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download with autoplay. A PLAY intent for this position is wrapped in a
                // PendingIntent and handed to the cache service, directly when bound or through a
                // DOWNLOAD intent otherwise. Two separate request codes from RequestCodes.next
                // keep the play and reload pending intents from replacing each other.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isFile() && !item.trackType.isStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = item.title;
                            Intent action = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                            action.putExtra("com.GarvaZa.extra.TRACK_INDEX", position);
                            action.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                action.putExtra("com.GarvaZa.extra.PLAYLIST_ID", list.id);
                            }
                            action.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX", Radio113643_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                action.putExtra("com.GarvaZa.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio113643_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            action.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingAction = PendingIntent.getService(this, requestCode, action, 0);
                            if (pendingAction != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.dataSource, false, true, pendingAction);
                                } else {
                                    Intent actionIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.GarvaZa.extra.FROM_URI", item.dataSource);
                                    actionIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingAction);
                                    startService(actionIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.GarvaZa.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Preload without autoplay, also only for file items that are not streams.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isFile() && !item.trackType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.preload(item.dataSource);
                            } else {
                                Intent cacheIntent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.GarvaZa.extra.FROM_URI", item.dataSource);
                                cacheIntent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.dataSource);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (17) only apply when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        Intent serviceEvent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(serviceEvent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        Intent serviceEvent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(serviceEvent);
                    }
                    break;
                // Resets the player when the row is the current track of the playing list, and
                // zeroes the cached size when the cache service is bound. The list is refreshed
                // only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        boolean remove = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setStopAfterCurrent(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                            }
                            remove = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(position), 0);
                            remove = true;
                        }
                        if (remove) {
                            RecyclerView.Adapter rcAdapter = trackList.getAdapter();
                            if (rcAdapter != null) {
                                rcAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, through the bound service or a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.dataSource);
                            } else {
                                Intent deleteRequest = new Intent("com.GarvaZa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteRequest.putExtra("com.GarvaZa.extra.FROM_URI", item.dataSource);
                                startService(deleteRequest);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.GarvaZa.R.string.Radio113643_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.GarvaZa.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is shared across instances and asked with "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again directly.
     * If the grant is now present and a request is pending, the flow continues with the storage
     * step, otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id: play, pause, stop, previous, next, shuffle and
     * repeat. Play, pause and stop need a service reference. Previous and next go to the service
     * when it plays this list, and otherwise only move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != com.GarvaZa.R.id.play) {
                if (id != com.GarvaZa.R.id.pause) {
                    if (id != com.GarvaZa.R.id.stop) {
                        if (id != com.GarvaZa.R.id.prev) {
                            if (id != com.GarvaZa.R.id.next) {
                                if (id != com.GarvaZa.R.id.indicator_shuffle) {
                                    if (id == com.GarvaZa.R.id.indicator_repeat) {
                                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF. With no list the mode counts as OFF, so the first
                                        // press sets ONE_TRACK, which setRepeatMode still sends to
                                        // the service and stores.
                                        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.GarvaZa.R.string.repeating_current_song));
                                                return;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.GarvaZa.R.string.repeating_all_songs));
                                                return;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.GarvaZa.R.string.repeat_is_off));
                                                return;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    // Shuffle toggles between SHUFFLE and SEQUENTIAL starting from
                                    // the stored order, and each change shows a toast.
                                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.GarvaZa.R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.GarvaZa.R.string.audio_shuffle_is_off));
                                }
                            } else if (isPlayingCurrentPlaylist()) {
                                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, com.GarvaZa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (isPlayingCurrentPlaylist()) {
                            startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.GarvaZa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (audioService != null) {
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                } else if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (audioService != null) {
                // Play hands this list to the service and starts at the list's current index, or 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                int playPosition = 0;
                if (playlist != null) {
                    playPosition = playlist.getCurrentTrackIndex();
                }
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playPosition);
                intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Order: inflate the control bar, wire the buttons, set up the list, restore saved state,
     * decide on autoplay, then obtain the playlist. When the manager is idle, an expandable list
     * is loaded from file and any other list is built from the resource arrays and shown at once.
     * When it is busy, its broadcast brings the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.GarvaZa.R.string.Radio113643_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.GarvaZa.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.GarvaZa.R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own XML rather than taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.GarvaZa.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.GarvaZa.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.GarvaZa.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(com.GarvaZa.R.id.recycler);
        // Row size changes do not resize the RecyclerView, which lets it skip a full layout on
        // updates.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultToolbarColor == -1) {
            defaultToolbarColor = AppUtils.getAppColor(this);
        }
        // Set when a track info dialog or a pending lookup is being restored; it shortens the
        // allowed playlist age below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so recreating the activity,
            // for example on rotation, does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that is not from the notification plays the first track on its own.
        if (savedInstanceState == null && !fromNotification) {
            playFirstTrack = true;
        } else {
            playFirstTrack = false;
        }
        if (!Radio113643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.GarvaZa.R.array.Radio113643_track_types, com.GarvaZa.R.array.Radio113643_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is showing or being restored, 0 is
                // passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113643/radio_playlist_24";
                Playlist.PlaylistBuilder sourceBuilder = builder.setTracksFromArray(this, com.GarvaZa.R.array.Radio113643_track_files, com.GarvaZa.R.array.Radio113643_track_titles, com.GarvaZa.R.array.Radio113643_track_descriptions, com.GarvaZa.R.array.Radio113643_track_types);
                sourceBuilder.type = Playlist.Type.AUTOMATIC;
                sourceBuilder.shuffleMode = getPlaybackOrder();
                sourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                sourceBuilder.id = getClass().getName();
                playlist = sourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Recomputed only on a fresh start; a restored instance keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.GarvaZa.R.array.Radio113643_track_types, com.GarvaZa.R.array.Radio113643_track_files);
            }
            // The manager is still expanding, so the spinner is shown again until
            // PLAYLIST_EXPANDED or an ERROR arrives.
            if (Radio113643_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.GarvaZa.R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is stored for later reference.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog clears
     * showingTrackInfo on OK or cancel. Cancelling the progress dialog cancels a running lookup
     * and removes the dialog, so the next showing builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.GarvaZa.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.GarvaZa.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.GarvaZa.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio113643.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is shown in the bar or removed depending on shareInMenuAllowed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.GarvaZa.R.menu.radio_list_options_menu, menu);
        if (shareInMenuAllowed) {
            MenuItem shareItem = menu.findItem(com.GarvaZa.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.GarvaZa.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.GarvaZa.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.GarvaZa.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.GarvaZa.R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.GarvaZa.R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback cannot show a dialog on a destroyed activity, and
     * the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled return true without consulting super. The shuffle items leave it
     * false, so their result comes from super. Repeat items count as handled only when a list
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case com.GarvaZa.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, com.GarvaZa.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.GarvaZa.R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case com.GarvaZa.R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.GarvaZa.R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.GarvaZa.R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case com.GarvaZa.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case com.GarvaZa.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case com.GarvaZa.R.id.share:
                handled = true;
                String nowPlaying = "";
                // While the service plays, the share text is its now-playing text, skipping the
                // no_track placeholder, with a stream's data source appended after a space.
                // Otherwise the current list item is used. If both give nothing, the app name
                // fills the listening_to text.
                if (audioService != null && audioService.isPlayingMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.GarvaZa.R.string.no_track))) {
                        nowPlaying = getString(com.GarvaZa.R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentMedia();
                    if (item != null && item.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.dataSource;
                    }
                } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.GarvaZa.R.string.listening_to, AppUtils.getAppName(this, defaultToolbarColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case com.GarvaZa.R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The scroll position and player state are saved on every pause, so restoreScrollPosition
     * finds them after any return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Runs on each showDialog and again when managed dialogs are restored. For the info dialog
     * each section (heading, line, text) is shown with its text or hidden when the text is empty.
     * For the progress dialog it starts the lookup matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showTrackInfo has set the flag, so a stale dialog keeps
                // its last contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleHeading = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.title_text);
                    if (titleHeading != null) {
                        String title = getString(com.GarvaZa.R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleHeading.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(com.GarvaZa.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.GarvaZa.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.GarvaZa.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.GarvaZa.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.GarvaZa.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.GarvaZa.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.GarvaZa.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.GarvaZa.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.GarvaZa.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.GarvaZa.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.GarvaZa.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; it only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.GarvaZa.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                return;
            case DIALOG_GETTING_TRACK_INFO:
                // Streams use StreamInfoTask2 only when isNewHtml accepts the URL, otherwise an
                // empty result is shown at once. Asset items read metadata from an opened asset
                // descriptor, and other items use StreamInfoTask with the URL. Each callback,
                // success or error, reaches showTrackInfo, which removes the progress dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isStream()) {
                        if (isNewHtml(item.dataSource)) {
                            pendingItem = item;
                            StreamInfoTask2.Action receiver = new StreamInfoTask2.Action() {
                                @Override
                                public void onSuccess(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(receiver);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.dataSource});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    StreamInfoTask.Action receiver = new StreamInfoTask.Action() {
                        @Override
                        public void onSuccess(TrackInfo2 result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onError() {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    // Local items are read from the app's assets. The folder "tracks" with URL
                    // "a.mp3" opens "tracks/a.mp3", and a null or empty folder uses the URL alone.
                    // A null playlist uses the folder the list is built with.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.dataSource;
                            String playlistFolder = playlist != null ? playlist.folder : "Radio113643/radio_playlist_24";
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // empty result is shown through the handler, so the progress dialog
                            // does not hang.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(receiver);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.dataSource});
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions, with 3 mapped to
     * sound type 4. A denial or an empty result array does nothing, and the pending values are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable list the manager status picks the refresh path: EXPANDED expands again,
     * SAVED reloads with a 24-hour maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio113643_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is retaining state across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is read from the live dialog
     * view when the info dialog is showing; otherwise the stored field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.GarvaZa.R.id.scrollview);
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
     * Binds the audio service unless it is bound or a bind is already in flight, which
     * serviceBinding guards. Each receiver is created and registered once and only re-created
     * after onStop has nulled it. audioService survives onStop, so the closing updatePlaybackState
     * can refresh the controls before the new bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            startIntent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter audioFilter;
        if (audioReceiver == null) {
            audioFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.GarvaZa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        IntentFilter setFilter;
        if (ringtoneReceiver == null) {
            setFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setFilter);
            }
        }
        IntentFilter playlistFilter;
        if (playlistReceiver == null) {
            playlistFilter = new IntentFilter("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.GarvaZa.Radio113643.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then unbinds and
     * unregisters everything set up in onStart. Clearing the cached title view and seek bar makes
     * them be looked up again, and the title rewritten, after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio113643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The poll is removed here; it was posted on the time label in updatePlaybackState.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none, so the control bar keeps its background. The title colour is
     * passed on, and applyThemeColors treats -1 as taking the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mainLayout = (LinearLayout) findViewById(com.GarvaZa.R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.GarvaZa.R.layout.audio_main);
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
     * Reacts to the playlist manager. LOADED and EXPANDED install the new list with repeat OFF and
     * the stored shuffle order, pass it to the service and redraw the rows, and LOADED also saves
     * it. NOT_LOADED falls back to expanding from resources. An ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous list:
                // the service either has no list or was playing the old one, and in both cases
                // receives the new one.
                sameList = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio113643_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the new list before the view is
                    // redrawn.
                    setCurrentPlaylistFromLoaded(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameList = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio113643_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromLoaded(playlist);
                    refreshPlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.GarvaZa.Radio113643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.GarvaZa.Radio113643.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        switch (PlaylistStatus.valueOf(statusExtra)) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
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
     * Ignores every broadcast while the service plays another list. STATE_CHANGED updates title,
     * buttons, progress and blinking, then redraws the rows. POSITION_CHANGED updates the time and
     * seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, except when it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(com.GarvaZa.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the player is stopped blanks the title instead, unless the title shows the
                // placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.GarvaZa.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(com.GarvaZa.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.GarvaZa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Radio113643 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. For each playlist
         * item known to the cache, the cached flag is brought in line with the file on disk. With
         * a service, queued items are also preloaded when downloads are enabled, stale playing or
         * streaming states become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED.
         * isCancelled is checked on each iteration.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // When the network check fails, cached entries are treated as having no file.
                boolean storageReady = NetworkUtils.isNetworkAvailable();
                boolean canDownload = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrentItem is only read together with isCurrentPlaylist, so the item
                    // compared against when the lists differ cannot change the outcome.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.dataSource;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.audioCacheService.preload(item.dataSource);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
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
                                    // A player that is neither playing nor paused leaves the
                                    // current item's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; entries that already
                    // agree with the disk are skipped without counting as changes.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.dataSource;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only for an uncancelled pass that changed something and while the
         * list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
