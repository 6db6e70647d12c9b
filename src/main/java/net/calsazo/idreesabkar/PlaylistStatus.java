/*
 * Three steps, loading, expanding and saving, each have a running and an error state, and loading
 * and expanding also have a cancelled state. EXPANDED and SAVED close their steps.
 */
package net.calsazo.idreesabkar;

/**
 * Status of a playlist manager's last step. The names are stored in preferences and sent in the
 * STATUS extra, and read back with valueOf, so they must not change.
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
