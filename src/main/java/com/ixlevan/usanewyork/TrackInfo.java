/*
 * Immutable holder of four tag strings. TagInfoTask passes "" rather than null for each missing
 * tag.
 */
package com.ixlevan.usanewyork;

/**
 * The tags of an audio file: "" for each one the file lacks.
 */
class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
