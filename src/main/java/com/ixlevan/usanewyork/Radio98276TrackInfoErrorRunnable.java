/*
 * Runnable for a failed Radio98276 track info lookup: no track fields change, and the user gets a
 * long unable_to_get_track_info toast.
 */
package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98276TrackInfoErrorRunnable
  implements Runnable
{
  final Radio98276 radio;

  Radio98276TrackInfoErrorRunnable(Radio98276 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
