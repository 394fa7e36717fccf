/*
 * Callback that applies a TrackInfo lookup result for one AudioItem to Radio98279's track info
 * fields and then opens dialog 2. It closes dialog 3 and drops the running task first, and takes
 * title and description from the item. Only the artist, album and year depend on the result.
 */
package com.ixlevan.usanewyork;

// fills the track info dialog from the loaded info
final class Radio98279TrackInfoCallback implements TrackInfoCallback
{
    final Radio98279 radio;
    final AudioItem item;

    Radio98279TrackInfoCallback(Radio98279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this.radio.removeDialog(3);
        // No task is held once the result is in.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without info, artist, album and year are set to empty strings so values from an earlier
        // track are not shown.
        if (info != null) {
            // The locals are plain aliases: each group copies one result field into the activity,
            // with the same effect as a direct assignment.
            final Radio98279 radio = this.radio;
            final TrackInfo trackInfo = info;
            final String s = trackInfo.artist;
            radio.trackInfoArtist = s;
            final Radio98279 radio2 = this.radio;
            final String n = trackInfo.album;
            radio2.trackInfoAlbum = n;
            final Radio98279 radio3 = this.radio;
            final String year = trackInfo.year;
            radio3.trackInfoYear = year;
        }
        else {
            final Radio98279 radio4 = this.radio;
            final String empty = "";
            radio4.trackInfoArtist = empty;
            final Radio98279 radio5 = this.radio;
            final String empty2 = "";
            radio5.trackInfoAlbum = empty2;
            final Radio98279 radio6 = this.radio;
            final String empty3 = "";
            radio6.trackInfoYear = empty3;
        }
        // The Shoutcast field is always cleared on this path, with or without info.
        final Radio98279 radio7 = this.radio;
        final String empty4 = "";
        radio7.trackInfoShoutcast = empty4;
        final Radio98279 radio8 = this.radio;
        final String description = this.item.description;
        radio8.trackInfoDescription = description;
        // The scroll offset starts at 0 for each filled dialog.
        this.radio.trackInfoScrollY = 0;
        // The same fields are set as on the Runnable path; dialog 2 is shown only after all of
        // them are assigned.
        this.radio.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set, the reverse of the order in
        // Radio98279ShowTrackInfoRunnable.
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
