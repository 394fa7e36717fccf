package com.ixlevan.usanewyork;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are emptied.
 */
final class Radio98278ShowTrackInfoRunnable implements Runnable {
    final Radio98278 this$0;
    final AudioItem val$item;

    Radio98278ShowTrackInfoRunnable(Radio98278 radio98278, AudioItem audioitem)
    {
        this$0 = radio98278;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, which is the reverse of the
        // order in Radio98278TrackInfoCallback.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
