/*
 * Passes stream track info for one item on to the radio screen's showTrackInfo.
 */
package com.ixlevan.usanewyork;

final class TrackInfoPlaybackListener implements StreamInfoListener {
	final AudioItem item;
	final Radio98271 radio;
	
	TrackInfoPlaybackListener(final Radio98271 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo (final TrackInfo2 trackInfo2) {
		this.radio.showTrackInfo(this.item, trackInfo2);
	}

	@Override
	public final void onError (final String lastBadHtml, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the radio; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = lastBadHtml;
		}
	}
}
