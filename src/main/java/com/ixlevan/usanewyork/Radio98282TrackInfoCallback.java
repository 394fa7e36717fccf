/*
 * Callback that copies a TrackInfo result for one AudioItem into Radio98282's track info fields
 * and opens dialog 2, after removing dialog 3.
 */
package com.ixlevan.usanewyork;

final class Radio98282TrackInfoCallback implements TrackInfoCallback {
    final Radio98282 radio;
    final AudioItem item;


Radio98282TrackInfoCallback(Radio98282 radio, AudioItem item)
        {
        this.item = item;
        this.radio = radio;
        }

/**
 * A null result still opens dialog 2, with artist, album and year blank. Dialog 3 is removed
 * first.
 */
@Override
public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
        radio.removeDialog(3);
        // The running task is dropped before the fields change.
        radio.trackInfoTask = null;
        // Title and description always come from the item, never from the lookup.
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
                } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                }
        // Shoutcast is blanked on every call, with or without a result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset starts at 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrackItem is cleared last, after showingTrackInfo is set.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        }
}
