/*
 * Callback that copies a TrackInfo result for one AudioItem into Radio98284's track info fields,
 * then opens dialog 2 after removing dialog 3 and dropping the running task.
 */
package com.ixlevan.usanewyork;

final class Radio98284TrackInfoCallback implements TrackInfoCallback {
    final Radio98284 radio;
    final AudioItem item;
     
    Radio98284TrackInfoCallback(Radio98284 radio, AudioItem item){
       this.radio = radio;
       this.item = item;
    }
   
   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = item.title;
      // A null info still shows the dialog, with artist, album and year set to empty strings.
      if(info != null){
        this.radio.trackInfoArtist = info.artist;
        this.radio.trackInfoAlbum = info.album;
        this.radio.trackInfoYear = info.year;
      } else{
        // The blanking order differs from the success branch, but the end state is the same three
        // empty fields.
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = item.description;
      this.radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      // gettingTrackInfoItem is cleared last, once the fields are set.
      this.radio.gettingTrackInfoItem = null;
      this.radio.showDialog(2);
   }
}
