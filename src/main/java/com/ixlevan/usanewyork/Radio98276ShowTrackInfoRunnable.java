package com.ixlevan.usanewyork;

final class Radio98276ShowTrackInfoRunnable
  implements Runnable
{
  final Radio98276 this$0;
  final AudioItem val$audioItem;

  Radio98276ShowTrackInfoRunnable(Radio98276 this$0, AudioItem audioItem)
  {
    this.this$0 = this$0;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // This shows dialog 2 with only the item's title and description; every looked-up field is
    // blank.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
