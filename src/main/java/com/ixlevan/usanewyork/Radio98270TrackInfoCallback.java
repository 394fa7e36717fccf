/*
 * Receives the tag lookup for one item and turns it into the activity's track info state. It
 * closes dialog 3, clears the pending lookup, fills the fields and then opens dialog 2.
 */
package com.ixlevan.usanewyork;

/**
 * Fills the track info dialog from a file's tags; title and description come from the item.
 */
final class Radio98270TrackInfoCallback implements TrackInfoCallback
{
    final Radio98270 radio;
    final AudioItem item;

    Radio98270TrackInfoCallback(Radio98270 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.pendingTrackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Without tags, artist, album and year are blanked so values from an earlier track are not
        // shown.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Tags carry no shoutcast text, so this field is always emptied here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog opens at the top rather than at a scroll position kept from an earlier track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
