package com.ixlevan.usanewyork;

final class Radio98276StreamInfoListener
  implements StreamInfoListener
{
  final Radio98276 this$0;
  final AudioItem val$audioItem;

  Radio98276StreamInfoListener(Radio98276 this$0, AudioItem audioItem)
  {
    this.this$0 = this$0;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackMetadata)
  {
    // Metadata is shown for the item captured at construction, not whichever item is current when
    // the lookup ends.
    this.this$0.showTrackInfo(this.val$audioItem, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // only these error codes keep the returned text
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }
}
