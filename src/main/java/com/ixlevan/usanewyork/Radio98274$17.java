package com.ixlevan.usanewyork;

  final class Radio98274$17 implements Runnable {
			
			final Radio98274 radio;
	    final AudioItem audioItem;
			
			Radio98274$17(Radio98274 radio, AudioItem audioItem) {
				this.radio = radio;
				this.audioItem = audioItem;
			}

		  @Override
		  public final void run() {
			  // Fills the same fields as $16 does with a null trackInfo, but
			  // refreshTrackInfoDialog is called before they are assigned.
			  radio.removeDialog(3);
			  radio.showClientTrackNoSource();
			  radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = audioItem.trackTitle ;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
	      radio.trackInfoShoutcast = "";
            
        radio.trackInfoDescription = audioItem.trackDescription;
	      radio.markTrackInfoMissing();
			  radio.showingTrackInfo = true;
			  radio.showDialog(2);
		  }
  }
