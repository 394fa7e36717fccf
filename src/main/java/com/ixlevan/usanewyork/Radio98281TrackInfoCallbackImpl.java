/*
 * Callback that copies a TrackInfo result for one AudioItem into Radio98281's track info fields
 * and opens dialog 2; the Shoutcast field is always blanked.
 */
package com.ixlevan.usanewyork;

final class Radio98281TrackInfoCallbackImpl implements TrackInfoCallback	{
	final private AudioItem item;
	final private Radio98281 r;
	
	Radio98281TrackInfoCallbackImpl(Radio98281 r, AudioItem item) {
		this.r = r;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)	{
		// Dialog 3 is removed before dialog 2 is shown.
		r.removeDialog(3);
		
		r.trackInfoTask = null;
		r.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings, so no earlier track's
		// values remain.
		if (trackInfo != null)	{
			r.trackInfoArtist = trackInfo.artist;
			r.trackInfoAlbum = trackInfo.album;
			r.trackInfoYear = trackInfo.year;
		}	
		else	{
			r.trackInfoArtist = "";
			r.trackInfoAlbum = "";
			r.trackInfoYear = "";
		}
		
		r.trackInfoShoutcast = "";
		r.trackInfoDescription = item.description;
		r.trackInfoScrollY = 0;	
		
		r.showingTrackInfo = true;
		
		r.pendingItem = null;	
		r.showDialog(2);
	}
}
