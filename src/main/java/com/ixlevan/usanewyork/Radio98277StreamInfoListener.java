/*
 * Stream metadata listener for one AudioItem on Radio98277; results go to showTrackInfoDialog, and
 * only errors -3 and -1 leave a trace.
 */
package com.ixlevan.usanewyork;

final class Radio98277StreamInfoListener implements StreamInfoListener {

    final AudioItem item;
    private final Radio98277 radio;

    Radio98277StreamInfoListener(final Radio98277 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        // Uses the item captured at construction, not any item the activity holds when the result
        // arrives.
        radio.showTrackInfoDialog(item, info);
    }

    // For error codes -3 and -1 the returned text is kept on the activity.
    @Override
    public final void onError(final String result, final int code) {
        // Only codes -3 and -1 keep the returned text on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = result;
        }

    }

}
