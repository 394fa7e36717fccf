/*
 * Runnable posted when a Radio98274 track info lookup fails; it tells the user with the
 * unable_to_get_track_info message, shown for a long duration.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

  final class Radio98274TrackInfoErrorRunnable implements Runnable {
			
			final Radio98274 radio;
			
			Radio98274TrackInfoErrorRunnable(Radio98274 radio) {
				this.radio = radio;
			}

		  @Override
		  public final void run() {
			  // Only closes dialog 3 and shows a toast; no track fields change.
			  radio.removeDialog(3);
			  Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		  }
  }
