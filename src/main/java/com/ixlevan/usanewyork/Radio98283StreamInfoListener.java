package com.ixlevan.usanewyork;

final class Radio98283StreamInfoListener implements StreamInfoListener
{
  final Radio98283 this$0;
  final AudioItem val$a;

  Radio98283StreamInfoListener(Radio98283 paramRadio98283, AudioItem paramAudioItem)
  {
    this$0 = paramRadio98283;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo)
  {
    this$0.showTrackInfo(val$a, paramTrackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message. Every other error code is ignored.
    if (paramInt == -3 || paramInt == -1) {
      this$0.lastBadHtml = paramString;
    }
  }
}
