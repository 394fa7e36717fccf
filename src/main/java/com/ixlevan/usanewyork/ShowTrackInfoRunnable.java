/*
 * Shows an AudioItem's own title and description as track info, with artist, album, year and
 * Shoutcast fields left empty, and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usanewyork;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    private final Radio98277 radio;

    ShowTrackInfoRunnable(final Radio98277 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll offset starts at 0 for each item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
