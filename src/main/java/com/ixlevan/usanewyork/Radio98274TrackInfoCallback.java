/*
 * Receives the tag lookup for one item and moves it into the radio's track info fields. It drops
 * the pending task and takes title and description from the item and artist, album and year from
 * the tags. Then it shows dialog 2.
 */
package com.ixlevan.usanewyork;

  final class Radio98274TrackInfoCallback implements TrackInfoCallback {
			
			final Radio98274 radio;
	    final AudioItem audioItem;
			
			Radio98274TrackInfoCallback(Radio98274 radio, AudioItem audioItem) {
				this.radio = radio;
				this.audioItem = audioItem;
			}

		  @Override
		  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			  // Dialog 3 is removed before dialog 2 is shown.
			  radio.removeDialog(3);
			      radio.pendingTask = null;
            radio.trackInfoTitle = audioItem.title;

			// A null trackInfo still opens the dialog, with artist, album and year blanked rather
			// than left from an earlier track.
			if (trackInfo != null) {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
			} else {
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
			}
	      // Tags give no shoutcast text, so this field is always emptied.
	      radio.trackInfoShoutcast = "";
            
        radio.trackInfoDescription = audioItem.description;
	      radio.trackInfoScrollY = 0;
			  radio.showingTrackInfo = true;
			  // The pending item is cleared only here, after the fields are set and just before
			  // the dialog opens.
			  radio.pendingItem = null;
					
			  radio.showDialog(2);
		  }
  }
