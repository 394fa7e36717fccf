/*
 * Copies a looked-up TrackInfo for an AudioItem into Radio98277's track-info fields, then replaces
 * dialog 3 with dialog 2; the title and description always come from the item, not the TrackInfo.
 */
package com.ixlevan.usanewyork;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    private final Radio98277 radio;

    TrackInfoLoadedCallback(final Radio98277 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

}
