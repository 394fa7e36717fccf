/*
 * A Runnable that removes dialog 3 from the given Radio98275 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98275ErrorRunnable implements Runnable {

        final Radio98275 activity;

        Radio98275ErrorRunnable(Radio98275 radio98275) {
            activity = radio98275;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
