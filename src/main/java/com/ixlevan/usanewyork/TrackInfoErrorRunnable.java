/*
 * Removes dialog 3 from the given Radio98280 activity, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Radio98280 radio;
    
    TrackInfoErrorRunnable(Radio98280 radio) {
        this.radio = radio;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
    }
}
