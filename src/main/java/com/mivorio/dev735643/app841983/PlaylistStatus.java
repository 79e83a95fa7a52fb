/*
 * Lists the load, expand and save stages of a playlist, each with its own error and cancel
 * outcomes.
 */
package com.mivorio.dev735643.app841983;

/**
 * The last step a playlist manager took; stored by name in its preferences and broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
