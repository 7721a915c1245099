/*
 * Fourteen states with no behaviour; because the names are persisted and broadcast, renaming a
 * constant changes those values.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Playlist manager states. The names are persisted and broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
