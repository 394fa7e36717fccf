/*
 * Receives stream info results for one AudioItem: a resolved TrackInfo2 goes to
 * radio.showTrackInfo with that item, while errors only record their HTML.
 */
package com.ixlevan.usanewyork;

final class TrackInfoLookupListener implements StreamInfoListener {
    
    final Radio98280 radio;
    final AudioItem item;
    
    TrackInfoLookupListener(Radio98280 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo2 resolved) {
        radio.showTrackInfo(item, resolved);
    }
    
    @Override
    public void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML; any other error code is ignored.
        if ((errorCode == -3)
            || (errorCode == -1)) {
            radio.lastErrorHtml = html;
        }
    }
}
