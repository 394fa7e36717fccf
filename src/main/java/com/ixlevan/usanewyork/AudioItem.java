/*
 * Holds one playlist track's location, text and type, and answers the checks that the player and
 * the cache make on it. These are whether two items are the same track, whether the location is a
 * web address, and what MIME type its name suggests. It travels between components as a
 * Parcelable: writeToParcel writes seven fields in a fixed order, and the private Parcel
 * constructor reads them back in that order.
 */
package com.ixlevan.usanewyork;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URLConnection;
import java.util.Locale;

/**
 * One row of a station playlist: an entry of the station's track files, titles, descriptions and
 * types arrays.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of item, named in the station's track types array by its lower-case name.
     */
    public enum TrackType
    {
        /** A live radio stream: never downloaded, cached or set as a ringtone. */
        STREAM,
        /** A recorded audio file. */
        FILE,
        /** An audio file bundled under the playlist's asset folder. */
        ASSET;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** The type named in a track types array; an unknown name is an IllegalArgumentException. */
        static TrackType fromName(String name)
        {
            // Example: " Stream " trims and upper-cases to STREAM, so case and surrounding spaces
            // in the array do not matter; a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** File name, URL or asset path of the item. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Must read in exactly the order that writeToParcel writes; the type travels by its enum
        // name, so valueOf restores it.
        type = TrackType.valueOf(in.readString());
    }

    /** The item no playlist row matches. */
    public static AudioItem empty()
    {
        // With a null uri, isSameAs on this item is always false, so the empty item never matches
        // any item, not even itself.
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /** Whether a and b are the same track; either may be null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Example: isSameTrack(null, x) is false, and isSameTrack(x, null) is false because
        // isSameAs checks other.
        return a != null && a.isSameAs(b);
    }

    /** Same location, title and type; other may be null. */
    public boolean isSameAs(AudioItem other)
    {
        // Artist, album, year and description do not count; two rows with the same uri but
        // different titles are different tracks, while two null titles count as equal.
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    /** Whether the uri is a web address. */
    public boolean isUrl()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Items at a web address can be downloaded and cached. */
    public boolean isDownloadable()
    {
        return isUrl();
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean hasDescription()
    {
        return !TextUtils.isEmpty(description);
    }

    /** The MIME type the uri's file name suggests, or "" when it suggests none. */
    public String getMimeString()
    {
        // Guesses from the name's extension only, without opening anything; a null uri gives ""
        // like an unknown extension.
        String mime = uri == null ? null : URLConnection.guessContentTypeFromName(uri);
        return mime == null ? "" : mime;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
