/*
 * A TagInfoTask whose source is a string, handed unchanged to the retriever.
 */
package com.ixlevan.usanewyork;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file from its URL or path.
 */
class UrlInfoTask extends TagInfoTask<String>
{
    UrlInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        // Uses the overload that accepts request headers, passing an empty map so no extra headers
        // are sent.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
