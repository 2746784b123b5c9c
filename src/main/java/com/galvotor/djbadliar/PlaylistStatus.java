/*
 * Names each stage of a playlist manager's load, expand and save work, with separate progress,
 * success, error and cancelled constants for each stage.
 */
package com.galvotor.djbadliar;

/**
 * Status of a playlist manager's last load, expand or save. The managers store it by name, so a
 * constant must not be renamed or removed.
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
