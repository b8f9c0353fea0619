package com.GarvaZa;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title of an audio file (a path, file: URI or http(s) URL) with MediaMetadataRetriever
 * and hands it to the Action as the song title of a TrackInfo2; onError when it cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** Result callbacks, called on the UI thread; neither is called after cancel. */
    public interface Action {
        void onSuccess(TrackInfo2 trackInfo);

        void onError();
    }

    private final Action action;

    public StreamInfoTask(Action action) {
        this.action = action;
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
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (isCancelled() || action == null) {
            return;
        }
        if (result != null) {
            action.onSuccess(result);
        } else {
            action.onError();
        }
    }

    /** The retriever's title as a TrackInfo2 (song title "" when the file has none). */
    static TrackInfo2 readTitle(MediaMetadataRetriever retriever) {
        return new TrackInfo2(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing left to free
        }
    }
}
