/*
 * Dismisses dialog 3 on the given Radio98281 activity and shows a long toast saying the track
 * information could not be retrieved.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable	{
	final private Radio98281 r;
	
	TrackInfoFailedRunnable(Radio98281 r) {
		this.r = r;
	}

	@Override
	public final void run() {
		r.removeDialog(3);
		Toast.makeText(r, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
