package com.garvevik.bird.sounds;

/**
 * Progress of the playlist manager's current request. Stored by name in shared preferences and
 * sent by name in broadcasts, so constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
