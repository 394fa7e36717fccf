/*
 * Lists the states a playlist can be in while it is loaded, expanded or saved, including the
 * failed and cancelled outcomes.
 */
package com.ixlevan.usanewyork;

/**
 * Where a station's PlaylistManager is with its playlist. The managers store and broadcast the
 * constant's name(), so the names must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
