/*
 * Keeps ad placement out of the screens. Nothing here holds state, and the one real effect is
 * collapsing the container.
 */
package com.GarvaZa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it places no ad. loadAd leaves the screen's ad container empty and
 * hidden, reset does nothing; they exist so the screens run without the ad network's library.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Places no ad: empties and hides container (which may be null). */
    public static void loadAd(Activity activity, LinearLayout container) {
        // A null container is a no-op, so screens whose layout has no ad slot can pass what
        // findViewById returns.
        if (container != null) {
            container.removeAllViews();
            // GONE rather than INVISIBLE, so the empty container takes no space in the layout.
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset: no ad is ever loaded. */
    public static void reset() {
    }
}
