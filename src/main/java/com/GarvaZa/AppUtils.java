/*
 * Stateless helpers that read the application's label and its theme's colorPrimary, each with a
 * fallback instead of throwing.
 */
package com.GarvaZa;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The application's name and primary colour, for share texts and the screens' controls.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The application label, else R.string.app_name; appColor is not used. */
    public static String getAppName(Context context, int appColor) {
        CharSequence label = null;
        // A RuntimeException from the package manager leaves label null, which takes the fallback
        // below.
        try {
            label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        } catch (RuntimeException ignored) {
            // fall back to the string resource
        }
        // An empty label also falls back, so the result is never empty unless app_name is.
        return (label != null && label.length() > 0) ? label.toString() : context.getString(R.string.app_name);
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int getAppColor(Context context) {
        // Resolved against the context's theme, so an activity context can give a different colour
        // than the application context.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                new int[] { android.support.v7.appcompat.R.attr.colorPrimary });
        try {
            return a.hasValue(0) ? a.getColor(0, -1) : -1;
        } catch (RuntimeException e) {
            return -1;
        } finally {
            // In finally, so the TypedArray is recycled on the normal path and on the exception
            // path alike.
            a.recycle();
        }
    }
}
