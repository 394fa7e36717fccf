/*
 * Opens dialog 2 for an item whose details were not looked up. Before that it removes dialog 3 and
 * clears the owner's pending task and item.
 */
package com.ixlevan.usanewyork;

final class Radio98272ShowTrackInfoRunnable implements Runnable {
    
	final Radio98272 owner;
    final AudioItem item;

    Radio98272ShowTrackInfoRunnable(Radio98272 radio98272, AudioItem audioitem) {
        owner = radio98272;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as the lookup callback with no result: every lookup field is blanked, and
        // title and description come from the item.
        owner.removeDialog(3);
        // Both pending references are dropped, so the finished request is no longer held by the
        // owner.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll is reset so the dialog starts at the top for this item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
