/*
 * Restores a saved audio cache in the background. It reads the serialized item map from the named
 * app-private file, wraps it in an AudioCacheMap and broadcasts it back, or broadcasts an error.
 * Both broadcasts carry the filename, so the receiver can tell which load finished.
 */
package com.lorverex.cars3.cartoonfilm;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Worker that reads an audio cache that AudioCacheSaver wrote (EXTRA_FILENAME), and broadcasts
 * LOADED with the new map in EXTRA_AUDIO_CACHE, or ERROR, with that filename
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The filename goes on the result before the read, so LOADED and ERROR both carry it.
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // Read every item back into a new map
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename)))
        {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            result.setAction("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.LOADED");
        }
        catch (IOException | ClassNotFoundException | IllegalArgumentException e)
        {
            // Reached for a missing file, a stream that is not a serialized object, or a filename
            // with a path separator; no map is attached.
            result.setAction("com.lorverex.cars3.cartoonfilm.AudioCacheLoader.broadcast.ERROR");
        }

        // Tell the service
        sendBroadcast(result);
    } // onHandleIntent()

} // class AudioCacheLoader
