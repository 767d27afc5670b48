/*
 * Keeps the audio cache as a map from uri to CacheItem. The first setter call for a key creates
 * its entry, while getters answer a detached empty item for unknown keys. Every status change goes
 * through setStatus, which also tells the one registered StatusListener. The map crosses intents
 * as a Parcelable that holds only the serialized HashMap, so a copy arrives without its listener.
 * New download targets get random names under the app's folder on external storage.
 */
package com.lorverex.cars3.cartoonfilm;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorverex.cars3.cartoonfilm.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache: cache items by uri. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable.
 */
public class AudioCacheMap implements CacheMap, Parcelable
{
    /**
     * Shared map that stands for no cache
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Items by uri; the saver writes and the loader reads this map whole
     */
    final HashMap<String, CacheItem> items;

    /**
     * At most one listener; setting another replaces it, and null turns notices off.
     */
    private StatusListener listener;

    public AudioCacheMap()
    {
        this(new HashMap<String, CacheItem>());
    }

    /**
     * Keeps the given map itself without copying it; the loader and the Parcelable creator build
     * maps this way.
     */
    AudioCacheMap(final HashMap<String, CacheItem> items)
    {
        this.items = items;
    }

    /**
     * @param key
     * @return the item of the key, added when it is new
     */
    private CacheItem item(final String key)
    {
        CacheItem item = items.get(key);

        // A new key adds its item
        if (item == null)
        {
            // An unknown key gets a fresh item stored under it, so setters always change an item
            // the map holds. For example, setStatus("b", ERROR) on an empty map leaves "b" with
            // progress 0 and status ERROR.
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    } // item()

    @Override
    public String getCacheDirectory()
    {
        // This app's folder on external storage
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    } // getCacheDirectory()

    @Override
    public CacheItem getItem(final String key)
    {
        // Unknown keys answer an item that the map does not hold
        return contains(key) ? items.get(key) : CacheItem.empty();
    } // getItem()

    @Override
    public boolean contains(final String key)
    {
        return items.containsKey(key);
    } // contains()

    @Override
    public boolean isCached(final String key)
    {
        return getItem(key).cached;
    } // isCached()

    @Override
    public void setCached(final String key, final boolean cached)
    {
        item(key).cached = cached;
    } // setCached()

    @Override
    public void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    } // setProgress()

    @Override
    public Status getStatus(final String key)
    {
        return getItem(key).status;
    } // getStatus()

    @Override
    public void setStatus(final String key, final Status status)
    {
        // Keeps the item's current progress; a new key starts at 0.
        setStatus(key, item(key).progress, status);
    } // setStatus()

    @Override
    public void setStatus(final String key, final int progress, final Status status)
    {
        final CacheItem item = item(key);
        item.progress = progress;
        item.status = status;

        // Tell the listener of every status change
        if (listener != null) {
            // The key is passed as the listener's first argument, and the call runs on the thread
            // that changed the status.
            listener.onStatusChanged(key, status);
        }
    } // setStatus()

    @Override
    public void setPath(final String key, final String path)
    {
        item(key).path = path;
    } // setPath()

    @Override
    public String getPath(final String key)
    {
        return getItem(key).path;
    } // getPath()

    @Override
    public String getFileName(final String key)
    {
        // The name of the item's file, empty while it has no path
        final String path = getPath(key);

        // For example "/cache/a" gives "a".
        return path.length() > 0 ? new File(path).getName() : "";
    } // getFileName()

    @Override
    public String generatePath(final String uri)
    {
        // A new name on every call, so a new download never writes over an earlier file
        return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
    } // generatePath()

    @Override
    public void setListener(final StatusListener listener)
    {
        this.listener = listener;
    } // setListener()

    @Override
    public int describeContents()
    {
        return 0;
    } // describeContents()

    @Override
    public void writeToParcel(final Parcel parcel, final int flags)
    {
        // The items travel whole; the listener stays behind
        parcel.writeSerializable(items);
    } // writeToParcel()

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel parcel)
        {
            // Gives a map with no listener, so a bound client must set one again on the new
            // instance.
            return new AudioCacheMap((HashMap<String, CacheItem>) parcel.readSerializable());
        } // createFromParcel()

        @Override
        public AudioCacheMap[] newArray(final int size)
        {
            return new AudioCacheMap[size];
        } // newArray()
    };

} // class AudioCacheMap
