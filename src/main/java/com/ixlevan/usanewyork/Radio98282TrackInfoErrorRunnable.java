/*
 * Runnable posted when a Radio98282 track info lookup fails; it changes no track fields and only
 * reports the failure to the user.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98282TrackInfoErrorRunnable implements Runnable {
    final Radio98282 radio;


    Radio98282TrackInfoErrorRunnable(Radio98282 radio)
        {
        this.radio = radio;
        }
   /**
    * Closes dialog 3 and shows a long toast instead.
    */
   @Override
   public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
