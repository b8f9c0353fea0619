package com.GarvaZa;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title of an audio file (a path, file: URI or http(s) URL) with MediaMetadataRetriever
 * and hands it to the Action as the song title of a TrackInfo2 (with the artist, album and year
 * tags); onError when it cannot be read. A TrackInfoCallback instead gets the file's title, artist,
 * album and year as a TrackInfo (null when it cannot be read).
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** Result callbacks, called on the UI thread; neither is called after cancel. */
    public interface Action {
        void onSuccess(TrackInfo2 trackInfo);

        void onError();
    }

    private final Action action;
    private final TrackInfoCallback callback;
    private TrackInfo details;

    public StreamInfoTask(Action action) {
        this.action = action;
        this.callback = null;
    }

    public StreamInfoTask(TrackInfoCallback callback) {
        this.action = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
            details = readDetails(retriever);
            return readTitle(retriever);
        } catch (RuntimeException e) {
            details = null;
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (!isCancelled()) {
            deliver(result, details, action, callback);
        }
    }

    /** Hands a lookup's result to whichever receiver the task was made with. */
    static void deliver(TrackInfo2 result, TrackInfo details, Action action, TrackInfoCallback callback) {
        if (callback != null) {
            callback.onTrackInfo(details);
        }
        if (action == null) {
            return;
        }
        if (result != null) {
            action.onSuccess(result);
        } else {
            action.onError();
        }
    }

    /** The retriever's title as a TrackInfo2 (song title "" when the file has none), with its artist, album and year tags. */
    static TrackInfo2 readTitle(MediaMetadataRetriever retriever) {
        TrackInfo2 info = new TrackInfo2(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        for (String value : new String[] {info.getSongTitle(), info.artist, info.album, info.year}) {
            if (!value.isEmpty()) {
                info.tagCount++;
            }
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value == null) ? "" : value;
    }

    /** The retriever's title, artist, album and year (null where the file has none). */
    static TrackInfo readDetails(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing left to free
        }
    }
}
