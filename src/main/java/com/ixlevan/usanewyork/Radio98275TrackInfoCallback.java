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
            // Fields are reset before filling, so nothing from a previous track remains.
            activity.removeDialog(3);
            Radio98275.resetTrackInfoFields(activity);
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with empty artist, album and year; the title
            // and description always come from the item.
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
            Radio98275.updateTrackInfoText(activity);
            activity.showingTrackInfo = true;
            Radio98275.saveListPosition(activity);
            activity.showDialog(2);
        }
    }
