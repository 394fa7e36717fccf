/*
 * Shows the track-info dialog using only the item's own title and description. It clears
 * metadataTask and pendingItem, blanks the artist, album, year and shoutcast fields, resets the
 * scroll to the top, removes dialog 3 and opens dialog 2.
 */
package com.ixlevan.usanewyork;

final class Radio98275ShowInfoRunnable implements Runnable {

        final Radio98275 activity;
        final AudioItem item;

        Radio98275ShowInfoRunnable(Radio98275 radio98275, AudioItem audioitem) {
            activity = radio98275;
            item = audioitem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
