/*
 * Runnable that ends a Radio98278 track info request without metadata: it drops the running task
 * and pending item, fills the fields from the item alone and opens dialog 2.
 */
package com.ixlevan.usanewyork;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are emptied.
 */
final class Radio98278ShowTrackInfoRunnable implements Runnable {
    final Radio98278 radio;
    final AudioItem item;

    Radio98278ShowTrackInfoRunnable(Radio98278 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, which is the reverse of the
        // order in Radio98278TrackInfoCallback.
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset starts at 0 each time the dialog is filled.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
