/*
 * Names each step and outcome of a playlist manager's load, expand and save work, including the
 * in-progress, cancelled and error states.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * What a screen's playlist manager is doing or last did. The managers keep the name in their shared
 * preferences, so a constant keeps its name once stored.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
