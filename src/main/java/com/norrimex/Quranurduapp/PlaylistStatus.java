package com.norrimex.Quranurduapp;

/**
 * The state of a playlist manager's last request, persisted by name in its shared preferences.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses any value already saved under it.
     */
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
