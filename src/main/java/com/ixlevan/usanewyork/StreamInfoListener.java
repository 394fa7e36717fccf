package com.ixlevan.usanewyork;

/**
 * Receives the result of a StreamInfoTask, on the main thread.
 */
interface StreamInfoListener
{
    /** Called last for every lookup, with the stream's status or TrackInfo2.empty() when there is none. */
    void onTrackInfo(TrackInfo2 info);

    /**
     * Reports a failed lookup before onTrackInfo: url is the stream URL the task was given, code -1 when
     * the page is no 7.html status line, -2 when the server could not be read, -3 when it has no 7.html.
     */
    void onError(String url, int code);
}
