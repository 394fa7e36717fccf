/*
 * Callback that, once track info for one item arrives, clears the loader, fills the radio's track
 * info fields from the item and the result, and opens dialog 2.
 */
package com.ixlevan.usanewyork;

final class Radio98273TrackInfoCallback implements TrackInfoCallback {
	final Radio98273 radio;
	final AudioItem item;

	Radio98273TrackInfoCallback(Radio98273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Ready for track information.
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
