/*
 * Once track info arrives, fills the activity's track-info fields from the bound item and the
 * loaded info. It clears metadataTask and pendingItem, resets the scroll position, removes dialog
 * 3 and then shows dialog 2.
 */
package com.ixlevan.usanewyork;

final class Radio98275TrackInfoCallback implements TrackInfoCallback {

        final Radio98275 activity;
        final AudioItem item;

        Radio98275TrackInfoCallback(Radio98275 radio98275, AudioItem audioitem) {
            activity = radio98275;
            item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo) {
            // Every field is filled, so nothing from a previous track remains.
            activity.removeDialog(3);
            activity.metadataTask = null;
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left blank and
            // only the item's title and description shown.
            if (trackinfo != null) {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingItem = null;
            activity.showDialog(2);
        }
    }
