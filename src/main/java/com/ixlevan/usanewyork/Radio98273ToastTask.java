/*
 * Runnable that removes dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98273ToastTask implements Runnable {
	final Radio98273 radio;

	Radio98273ToastTask(Radio98273 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
