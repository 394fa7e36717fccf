package com.ixlevan.usanewyork;

/**
 * Runnable that shows the track info held by an AudioItem.
 *
 */
final class Radio98273ShowTrackInfoTask implements Runnable {
	final Radio98273 radio;
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param radio the radio
	 * @param item the AudioItem with the track info
	 */
	Radio98273ShowTrackInfoTask(Radio98273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only title and description come from the item; the other fields are cleared so nothing
		// from an earlier track stays on screen.
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
