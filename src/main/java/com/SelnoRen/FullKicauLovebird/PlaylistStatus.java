/*
 * Enumerates the stages and outcomes of loading, expanding and saving a playlist, and whether a
 * loaded one is fresh or stale.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * What a playlist manager last did with its playlist; stored by name.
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
