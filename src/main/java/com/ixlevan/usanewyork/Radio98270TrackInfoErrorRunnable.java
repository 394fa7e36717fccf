/*
 * Failure path of a track info request: it removes dialog 3 and shows a long toast with
 * unable_to_get_track_info, and changes none of the track info fields.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

/**
 * Closes the progress dialog when there is no item to look up, and says so.
 */
final class Radio98270TrackInfoErrorRunnable implements Runnable
{
    final Radio98270 radio;

    Radio98270TrackInfoErrorRunnable(Radio98270 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
