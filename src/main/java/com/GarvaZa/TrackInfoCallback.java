package com.GarvaZa;

/**
 * Receives a file's TrackInfo once it has been read; info is null when nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
