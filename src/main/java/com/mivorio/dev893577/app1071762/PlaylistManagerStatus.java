/*
 * Names each state a playlist manager can report: loading a stored playlist, expanding it and
 * saving it, with their outcomes, plus UNKNOWN.
 */
package com.mivorio.dev893577.app1071762;

/**
 * What the playlist manager last did, as stored by Audio624507_PlaylistManager.setStatus and read
 * back by readStatus. FRESH means a stored playlist was loaded within its age; STALE that it was
 * older; NOT_FOUND that no file was there.
 */
public enum PlaylistManagerStatus {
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
