/*
 * Callback that applies a TrackInfo result for one AudioItem to Radio98283's track info fields and
 * opens dialog 2. Title and description always come from the item.
 */
package com.ixlevan.usanewyork;

final class Radio98283TrackInfoCallback implements TrackInfoCallback
{
  final Radio98283 radio;
  final AudioItem item;

  Radio98283TrackInfoCallback(Radio98283 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    // The running task is dropped before any field changes.
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without details, these fields are blanked so values from an earlier track are not shown.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Always blank on this path, whether or not details arrived.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The scroll offset starts at 0.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // Cleared after showingTrackInfo is set, the reverse of the order in
    // Radio98283ShowTrackInfoRunnable.
    radio.pendingTrackInfoItem = null;
    radio.showDialog(2);
  }
}
