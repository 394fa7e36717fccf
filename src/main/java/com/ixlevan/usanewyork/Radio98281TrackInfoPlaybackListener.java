/*
 * Listener for one AudioItem on Radio98281 that passes stream metadata to showTrackInfo and keeps
 * error HTML for two codes only.
 */
package com.ixlevan.usanewyork;

final class Radio98281TrackInfoPlaybackListener implements StreamInfoListener	{
	final private AudioItem item;
	final private Radio98281 r;
	
	Radio98281TrackInfoPlaybackListener(Radio98281 r, AudioItem item) {
		this.r = r;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)	{
		// Sends the captured item, not any item that is current when the result arrives.
		r.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)	{
		// Only error codes -3 and -1 keep the HTML. Other codes are ignored.
		switch (errorCode)	{
			case -3:
			case -1:
				r.lastBadHtml = html;
				break;
		}
	}
}
