/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Radio98277 radio;

    UnableToGetTrackInfoRunnable(final Radio98277 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
