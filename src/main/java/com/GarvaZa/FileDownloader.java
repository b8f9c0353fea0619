/*
 * An IntentService that downloads one URL per queued intent to a file or directory and reports
 * each stage through local broadcasts. onHandleIntent reads the request extras, calls download,
 * then broadcasts DOWNLOADED, CANCELLED or ERROR. download holds a Wi-Fi lock while HttpHelper
 * streams the data, and a DownloadTask broadcasts progress. A CANCEL action is handled in
 * onStartCommand on the main thread: it sets the shared cancelled flag and the task's stopped
 * flag, and onProgress returns that flag to end the transfer. Every broadcast copies the request
 * intent's extras so receivers can match it to their request.
 */
package com.GarvaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy and read after download returns; no code here
     * resets it to false.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    /**
     * fromUri and timestamp describe the running request; the worker thread writes them, and
     * onStartCommand reads them to decide whether a cancel targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the latest download; cancels and onDestroy set its stopped flag.
     */
    DownloadTask task;

    /**
     * Returns the target file, or null when url or path is null or an IOException occurred, after
     * an ERROR broadcast. An existing file with overwrite false is returned without any download,
     * so the caller reports it as downloaded.
     */
    private File download(String url,
                          String path,
                          String acceptHeader,
                          Collection<String> unacceptableMimeTypes,
                          boolean overwrite,
                          Intent intent) {
        File file = null;
        if (url != null && path != null) {
            file = new File(path);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, filename);
                }
            }
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquire is unsupported, the error is only logged and the download
                            // continues without the lock.
                            e.printStackTrace();
                        }
                    }

                    String toPath = file.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.GarvaZa.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.GarvaZa.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.GarvaZa.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // A fresh task per download replaces the field, so a later cancel reaches this
                    // transfer's listener.
                    task = new DownloadTask(url, new Intent(intent));
                    DownloadTask listener = task;
                    if (url == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(url, acceptHeader, null, 30000, 60000);
                    // When openConnection returns null, nothing is written, yet the file is still
                    // returned as a result.
                    if (connection != null) {
                        if (unacceptableMimeTypes != null
                                && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // Raised as FileNotFoundException, an IOException, so a rejected type
                            // takes the same path as a network error: an ERROR broadcast and a
                            // null result.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpHelper.downloadToFile(connection, file, listener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(url, e.getMessage(), intent);
                    file = null;
                } finally {
                    // Checked with isHeld because acquire may have failed or never run.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.GarvaZa.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.GarvaZa.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri,
                                String errorMessage,
                                Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.GarvaZa.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.GarvaZa.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.GarvaZa.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before onHandleIntent can run, since every broadcast method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running sees stopped at its next progress callback and ends.
        cancelled = true;
        if(task != null) task.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing TIMESTAMP defaults to 0, which turns off the cancel timestamp check; a missing
        // OVERWRITE defaults to true.
        fromUri = intent.getStringExtra("com.GarvaZa.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.GarvaZa.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.GarvaZa.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.GarvaZa.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.GarvaZa.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra(
                "com.GarvaZa.extra.OVERWRITE", true);
        // A request without a source URL or a target path is reported as ERROR and nothing is
        // downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),
                    intent);
        } else {

            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a stopped transfer is reported as cancelled whatever
            // download returned; a null file with no cancel sends nothing here because download
            // already broadcast the error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                // broadcast downloaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.GarvaZa.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.GarvaZa.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.GarvaZa.extra.TO_PATH", file.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once rather than
     * waiting behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("com.GarvaZa.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.GarvaZa.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.GarvaZa.extra.TIMESTAMP", 0);
                boolean ok = true;
                // A cancel older than the running request is ignored, e.g. cancel timestamp 100
                // against running 200 gives ok false; a zero on either side skips the comparison.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    ok = false;
                }
                // A cancel without FROM_URI stops whatever is running; otherwise its URI must be
                // non-empty, equal the running one and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if(task != null) task.stopped = true;

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener handed to HttpHelper.downloadToFile; it forwards progress as broadcasts
     * and signals when to stop.
     */
    final class DownloadTask implements HttpHelper.ProgressListener {
        private String url;
        private Intent intent;
        boolean stopped;
        private long totalBytes;

        DownloadTask(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB: 100 MiB total gives 5,242,880 bytes,
            // while 10 MiB or an unset total of 0 gives 2,097,152.
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once stopped, no more progress is broadcast, and returning true tells the caller to
            // end the transfer.
            if (!stopped) {
                FileDownloader.this.broadcastProgress(url, progressBytes, totalBytes, intent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.GarvaZa.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.GarvaZa.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.GarvaZa.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.GarvaZa.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
