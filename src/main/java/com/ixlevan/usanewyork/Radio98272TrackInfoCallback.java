/*
 * Receives the tag lookup for one item and clears the owner's pending task and item. It copies the
 * tag fields and the item's own title and description into the owner, then shows dialog 2 with
 * them.
 */
package com.ixlevan.usanewyork;

final class Radio98272TrackInfoCallback implements TrackInfoCallback {
    
	final Radio98272 owner;
    final AudioItem item;

    Radio98272TrackInfoCallback(Radio98272 radio98272, AudioItem audioitem) {
        owner = radio98272;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left over from an earlier track
        // are never shown. Title and description always come from the item.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tags carry no shoutcast text, so this field is emptied for every track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets so the dialog opens at the top for this track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
