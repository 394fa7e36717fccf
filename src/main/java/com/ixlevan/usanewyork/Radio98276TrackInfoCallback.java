package com.ixlevan.usanewyork;

final class Radio98276TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio98276 this$0;
  final AudioItem val$audioItem;

  Radio98276TrackInfoCallback(Radio98276 this$0, AudioItem audioItem)
  {
    this.this$0 = this$0;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info fields are rebuilt and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info the dialog still opens, with blank artist, album and year.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
