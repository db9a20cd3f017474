package com.welleBex;

/**
 * The step a playlist manager is at, or how its last request ended. Stored in preferences under
 * name(), so a renamed constant makes stored values unreadable.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
