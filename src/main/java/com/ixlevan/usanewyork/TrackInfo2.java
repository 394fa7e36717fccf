/*
 * Immutable holder of the six numbers and the song title from one status line, in the order
 * StreamInfoTask parses them. All fields except the title are readable directly within the
 * package.
 */
package com.ixlevan.usanewyork;

/**
 * The status a SHOUTcast server gives on its 7.html page for a live stream. empty() stands for "no
 * status" and is compared by reference.
 */
class TrackInfo2
{
    /**
     * A single shared all-zero instance. A real page reading "0,0,0,0,0,0" would equal it field
     * for field but is a different object, so callers must use == to tell "no status" apart.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Everything after the sixth comma of the status line, so it may itself contain commas.
     */
    private final String songTitle;

    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
