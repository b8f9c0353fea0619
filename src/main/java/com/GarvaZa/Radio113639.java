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
 * The activity is the click listener of the music control buttons and receives the adapter's row
 * clicks and context menu creation by row index, which is why both callbacks below take a plain
 * int.
 */
public class Radio113639 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Static activity members
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent can be
     * reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();


    // Persistent state
    int themeIndex = -1;
    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * -1 means no permission flow is pending; 1, 2 and 3 select ringtone, notification sound and
     * alarm sound. Set by startSetMediaWithPermission and requestWriteSettingsPermission, and
     * reset to -1 once a flow finishes, fails or is cancelled.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that belongs to permissionRequestCode; onActivityResult resumes a flow only
     * when both fields are other than -1, so they must be set and cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * The playlist shown in the list. It stays null until it is built or loaded, is replaced on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED, and is swapped for the service's own object on
     * connect when the two are equal, so most uses check it for null first.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in every onStart, so the default here only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Written through setTrackTitle and restored in onCreate; the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it against the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;  // Status text (playing title, paused, stopped, error message)

    // Track info dialog members
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: captured from the live view in
     * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo, and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by showTrackInfo and saved and
     * restored across recreation; onPrepareDialog hides every section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), saved as a parcelable, and its
     * presence after restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it is read and written from more than one place; isDifferentFromLastBad
     * compares a stream's data source against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;


    /**
     * Toast for notifications
     */
    private Toast toast = null;


    /**
     * Text color of the music controls
     */
    private int textColor = 0xdfffffff;
    /**
     * Derived by applyToolbarColors from the toolbar theme's accent, falling back to textColor
     * when the theme resource id resolves to 0.
     */
    private int accentColor = 0xdfffffff;  // Not used


    /**
     * Audio service connection
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; it guards the
     * single unbindService call.
     */
    private boolean serviceBound = false;
    /**
     * Raised when a bind is requested so onStart does not bind a second time while the connection
     * is still being set up; cleared in onStop together with serviceBound.
     */
    private boolean serviceBinding = false;


    /**
     * Audio cache service connection
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service connection callbacks only; the cache service reference itself stays
     * set after a disconnect.
     */
    private boolean cacheServiceBound;


    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR
     * from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local (in-process) broadcasts; obtained in onCreate, which runs before onStart registers the
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Maintains and synchronizes cache state
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Context menu actions in the playlist
     */
    private boolean ringtoneEnabled = false;
    /**
     * The enabled flags gate both adding a menu entry in onCreateItemContextMenu and handling it
     * in onContextItemSelected, so turning an action on needs only its flag. shareActionEnabled
     * separately controls the toolbar share item.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * Blinker for time display
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current time while playback is paused: the Paused state starts it, and Stopped,
     * Preparing and Playing stop it and force the time view visible so it never stays hidden after
     * a blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so a tick can arrive before
            // it exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after applying, so successive ticks alternate visible, invisible,
                // visible.
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Set back to null when the cache service disconnects.
     */
    private AdHelper playlistTask;


    // User interface references
    protected RecyclerView playlistView;
    /**
     * Used by saveListState to read the first fully visible row and by restoreListScrollPosition
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily in the Stopped branch and set to null in onStop; while null, progress
     * updates only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; it also hosts the posted progressUpdater callbacks,
     * which is why onStop removes them from this view.
     */
    private TextView currentTimeView;
    /**
     * Set to null in onStop and after playTrack; updateNowPlayingUi writes the service's
     * now-playing text only while it is null, so a fresh title is taken once after each of those
     * points.
     */
    private TextView trackTitleView;
    /**
     * The buttons are found after the controls stub is inflated and may be null when that layout
     * lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; while null, refresh animation
     * requests are remembered through startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true for expandable playlists.
     * Saved across recreation.
     */
    private boolean needRefreshAction;


    // Other fields
    private boolean autoPlayPending;  // Consumed after start
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh create; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees the service and playlist
     * consumes it.
     */
    private int autoPlayTrack = -1;   // Consumed after start


    /**
     * Result of Playlist.isExpandable on the track types and files arrays; when true the playlist
     * goes through the playlist manager and is saved in onStop, otherwise it is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Handler for posting to main thread
     */
    private final Handler handler = new Handler();


    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;   // Current display rotation


    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the data source for
     * streams, and wraps the result in the listening_to string. Example: title "Song", album "A",
     * artist "B", empty year on a stream gives "Song (A, B) " followed by the data source.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";

        if(item != null) {
            String title = item.title;
            // An item with a null or empty title falls through to its data source below, and to an
            // empty message when that is empty too.
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append album, artist and year in parentheses, if available
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Remote items also get their link
                message = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.dataSource : title;
            } else {
                String uri = item.dataSource;
                if(uri != null && uri.length() > 0) {
                    message = item.dataSource;
                }
            }
        }

        // The message, possibly empty, is substituted into the listening_to format string.
        return getString(R.string.listening_to, message);
    }


    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * builds for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the service's
     * playback state on a background thread, returning Boolean true when any record changed;
     * onPostExecute then redraws the list. It reads the activity's fields directly from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and list view the task reads.
         */
        Radio113639 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true at the first record change; it decides whether onPostExecute redraws
            // the list.
            boolean result = false;

            // Nothing is reconciled without both a playlist and a cache service, and the task then
            // returns false.
            if(activity.playlist != null && activity.audioCacheService != null) {
                // When the network check is false, every cached record is treated as missing and
                // is un-cached or reset below.
                boolean cacheEnabled = NetworkUtils.isNetworkAvailable();
                boolean autoDownload = NetworkUtils.isDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is only meaningful when the service plays an equal
                    // playlist; otherwise the empty item is used so that no row matches as the
                    // current track.
                    boolean activePlaylist = activity.playlist.isEqual(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentMedia() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.getCount();

                    // The cancellation check is part of the loop condition, so a cancelled task
                    // stops at the next row and returns what it has found.
                    for (int index = 0; index < itemCount && ! isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String located = item.dataSource;
                            boolean currentTrack = item.isSameItem(currentItem);

                            // Rows without a cache record are skipped here but still get the
                            // current-track state update below.
                            if(activity.audioCacheService.hasItem(located)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(located);
                                // A record marked cached whose file is gone, or which is checked
                                // while the network check is false, is flipped to not cached.
                                if (cacheItem.cached) {
                                    // Entry marked for deletion
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(located, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that file still exists
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // The file still exists on disk
                                        activity.audioCacheService.setItemCached(located, true);
                                    } else {
                                        // The file no longer exists on the disk
                                        activity.audioCacheService.setItemStatus(located, CacheItem.CacheState.NONE);
                                    }
                                    // Every DOWNLOADED record counts as a change: it is either
                                    // promoted to cached or reset to NONE.
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only when auto download is on
                                // and the item is a non-stream file, since streams cannot be
                                // preloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isFile() && !item.trackType.isStream()) {
                                        activity.audioCacheService.preload(item.dataSource);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!activePlaylist || ! currentTrack)) {
                                    // A record still marked PLAYING or STREAMING for a row that is
                                    // not the service's current track is set to STOPPED so the row
                                    // stops showing playback.
                                    activity.audioCacheService.setItemStatus(located, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // While we have the current AudioItem object, update the state of the
                            // current track.
                            if (activePlaylist && currentTrack) {
                                // The current track's state comes from the service: playing and
                                // streaming gives STREAMING, playing gives PLAYING, paused gives
                                // PAUSED, and any other state leaves the record unchanged.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    state = null;
                                }

                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(located, state);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only verify the cached files
                    int itemCount = activity.playlist.getCount();
                    // Without an audio service only the files are verified; playback states are
                    // left as they are.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String located = item.dataSource;

                            if (activity.audioCacheService.hasItem(located)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(located);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A cached record whose file is still present needs no
                                        // change.
                                        continue;
                                    }

                                    // Remove cache entry
                                    activity.audioCacheService.setItemCached(located, false);
                                    result = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that file still exists
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // The file still exists on disk
                                        activity.audioCacheService.setItemCached(located, true);
                                    } else {
                                        // The file no longer exists on the disk
                                        activity.audioCacheService.setItemStatus(located, CacheItem.CacheState.NONE);
                                    }
                                    // As above, every DOWNLOADED record counts as a change.
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the Boolean built in doInBackground.
            final Boolean changed = (Boolean) result;
            // The list is redrawn only for a change found by a task that was not cancelled, and
            // only once the list view exists.
            if (! isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Stores the request code and track index first, because the dialog callbacks and
     * onRequestPermissionsResult read them from the fields. Without storage write permission it
     * requests it, showing a rationale first when the system asks for one; with it, codes 1, 2 and
     * 3 go straight to setAsRingtone. Example: code 2 with index 5 and permission held calls
     * setAsRingtone(5, TYPE_NOTIFICATION) and then clears both fields.
     */
    private void startSetMediaWithPermission(final int requestCode, final int trackIndex) {

        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // A held permission takes the else branch below; otherwise the result comes back later
        // through onRequestPermissionsResult with the same code.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The system asks for a rationale after an earlier denial, so the user confirms before
            // the request is made again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission with the stored code, which
                                    // equals requestCode because it was saved at the top of this
                                    // method.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Make request
                                        ActivityCompat.requestPermissions(Radio113639.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    // Declining clears the pending flow so a later settings result
                                    // cannot resume it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    // Any other button also clears the pending flow.
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside touch cancels the dialog; the pending flow is
                            // cleared as with Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out at once.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch(requestCode) {
                // Codes map to ringtone types: 1 ringtone, 2 notification, 3 alarm; other codes do
                // nothing.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The flow is complete once the ringtone request is made, so both pending fields
            // return to -1.
            permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the argument as the
     * maximum age in milliseconds of the saved file. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
     */
    private void loadPlaylistDelayed(long delay) {
        // Get the previously saved playlist JSON file, if any
        Intent intent = new Intent("com.GarvaZa.Radio113639.PlaylistManager.action.LOAD", null,
                this, Radio113639_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
        // all work on one file.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113639_playlist.json");
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }


    /** The lookup is over: no task to cancel and no item waiting for one. */
    void clearTrackInfoTask() {
        // Dropping the task reference also means the progress dialog's cancel listener no longer
        // finds anything to cancel.
        infoTask = null;
        pendingItem = null;
    }


    /** A newly shown track info starts at its top. */
    void resetTrackInfoScroll() {
        // The saved offset is otherwise applied by the scrollTo posted in onPrepareDialog.
        trackInfoScrollY = 0;
    }


    /** The track info dialog is made anew for the next showing. */
    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) go through onCreateDialog again, which
        // inflates and stores a new trackInfoView.
        removeDialog(2);
    }


    /**
     * Receives the lookup result, where info may be null or the empty sentinel, and shows dialog
     * 2. It first clears the task and pending item so no cancel can reach the finished task, then
     * does the UI work through the handler, which runs it on the thread the activity created the
     * handler on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        // The handler is a final field, so this check always passes.
        if(handler != null) {

            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed first so it does not stay behind the info
                    // dialog.
                    removeDialog(3);
                    String message = "";

                    // Only real info adds the listener and status block; null or the empty
                    // sentinel shows just the title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Full track info with shoutcast info
                        String newLine = System.getProperty("line.separator");
                        String value;

                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Any non-zero stream status counts as online.
                        if (info.streamStatus != 0) {
                            value = getString(R.string.metadata_status_online);
                        } else {
                            value = getString(R.string.metadata_status_offline);
                        }
                        message += value + newLine;

                        // Current and unique listener counts share one line.
                        value = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        message += value + newLine;

                        value = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        message += value + newLine;

                        value = getString(R.string.metadata_max_listeners, info.maxListeners);
                        message += value + newLine;

                        value = getString(R.string.metadata_bitrate, info.bitrate);
                        // The last line, the bitrate, is added without a trailing line separator.
                        message += value;
                        trackInfoShoutcast = message;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = message;
                    }

                    // Artist, album and year are blanked so values from an earlier item are not
                    // shown; onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.dataSource);
                }
            });
        }
    }


    /**
     * Row clicks play the clicked track; negative indexes are ignored.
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
     * Each entry's group id names the action and its item id carries the playlist index, so
     * onContextItemSelected can recover both from the MenuItem. Invalid indexes get no menu
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Track info (group 6) is offered only when the row has an item; without one the
            // header falls back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
            if(ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object, persists it under PLAYLIST_MODE, and shows the message when it is
     * non-empty. getPlayMode reads the preference first, so the stored value wins on later reads.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated as well so the running player uses the new mode.
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns a success flag, which is not checked
                // here.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Applies the repeat mode to the service, the activity's playlist and the REPEAT_MODE
     * preference, then shows the message when non-empty. Loaded and expanded playlists get repeat
     * OFF from PlaylistManagerReceiver, whatever was persisted here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Shows a message with OK and Cancel wired to the same click listener, which tells them apart
     * by the which argument; the cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Without the cancel listener a dismissed dialog would leave the pending permission fields
        // set.
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The item id is the playlist index put there by onCreateItemContextMenu; -1 and unknown
     * groups go to the base class. Every recognized group returns true, even when its enabled flag
     * is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if(playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: { // Ringtone
                // System settings permission is needed before a ringtone can be set; when it is
                // missing the settings screen is opened first and onActivityResult resumes the
                // flow.
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if(notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetMediaWithPermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            }
            case 4: { // Share
                if(shareEnabled) {
                    // The share text is built from the selected row; a missing playlist or item
                    // shows an error toast and no chooser.
                    Intent shareIntent = null;
                    String message;
                    Playlist p = playlist;

                    if (p != null) {
                        AudioItem shareItem = p.getItem(playlistIndex);
                        if (shareItem != null) {
                            message = buildNowPlayingText(shareItem);
                            // An empty text falls back to "listening to" with the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: { // Options dialog, for now show track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(playlistIndex);
                    if (infoItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 starts the lookup for pendingItem.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a non-stream file into the cache and then plays it: a PLAY PendingIntent
            // for the audio service, carrying the index, player type, playlist id, manager prefix,
            // title and a PendingIntent that reloads the saved playlist, is handed to the cache
            // service to fire when the download completes.
            case 11: { // Download to cache, then play
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(playlistIndex);
                    if (dlItem != null && dlItem.isFile() && ! dlItem.trackType.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the nested load intent are kept as separate
                        // PendingIntents.
                        int requestId = RequestCodes.next();
                        Playlist p = playlist;
                        String title = dlItem.title;
                        Intent play = new Intent("com.GarvaZa.audio.action.PLAY", null,
                                this, AudioService.class);
                        play.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlistIndex);
                        play.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            play.putExtra("com.GarvaZa.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("com.GarvaZa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113639_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.GarvaZa.extra.TITLE", title);
                        }
                        // The load intent lets the audio service reload the playlist from the
                        // saved file when it is fired.
                        Intent load = Radio113639_PlaylistManager.createLoadIntent(this,
                                "Radio113639_playlist.json");
                        play.putExtra("com.GarvaZa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestId, play, 0);
                        if(pending != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.dataSource, false, true, pending);
                            } else {
                                Intent download = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.GarvaZa.extra.FROM_URI", dlItem.dataSource);
                                download.putExtra("com.GarvaZa.extra.AUTOPLAY", true);
                                download.putExtra("com.GarvaZa.extra.AUTOPLAY_INTENT", pending);
                                startService(download);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without autoplay; streams and non-files are skipped as in case 11.
            case 12: { // Download to cache
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(playlistIndex);
                    if (dlItem != null && dlItem.isFile() && ! dlItem.trackType.isStream()) {
                        // Unbound cache service: the DOWNLOAD action with AUTOPLAY false; bound: a
                        // direct preload.
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.GarvaZa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.GarvaZa.extra.FROM_URI", dlItem.dataSource);
                            download.putExtra("com.GarvaZa.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.preload(dlItem.dataSource);
                        }
                    }
                }
                break;
            }
            // Needs the bound cache service; there is no intent fallback for cancelling.
            case 13: { // Cancel download to cache queue
                if (playlist != null && audioCacheService != null) {
                    AudioItem dlItem = playlist.getItem(playlistIndex);
                    if (dlItem != null) {
                        audioCacheService.cancelDownload(dlItem.dataSource);
                    }
                }
                break;
            }
            case 14: // Start playback
            case 15: {
                playTrack(playlistIndex);

                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only when the service plays this playlist and the row is its
            // current track, so a menu on another row does nothing.
            case 16: { // Pause
                if(audioService != null && playlist != null &&
                        playlist.isEqual(audioService.getPlaylist())) {
                    if (playlist.isCurrentTrack(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        startService(new Intent(audioService.getActionPause(), null,
                                Radio113639.this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: { // Stop
                if(audioService != null && playlist != null &&
                        playlist.isEqual(audioService.getPlaylist())) {
                    if (playlist.isCurrentTrack(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        startService(new Intent(audioService.getActionStop(), null,
                                Radio113639.this, audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track of the active playlist the player is reset before the cache
            // size is zeroed; for any other row only the cache size is zeroed, and only with the
            // cache service bound. The list is redrawn in both cases.
            case 18: { // Cancel download and remove from cache
                if(audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isEqual(audioService.getPlaylist());
                    boolean refresh = false;
                    if (activePlaylist && playlist.isCurrentTrack(playlistIndex)) {
                        // Stop current playback
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getDataSource(playlistIndex), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        // A zero size is written for the row's data source.
                        audioCacheService.setItemSize(playlist.getDataSource(playlistIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: { // Remove from cache
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(playlistIndex);
                    if (dlItem != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.GarvaZa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.GarvaZa.extra.FROM_URI", dlItem.dataSource);
                            startService(delete);
                        } else {
                            audioCacheService.deleteCachedFile(dlItem.dataSource);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the controls and list, restores saved dialog and status state, decides where the
     * playlist comes from (direct build, manager load, or a load already in progress), then loads
     * the ad, records the display rotation and colors the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113639_activity_title);

        // The controls stub is replaced by radio_controls; setInflatedId(-1), the value of
        // View.NO_ID, keeps the inflated root's own id. A failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they can only be found after the stub
        // above is inflated.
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


        // Set up track list playlistView, empty for now
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Lets RecyclerView skip relayout of the list view itself when adapter contents change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean resetTrackInfo = false;
        boolean showingTrackInfoSaved = false;
        // Get theme
        if(themeIndex == -1) {
            themeIndex = AppUtils.getAppColor(this);
        }

        // The keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore track info dialog
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a lookup was in progress before recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            resetTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight to the title view so it shows before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }


            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether there's an activity parameter for a starting position in the playlist
        Intent intent = getIntent();
        boolean notificationStart = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh create, so a recreated activity
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationStart = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of track 0 is armed only for a fresh create that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !notificationStart;
        // When the manager is not busy the playlist source is decided now; when it is, the running
        // load or expansion will deliver the playlist by broadcast.
        if (!Radio113639_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio113639_track_types,
                    R.array.Radio113639_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when track info is showing or pending, otherwise 86400000
                // ms (24 hours).
                loadPlaylistDelayed(
                        (showingTrackInfo || resetTrackInfo) ? 0L : 86400000L);
            } else {
                // Build the playlist from scratch
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built directly from the track files, titles,
                // descriptions and types arrays, with shuffle from preferences, repeat off and the
                // class name as id.
                builder.folder = "Radio113639/radio_playlist_20";
                Playlist.PlaylistBuilder tracks = builder.setTracksFromArray(this, R.array.Radio113639_track_files,
                        R.array.Radio113639_track_titles,
                        R.array.Radio113639_track_descriptions,
                        R.array.Radio113639_track_types);

                tracks.type = Playlist.Type.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();

                // Installs the adapter and may start auto play if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // Recomputed only on a fresh create; after recreation the saved expandable flag and
            // refresh need are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113639_track_types,
                        R.array.Radio113639_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows that an expansion is already running.
            if (Radio113639_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Assign app volume buttons to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the ad banner
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad banner into the content ad layout; onDelayedAdLoad does the same later.
        AdManager.loadAd(this, layout);

        // Get the display
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, which leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the text color from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * Shuffle and repeat modes are stored in this private preferences file, separate from the
     * per-activity preferences that hold the list state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.GarvaZa.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the persisted shuffle mode, falling back to the playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Reads the player type, binds the audio service once, registers the three local receivers
     * when they are absent, and refreshes the now-playing display, which does nothing until the
     * service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (! serviceBound && ! serviceBinding) {
            // Raised before bindService so a repeated onStart does not request a second binding.
            serviceBinding = true;
            Intent play = new Intent("com.GarvaZa.audio.action.START", null, Radio113639.this, AudioService.class);
            // The player type extra is fixed at 3 for this activity, the same value written to
            // audioService.playerType elsewhere.
            play.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);
            bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track changes
            // and errors.
            IntentFilter filter = new IntentFilter("com.GarvaZa.broadcast.STATE_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.POSITION_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.TRACK_CHANGED");
            filter.addAction("com.GarvaZa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The new receiver is never null, so registration always happens here.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.GarvaZa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.GarvaZa.Radio113639.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the display from the service when it is already connected.
        updateNowPlayingUi();
    }

    /**
     * Refreshes the title, time text and buttons from the service when it plays this playlist, and
     * restarts the one-second progress updates while playing.
     */
    private void updateNowPlayingUi() {
        // A service playing another playlist leaves this display unchanged.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isPlayingMedia()) {
                // The service title is applied only when the cached view reference was dropped.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String validPosition;
                // A position of -1 is shown as "0:00".
                if (position == -1) {
                    validPosition = "0:00";
                } else {
                    validPosition = TimeFormatter.format(position);
                }
                setCurrentTimeText(validPosition);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing earlier posts first keeps a single progress chain running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Pause is shown only when playing, the same test updatePlayPauseButtons makes.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loads the ad again into the content layout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the service, unregisters the receivers, stops progress updates and
     * drops cached views so onStart begins fresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second save on top of one already
        // running or due after expansion.
        if (playlistExpandable  &&  ! Radio113639_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel AsyncTasks
        if(cacheSyncTask != null) {
            // cancel(true) interrupts the background loop, which also checks isCancelled per row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind & unregister everything
        if(serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Removes the pending progress callbacks so none run while stopped.
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes the next update look the views up again and, for the
        // title, take the service's current text.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady so a deferred spinner is not started later.
        stopRefreshAnimation();
    }


    /**
     * Shows pause and hides play only when playback is running and the service plays this
     * playlist; for example, a service playing another playlist leaves play visible. The stop
     * button is not touched.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag is combined with the playlist check so another playlist's playback does
        // not switch these buttons.
        boolean playPause = playing  &&  isPlayingPlaylist();

        // Play/pause and stop buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null string counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean different = false;

        if(html != null) {
            if (!html.equals(lastBadHtml)) {
                different = true;
            }
        }

        return different;
    }


    /**
     * Sets textColor and accentColor and tints the control buttons and text. -1 means derive the
     * text color from the toolbar theme; any other value is used as is.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            color = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves textColor at its previous value.
            if (color != 0) {
                color = ThemeUtils.getContentColor(ThemeUtils.resolveTheme(this, color));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // The accent starts from the text color and is replaced only when the toolbar theme
        // resolves.
        accentColor = textColor;
        color = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, color), textColor);
        }

        // Play/pause and stop buttons
        ImageView button = (ImageView) findViewById(R.id.play);
        // Each view is tinted only when the layout has it; SRC_IN keeps each icon's shape and
        // replaces its color.
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Current time and track title text
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }

        // Stop button
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Receives the toolbar colors; a toolbar color of -1 leaves the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The body color becomes the text color; -1 again falls back to the theme.
        applyToolbarColors(bodyColor);
    }


    /**
     * Saves the list position before the activity can be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save state of the list
        saveListState();

        // A retained instance is flagged only between onRetainCustomNonConfigurationInstance and
        // this point.
        retainingInstance = false;
    }


    /**
     * Writes the first fully visible row, the playlist's player state and its current track index
     * into the activity's private preferences; restoreListScrollPosition later reads the row back.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position is saved as 0.
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True when the service is bound and its playlist equals this activity's playlist by
     * Playlist.isEqual, which need not be the same object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isEqual(audioService.getPlaylist());
    }


    /**
     * Set by showTrackInfo, cleared by the dialog's OK and cancel callbacks, and saved so a
     * recreated activity can show the dialog again.
     */
    boolean showingTrackInfo; // True while the track info dialog is shown


    /**
     * Saves the track info dialog state, the pending lookup item, the refresh flags and the status
     * text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a lookup is in progress; its restore makes onCreate load with a max
        // age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is saved only while the
        // dialog is shown and its view exists.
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

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        // The activity always uses a toolbar.
        return true;
    }


    /**
     * This activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Reports this as a list activity, not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    /**
     * Marks the index as current in the activity's playlist, then, when the adapter returns an
     * item for it and the service is bound, hands the playlist to the service and starts PLAY for
     * that index.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // The current index is set even when playback does not start, so the list still
            // reflects the selection.
            playlist.setCurrentTrackIndex(index);
        }

        // The adapter is the PlaylistAdapter installed by refreshPlaylistView; before it exists
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selected = null;
        if(adapter != null) {
            selected = (AudioItem) adapter.getItem(index);
        }
        if(selected != null) {
            if (audioService != null) {
                // The service gets this activity's playlist object before the play intent, so the
                // index refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setStopAfterCurrent(false);
                Intent intent = new Intent(audioService.getActionPlay(), null,
                        Radio113639.this, audioService.getClass());
                intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the title view reference lets the next update take the new track's
                // title from the service.
                trackTitleView = null;
                // A service reference without a live binding (after a disconnect) is bound again
                // with the play intent; otherwise the display is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }


    /**
     * Runs every second to update the progress and display the updated time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run updates the seek bar and time text from the service position and posts
            // itself again after 1000 ms while the service is playing, so the chain ends on its
            // own when playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int positionMillis = audioService.getPosition();

                    if (positionMillis != -1) {
                        seekBar.setProgress(positionMillis);
                        setCurrentTimeText(TimeFormatter.format(positionMillis));
                    } else {
                        // A position of -1 is passed to the seek bar unchanged while the text
                        // shows "0:00".
                        seekBar.setProgress(positionMillis);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next run is posted on
                    // the time view.
                    int positionMillis = audioService.getPosition();

                    if (positionMillis != -1) {
                        setCurrentTimeText(TimeFormatter.format(positionMillis));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Records the text as statusText even when the title view is absent, so it is saved and
     * restored regardless.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // The view is looked up once and cached until onStop or playTrack clears it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the time view; the text is dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }



    /**
     * Music control buttons
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; ids that match no case do nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service gets this playlist and starts at its current track index, or
                        // 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getActionPlay(), null, Radio113639.this, audioService.getClass());
                        intent.putExtra("com.GarvaZa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
                        intent.putExtra("com.GarvaZa.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop go to the service whatever playlist it is playing.
                case R.id.pause: {
                    if(audioService != null) {
                        startService(new Intent(audioService.getActionPause(), null,
                                Radio113639.this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        startService(new Intent(audioService.getActionStop(), null,
                                Radio113639.this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, previous is handled by the service;
                    // otherwise only the local cursor moves and the list is redrawn to show it.
                    if(isPlayingPlaylist()) {
                        startService(new Intent(audioService.getActionPrevious(), null,
                                Radio113639.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView view2 = playlistView;
                        RecyclerView.Adapter adapter = view2.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Mirrors previous: the service advances when it plays this playlist, otherwise
                // the local playlist advances with MANUAL as the reason.
                case R.id.next: {
                    if(isPlayingPlaylist()) {
                        startService(new Intent(audioService.getActionNext(), null,
                                Radio113639.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView view2 = playlistView;
                        RecyclerView.Adapter adapter = view2.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlayMode();
                    // SEQUENTIAL switches to SHUFFLE and any other mode switches back to
                    // SEQUENTIAL.
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // A missing playlist or repeat mode counts as OFF.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * For an expandable playlist, resets ads and then refreshes the playlist from the manager's
     * status: EXPANDED starts a new expansion and SAVED a load with a 24-hour max age; other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio113639_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistDelayed(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its result does not arrive after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Only the reference is dropped; the binding itself is released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the lookup progress indicator; other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track info dialog
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo so the dialog is not shown again after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: { // Track info progress indicator
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress indicator stops a running lookup and removes the dialog,
                // so the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showing: dialog 2 is filled from the trackInfo fields and dialog 3 starts a
        // lookup for pendingItem.
        if(id== 2) { // Show track info
            // Fields are applied only while showingTrackInfo is true and the view exists.
            if(showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A null or empty title shows the track_has_no_title string.
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown together when its
                // value is non-empty and hidden together otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the saved scroll offset once it is
                // visible.
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {

                            // Posted so the scroll runs after the dialog is laid out, when the
                            // content height is known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start retrieving the track info of the pending item
            if(pendingItem != null) {
                // Streams are queried with StreamInfoTask2, but only when the data source differs
                // from the last bad content; an equal one shows empty info at once without a
                // request.
                if (pendingItem.trackType.isStream()) {
                    // Only query the stream if it differs from the last bad content received
                    if (isDifferentFromLastBad(pendingItem.dataSource)) {
                        // The item is captured in a final local so the callbacks report the item
                        // the lookup started with.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        StreamInfoTask2.Action listener = new StreamInfoTask2.Action() {
                            @Override
                            public void onSuccess(final TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        // Stored in infoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(pendingItem.dataSource);
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Non-stream items use StreamInfoTask callbacks; both success and error end in
                    // showTrackInfo, the error with empty info.
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    StreamInfoTask.Action listener = new StreamInfoTask.Action() {
                        @Override
                        public void onSuccess(final TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError() {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };

                    // Bundled assets are read through an asset file descriptor at the playlist
                    // folder plus file name. Example: folder "Radio113639/radio_playlist_20" and
                    // file "a.mp3" open "Radio113639/radio_playlist_20/a.mp3"; with no folder the
                    // bare file name is used.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String fileName = pendingItem.dataSource;
                            String address;
                            if(playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                address = fileName;
                            } else {
                                address = playlist.folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset cannot be opened this way,
                            // which leads to the catch below.
                            task.execute(getAssets().openFd(address));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the lookup state is cleared and, on the handler's thread,
                            // the progress dialog is removed and an error toast names the track.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.track_info_io_error, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files are queried by data source.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(pendingItem.dataSource);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed and a toast is shown.
                if(handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.null_pending_track));
                        }
                    });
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
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before every action, so position and error updates for another
            // playlist are ignored too.
            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.GarvaZa.broadcast.STATE_CHANGED".equals(action)) {
                // Set title, buttons, etc. based on state
                String stateName = intent.getStringExtra("com.GarvaZa.extra.STATE");
                intent.getIntExtra("com.GarvaZa.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blinker with the
                    // time visible, and blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the progress display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing refreshes from the service, which also restarts the one-second
                    // progress updates.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the time blink; the Playing, Preparing and Stopped branches
                    // stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView view = playlistView;
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.GarvaZa.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position text
                if(seekBar != null) {
                    // The seek bar, when present, and the time text both show the broadcast
                    // position in milliseconds, 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.GarvaZa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.GarvaZa.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track. A non-empty text while the service is
                // stopped is blanked unless the current status is already no_track; for example, a
                // stopped service sending "Song" over an earlier "Song" gives an empty title.
                if (! (title == null || title.length() == 0)) {
                    if(audioService != null && audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped) {
                        if(statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.GarvaZa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.GarvaZa.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String error_message = intent.getStringExtra("com.GarvaZa.extra.ERROR_MESSAGE");
                if(error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both actions are recognized, and neither branch takes any action.
            if ("com.GarvaZa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GarvaZa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsRingtone; any type
     * other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Keeps the service's current track selected in a newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service's current track
        // selected in it and copying the service's player state. When the service's playlist is
        // neither the old playlist object nor equal to the new one, the new playlist is not handed
        // over. With no service playlist the new one is handed over without index or state work.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.getDefaultShuffleMode();
                // When the service still holds the activity's old playlist object, index matching
                // is skipped and only the player state is copied.
                if (current != playlist) {
                    if (!current.isEqual(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the item the service is
                    // playing.
                    int trackIndex = current.getCurrentTrackIndex();
                    // Otherwise the current media is searched in the new playlist, first as an
                    // item and then by data source.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentMedia())) {
                        AudioItem currentItem = audioService.getCurrentMedia();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfDataSource(currentItem.dataSource);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current track unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrackIndex(trackIndex);
                    }
                }
                // Copying the state lets rows in the new playlist show the same playing, paused or
                // stopped status.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Adopts playlists delivered by the playlist manager: LOADED and EXPANDED replace the
     * activity's playlist with the manager's current one, NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: swap when the service is bound and
                // either has no playlist or holds one equal to the old playlist.
                boolean swapPlaylist = false;
                if(audioService != null) {
                    swapPlaylist = true;
                    Playlist p = audioService.getPlaylist();
                    if(p != null) {
                        swapPlaylist = p.isEqual(playlist);
                    }
                }

                // Save these values to promote them to the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Adopted playlists always get repeat OFF and the persisted shuffle mode.
                Playlist.ShuffleMode playMode = getPlayMode();
                // The manager hands the playlist over through its static current playlist; null
                // leaves everything unchanged.
                Playlist savedPlaylist = Radio113639_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The adopted playlist, with its modes, is written back through the manager.
                    savePlaylist();

                    // The service gets the new playlist when it was playing the old one or had
                    // none.
                    if (swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Playback already paused on this playlist resumes the time blink.
                    if(audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() ==
                                    AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without saving here, because expandPlaylist asks the
                // manager to save after expanding.
                boolean swapPlaylist = false;
                if(audioService != null) {
                    swapPlaylist = true;
                    Playlist p = audioService.getPlaylist();
                    if(p != null) {
                        swapPlaylist = p.isEqual(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist savedPlaylist = Radio113639_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.GarvaZa.Radio113639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.GarvaZa.Radio113639.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.GarvaZa.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a STATUS extra that is not a PlaylistStatus name.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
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
     * Starts the playlist manager expanding the tracks from the resource arrays into the saved
     * JSON file, first seeding the manager's current playlist with an empty one using the same
     * folder, type, modes and id as the direct build in onCreate. The spinner runs until EXPANDED
     * or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Start the service loading the items in this playlist
        Intent intent = new Intent("com.GarvaZa.Radio113639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio113639_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113639/radio_playlist_20";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The seed is placed in the manager's static slot before the EXPAND intent is sent.
        Radio113639_PlaylistManager.setCurrentPlaylist(builder.build());

        // The resource ids are passed instead of the arrays' contents; the manager reads them
        // itself.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113639_track_files);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113639_track_titles);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113639_track_descriptions);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113639_track_types);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113639_playlist.json");
        // Asks the manager to write the expanded playlist to the file afterwards.
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Installs or updates the adapter with the current playlist, restores the list position, and,
     * when the service is bound, consumes any pending auto play.
     */
    private void refreshPlaylistView() {
        if(playlistView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist.
        if(playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio113639);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved position is applied on every refresh.
        restoreListScrollPosition();

        if(playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index takes precedence over auto play of track 0.
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isEqual(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // playlist, so running playback is never interrupted.
                if(audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrack(autoPlayTrack);
                }
                // The index is consumed whether or not playback started.
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean playing = playlist.isEqual(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && ! playing)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending; autoPlayPending is already false in this branch.
                return;
            }
            // Reached after either auto play branch, so the two never both run.
            autoPlayPending = false;
        }
    }

    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to row 0 when no position has been saved yet.
            final int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the playlist to a file in internal storage
     */
    private void savePlaylist() {
        // Places the playlist in the manager's static slot and sends SAVE for the shared file
        // name; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.GarvaZa.Radio113639.PlaylistManager.action.SAVE", null,
                this, Radio113639_PlaylistManager.class);
        intent.putExtra("com.GarvaZa.PlaylistManager.extra.FILENAME",
                "Radio113639_playlist.json");
        Radio113639_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    /**
     * Service connections
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the display, then either adopts the
        // service's playlist object, when it is non-empty and equal to ours, or gives ours to the
        // service, and finally consumes any pending auto play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds a reference to the service; its value is null once the service is
            // gone, which the checks below cover.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // Playback already paused on this playlist starts the time blink at once.
            if(audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() ==
                            AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }


            if (! (playlist == null || audioService == null)) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist in
                // the else branch.
                if (p != null && p.getCount() != 0) {
                    if (playlist.isEqual(p)) {
                        // Adopting the service's object keeps the activity and the service on the
                        // same current index and state.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                }

                // Computed after the handover, so handing our playlist to a paused service makes
                // the playlists equal and auto play then happens only when the service is stopped.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isEqual(audioService.getPlaylist()));
                // Either path consumes both auto play flags, since only one may run.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;  // Won't use both
                } else if(autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Same binder unwrap as the audio service connection.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            String currentFileName = "audio_cache.dat";
            // The service is pointed at "audio_cache.dat" first and then asked to load this
            // activity's own cache file.
            audioCacheService.setCurrentFile(currentFileName);
            audioCacheService.requestLoad("Radio113639_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference is kept; only the flag and playlistTask are cleared.
            cacheServiceBound = false;
            playlistTask = null;
         }
    };


    /**
     * Shows the progress view on the refresh item when it exists, otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clears the deferred request as well, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Builds the options menu, forces the share item into the toolbar, keeps the refresh item only
     * when a refresh action is needed, and starts a deferred spinner on it. The base overload
     * receives the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                // The share item is placed on the toolbar and given its share icon.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable playlists, and its reference enables the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the item the spinner requests are remembered instead of shown.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handles repeat, shuffle, share, stop and refresh; the result is handled OR the base class's
     * answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        String message;
        String title;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // The menu entry only shows a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                message = "";
                // While media plays, the share text comes from the service's now-playing text
                // unless it is no_track, and a stream also adds its data source after a space.
                if(audioService != null && audioService.isPlayingMedia()) {
                    title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentMedia();
                    if(currentItem != null && currentItem.isStream()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.dataSource;
                    }
                } else {
                    // Otherwise the current item of the playlist is described, and with neither
                    // the app name is used.
                    if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            Radio113639.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the list position and rebuilds the playlist from the resources.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Analytics type for this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Analytics title, the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113639_activity_title);
    }


    /**
     * Completes the storage permission step: for codes 1, 2 and 3 a granted first result sets the
     * pending track as ringtone, notification or alarm sound; other codes go to the base class.
     * Both pending fields are cleared after any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                // An empty result array means the request was interrupted and is treated as
                // denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * True only for MEDIA_MOUNTED; a read-only mount is a separate state and counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        if(! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Checks storage, playlist, index, item type and telephony, then starts SetRingtoneService
     * with the item, the playlist folder and the ringtone type, or shows a toast naming the failed
     * check. The parameter shares its name with the field but is a plain argument.
     */
    private void setAsRingtone(int pendingTrackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null and shows the could-not-get-item toast.
                if(playlist.isValidIndex(pendingTrackIndex)) {
                    item = playlist.getItem(pendingTrackIndex);
                }
                if(item != null) {
                    // Live streams cannot be set and are refused with a toast naming the requested
                    // type.
                    if (item.trackType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the phone ringtone needs a phone radio; notification and alarm
                        // sounds pass without one.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service reports back through SetRingtoneReceiver's RINGTONE_SET
                            // and ERROR broadcasts.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.GarvaZa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reuses one Toast so a new message replaces the shown text instead of queueing another toast;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Leaving through the home key needs no handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * On API 23 and later writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Assumes telephony unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if(manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }

        return telephony;
    }


    /**
     * Stores the pending action, then asks the user to allow writing system settings; OK opens the
     * system screen and the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The settings screen is opened for this package, and its result
                            // arrives as request code 50.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch permission window
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.GarvaZa"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Declining or cancelling clears the pending action so it is not
                            // resumed.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen's request code is handled here; every result still goes to the
        // base class below.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // With the grant now present, the flow continues at the storage permission step
                // with the saved code and index; when the grant is still missing, the pending
                // action is dropped.
                if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetMediaWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
