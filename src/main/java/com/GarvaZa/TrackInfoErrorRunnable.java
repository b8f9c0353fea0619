/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.GarvaZa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AndromoActivity owner;

    TrackInfoErrorRunnable(final AndromoActivity owner_) {
        this.owner = owner_;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, com.GarvaZa.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
