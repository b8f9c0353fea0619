package com.GarvaZa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled asset through its AssetFileDescriptor (closed when done) and hands
 * it to a StreamInfoTask.Action; onError when it cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final StreamInfoTask.Action action;

    public AssetInfoTask(StreamInfoTask.Action action) {
        this.action = action;
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... fds) {
        if (fds == null || fds.length == 0 || fds[0] == null) {
            return null;
        }
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamInfoTask.readTitle(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            close(fd);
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
