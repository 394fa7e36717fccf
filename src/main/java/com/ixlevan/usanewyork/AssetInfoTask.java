/*
 * Supplies TagInfoTask with an asset file descriptor as the retriever's data source. It passes the
 * descriptor's start offset and length, so only the asset's region of the packaged file is read.
 */
package com.ixlevan.usanewyork;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file stored (uncompressed) among the app's assets.
 */
class AssetInfoTask extends TagInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
    {
        // The descriptor is closed on every path, even when setDataSource throws, so the caller
        // must not use afd afterwards.
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            // The retriever no longer needs the descriptor once the call returns.
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Nothing is left to free.
            }
        }
    }
}
