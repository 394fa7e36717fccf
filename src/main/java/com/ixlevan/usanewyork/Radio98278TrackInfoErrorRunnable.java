/*
 * Runnable for a failed Radio98278 track info lookup that closes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98278TrackInfoErrorRunnable implements Runnable {
    final Radio98278 radio;

    Radio98278TrackInfoErrorRunnable(Radio98278 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
