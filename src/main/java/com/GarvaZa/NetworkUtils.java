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
    private static NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager cm = (context == null) ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
