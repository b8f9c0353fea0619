/*
 * Opens configured HTTP connections, screens responses by MIME prefix and streams a body to disk.
 * downloadToFile reports progress to a ProgressListener every getChunkSize bytes and lets the
 * listener stop the copy; the connection is always disconnected, and the .part file is removed
 * unless the final rename succeeds.
 */
package com.GarvaZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers for the downloader.
 */
public class HttpHelper {
    /**
     * Sets how often progress is reported, receives the announced body length, and is asked after
     * each chunk and once at the end whether to stop.
     */
    public interface ProgressListener {
        int getChunkSize();

        /** Returns true when the download should stop. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Both sides are lowercased and compared by prefix, so a header such as "text/html;
        // charset=utf-8" matches an entry "text/html".
        contentType = contentType.toLowerCase();
        for (String mimeType : unacceptableMimeTypes) {
            if (contentType.startsWith(mimeType.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file through a ".part" file that is renamed when complete, so
     * a failed or stopped download leaves nothing at file. A non-2xx status throws.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Unexpected HTTP status " + status);
            }
            // getContentLength is -1 when the length is unknown, so the listener then gets 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[8192];
            long total = 0;
            long nextReport = listener.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                // Reports come at the first total at or past each threshold, e.g. with a
                // 65536-byte chunk and 8192-byte reads, at 65536, then at or past 131072.
                if (total >= nextReport) {
                    nextReport = total + listener.getChunkSize();
                    if (listener.onProgress(total)) {
                        // An early stop leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
            }
            // The final report lets the listener veto a body that was read to the end.
            complete = !listener.onProgress(total);
        } finally {
            connection.disconnect();
            if (complete) {
                complete = part.renameTo(file);
            }
            if (!complete) {
                part.delete();
            }
        }
    }
}
