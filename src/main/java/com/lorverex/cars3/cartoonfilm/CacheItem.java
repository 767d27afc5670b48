/*
 * Holds one cache entry's path, cached flag, progress and Status as package-visible fields that
 * AudioCacheMap changes in place; a new item has an empty path, is not cached, has progress 0 and
 * status NONE.
 */
package com.lorverex.cars3.cartoonfilm;

import java.io.Serializable;

/**
 * One entry of the audio cache: where its file is, whether that file is cached, and how far its
 * download has come.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed so that saved cache files stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * State of a cache item, told to the StatusListener on every change
     */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    } // enum Status

    String path = "";

    boolean cached;

    int progress;

    Status status = Status.NONE;

    /**
     * @return a new item that no map holds
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    } // empty()

    public String getPath()
    {
        return path;
    } // getPath()

    public int getProgress()
    {
        return progress;
    } // getProgress()

} // class CacheItem
