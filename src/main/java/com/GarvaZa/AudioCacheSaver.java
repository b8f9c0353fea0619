/*
 * Persists one registered cache index on a worker thread and reports the result as a local
 * broadcast carrying the filename, so the requester can match reply to request.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTR_FILENAME to the private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must come to the foreground at once.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
        // Only maps already in AudioCacheService's registry are saved; an unregistered name yields
        // ERROR and leaves the file alone.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR and becomes SAVED only after writeTo returns, so every failure path
        // reports ERROR.
        String action = "com.GarvaZa.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.GarvaZa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTR_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
