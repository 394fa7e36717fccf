/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio98271 radio;
	
	TrackInfoFailedTask (final Radio98271 radio) {
		this.radio = radio;
	}

	public final void run () {
		this.radio.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
