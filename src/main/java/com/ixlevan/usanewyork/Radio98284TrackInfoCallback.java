package com.ixlevan.usanewyork;

final class Radio98284TrackInfoCallback implements TrackInfoListener {
    final Radio98284 radio;
    final AudioItem item;
     
    Radio98284TrackInfoCallback(Radio98284 radio, AudioItem item){
       this.radio = radio;
       this.item = item;
    }
   
   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio98284.clearTrackInfo(this.radio);
      this.radio.mTrackInfoTitle = item.title;
      // A null info still shows the dialog, with artist, album and year set to empty strings.
      if(info != null){
        this.radio.mTrackInfoArtist = info.artist;
        this.radio.mTrackInfoAlbum = info.album;
        this.radio.mTrackInfoYear = info.year;
      } else{
        this.radio.mTrackInfoYear = "";
        this.radio.mTrackInfoAlbum = "";
        this.radio.mTrackInfoArtist = "";
      }
      this.radio.mTrackInfoShoutcast = "";
      this.radio.mTrackInfoDescription = item.description;
      Radio98284.applyTrackInfo(this.radio);
      radio.showingTrackInfo = true;
      Radio98284.refreshTrackInfo(this.radio);
      this.radio.showDialog(2);
   }
}
