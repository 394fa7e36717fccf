/*
 * Listener for one item's stream info: results go to the radio's showTrackInfo with that item.
 */
package com.ixlevan.usanewyork;

final class Radio98273TrackInfoListener implements StreamInfoListener {
	final Radio98273 radio;
	final AudioItem item;

	Radio98273TrackInfoListener(Radio98273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String rawData, int statusCode) {
		// Only these two error codes keep the raw data.
		if (statusCode == -3 || statusCode == -1) {
			// Each matching error overwrites the field, so it holds only the latest raw data.
			radio.lastBadHtml = rawData;
		}
	}
}
