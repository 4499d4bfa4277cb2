/*
 * Lists states for three jobs, each with an in-progress value and its outcomes; only loading
 * distinguishes FRESH, STALE and NOT_FOUND.
 */
package com.bradator.garrysandhunewsongs;

/**
 * Status of a playlist manager's load, expand and save jobs; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
