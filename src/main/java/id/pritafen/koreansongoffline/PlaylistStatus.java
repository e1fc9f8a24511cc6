/*
 * Stored by name, so renaming or removing a constant breaks statuses that are already saved.
 */
package id.pritafen.koreansongoffline;

/** What a playlist manager did last; persisted by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
