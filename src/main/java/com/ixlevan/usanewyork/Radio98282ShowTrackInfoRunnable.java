/*
 * Runnable that opens Radio98282's track info dialog using only one AudioItem's title and
 * description, after closing dialog 3 and clearing the running lookup.
 */
package com.ixlevan.usanewyork;

final class Radio98282ShowTrackInfoRunnable implements Runnable {
    final Radio98282 radio;
    final AudioItem item;


    Radio98282ShowTrackInfoRunnable(Radio98282 radio, AudioItem item)
        {
        this.item = item;
        this.radio = radio;
        }
    /**
     * Shows dialog 2 with only the item's title and description, leaving every looked-up field
     * blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The task and pendingTrackItem are both nulled before the fields are written, whereas
        // Radio98282TrackInfoCallback clears pendingTrackItem last.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
