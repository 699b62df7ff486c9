/*
 * Lists the load, expand and save stages of a playlist, each with its running value and its
 * outcomes: done, error and cancelled.
 */
package com.draderen.rihannadailyoffical;

/**
 * The step AudioPlaylistManager is at, or how its last step ended. The name is what it stores in
 * shared preferences and sends in its broadcasts.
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
