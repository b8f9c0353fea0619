/*
 * Answers connectivity questions from the current application's ConnectivityManager, obtained
 * without a passed-in context; with no application, connectivity() is null and no network is
 * reported.
 */
package com.GarvaZa;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that holds no context; they ask the running application's
 * ConnectivityManager.
 */
public class NetworkUtils {
    private static ConnectivityManager connectivity() {
        Context context = ActivityThread.currentApplication();
        return (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads run on their own only over a connection that is not metered. */
    public static boolean isDownloadEnabled() {
        // Evaluation stops at isNetworkAvailable when it is false, so the metered check only runs
        // once a connected network was found.
        return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
