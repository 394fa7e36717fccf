/*
 * Listener for one AudioItem on Radio98283 that forwards metadata to showTrackInfo; on two error
 * codes the error text, passed in the parameter named url, is kept in lastBadHtml.
 */
package com.ixlevan.usanewyork;

final class Radio98283StreamInfoListener implements StreamInfoListener
{
  final Radio98283 radio;
  final AudioItem item;

  Radio98283StreamInfoListener(Radio98283 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    // Passes the captured item.
    radio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the message. Every other error code is ignored.
    if (code == -3 || code == -1) {
      radio.lastBadHtml = url;
    }
  }
}
