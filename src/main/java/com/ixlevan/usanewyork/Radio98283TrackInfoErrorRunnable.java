/*
 * Runnable for a failed Radio98283 track info lookup that leaves the track fields alone and shows
 * a long unable_to_get_track_info toast.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98283TrackInfoErrorRunnable implements Runnable
{
  final Radio98283 radio;

  Radio98283TrackInfoErrorRunnable(Radio98283 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
