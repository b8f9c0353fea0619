package com.GarvaZa;

import android.os.AsyncTask;

/**
 * Common supertype of the track-info lookups (StreamInfoTask2, StreamInfoTask, AssetInfoTask), so a
 * screen can hold and cancel whichever one is running.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
}
