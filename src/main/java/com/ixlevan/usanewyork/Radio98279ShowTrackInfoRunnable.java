/*
 * Runnable that fills Radio98279's track info fields from one AudioItem alone and opens dialog 2,
 * after removing dialog 3.
 */
package com.ixlevan.usanewyork;

// shows the track info dialog with only the item's title and description
final class Radio98279ShowTrackInfoRunnable implements Runnable
{
    final Radio98279 radio;
    final AudioItem item;

    Radio98279ShowTrackInfoRunnable(Radio98279 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the dialog with only the item's title and description; the other fields are emptied so
     * earlier values do not carry over.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The task and the pending item are both nulled before any field is written.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        // The local alias is the same object as this.radio, so the description assignment behaves
        // as a direct write.
        final Radio98279 radio = this.radio;
        final String description = this.item.description;
        radio.trackInfoDescription = description;
        // The scroll offset starts at 0.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
