/*
 * Fetches one uri into one local file per intent on the IntentService worker thread, so downloads
 * queue and run one at a time. Each download ends in a broadcast of DOWNLOADED, CANCELLED or
 * ERROR; DOWNLOADING comes first only when bytes are about to be copied. onDestroy sets a volatile
 * flag that the copy loop checks between reads, so stopping the service ends the running download
 * as cancelled and removes its partial file.
 */
package com.lorverex.cars3.cartoonfilm;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Worker that downloads one file after another (EXTRA_FROM_URI to EXTRA_TO_PATH) over HTTP or
 * HTTPS, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR for each
 */
public class FileDownloader extends IntentService
{
    /**
     * Set when the service is stopped; the running download ends as cancelled
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false);
        final File file = new File(path);

        // A file already there is not fetched again unless asked to overwrite
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
        {
            // The existing file is reported as downloaded with its path and autoplay flag, with no
            // DOWNLOADING before it and no network call.
            sendBroadcast(event("DOWNLOADED", uri).putExtra(AudioCacheService.EXTRA_TO_PATH, path).putExtra(AudioCacheService.EXTRA_AUTO_PLAY, autoPlay));
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            // Ask for the file with the given Accept header
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // A missing extra leaves the connection's default Accept header.
            final String accept = intent.getStringExtra("com.lorverex.cars3.cartoonfilm.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Only a successful answer is saved
            final int code = connection.getResponseCode();
            // Any 2xx status passes; 404 gives 4 and is reported as an error before the file is
            // created.
            if (code / 100 != 2)
            {
                sendError(uri, "Server answered " + code + " " + connection.getResponseMessage());
                return;
            }

            // Refuse a type that is not wanted, such as a web page
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorverex.cars3.cartoonfilm.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "text/html; charset=utf-8" becomes "text/html"
            // before the lookup. When the server sends no type, or the intent has no list, nothing
            // is refused.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                sendError(uri, "Unacceptable content type " + type);
                return;
            }

            sendBroadcast(event("DOWNLOADING", uri).putExtra(AudioCacheService.EXTRA_TO_PATH, path));

            // Copy the body into the file until it is whole or the service is stopped
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a stop takes effect at most one buffer
                // later.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }

            // Checked after the streams have closed, so the file is closed before it is deleted.
            if (stopped)
            {
                // No partial file is left
                file.delete();
                sendBroadcast(event("CANCELLED", uri));
                return;
            }

            sendBroadcast(event("DOWNLOADED", uri).putExtra(AudioCacheService.EXTRA_TO_PATH, path).putExtra(AudioCacheService.EXTRA_AUTO_PLAY, autoPlay));
        }
        catch (IOException | RuntimeException e)
        {
            // No partial file is left
            file.delete();
            // The message is the exception's toString, which gives its class name and message.
            sendError(uri, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns, so an opened connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    } // onHandleIntent()

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so the worker loop sees it, even while it is still copying.
        stopped = true;
        super.onDestroy();
    } // onDestroy()

    /**
     * @param name event after "FileDownloader.broadcast."
     * @param uri
     * @return the broadcast of that event for the uri
     */
    private Intent event(final String name, final String uri)
    {
        // Every event carries the uri in EXTRA_FROM_URI, so a receiver can match it to its item.
        final Intent intent = new Intent("com.lorverex.cars3.cartoonfilm.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    } // event()

    /**
     * @param uri
     * @param message
     */
    private void sendError(final String uri, final String message)
    {
        sendBroadcast(event("ERROR", uri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    } // sendError()

} // class FileDownloader
