package com.pridelio.hrbloans;

/**
 * The states a playlist manager passes through; the managers persist the current one.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
