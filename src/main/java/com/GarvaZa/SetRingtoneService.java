/*
 * Runs on the IntentService worker thread, one request at a time. It reads the audio item,
 * resolves it to a content Uri, and passes that Uri to RingtoneManager for the requested type. A
 * content: source is used directly, while a file is first inserted into the MediaStore with flags
 * for the chosen type. Every handled intent, including a null one, ends in exactly one local
 * broadcast: success or error.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Sets an audio file as the default ringtone, notification or alarm sound. Extras: EXTRA_AUDIO_ITEM
 * (AudioItem), EXTRA_AUDIO_FOLDER (folder of a relative data source), EXTRA_RINGTONE_TYPE
 * (RingtoneManager.TYPE_*). Answers with a local broadcast (category DEFAULT) ACTION_RINGTONE_SET,
 * or ACTION_ERROR when the item is a stream, the file is missing or the system refuses.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.GarvaZa.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.GarvaZa.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.GarvaZa.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.GarvaZa.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.GarvaZa.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every path that does not reach setActualDefaultRingtoneUri: a null
        // intent, no item, a stream, a null source or a null Uri.
        boolean set = false;
        try {
            AudioItem item = (intent == null) ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item != null && !item.isStream() && item.dataSource != null) {
                // Without the extra, the type defaults to TYPE_RINGTONE.
                int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                Uri uri = contentUri(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures, such as a refused settings write or a wrong extra type in the
            // cast, are reported as ACTION_ERROR instead of ending the worker.
            set = false;
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // With LocalBroadcastManager, an intent that carries a category only matches filters that
        // list it, so receivers must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The item's content: Uri as is; a file is entered in the MediaStore (null when missing). */
    private Uri contentUri(AudioItem item, String folder, int type) {
        // A content: source, e.g. a media store entry, is returned parsed without checking that it
        // exists.
        if (item.dataSource.startsWith("content:")) {
            return Uri.parse(item.dataSource);
        }
        File file;
        if (item.dataSource.startsWith("file:")) {
            file = new File(Uri.parse(item.dataSource).getPath());
        } else if (item.dataSource.startsWith("/") || folder == null || folder.isEmpty()) {
            // Absolute paths, and relative paths with no folder, are used as they stand.
            // Otherwise, e.g., folder "/x" and source "a.mp3" give "/x/a.mp3".
            file = new File(item.dataSource);
        } else {
            file = new File(folder, item.dataSource);
        }
        if (!file.isFile()) {
            return null;
        }
        ContentValues values = new ContentValues();
        // Each flag is true only for its own type, so TYPE_ALARM stores IS_ALARM true and the
        // other two false.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The table is picked from the path, internal or external storage. A null result from
        // insert becomes the error broadcast in the caller.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }
}
