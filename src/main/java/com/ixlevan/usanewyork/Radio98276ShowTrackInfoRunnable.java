/*
 * Runnable that opens the track info dialog for one AudioItem on Radio98276 without any looked-up
 * metadata, after closing dialog 3 and dropping the activity's lookup references.
 */
package com.ixlevan.usanewyork;

final class Radio98276ShowTrackInfoRunnable
  implements Runnable
{
  final Radio98276 radio;
  final AudioItem audioItem;

  Radio98276ShowTrackInfoRunnable(Radio98276 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // This shows dialog 2 with only the item's title and description; every looked-up field is
    // blank.
    this.radio.removeDialog(3);
    // Both lookup references are nulled before any field is written, so the activity no longer
    // points at a finished lookup.
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
