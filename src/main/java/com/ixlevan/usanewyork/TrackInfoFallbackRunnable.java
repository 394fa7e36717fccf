/*
 * Shows the track info dialog for an item using only the item's own title and description, after
 * removing dialog 3 and clearing the activity's pending task and item.
 */
package com.ixlevan.usanewyork;

final class TrackInfoFallbackRunnable implements Runnable {
    
    final Radio98280 radio;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Radio98280 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void run()  {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;

        // Set all of the information to show in the track info dialog box.
        radio.trackInfoTitle = item.title;
        // Fields the item cannot supply are set to empty strings, so no values from an earlier
        // track remain in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = ""; 
        radio.trackInfoShoutcast = "";
        
        radio.trackInfoDescription = item.description;
        
        // Scroll resets to the top for each new dialog.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
