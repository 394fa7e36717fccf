/*
 * Lets bound clients query and change the audio cache. Every item is keyed by its source URI
 * string (fromUri or uri), and StatusListener reports state changes under that same string.
 */
package com.ixlevan.usanewyork;

import android.app.PendingIntent;

/**
 * What bound clients may do with the audio cache: query items, download, cancel and delete their
 * files, and set their state.
 */
public interface CacheHandle
{
    /**
     * Told of each change of an item's state; filename is the item's source URI.
     */
    interface StatusListener
    {
        /**
         * filename carries the source URI, not a file name, so listeners compare it with the URIs
         * they passed in.
         */
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean startDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteFromCache(String uri);

    boolean isCached(String fromUri);

    boolean hasFile(String fromUri);

    void switchToFile(String newFilename);

    String getFilePath(String fromUri);

    String getFileTempPath(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    /**
     * States are the values of CacheItem.CacheState.
     */
    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status);

    void setItemSize(String fromUri, int size);
}
