/*
 * Reads tags from an audio source off the main thread and hands the outcome to a TrackInfoCallback
 * on the main thread. Subclasses say only how to point the retriever at their kind of source.
 * lookUp turns missing tags into "" and any RuntimeException into a null result, and onPostExecute
 * turns a null result into onTrackInfoError.
 */
package com.ixlevan.usanewyork;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an audio file with the platform's
 * MediaMetadataRetriever and hands them to a TrackInfoCallback.
 */
abstract class TagInfoTask<Source> extends TrackInfoTask<Source, TrackInfo>
{
    private final TrackInfoCallback callback;

    TagInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @Override
    TrackInfo lookUp(Source source)
    {
        // A fresh retriever is used for each lookup and is always released in the finally block,
        // whether reading succeeded or failed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, source);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e)
        {
            // The platform cannot open or read the file.
            return null;
        }
        finally
        {
            try
            {
                // release is declared to throw IOException. It is swallowed here so that the
                // result from the try block is still returned.
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing is left to free.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        // extractMetadata gives null for a tag the file lacks, so callers always get "" rather
        // than null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (info != null)
        {
            callback.onTrackInfoLoaded(info);
        }
        else
        {
            callback.onTrackInfoError();
        }
    }
}
