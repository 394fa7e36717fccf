/*
 * Runnable for a failed Radio98279 track info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, changing no fields.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98279TrackInfoErrorRunnable implements Runnable
{
    final Radio98279 radio;

    Radio98279TrackInfoErrorRunnable(Radio98279 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
