/*
 * Callback for one stream lookup on Radio98274: a result goes to radio.showTrackInfo paired with
 * the item this listener was built for.
 */
package com.ixlevan.usanewyork;

  final class Radio98274StreamInfoListener implements StreamInfoListener {
			
			final Radio98274 radio;
	    final AudioItem audioItem;
			
			Radio98274StreamInfoListener(Radio98274 radio, AudioItem audioItem) {
				this.radio = radio;
				this.audioItem = audioItem;
			}

		  @Override
		  public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
		  }

		  @Override
		  public final void onError(String message, int type) {
        // Only message types -3 and -1 replace radio.lastHtml; every other type is ignored here.
        if (type == -3 || type == -1) {
    	    radio.lastHtml = message;
        }
		  }
  }
