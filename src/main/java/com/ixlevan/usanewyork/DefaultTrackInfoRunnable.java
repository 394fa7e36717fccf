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
      Radio98284.clearTrackInfo(this.radio);
      // The refresh runs before the new fields are set and before showingTrackInfo is true, unlike
      // TrackInfoCallback, which refreshes after setting them.
      Radio98284.refreshTrackInfo(this.radio);
      this.radio.mTrackInfoTitle = item.title;
      this.radio.mTrackInfoArtist = "";
      this.radio.mTrackInfoAlbum = "";
      this.radio.mTrackInfoYear = "";
      this.radio.mTrackInfoShoutcast = "";
      this.radio.mTrackInfoDescription = item.description;
      Radio98284.applyTrackInfo(this.radio);
      radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
