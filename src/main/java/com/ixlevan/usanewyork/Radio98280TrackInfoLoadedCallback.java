/*
 * Callback that applies a TrackInfo lookup result for one AudioItem to Radio98280 and opens dialog
 * 2. Here the running lookup and its item are held in pendingTask and pendingItem, and this method
 * clears both.
 */
package com.ixlevan.usanewyork;

final class Radio98280TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Radio98280 radio;
    final AudioItem item;
    
    Radio98280TrackInfoLoadedCallback(Radio98280 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(final TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. With a null result, artist, album and year
        // are blank instead of stale.
        radio.removeDialog(3);
        // Dropped before any field is written, so no finished task stays referenced.
        radio.pendingTask = null;

        // Set all of the information to show in the track info dialog box.
        // Use the looked-up details if there are any, else leave them blank.
        radio.trackInfoTitle = item.title;
        
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year; 
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = ""; 
        }
        
        // Always blank on this path, whether or not a lookup result arrived.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // The scroll offset starts at 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared only after showingTrackInfo is set, just before dialog 2 is requested.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
