/*
 * Runnable that shows the track-info dialog without fetched details: it closes dialog 3, clears
 * the pending task and item, takes title and description from the item, blanks the other fields,
 * resets scrolling and opens dialog 2.
 */
package com.ixlevan.usanewyork;

final class TrackInfoFallbackTask implements Runnable {
	final Radio98271 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask (final Radio98271 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	public final void run () {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
