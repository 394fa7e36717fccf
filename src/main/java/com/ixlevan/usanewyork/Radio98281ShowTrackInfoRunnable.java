/*
 * Runnable that shows Radio98281's track info dialog from one AudioItem alone: it removes dialog
 * 3, clears the task and pending item, blanks every looked-up field and opens dialog 2.
 */
package com.ixlevan.usanewyork;

final class Radio98281ShowTrackInfoRunnable implements Runnable	{
	final private Radio98281 r;
	final private AudioItem item;
	
	Radio98281ShowTrackInfoRunnable(Radio98281 r, AudioItem item) {
		this.r = r;
		this.item = item;
	}

	@Override
	public final void run() {
		r.removeDialog(3);
		r.trackInfoTask = null;
		
		r.pendingItem = null;
		r.trackInfoTitle = item.title;
		r.trackInfoArtist = "";
		r.trackInfoAlbum = "";
		r.trackInfoYear = "";
		r.trackInfoShoutcast = "";
		r.trackInfoDescription = item.description;
		r.trackInfoScrollY = 0;
				
		r.showingTrackInfo = true;
		r.showDialog(2);
	}
}
