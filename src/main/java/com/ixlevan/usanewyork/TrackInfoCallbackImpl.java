/*
 * Takes fetched track info for one audio item and fills the radio screen's track-info fields from
 * it, blanking artist, album and year when the info is null. It then clears the pending task and
 * item, resets the scroll position, and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usanewyork;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final AudioItem item;
	final Radio98271 radio;
	
	TrackInfoCallbackImpl(final Radio98271 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded (final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
