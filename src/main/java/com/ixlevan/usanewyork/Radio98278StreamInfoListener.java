/*
 * Listener for one AudioItem on Radio98278: a metadata result goes to showTrackInfo with that
 * item, and errors only record text in lastBadHtml.
 */
package com.ixlevan.usanewyork;

/**
 * Forwards metadata lookup results for one item to the radio activity.
 */
final class Radio98278StreamInfoListener implements StreamInfoListener {
    final Radio98278 radio;
    /**
     * The item the lookup was started for; it is fixed at construction and passed back with each
     * result.
     */
    final AudioItem val$item;


    Radio98278StreamInfoListener(Radio98278 radio, AudioItem audioitem)
    {
        this.radio = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this.radio.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int status)
    {
        // Only statuses -3 and -1 keep the response body in lastBadHtml. All other responses are
        // ignored.
        if(status == -3 || status == -1)
        {
            this.radio.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

}
