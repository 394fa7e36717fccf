/*
 * Runnable that opens Radio98283's track info dialog from one AudioItem alone, blanking artist,
 * album, year and Shoutcast after dropping the running task.
 */
package com.ixlevan.usanewyork;

final class Radio98283ShowTrackInfoRunnable implements Runnable
{
  final Radio98283 radio;
  final AudioItem item;

  Radio98283ShowTrackInfoRunnable(Radio98283 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // No task stays referenced once this runs.
    radio.trackInfoTask = null;
    // Same fields as the details listener's null case, but the pending item is cleared before the
    // fields are set rather than after.
    radio.pendingTrackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The scroll offset starts at 0 for each item shown.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
