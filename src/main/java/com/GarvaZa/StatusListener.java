package com.GarvaZa;

/**
 * Told of every change of a cache item's state; filename is the item's source URI.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheState status);
}
