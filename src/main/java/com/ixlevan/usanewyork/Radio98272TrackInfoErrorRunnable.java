/*
 * Failure path of a track info request: it removes dialog 3 and shows a long toast with
 * unable_to_get_track_info, and leaves the owner's fields unchanged.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98272TrackInfoErrorRunnable implements Runnable {
    
	final Radio98272 owner;

    Radio98272TrackInfoErrorRunnable(Radio98272 radio98272) {
        owner = radio98272;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
