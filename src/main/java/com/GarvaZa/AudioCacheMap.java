/*
 * Items are created on demand by every setter through obtain, so writing to an unknown URI adds an
 * entry. Reads through getItem never add one. All access to the LinkedHashMap is synchronized on
 * this map. Eviction happens inside the map's own insertion. It can therefore delete files and
 * call deleteListener from whichever setter, merge or read caused the overflow. writeTo and
 * readFrom share one binary layout that must stay in step.
 */
package com.GarvaZa;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: source URI to CacheItem, least recently used first. Past its capacity the
 * eldest entry is dropped and its cached file deleted, reported to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filePath, boolean success);
    }

    /**
     * With capacity 0, every insertion makes size 1 > 0, so the new entry is evicted at once.
     * Setters on EMPTY_MAP change only a CacheItem that the map no longer holds, and the map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Called only from setState, and only when the state actually changes.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // accessOrder true makes get move an entry to the end, so the eldest entry is the one
        // least recently read or written. containsKey does not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // E.g. with capacity 3, the fourth insertion makes size 4 > 3, and the eldest of
                // the four is removed.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only entries marked cached have their file deleted and reported; a temp file
                // still being written is not touched here.
                if (item.cached) {
                    boolean deleted = new File(item.fileName).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), item.fileName, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** On Android java.io.tmpdir is the application's cache directory. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The path is fixed when the entry is created; only AudioCacheUpdater sets fileName
            // directly afterwards.
            item.fileName = pathFor(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private String pathFor(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        // The hex hash prefix keeps two URIs that guess the same file name apart, e.g. two
        // different ".../track.mp3" URIs.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean contains(String fromUri) {
        // A null URI is reported as absent rather than passed to the map.
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri == null) ? null : items.get(fromUri);
        // Unknown or null URIs get CacheItem.empty(), so callers do not null-check, and the lookup
        // adds no entry.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = obtain(fromUri);
        // Setting the same state again is silent, so the listener sees only real transitions.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized void setSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        setSize(fromUri, size);
        setState(fromUri, state);
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        // contains runs first, so an unknown URI gives false without creating an entry.
        return contains(fromUri) && items.get(fromUri).cached;
    }

    public synchronized String getFilePath(String fromUri) {
        // An unknown URI gets the path it would be given, without adding an entry for it.
        return contains(fromUri) ? items.get(fromUri).fileName : pathFor(fromUri);
    }

    public synchronized String createTempPath(String fromUri) {
        return getFilePath(fromUri) + ".tmp";
    }

    public synchronized void setTempPath(String fromUri, String tempPath) {
        obtain(fromUri).tempPath = tempPath;
    }

    public synchronized String getTempPath(String fromUri) {
        return getItem(fromUri).tempPath;
    }

    /** Entries of other that this map lacks are added; this map's own entries win. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Layout: entry count, then per entry the key, fileName, cached flag, size and state name, in
     * access order; tempPath is not written. readFrom reads the same fields in the same order.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.cached);
            data.writeInt(item.size);
            data.writeUTF(item.state.name());
        }
        data.flush();
    }

    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The map gets the default capacity and no delete listener. A file holding more entries
        // than that evicts its earliest ones while reading, deleting their cached files without
        // any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(data.readUTF());
            item.fileName = data.readUTF();
            item.cached = data.readBoolean();
            item.size = data.readInt();
            // valueOf throws IllegalArgumentException for an unknown name, which fails the whole
            // read.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
        }
        return map;
    }
}
