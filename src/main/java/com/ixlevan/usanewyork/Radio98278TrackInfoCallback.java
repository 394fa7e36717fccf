/*
 * Callback that copies a TrackInfo lookup result for one AudioItem into Radio98278's track info
 * fields. Title and description always come from the item, so only artist, album and year depend
 * on the result.
 */
package com.ixlevan.usanewyork;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2, after first removing
 * dialog 3.
 */
final class Radio98278TrackInfoCallback implements TrackInfoCallback {
    final Radio98278 radio;
    final AudioItem val$item;


    Radio98278TrackInfoCallback(Radio98278 radio1, AudioItem audioitem)
    {
        radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this.radio.removeDialog(3);
        // The running task is dropped first, so the activity holds no finished lookup while the
        // fields change.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(trackinfo != null)
        {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, because this lookup never supplies it.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = val$item.description;
        // The scroll position is reset after all fields are set and before the dialog is shown.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is cleared last, after showingTrackInfo is set and right before dialog
        // 2 opens.
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
