/*
 * Holds static preference lookups only; the private constructor prevents instances, and the
 * context argument is never read.
 */
package com.ixlevan.usanewyork;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Returns the player type to use; the app offers no setting for it, so it is always streaming.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
