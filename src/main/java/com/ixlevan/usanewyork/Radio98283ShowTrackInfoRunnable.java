package com.ixlevan.usanewyork;

final class Radio98283ShowTrackInfoRunnable implements Runnable
{
  final Radio98283 this$0;
  final AudioItem val$a;

  Radio98283ShowTrackInfoRunnable(Radio98283 paramRadio98283, AudioItem paramAudioItem)
  {
    this$0 = paramRadio98283;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    // Same fields as the details listener's null case, but the pending item is cleared before the
    // fields are set rather than after.
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
