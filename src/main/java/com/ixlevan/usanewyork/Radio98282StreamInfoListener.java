/*
 * Listener that ties one AudioItem to a Radio98282 metadata lookup: results go to showTrackInfo,
 * and error text is kept for codes -3 and -1.
 */
package com.ixlevan.usanewyork;

/**
 * Passes the metadata found for this item on to the radio.
 */
final class Radio98282StreamInfoListener implements StreamInfoListener {
    final Radio98282 radio;
    final AudioItem item;


    Radio98282StreamInfoListener(Radio98282 radio, AudioItem item) {
        this.item = item;
        this.radio = radio;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        // Always passes the item captured at construction.
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
