/*
 * Listener bound to one AudioItem that passes a stream metadata result, together with that item,
 * to Radio98276.showTrackInfo.
 */
package com.ixlevan.usanewyork;

final class Radio98276StreamInfoListener
  implements StreamInfoListener
{
  final Radio98276 radio;
  /**
   * The item the lookup was started for, fixed at construction.
   */
  final AudioItem audioItem;

  Radio98276StreamInfoListener(Radio98276 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackMetadata)
  {
    // Metadata is shown for the item captured at construction, not whichever item is current when
    // the lookup ends.
    this.radio.showTrackInfo(this.audioItem, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // only these error codes keep the returned text
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }
}
