/*
 * Callback for one stream lookup on Radio98272: a result is handed to owner.showTrackInfo together
 * with the item this listener was created for, and errors only touch lastPageHtml.
 */
package com.ixlevan.usanewyork;

final class Radio98272StreamInfoListener implements StreamInfoListener {
    
	final Radio98272 owner;
    final AudioItem item;

    Radio98272StreamInfoListener(Radio98272 radio98272, AudioItem audioitem) {
        owner = radio98272;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 keep the text on the owner; any other code is ignored.
        if(i == -3 || i == -1)
        	owner.lastPageHtml = s;
    }
}
