/*
 * Declares the audio cache operations, keyed by uri, that the service and bound clients share,
 * with a StatusListener for status changes.
 */
package com.lorverex.cars3.cartoonfilm;

import com.lorverex.cars3.cartoonfilm.CacheItem.Status;

/**
 * The audio cache as its users see it: cache items by uri
 */
public interface CacheMap
{
    /**
     * Told of every status change of an item
     */
    interface StatusListener
    {
        /**
         * AudioCacheMap passes the item's key, the uri, as fileName.
         */
        void onStatusChanged(String fileName, Status status);
    } // interface StatusListener

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    Status getStatus(String key);

    void setStatus(String key, Status status);

    /**
     * Sets progress and status together; in AudioCacheMap both setStatus forms notify the
     * listener.
     */
    void setStatus(String key, int progress, Status status);

    void setPath(String key, String path);

    String getPath(String key);

    String getFileName(String key);

    String generatePath(String uri);

    void setListener(StatusListener listener);

} // interface CacheMap
