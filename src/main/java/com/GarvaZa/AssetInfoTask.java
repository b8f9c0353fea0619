/*
 * Reads tags off an asset in the background step and hands them over in the result step. The
 * background step returns only the title, so the fuller details travel in a field that both steps
 * share. Which listener is called depends on the constructor used. StreamInfoTask supplies the
 * reading, releasing and delivering helpers.
 */
package com.GarvaZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled asset through its AssetFileDescriptor (closed when done) and hands
 * it to a StreamInfoTask.Action; onError when it cannot be read. A TrackInfoCallback instead gets
 * the asset's title, artist, album and year as a TrackInfo (null when it cannot be read).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    /**
     * Exactly one of action and callback is non-null, depending on the constructor, and deliver
     * receives both.
     */
    private final StreamInfoTask.Action action;
    private final TrackInfoCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute, because the task's result type carries only
     * the title.
     */
    private TrackInfo details;

    public AssetInfoTask(StreamInfoTask.Action action) {
        this.action = action;
        this.callback = null;
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        this.action = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... fds) {
        // A missing descriptor returns null without touching details, which then keeps its
        // previous value (null on a fresh task).
        if (fds == null || fds.length == 0 || fds[0] == null) {
            return null;
        }
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset's descriptor can point at a region
            // inside a larger file, not at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            details = StreamInfoTask.readDetails(retriever);
            return StreamInfoTask.readTitle(retriever);
        } catch (RuntimeException e) {
            details = null;
            return null;
        } finally {
            // Runs on the success and failure paths, so the retriever is released and the
            // descriptor closed either way.
            StreamInfoTask.release(retriever);
            close(fd);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        // A cancelled task reports nothing to either listener.
        if (!isCancelled()) {
            StreamInfoTask.deliver(result, details, action, callback);
        }
    }

    private static void close(AssetFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
