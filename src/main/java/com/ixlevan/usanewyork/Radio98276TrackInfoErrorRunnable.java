package com.ixlevan.usanewyork;

import android.widget.Toast;

final class Radio98276TrackInfoErrorRunnable
  implements Runnable
{
  final Radio98276 this$0;

  Radio98276TrackInfoErrorRunnable(Radio98276 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
