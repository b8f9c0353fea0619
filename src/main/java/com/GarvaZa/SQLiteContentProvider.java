/*
 * Abstract ContentProvider base that keeps one per-thread Boolean field, inBatch.
 */
package com.GarvaZa;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
