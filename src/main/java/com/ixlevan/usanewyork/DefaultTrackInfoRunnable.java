package com.ixlevan.usanewyork;

final class DefaultTrackInfoRunnable implements Runnable {
    final Radio98284 radio;
    final AudioItem item;
     
    DefaultTrackInfoRunnable(Radio98284 radio, AudioItem item){
       this.radio = radio;
       this.item = item;
    }
   
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      // The pending item is cleared before the new fields are set and before showingTrackInfo is
      // true, unlike Radio98284TrackInfoCallback, which clears it after setting them.
      this.radio.gettingTrackInfoItem = null;
      this.radio.trackInfoTitle = item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = item.description;
      this.radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
