/*
 * Runs when a track's details cannot be looked up. It clears the pending lookup and track, fills
 * the activity's track info fields from the item alone and opens dialog 2.
 */
package com.ixlevan.usanewyork;

/**
 * Shows the track info dialog with only the item's title and description, for an asset that could
 * not be opened.
 */
final class Radio98270ShowTrackInfoRunnable implements Runnable
{
    final Radio98270 radio;
    final AudioItem item;

    Radio98270ShowTrackInfoRunnable(Radio98270 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier track is left
        // in the dialog.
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
