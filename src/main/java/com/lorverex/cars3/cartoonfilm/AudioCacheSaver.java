/*
 * Persists the audio cache in the background. It takes the parcelled map from the intent and
 * serializes its item HashMap to the named app-private file, replacing any earlier contents. It
 * then broadcasts SAVED or ERROR with the filename.
 */
package com.lorverex.cars3.cartoonfilm;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Worker that writes the audio cache (EXTRA_AUDIO_CACHE) to a file among the app's private files
 * (EXTRA_FILENAME), and broadcasts SAVED or ERROR with that filename
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starts as SAVED and changes only when the write fails.
        String event = "SAVED";

        // Write every item of the map
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE)))
        {
            out.writeObject(cache.items);
        }
        catch (IOException | IllegalArgumentException e)
        {
            event = "ERROR";
        }

        // Tell the service
        final Intent result = new Intent("com.lorverex.cars3.cartoonfilm.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    } // onHandleIntent()

} // class AudioCacheSaver
