/*
 * Holds one audio cache item's file name, state, pin flag and size; a new item starts in
 * CacheState.NONE.
 */
package com.ixlevan.usanewyork;

/**
 * What the audio cache knows about one item.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Name of the cached file. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept on disk. */
    public boolean pinned;
    /** Set by CacheHandle.setItemSize. */
    public int size;

    /** An item the cache knows nothing about. */
    public static CacheItem empty()
    {
        // Each call returns a new instance, so a caller can change it without touching another
        // caller's item.
        return new CacheItem();
    }
}
