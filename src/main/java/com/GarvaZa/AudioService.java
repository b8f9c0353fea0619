/*
 * Commands arrive in onStartCommand and play, pause, resume and stop change the MediaPlayer. Every
 * change of state goes through setState, which mirrors the state into the shared Playlist,
 * broadcasts it, raises or drops the foreground notification and restarts the position ticker.
 * Preparation is asynchronous: play only reaches Preparing, and onPrepared moves to Playing.
 * Completion advances through the playlist unless stopAfterCurrent is set. Errors stop playback
 * before reporting. Most work runs on the main thread, and static calls from other threads are
 * posted to it through the handler.
 */
package com.GarvaZa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer, one at a time. The screens share their
 * Playlist with it and command it through start intents; it reports state, position, title and
 * errors as local broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Actions understood by onStartCommand; ACTION_START matches none of its branches.
     */
    public static final String ACTION_START = "com.GarvaZa.audio.action.START";
    public static final String ACTION_PLAY = "com.GarvaZa.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.GarvaZa.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.GarvaZa.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.GarvaZa.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.GarvaZa.audio.action.NEXT";

    /**
     * Local broadcasts sent by this service, each with the default category added.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.GarvaZa.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.GarvaZa.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.GarvaZa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.GarvaZa.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.GarvaZa.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.GarvaZa.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.GarvaZa.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.GarvaZa.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_POSITION = "com.GarvaZa.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.GarvaZa.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.GarvaZa.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Milliseconds between position broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the playlist manager's worker threads. */
    private static volatile AudioService instance;

    /**
     * Replaced only when a start intent carries EXTRA_PLAYER_TYPE, and echoed in every state
     * broadcast.
     */
    public int playerType;

    /**
     * Main-looper handler, so the position ticks and the posted playlist updates run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing; setState removes it before posting it again, so only
     * one chain runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
                broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                send(broadcast);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Checked only in onCompletion; a manual next still advances.
     */
    private boolean stopAfterCurrent;
    private String nowPlayingText = "";

    /** A loaded playlist that is the one playing learns which track plays and in what state. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read once into a local, since onDestroy may clear it meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main thread so that it does not race setState, which changes the state
            // on that thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.carryStateInto(playlist);
                }
            });
        }
    }

    /** The expanded playlist is told the same, so a screen adopting it stays in step. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void carryStateInto(Playlist other) {
        AudioItem current = getCurrentMedia();
        // Applies only to a different Playlist object that has the same id as the one playing, and
        // only while a current item exists; the playing playlist itself is left alone.
        if (playlist != null && other != playlist && playlist.id != null && playlist.id.equals(other.id) && current != null) {
            other.setCurrentTrackIndex(other.indexOfDataSource(current.dataSource));
            other.playerState = state;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate and cleared in onDestroy only if still this instance, so a newer
        // instance is never cleared by an older one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the ticker is removed, and both happen before
        // super.onDestroy.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action, which falls through to START_NOT_STICKY.
        String action = (intent == null) ? null : intent.getAction();
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // E.g. paused on track 2: PLAY with no index or index 2 resumes; PLAY with index 3
            // plays track 3 from the start.
            if (state == PlayerState.Paused && (index < 0 || (playlist != null && playlist.isCurrentTrack(index)))) {
                resume();
            } else if (playlist != null && playlist.isValidIndex(index)) {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentTrackIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous's result is not checked; whatever index it leaves is played, and the count
            // check keeps an empty playlist out.
            if (playlist != null && playlist.getCount() > 0) {
                playlist.previous();
                play(playlist.getCurrentTrackIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The old player is released first, so two players never run at once.
        releasePlayer();
        // The index is set before the broadcasts below, so receivers reading the playlist see the
        // new track.
        playlist.setCurrentTrackIndex(index);
        AudioItem item = playlist.getItem(index);
        setNowPlayingText(item.title);
        send(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(item.dataSource);
            // prepareAsync returns at once; onPrepared starts playback later, so the state here is
            // only Preparing.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | RuntimeException e) {
            reportError(getString(R.string.unable_to_play, item.title));
        }
    }

    private void pause() {
        // Pausing is ignored unless Playing, so a PAUSE during Preparing does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Only reached from onStartCommand when the state is Paused, which implies a player
        // exists.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With stopAfterCurrent, no playlist, or no next track, completion stops the service's
        // playback.
        if (!stopAfterCurrent && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentTrackIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentMedia();
        reportError(getString(R.string.unable_to_play, item == null ? "" : item.title));
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError(String message) {
        // Stops before broadcasting, so receivers of the error already see the Stopped state.
        stop();
        Intent broadcast = broadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the shared playlist, so screens holding it read the current state
            // without a broadcast.
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(broadcast);
        // Removed before any new post, so changing state never leaves two tickers.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Stopped) {
            // Stopped drops the foreground status and removes the notification.
            stopForeground(true);
        } else {
            // Each state other than Stopped rebuilds the notification, which refreshes its text
            // and ongoing flag.
            startForeground(R.id.audio_playback_notification, buildNotification());
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text == null) ? "" : text;
        Intent broadcast = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(broadcast);
    }

    /** Opens the screen whose playlist plays; the playlist id is that screen's class name. */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            // Without a playlist id the intent names no component.
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
        // extras each time.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(content)
                .setOngoing(state != PlayerState.Paused)
                .build();
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    /** Milliseconds into the current track, or -1 when nothing is loaded. */
    public int getPosition() {
        // -1 also while Preparing, before the player has a position.
        return (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPlayingMedia() {
        return state != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentMedia();
        // True only while not Stopped and the current item is a STREAM track.
        return isPlayingMedia() && item != null && item.isStream();
    }

    public AudioItem getCurrentMedia() {
        return (playlist == null) ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getPlaybackMode() {
        // Without a playlist, the default shuffle mode is reported.
        return (playlist == null) ? Playlist.getDefaultShuffleMode() : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Lets go of the current file, so that it may be changed or deleted. */
    public void resetPlayer() {
        // Same as ACTION_STOP: it releases the player and broadcasts Stopped.
        stop();
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}
