/*
 * Progress states of the playlist manager's load, expand and save work, each with running,
 * finished, failed or cancelled outcomes.
 */
package com.GarvaZa;

/**
 * Where a playlist manager's last load, expansion or save got to. The names are stored in
 * preferences, so renaming a constant loses the stored status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
