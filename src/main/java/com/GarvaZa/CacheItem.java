/*
 * Plain record of a cache entry: public fields start as empty strings, zero size, not cached and
 * state NONE, and empty() returns such a fresh instance.
 */
package com.GarvaZa;

/**
 * One entry of the audio cache: where a source URI is (or will be) stored and how far it got.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public String tempPath = "";
    public boolean cached;
    public int size;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
