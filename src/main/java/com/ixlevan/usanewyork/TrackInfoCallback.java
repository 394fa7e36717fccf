package com.ixlevan.usanewyork;

/**
 * Receives the tags an AssetInfoTask or UrlInfoTask read, on the main thread.
 */
interface TrackInfoCallback
{
    /** Called with the file's tags; a null info shows as blank tags. */
    void onTrackInfoLoaded(TrackInfo info);

    /** Called instead when the file could not be read: by default its tags show blank. */
    default void onTrackInfoError()
    {
        onTrackInfoLoaded(null);
    }
}
