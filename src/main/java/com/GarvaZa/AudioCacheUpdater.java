/*
 * The map is taken from the in-memory registry if loaded, else read from disk, else started empty.
 * It is changed in a fixed order and then rewritten in full. The reply copies the request's
 * extras, so the receiver can tell which download it concerns.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the current one: the item EXTR_KEY
 * becomes cached at EXTR_PATH in the file EXTR_AUDIO_CACHE_FILENAME, which is written back. Replies
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Brought to the foreground at creation, like AudioCacheSaver, with the same notification
        // id.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTR_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTR_KEY);
        String action = "com.GarvaZa.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is preferred, so the change lands in the same object that other
            // code reads and later saves.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // No file yet means a fresh empty map, which the write below creates on disk.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setCached creates the entry through obtain with a guessed path, so fileName is
            // overwritten on the next line with the real one.
            map.setCached(key, true);
            map.getItem(key).fileName = intent.getStringExtra(AudioCacheService.EXTR_PATH);
            // A map read from disk has no statusListener, so only a registered map tells anyone of
            // this change.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            action = "com.GarvaZa.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, including the key and path.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
