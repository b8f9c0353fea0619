/*
 * Loads one named cache index on a worker thread and reports the outcome as a single local
 * broadcast. The map goes into AudioCacheService's registry before the broadcast, so a receiver of
 * LOADED can look it up by the filename extra.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file EXTR_FILENAME, registers the map under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR otherwise. EXTR_MERGE_AND_DELETE is handed back unchanged.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTR_FILENAME);
        String action;
        // try-with-resources closes the file on every path, including when reading throws.
        try (InputStream in = openFileInput(filename)) {
            // Registered before broadcasting, so a LOADED receiver always finds the map.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
            action = "com.GarvaZa.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.GarvaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.GarvaZa.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTR_FILENAME, filename);
        // Passed back so the receiver knows what the requester wanted done with the loaded map;
        // false when the request omitted it.
        broadcast.putExtra(AudioCacheService.EXTR_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTR_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
