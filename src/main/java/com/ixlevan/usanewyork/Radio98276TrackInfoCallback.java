/*
 * Callback that turns a TrackInfo lookup result for one AudioItem into the Radio98276 track info
 * fields and opens dialog 2. Title and description come from the item; artist, album and year come
 * from the result when one arrives.
 */
package com.ixlevan.usanewyork;

final class Radio98276TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio98276 radio;
  final AudioItem audioItem;

  Radio98276TrackInfoCallback(Radio98276 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info fields are rebuilt and dialog 2 is shown.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info the dialog still opens, with blank artist, album and year.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Cleared on every call, with or without a result.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // The pending item is cleared only after showingTrackInfo is set.
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
