package com.GarvaZa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' colours: a style named by a theme attribute, a theme built from
 * it, and that theme's content and accent colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style the context's theme names in attr, or 0 when it names none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : 0;
    }

    /** The context's theme with the style themeResId applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's foreground colour (textColorPrimary, else colorControlNormal, else black). */
    public static int getContentColor(Resources.Theme theme) {
        Integer color = getColor(theme, android.R.attr.textColorPrimary);
        if (color == null) {
            color = getColor(theme, android.support.v7.appcompat.R.attr.colorControlNormal);
        }
        return (color != null) ? color : Color.BLACK;
    }

    /** The theme's colorAccent, or fallback when it has none. */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        Integer color = getColor(theme, android.support.v7.appcompat.R.attr.colorAccent);
        if (color == null) {
            color = getColor(theme, android.R.attr.colorAccent);
        }
        return (color != null) ? color : fallback;
    }

    static Integer getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.hasValue(0) ? Integer.valueOf(a.getColor(0, 0)) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            a.recycle();
        }
    }
}
