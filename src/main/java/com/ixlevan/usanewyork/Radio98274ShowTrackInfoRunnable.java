/*
 * Shows dialog 2 for an item using only its title and description, after removing dialog 3 and
 * dropping the radio's pending task and item.
 */
package com.ixlevan.usanewyork;

  final class Radio98274ShowTrackInfoRunnable implements Runnable {
			
			final Radio98274 radio;
	    final AudioItem audioItem;
			
			Radio98274ShowTrackInfoRunnable(Radio98274 radio, AudioItem audioItem) {
				this.radio = radio;
				this.audioItem = audioItem;
			}

		  @Override
		  public final void run() {
			  // Fills the same fields as $16 does with a null trackInfo, but
			  // the pending item is cleared before they are assigned.
			  radio.removeDialog(3);
			  radio.pendingTask = null;
			  radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title ;
        // The remaining lookup fields are blanked so no values from an earlier track are left.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
	      radio.trackInfoShoutcast = "";
            
        radio.trackInfoDescription = audioItem.description;
	      radio.trackInfoScrollY = 0;
			  radio.showingTrackInfo = true;
			  radio.showDialog(2);
		  }
  }
