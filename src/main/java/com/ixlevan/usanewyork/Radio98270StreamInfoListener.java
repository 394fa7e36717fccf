/*
 * Callback for one stream status lookup. A result is passed to radio.showTrackInfo together with
 * the item this listener was made for, and some errors record the failing URL on the activity.
 */
package com.ixlevan.usanewyork;

/**
 * Hands the stream status looked up for one item to the activity, together with that item.
 */
final class Radio98270StreamInfoListener implements StreamInfoListener
{
    final Radio98270 radio;
    final AudioItem item;

    Radio98270StreamInfoListener(Radio98270 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // A stream without a readable 7.html is not asked again; codes -3 and -1 remember its URL.
        if (code == -3 || code == -1)
        {
            radio.lastBadUrl = url;
        }
    }
}
