package com.ixlevan.usanewyork;

final class Radio98283TrackInfoCallback implements TrackInfoCallback
{
  final Radio98283 this$0;
  final AudioItem val$a;

  Radio98283TrackInfoCallback(Radio98283 paramRadio98283, AudioItem paramAudioItem)
  {
    this$0 = paramRadio98283;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$a.title;
    if (paramTrackDetails != null)
    {
      this$0.trackInfoArtist = paramTrackDetails.artist;
      this$0.trackInfoAlbum = paramTrackDetails.album;
      this$0.trackInfoYear = paramTrackDetails.year;
    }
    else
    {
      // Without details, these fields are blanked so values from an earlier track are not shown.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always blank on this path, whether or not details arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackInfoItem = null;
    this$0.showDialog(2);
  }
}
