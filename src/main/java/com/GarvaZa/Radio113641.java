/*
 * Shows a list of radio tracks, drives an audio playback service for them, and offers per-track
 * actions: a track info lookup, setting a sound as ringtone, notification or alarm, sharing, and
 * cache control. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable reports true, obtained from a playlist manager service that loads a saved
 * JSON file or expands the arrays and broadcasts the result. onStart binds the audio service and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them. In between,
 * the receivers and the service connection push player state, position and now-playing text into
 * the controls. Fields such as pendingPermRequest, pendingItem and the trackInfo strings carry
 * state across dialogs, permission callbacks and configuration changes through the saved instance
 * state.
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
 * Acts as the click listener for the transport buttons and as the adapter's row click and context
 * menu listener, so refreshList passes this activity three times when it builds a PlaylistAdapter.
 */
public class Radio113641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Row layout handed to each PlaylistAdapter that refreshList creates.
     */
    private static final int PRIMARY_LIST_ROW_LAYOUT = R.layout.audio_list_row_radio113641;

    /**
     * Request codes for the storage permission request. onRequestPermissionsResult and the granted
     * branch of requestRingtonePermission switch on them to pick the sound type.
     */
    private static final int PERM_REQUEST_RINGTONE = 1;
    private static final int PERM_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQUEST_ALARM_SOUND = 3;

    // sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeLabel maps only these three values and throws IllegalArgumentException for any
     * other, so startSetRingtoneService must be given one of them.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog id used with showDialog, removeDialog and the onCreateDialog/onPrepareDialog
     * switches. It must differ from DIALOG_PROGRESS, which is 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The three receivers are null while unregistered. onStart creates and registers each one only
     * when it is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager obtained in onCreate. All receiver registration and unregistration
     * go through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * onStop cancels this task with interruption and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when this is
     * set, and the dialog's OK and cancel handlers clear it. It is saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * reapplied by a post in onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog's sections. An empty or null string hides that
     * section's heading, line and text in onPrepareDialog. All six are saved in the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // metadata info
    AudioItem pendingItem;
    /**
     * The lookup currently running for the track info dialog, which may be a StreamInfoTask2,
     * AssetInfoTask or StreamInfoTask. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a stream's data source with this value. A match skips the network
     * lookup, and the dialog opens with empty stream info instead. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Created in onCreate and used without null checks in several places, so onCreate must find
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
     * start/stopRefreshAnimation check it before changing the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first of refreshList
     * or onServiceConnected that has both a playlist and the service consumes it by playing track
     * 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Remembers that the refresh spinner should be shown but the menu item did not exist yet.
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefresh;

    /**
     * The list this activity shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own object in onServiceConnected when the two are equal.
     */
    private Playlist playlist;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string so that a stop does not blank that placeholder.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper pendingLoader;

    /**
     * Looked up lazily in resetSeekBar and set to null in onStop, so the next lookup runs against
     * the current view tree.
     */
    private SeekBar seekBar;

    /**
     * Both views are found lazily by setTimeText and setTrackTitle. playTrack and onStop null
     * trackTitleView to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Cached by onCreate and updatePlayButtons. Play and pause swap visibility, so only one of
     * them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app color has not been resolved yet. onCreate fills it from
     * AppUtils.getAppColor, and the share fallback uses it to get the app name.
     */
    int themeColor = -1;

    /**
     * A pending ringtone-type request code and the track position it applies to. -1 in either
     * field means nothing is pending. Each permission path resets both to -1 when it finishes or
     * is declined.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast object is reused by showToast, so repeated shuffle and repeat messages update its
     * text instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarColors by the theme's content color or by the swatch passed in. It
     * then tints the play, pause and stop buttons and the title and time texts.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * bindPending is set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * With the values shown, only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the options-menu share item is shown as an action. When false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the time text. It flips on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread, so runnables posted to it run there. The
     * lookup callbacks use it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the current time while playback is paused. Each run shows or hides the time text.
     * Every place that stops the blinker sets the text back to VISIBLE, because it may have
     * stopped while the text was hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flipped after applying, so consecutive runs alternate between showing and
                // hiding.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, taken only on a fresh launch.
     * -1 means none. It is consumed once by refreshList or onServiceConnected, and it takes
     * priority over autoPlayOnStart.
     */
    private int autoPlayIndex = -1;

    /** The lookup is over: no task to cancel and no item waiting for one. */
    void hideProgressBar() {
        infoTask = null;
        pendingItem = null;
    }

    /** A newly filled track info is shown from its top. */
    void updateGreenButtons() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is made anew for its next showing. */
    void refreshControls() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called with the result of a StreamInfoTask2 lookup, possibly off the UI thread. It clears
     * the lookup state right away and posts the dialog work to the handler. The progress dialog is
     * removed first so that the next lookup builds a fresh one, and onPrepareDialog runs again.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the dialog only
                    // when showingTrackInfo is true.
                    showingTrackInfo = true;
                    Radio113641.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.dataSource);
                }
            });
        }
    }

    /**
     * Builds the dialog texts for a stream. With stream data, the title becomes the item title, a
     * blank line, and the song title (for example "Station A", blank line, "Some Song"), and the
     * shoutcast section lists status, listeners, peak, maximum and bitrate on separate lines.
     * Without data, the title is just the item title and the shoutcast section stays empty, which
     * hides it.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 data) {
        String shoutcast = "";

        // Compares by reference with what TrackInfo2.empty() returns, so that object is treated
        // like null and produces no shoutcast block.
        if (data != null && data != TrackInfo2.empty()) {
            String ls = System.getProperty("line.separator");
            // An empty song title leaves the plain item title rather than a title followed by two
            // blank lines.
            if (data.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + ls + ls + data.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // Any nonzero streamStatus counts as online.
            int resId = data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            builder.append(getString(resId));
            builder.append(ls);
            builder.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners));
            builder.append(ls);
            builder.append(getString(R.string.metadata_peak_listeners, data.peakListeners));
            builder.append(ls);
            builder.append(getString(R.string.metadata_max_listeners, data.maxListeners));
            builder.append(ls);
            builder.append(getString(R.string.metadata_bitrate, data.bitrate));

            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
        }

        // Stream data carries no artist, album or year, so those sections are cleared and hidden.
        // The description comes from the playlist item.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or outside touch goes to cancelListener instead, so callers reset their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button is shown only when the player is playing and its playlist equals this one.
     * Otherwise play is shown, so playback of another playlist leaves this screen showing play.
     * The buttons are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text from the item. Title, artist and year "Song", "A" and "1999" give "Song
     * (A, 1999)". A title with no artist, album or year stays bare. For streams, a space and the
     * data source are appended. An untitled item falls back to its data source. The result is
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a lone title never gets "()".
                if (validArtist || validAlbum || validYear) {
                    StringBuilder sb = new StringBuilder();

                    sb.append(title);
                    sb.append(" (");

                    // The first valid part goes in without a leading comma, and each later part
                    // gets ", ". With only album and year the result is "Song (Album, Year)".
                    if (validArtist) {
                        sb.append(artist);
                        if (validAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (validYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (validAlbum) {
                        sb.append(album);
                        if (validYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (validYear) {
                        sb.append(year);
                    }

                    sb.append(")");

                    title = sb.toString();
                }

                // Streams also carry their data source, so the shared text points at the stream
                // itself.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.dataSource;
                }
                text = title;
            } else {
                // An untitled item with an empty data source leaves text empty, and only the
                // listening_to wrapper remains.
                String filename = item.dataSource;
                if (filename != null && filename.length() > 0) {
                    text = item.dataSource;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request and the track position first, because the permission callbacks read them
     * later instead of taking them as arguments. Without storage permission, it either explains
     * first when the system says to, or requests directly. With the permission already held, it
     * starts SetRingtoneService at once and clears the pending pair.
     */
    private void requestRingtonePermission(int request, int position) {
        pendingPermRequest = request;
        pendingPermType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio113641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the explanation drops the pending request, so a later
                                // grant from elsewhere does not act on a stale position.
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Any other code starts
            // nothing but still clears the pending pair.
            switch (request) {
            case PERM_REQUEST_RINGTONE:
                startSetRingtoneService(position, SOUND_TYPE_RINGTONE);
                break;
            case PERM_REQUEST_NOTIFICATION_SOUND:
                startSetRingtoneService(position, SOUND_TYPE_NOTIFICATION);
                break;
            case PERM_REQUEST_ALARM_SOUND:
                startSetRingtoneService(position, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist
     * itself travels through the manager's static setter, not the intent, and it is set before
     * startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113641.PlaylistManager.action.SAVE", null, this, Radio113641_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113641_playlist.json");

        Radio113641_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file, passing a maximum age in milliseconds. onCreate
     * passes 0 when a track info dialog was showing or pending, and 86400000 (24 hours) otherwise.
     */
    private void loadPlaylistFromFile(long ttlMilliSeconds) {
        Intent intent = new Intent("com.GarvaZa.Radio113641.PlaylistManager.action.LOAD", null, this, Radio113641_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                        "Radio113641_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        ttlMilliSeconds);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, as adapters report for rows no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries carry the playlist position as their item id and the action as their group id.
     * onContextItemSelected reads both back. An invalid index yields an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track info entry needs a real item. A null item gets only the generic header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_SHOUTCAST_INFO,
                     position,
                     MENU_ORDER_SHOUTCAST_INFO,
                     R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony-capable device, matching the check in
        // startSetRingtoneService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, MENU_ORDER_RINGTONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, MENU_ORDER_NOTIFICATION,
                     R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, MENU_ORDER_ALARM, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, MENU_ORDER_SHARE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls, but only while the service holds a
     * playlist equal to this one. Broadcasts for other playlists are dropped before the action is
     * examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as an enum constant name. PlayerState.valueOf throws for a null or
            // unknown name.
            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(extra)) {
                    // Stopped zeroes the seek bar and time, shows play, ends any blink, and
                    // restores the time's visibility. The title is blanked unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows pause before audio starts, takes the title from the service,
                    // and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // syncPlaybackUi refreshes title and time and reposts progressUpdater, which
                    // keeps the time moving once per second.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinker so the frozen time flashes.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so that they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's position goes to both the seek bar and the time text. Without a
                // seek bar, only the time updates. A missing extra counts as 0.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while stopped and while the title shows something other than the placeholder
                // becomes "" instead, keeping a stopped player's title blank.
                String nowPlayingText = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // Errors replace the title text. A broadcast without a message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist's items with the files on disk and with the
     * player, on a background thread. It returns whether any entry changed, so onPostExecute
     * redraws the list only then. It reaches the activity's fields through owner.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio113641 owner;

        CacheSyncTask(Radio113641 owner) {
            this.owner = owner;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without both a playlist and a bound cache service, nothing is checked and the result
            // is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isNetworkAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another playlist, currentItem is set to
                    // AudioItem.empty(), which the isSameItem test below compares against.
                    boolean activePlaylist = owner.playlist.isEqual(owner.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? owner.audioService.getCurrentMedia() : AudioItem.empty();
                    int count = owner.playlist.getCount();

                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String url = item.dataSource;
                            boolean currentTrack = item.isSameItem(currentItem);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                // A cached entry loses its cached flag when offline or its
                                // file is gone.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isFileCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Uses the state of the entry fetched above. If it is queued and
                                // downloads are allowed, local non-stream files are preloaded.
                                // Otherwise, any entry still marked PLAYING or STREAMING that is
                                // not the track the service is playing is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (!downloadEnabled || cacheState != CacheItem.CacheState.QUEUED) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(activePlaylist && currentTrack)) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        owner.audioCacheService.preload(item.dataSource);
                                    }
                                }
                            }

                            // The service's current track gets its entry state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the entry as it is.
                            if (activePlaylist && currentTrack) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    cacheState = owner.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service
                    int count = owner.playlist.getCount();

                    // With no audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled. Player states are left alone.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.dataSource;

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isFileCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(url, false);
                                    } else {
                                        // A cached file that is still present needs nothing, so
                                        // changed stays as it was.
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cacheEnabled && owner.isFileCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above. The continue
                                // statements skip entries that needed nothing.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list as it is, even if it found changes.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces this activity's
     * list, gets repeat OFF and the default order, is matched against the service's current track,
     * and is redrawn. A failed load falls back to expanding the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because the service's list is compared
                // with the old one. A service with no playlist counts as current, so it is handed
                // the new list.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getDefaultPlaybackOrder();
                Playlist newList = Radio113641_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // Syncing runs before the service is handed the list, so the new list takes
                    // over the service's current track index and player state.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is written back through the manager, which saves the
                    // repeat and order just applied.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // A paused player that now matches this list starts the time blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we failed to load the file so expand the play-list
                expandPlaylist();
            } else if ("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, minus the save and the UI sync. The
                // refresh spinner stops whether or not a list arrived.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isEqual(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getDefaultPlaybackOrder();
                Playlist newList = Radio113641_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.GarvaZa.Radio113641.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus constant name, and valueOf throws for an
                // unknown name. Only ERROR_EXPANDING has an effect here: it stops the refresh
                // spinner.
                String extra = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the time text up lazily. Before the controls exist, the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as the playlist's current track, fetches the row's item from the adapter, and,
     * when the service is bound, hands it the playlist and starts a play intent for that index.
     * Without a bound service, only the playlist's index changes. A null item starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(index);
        }

        // recyclerView is assumed non-null here, which onCreate ensures. A missing adapter yields
        // a null item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Clears any earlier stop-after-current request, so the chosen track keeps the
                // playlist going.
                audioService.setStopAfterCurrent(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null; // forces setTrackTitle() to get the view after service is load
                // The same play intent is used for binding when no connection exists yet.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until the view
     * exists and is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Turns a sound type into its label for toasts. Passing anything other than the three
     * SOUND_TYPE values throws.
     */
    private String getSoundTypeLabel(int type) {
        int res = 0;
        switch (type) {
        case SOUND_TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        case SOUND_TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case SOUND_TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the JSON file afterwards. An empty builder-made playlist, carrying the folder, order, repeat
     * and id, is handed to the manager through its static setter first. The refresh spinner starts
     * at once and stops when PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.GarvaZa.Radio113641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113641_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113641/radio_playlist_30";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id onCreate gives its resource-built playlist.
        builder.id = getClass().getName();
        Radio113641_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113641_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113641_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113641_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113641_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME", "Radio113641_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returning from the write-settings screen resumes the stored ringtone request if the
     * permission was granted, and then asks for storage permission. If it was refused, the pending
     * pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestRingtonePermission(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use, or else swaps in the current playlist, then scrolls to the
     * saved position. When the service is bound, it starts a pending auto-play, but only if the
     * player is stopped, or paused on another playlist, so a paused track of this list is not
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, PRIMARY_LIST_ROW_LAYOUT));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit index from the intent wins over autoPlayOnStart and is cleared after one
            // attempt, whether it played or not.
            if (autoPlayIndex >= 0) {
                boolean isCurrent = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrent = playlist.isEqual(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns before touching autoPlayOnStart.
                return;
            }
            // Clearing here also covers the autoPlayIndex path, so a launch that named a track
            // does not later also play track 0.
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared preferences file where setPlaybackOrder and setRepeatMode store the chosen modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaybackOrder() {
        // The value returned is SEQUENTIAL, the order that new, loaded and expanded playlists
        // start with.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the playlist position set in onCreateItemContextMenu. -1 marks an item that did
        // not come from there.
        int index = item.getItemId();
        // Ids of -1 are passed on to the superclass unhandled.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
        // Stores the item and opens the progress dialog. onPrepareDialog for DIALOG_PROGRESS
        // starts the actual lookup from pendingItem.
        case MENU_GROUP_SHOUTCAST_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;

        // The three sound actions first need the write-settings permission. Without it, the system
        // screen is requested, and onActivityResult comes back here through
        // requestRingtonePermission.
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(PERM_REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, index);
                }
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(PERM_REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(PERM_REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(PERM_REQUEST_ALARM_SOUND, index);
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = formatTrackText(audioItem);
                        // Without usable item text, the share falls back to the listening_to
                        // string around the app name.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Only local, non-stream files are cached. A bound cache service preloads directly.
        // Otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache service.
        case MENU_GROUP_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.preload(audioItem.dataSource);
                        } else {
                            Intent intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                            intent.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        // Downloads the file and then plays it. A PLAY intent naming the track index, playlist id
        // and title is wrapped in a service PendingIntent that the cache service fires when the
        // download finishes. A second PendingIntent, which reloads the JSON playlist, travels
        // inside it.
        case MENU_GROUP_CACHE_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.isFile() && !audioItem.trackType.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes. With
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent with its old extras.
                        int requestId = RequestCodes.next();
                        // pendingFile holds the item's title, which goes into the TITLE extra only
                        // when non-empty.
                        Playlist pendingPlaylist = playlist;
                        String pendingFile = audioItem.title;

                        Intent intent = new Intent("com.GarvaZa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (pendingPlaylist != null) {
                            intent.putExtra("com.GarvaZa.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        intent.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio113641_PlaylistManager.getPrefix());
                        if (pendingFile != null && !pendingFile.isEmpty()) {
                            intent.putExtra("com.GarvaZa.extra.TITLE", pendingFile);
                        }
                        Intent loadIntent = Radio113641_PlaylistManager.createLoadIntent(this,
                                                                        "Radio113641_playlist.json");
                        // The load intent gets its own request code, so it cannot match the play
                        // PendingIntent.
                        PendingIntent loadForPlay = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        intent.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT", loadForPlay);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.dataSource, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                intent.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service. Without it, nothing happens.
        case MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.dataSource);
                }
            }
            break;

        case MENU_GROUP_PLAY_SELECTED:
        case MENU_GROUP_PLAY_SELECTED_CACHED:
            // Plain and cached play entries both go through playTrack.
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case MENU_GROUP_PAUSE_SELECTED:
            if (audioService != null) {
                // Pause and stop act only when the service holds this playlist and the index
                // is its current track.
                if (playlist != null && playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case MENU_GROUP_STOP_SELECTED:
            if (audioService != null) {
                if (playlist != null && (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index))) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Releasing the current track of this playlist resets the player and zeroes the cache
        // entry's size. For any other track, only the size is zeroed, and only with a bound cache
        // service. The list is redrawn only when something changed.
        case MENU_GROUP_RELEASE_FILE:
            if (audioService != null && playlist != null) {
                boolean updateList = false;
                if (playlist.isEqual(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    audioService.resetPlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getDataSource(index), 0);
                    }
                    updateList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getDataSource(index), 0);
                    updateList = true;
                }

                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
            break;

        case MENU_GROUP_DELETE_CACHE_FILE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.dataSource);
                    } else {
                        Intent intent = new Intent("com.GarvaZa.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.GarvaZa.extra.FROM_URI", audioItem.dataSource);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Each handled group that breaks out of the switch reports the item as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentTrackIndex() : 0));
                    intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, it moves the track itself. Otherwise only the
                // local current index moves, and the rows are redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the order: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast naming the new state. Without a playlist, the default
                // order decides.
                if ((playlist != null ? playlist.shuffleMode : getDefaultPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                                     getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                                     getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // a null mode counts as OFF, so the next press selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                                             ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the transport buttons, and prepares the list. It restores
     * the dialog and refresh state from a saved bundle, reads the auto-play requests from the
     * launching intent, and then obtains a playlist. Expandable lists are loaded through the
     * manager, other lists are built synchronously from the resource arrays, and if the manager is
     * already busy, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasInstanceState = savedInstanceState != null;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113641_activity_title);

        View v = null;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // layoutResource must be set before inflating so the correct layout will get loaded
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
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
        // Rows do not change the list's size, so RecyclerView can skip relayout of the whole view
        // when contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppColor(this);
        }

        Intent intent;
        boolean trackInfoPending = false;

        if (hasInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing when the activity was saved must be rebuilt, so the
            // playlist load below passes a maximum age of 0.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a lookup was interrupted by recreation. It also counts as
            // pending.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was running is restarted once onCreateOptionsMenu finds the refresh
            // item.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStart = false;
        intent = getIntent();
        if (intent != null) {
            // Auto-play is taken from the intent only on a fresh launch. A recreated activity
            // ignores it.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from a notification plays the first track once the
        // playlist and service are ready.
        autoPlayOnStart = savedInstanceState == null && !autoStart;

        // While the manager is loading or expanding, this activity does not start another request.
        // The pending result arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
        if (!Radio113641_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio113641_track_types,
                                                       R.array.Radio113641_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // needRefresh keeps the refresh item in the menu for expandable lists.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in place from the four arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113641/radio_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.setTracksFromArray(this,
                                                                                R.array.Radio113641_track_files,
                                                                                R.array.Radio113641_track_titles,
                                                                                R.array.Radio113641_track_descriptions,
                                                                                R.array.Radio113641_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation, the restored flags are kept. Only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                // if it's expandable then we need a refresh option
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113641_track_types,
                                                           R.array.Radio113641_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio113641_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * True when the service is bound, a playlist exists, and the two playlists are equal by
     * isEqual. This gates most control updates.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isEqual(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share action item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. A spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops pendingItem and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items apply the order and also pass the item on to the superclass. The repeat
     * items are consumed only when a playlist exists. The method returns true for consumed items
     * and otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            // The scroll position is saved first, because refreshList restores it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // While media plays, the text is the now-playing title, plus the stream URL for streams.
        // Otherwise it is built from the playlist's current item. An empty result falls back to
        // the app name.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPlayingMedia()) {
                // get current track info by either getting the full title or title and artist
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentMedia();
                if (audioItem != null && audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.dataSource;
                }
            } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = formatTrackText(audioItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;

        default:
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's player state and track are written each time the
        // activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Reads the index written by saveListPosition from this activity's own preferences. Without a
     * saved index, it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int value = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). When a playlist
     * exists, it also stores its player state name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = 0;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Checks in order: mounted external storage, a playlist, a valid item, a non-stream track, and
     * for ringtones a telephony-capable device. Each failure shows its own toast. On success, the
     * item, its folder and the sound type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    } else {
                        // Notification and alarm sounds can be set without telephony. Ringtones
                        // cannot.
                        if (hasTelephony() || soundType != SOUND_TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The track info dialog inflates a fresh view each time it is created. Because of that, its
     * creators call removeDialog first, so that trackInfoView points at the view on screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pdialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            }

            // Cancelling the progress dialog also cancels the running lookup and clears its state.
            // With no task running, the cancel just dismisses the dialog.
            case DIALOG_PROGRESS: {
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. It fills the track info sections from the trackInfo fields, and
     * for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The fields are applied only while the dialog is marked as showing, so a closed
                // dialog being prepared keeps its old contents.
                if (showingTrackInfo && trackInfoView != null) {
                    View vlabel, vhor;
                    TextView tview;

                    tview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tview != null) {
                        // An empty title shows the track_has_no_title placeholder.
                        String str = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tview.setText(str);
                    }

                    vlabel = trackInfoView.findViewById(R.id.artist_heading);
                    vhor = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, separator line and text share one visibility. A
                    // non-empty value shows all three, and an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.VISIBLE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.GONE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vlabel = trackInfoView.findViewById(R.id.album_heading);
                    vhor = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.VISIBLE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.GONE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vlabel = trackInfoView.findViewById(R.id.year_heading);
                    vhor = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.VISIBLE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.GONE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vlabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vhor = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.VISIBLE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.GONE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    vlabel = trackInfoView.findViewById(R.id.description_heading);
                    vhor = trackInfoView.findViewById(R.id.description_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.VISIBLE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoDescription);
                            tview.setVisibility(View.VISIBLE);

                            // scroll to the last y coordinate
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog has laid out
                                // its content. A restored trackInfoScrollY then lands on the same
                                // text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vlabel != null) {
                            vlabel.setVisibility(View.GONE);
                        }
                        if (vhor != null) {
                            vhor.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams use StreamInfoTask2, unless their data source equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (item.trackType.isStream()) {
                        if (isNewBadHtml(item.dataSource)) {
                            pendingItem = item;

                            StreamInfoTask2.DownloadListener listener2 = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onDownloaded(TrackInfo2 data) {
                                    showTrackInfo(item, data);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // A failed lookup has already handed onDownloaded the empty info.
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener2);
                            infoTask = task;
                            task.execute(item.dataSource);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Local items use a TrackInfoCallback that fills artist, album and year
                        // from the result. A null result leaves them empty.
                        pendingItem = item;

                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo data) {
                                infoTask = null;
                                pendingItem = null;

                                // Results are posted to the main-thread handler, so dialog changes
                                // run on the UI thread whichever thread calls onTrackInfo.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            if (data != null) {
                                                trackInfoArtist = data.artist;
                                                trackInfoAlbum = data.album;
                                                trackInfoYear = data.year;
                                            }
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Radio113641.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened under the playlist's folder. For example, a data
                        // source of "a.mp3" opens "Radio113641/radio_playlist_30/a.mp3". An empty
                        // or null folder uses the data source as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String fileUri = item.dataSource;
                                final String folder = playlist != null ? playlist.folder : "Radio113641/radio_playlist_30";
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Radio113641.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a stream nor an asset is read by
                            // StreamInfoTask from its data source.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.dataSource);
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed in a post, after the
                    // current showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }

            default:
                // No prep for this dialog.
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track position comes from pendingPermType, stored when the request was made. A denied or
     * empty result starts nothing. The pending pair is cleared in every case, including unknown
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERM_REQUEST_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPermType, SOUND_TYPE_RINGTONE);
            }
            break;

        case PERM_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPermType, SOUND_TYPE_NOTIFICATION);
            }
            break;

        case PERM_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPermType, SOUND_TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * On return to an expandable list, it re-expands when the manager last expanded, or reloads
     * the saved file when the manager last saved. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio113641_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild an open track info dialog or an interrupted lookup. A saved
     * pendingItem makes onCreate treat the lookup as pending. The scroll offset is captured from
     * the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, starts binding to the audio service unless a bind is already
     * connected or pending, registers the three receivers if they are unregistered, and syncs the
     * controls. If the service is not bound yet, the sync does nothing until onServiceConnected
     * runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Binding uses a START intent with PLAYER_TYPE 3, the same player type this activity
            // sets on the service elsewhere.
            Intent intent = new Intent("com.GarvaZa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GarvaZa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.GarvaZa.Radio113641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GarvaZa.Radio113641.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops background work, unbinds the service, unregisters the
     * receivers, and stops progress updates. It also drops the cached title and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so this write does
        // not run alongside another save or an expansion.
        if (playlistExpandable) {
            if (!Radio113641_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            // Removes a progressUpdater posted on the time view, so it stops repeating while the
            // activity is stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name, and an existing
     * file at the path the service gives for it.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null source that differs from lastBadHtml. A null source yields false, so the
     * progress path falls back to empty stream info.
     */
    private boolean isNewBadHtml(String badHtml) {
        if (badHtml != null) {
            return !badHtml.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean res = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        }

        return res;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int type) {
        pendingPermRequest = request;
        pendingPermType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.GarvaZa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
            });
    }

    /**
     * Hands playlist to the service while keeping its current track. If the service holds a
     * different but equal list, the new list's current index is taken from the service's list, or
     * it is found by locating the playing item. A service list that is not equal is left
     * untouched, and the method returns. The service's player state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.getDefaultShuffleMode();
                if (currentList != this.playlist) {
                    // The same object as this.playlist skips the remapping. A playlist that is not
                    // the same one must not be overwritten.
                    if (!currentList.isEqual(playlist)) {
                        // not this activity's playlist or one we're going to overwrite
                        return;
                    }

                    Playlist newList = playlist;
                    int track = currentList.getCurrentTrackIndex();

                    // When the service list's index is unset or no longer names the playing media,
                    // the media is looked up in the new list, first as an item and then by data
                    // source. For example, media at position 4 of the service list that sits at
                    // position 2 of the new list gives track 2.
                    if (track == -1 || !AudioItem.areSame(currentList.getItem(track), audioService.getCurrentMedia())) {
                        AudioItem currentItem = audioService.getCurrentMedia();
                        if (currentItem != null) {
                            track = newList.indexOf(currentItem);
                            if (track == -1) {
                                track = newList.indexOfDataSource(currentItem.dataSource);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // When no valid index was found (for example -1), the new list keeps its own
                    // current index.
                    if (newList.isValidIndex(track)) {
                        newList.setCurrentTrackIndex(track);
                    }
                }

                playlist.playerState = audioService.getPlayerState();
            }

            // A service with no playlist also gets this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty and null messages are ignored. Otherwise the shared toast shows the new text.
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
     * Applies the order to this playlist and to the service's playlist, which may be a different
     * object, and persists it as "PLAYLIST_MODE". A null message, as from the options menu, shows
     * no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the repeat mode through the service and to this playlist, and persists it as
     * "REPEAT_MODE". A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With -1, the accent becomes the content color of the toolbar theme. If that theme attribute
     * is 0, accentColor keeps its previous value. Any other color is used as it is. The accent
     * then tints the play, pause and stop icons and colors the title and time texts.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        accentColorDark = accentColor;

        int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, attr), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog id of the indeterminate progress shown during a track info lookup. It differs from
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // menu sections
    private static final int MENU_GROUP_SHOUTCAST_INFO = 6;
    /**
     * Group ids identify the action in onContextItemSelected, since the item id is the playlist
     * position. Each value must be unique, and none may equal a group the superclass handles.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_SELECTED = 14;
    private static final int MENU_GROUP_PLAY_SELECTED_CACHED = 15;
    private static final int MENU_GROUP_PAUSE_SELECTED = 16;
    private static final int MENU_GROUP_STOP_SELECTED = 17;
    private static final int MENU_GROUP_RELEASE_FILE = 18;
    private static final int MENU_GROUP_DELETE_CACHE_FILE = 19;

    // menu item order
    private static final int MENU_ORDER_SHOUTCAST_INFO = Menu.NONE;
    /**
     * Menu.NONE order leaves the entries in the order onCreateItemContextMenu adds them.
     */
    private static final int MENU_ORDER_RINGTONE = Menu.NONE;
    private static final int MENU_ORDER_NOTIFICATION = Menu.NONE;
    private static final int MENU_ORDER_ALARM = Menu.NONE;
    private static final int MENU_ORDER_SHARE = Menu.NONE;

    private static boolean initialized = true;
    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentActivityChecker themeChecker = new AndromoActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 for upSwatch means no swatch, and the controls keep their background. The overflow swatch
     * always goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int upSwatch, int overflowSwatch) {
        if (upSwatch != -1) {
            toolbarColor = upSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(overflowSwatch);
    }

    /**
     * Removes the spinner action view, restoring the plain refresh icon, and forgets any deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * With the menu item present, the spinner is shown now. Otherwise refreshAnimating defers it
     * until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Zeroes the seek bar, looked up lazily, and sets the time to "0:00".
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

    /**
     * Does nothing unless the service plays this playlist. While media is loaded, it shows the
     * current position, fills the title when the title view has not been found yet, and restarts
     * the one-second updater when playing. It then matches the play and pause buttons to the
     * player.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPlayingMedia()) {
                int position;

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one pending updater on the time view,
                    // even when several state broadcasts arrive.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Pushes the service's position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing. Once playback stops, it no longer reposts, so the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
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
     * True only when the external storage state is MEDIA_MOUNTED. Read-only storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the player connection is made and cleared in onDestroy. Most methods check it for
     * null, because the bind completes asynchronously.
     */
    private AudioService audioService;
    /**
     * On connect, it takes the service from the binder, syncs the controls, and resumes blinking
     * for a paused matching list. It gives the service this playlist if the service has none, or
     * adopts the service's object when the two are equal. It then runs any pending auto-play under
     * the same rules as refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this one, so the play
                // button has something to play.
                if (currentList == null || currentList.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                } else {
                    // Adopting the service's own object keeps one shared current index, so later
                    // taps and broadcasts act on the same list.
                    if (playlist.isEqual(currentList)) {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }

                boolean isCurrent = playlist.isEqual(audioService.getPlaylist());
                // Auto-play starts only on a stopped player or on one paused on another list. A
                // paused track of this list is left for the user.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connect, it takes the cache service from the binder, sets its current file, and then
     * requests the load of this activity's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio113641_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }

    };

    /**
     * Tracks whether the cache service connection is up. It is set on connect and cleared on
     * disconnect.
     */
    private boolean cacheBound;
}
