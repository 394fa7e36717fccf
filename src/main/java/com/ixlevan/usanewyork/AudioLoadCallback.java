/*
 * Forwards one item's loaded track info to the radio's showTrackInfo, and on error codes -3 or -1
 * keeps the raw response in the radio's lastBadHtml field.
 */
package com.ixlevan.usanewyork;

final class AudioLoadCallback implements StreamInfoListener {
    final Radio98284 radio;
    final AudioItem item;
     
    AudioLoadCallback(Radio98284 radio, AudioItem item){
       this.radio = radio;
       this.item = item;
    }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = response;
      }

   }
}
