package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98283TrackInfoErrorRunnable implements Runnable
{
  final Radio98283 this$0;

  Radio98283TrackInfoErrorRunnable(Radio98283 paramRadio98283)
  {
    this$0 = paramRadio98283;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
