/*
 * Listener for one AudioItem on Radio98279 that forwards metadata results to showTrackInfo and
 * records error text for two codes.
 */
package com.ixlevan.usanewyork;

/**
 * Handles stream info for one item and hands the result to the activity together with that item.
 */
final class Radio98279StreamInfoListener implements StreamInfoListener
{
    final Radio98279 radio;
    final AudioItem item;

    Radio98279StreamInfoListener(Radio98279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        // Passes the captured item, so the result is applied to the item the request was made for.
        this.radio.showTrackInfo(this.item, info);
    }

    // keeps the response text for status codes -3 and -1
    @Override
    public final void onError(final String html, final int status) {
        // For any other status, including 0, nothing is stored and lastBadHtml keeps its earlier
        // value.
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
