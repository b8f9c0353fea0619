/*
 * Declares the audio cache operations the screens call, all keyed by the source URI: recording a
 * download's size, state and cached flag, starting and cancelling downloads, deleting cached
 * files, and resolving final and temporary paths. requestLoad and setCurrentFile choose which
 * cache index file is in use.
 */
package com.GarvaZa;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache; AudioCacheService implements it.
 */
public interface AdHelper {
    void setItemSize(String fromUri, int size);

    void setItemStatusAndSize(String fromUri, int size, CacheItem.CacheState state);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemCached(String fromUri, boolean cached);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void requestLoad(String cacheFileName);

    void setCurrentFile(String filename);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);
}
