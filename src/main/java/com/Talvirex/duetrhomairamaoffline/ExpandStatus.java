/*
 * Renaming or removing a constant breaks names already stored in preferences, because valueOf can
 * no longer read them.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * The step a playlist manager is at, or how its last step ended. The managers store it by name in
 * their shared preferences and send it as the STATUS extra of their broadcasts.
 */
public enum ExpandStatus {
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
